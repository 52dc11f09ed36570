/*
 * String keys for values kept in the app's shared preferences: a login type, five server addresses
 * and a certificate number; each value is spelled the same as its constant name.
 */
package com.dralero.weixun.sp;

public class SharePreferenceData {
    public static final String SP_DATA_LOGIN_TYPE = "SP_DATA_LOGIN_TYPE";
    public static final String SP_DATA_SERVER_ADDR_1 = "SP_DATA_SERVER_ADDR_1";
    public static final String SP_DATA_SERVER_ADDR_2 = "SP_DATA_SERVER_ADDR_2";
    public static final String SP_DATA_SERVER_ADDR_3 = "SP_DATA_SERVER_ADDR_3";
    public static final String SP_DATA_SERVER_ADDR_4 = "SP_DATA_SERVER_ADDR_4";
    public static final String SP_DATA_CERTIFICATE_NO = "SP_DATA_CERTIFICATE_NO";
    public static final String SP_DATA_SERVER_ADDR_5 =  "SP_DATA_SERVER_ADDR_5";
}
