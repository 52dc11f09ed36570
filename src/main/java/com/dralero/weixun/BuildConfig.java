package com.dralero.weixun;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dralero.weixun";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "chinaunicom_pad";
    public static final int VERSION_CODE = 48579;
    public static final String VERSION_NAME = "V9.5.0.48579_202503061103";
    public static final Boolean APP_BOX = true;
    public static final String APP_VERSION_NAME = "APP_VERSION_NAME_CHINA_UNICOM";
}
