/*
 * Collects the app's shared keys and codes: string keys for settings and intent extras, file
 * names, and int codes for operations, keyboard types, menu themes and speed levels. The getters
 * each decode an embedded Base64 literal with android.util.Base64, logging the encoded form first
 * under a tag of their own. They decode again on every call. Only DEMO_SERVER_URL is decoded once,
 * in the static block when the class loads, and kept as a constant.
 */
package com.dralero.weixun.common;

import android.util.Base64;
import android.util.Log;

public class ConstDefined {
    public static final String IS_HAVE_DEMO_VERSION = "is_have_demo"; // If you
    // have
    // the
    // Demo
    // version,
    // set
    // this
    // value
    // "true",
    // otherwise
    // set
    // "false".
    public static final String SERVER_URL = "server_url";
    public static final String SERVER_USER_NAME = "server_user_name";
    public static final String DEMO_SERVER_URL;
    public static final String DEMO_TYPE = "demo";
    public static final String SOURCE_DESKTOP = "source_desktop";
    public static final String GLOBAL_SETTING_FILE = "GlobalSetting.xml";
    public static final String SERVER_INFO_FILE = "ServerInfo.xml";

    public static final String REMEMBER_PWD = "remember_pwd"; // Remember the
    // password or
    // not.
    public static final String APP_TEMP_DIR = "tmp";
    public static final String LANDSCAPE = "Landscape";
    public static final String PORTRAIT = "Portrait";
    public static final String PARAMS = "params";
    public static final String SOURCE = "source";

    public static final String HTTP_STR = "http://";
    public static final String HTTPS_STR = "https://";

    public static final String OPERATION = "operation";

    /**
     * Operation codes run from 1 to 23 across the OPERATE_, OPERATION_ and RESET_ names; 18 is not
     * assigned. They form one numbering, so a new code needs a value not already taken here.
     */
    public static final int OPERATE_EXIT = 1;
    public static final int OPERATE_SERVER_ADDR_VALID = 2;
    public static final int OPERATE_CONNECT_DESKTOP_INIT = 3;
    public static final int OPERATE_NOTIFY_REDRAW = 4;
    public static final int OPERATE_MOVE_TIP_VIEW = 5;

    public static final int OPERATION_CONNECT_HANDLER = 6;
    public static final int OPERATION_DISCONNECT_HANDLER = 7;
    public static final int OPERATION_CONNECT_HANDLER_V2 = 8;
    public static final int OPERATION_DISCONNECT_HANDLER_V2 = 9;
    public static final int OPERATION_LAYOUT_TITLEITEMS = 10;
    public static final int OPERATION_UPDATE_CURSOR_POINTER = 11;
    public static final int OPERATION_GET_VERSION_SUCCESS = 12;
    public static final int OPERATION_NOTIFY_VIRTUAL_DEVICE_LIST = 13;
    public static final int OPERATION_NOTIFY_CLEAR_ANIMATION = 14;
    public static final int OPERATION_ACTIVE_KEYBOARD = 15;
    public static final int OPERATION_HIDE_KEYBOARD = 16;
    public static final int RESET_SETTING_VALUE = 17;
    /**
     * Keyboard types reuse the values 1 and 2, which are also OPERATE_EXIT and
     * OPERATE_SERVER_ADDR_VALID. They must therefore be read from a field separate from operation
     * codes.
     */
    public static final int KEYBOARD_TYPE_SYSTEM = 1;
    public static final int KEYBOARD_TYPE_CUSTOM = 2;
    public static final int OPERATION_NOTIFY_UPDATE_LIST_STATE = 19;
    public static final int OPERATION_SHOW_WATERMASK = 20;
    public static final int OPERATION_DISCONNECT_CURRENT_DESKTOP = 21;
    public static final int OPERATION_RELEASE_MAIN_LOOPER = 22;
    public static final int OPERATION_SHOW_RECONNECTING_INFO = 23;

    public static final int DESKTOP_MENU_CLASSICAL_THEME = 1;
    public static final int DESKTOP_MENU_FLOAT_THEME = 2;

    public static final String DESKTOP_CONNECT_TYPE = "desktop_connect_type";
    public static final String APP_VERSION = "app_version";
    public static final String NORMAL_TYPE = "normal";
    public static final String AUTO_LOGIN = "auto_login"; // AutoLogin.
    public static final int MAIN_LAUNCHER = 0;

    public static final String SERVER_PWD = "server_pwd";

    public static final String IVY_FILE = "ivyFile";

    /**
     * Speed levels rise from 1 (slow) to 3 (quick), so their numeric order matches their speed
     * order.
     */
    public static final int LEVEL_SLOW = 1;
    public static final int LEVEL_MEDIUM = 2;
    public static final int LEVEL_QUICK = 3;

    public static final String IS_FIRST = "is_first"; // first time to use this

    // SERVER URL AREA

    public static String getSERVER_URL_CHINA_UNICOM() {
        // Delegates, so it always returns the same decoded value as getCHINAUNICOM01_SERVER_URL.
        return getCHINAUNICOM01_SERVER_URL();
    }

    public static String getDEMO_SERVER_URL() {
        String msg = "aHR0cHM6Ly8xMjAuMzUuMjAuNzc6ODk4OQ==";
        Log.d("TAG---1", msg);
        // Base64.DEFAULT decoding yields bytes that new String turns into text with the platform
        // default charset.
        return new String(Base64.decode(msg, Base64.DEFAULT));
    }

    public static String getSHARED_SERVER_URL() {
        String shared_server_url = "aHR0cHM6Ly9yaXNpbmd3YXRlci5naXRodWIuaW8vaXBhaW5zdGFsbC8/ZnJvbT1zaW5nbGVtZXNzYWdlJmlzYXBwaW5zdGFsbGVkPTA=";
        Log.d("TAG---2", shared_server_url);
        return new String(Base64.decode(shared_server_url, Base64.DEFAULT));
    }

    public static String getCHINAUNICOM01_SERVER_URL() {
        String CHINAUNICOM01_SERVER_URL = "aHR0cHM6Ly9kZXNrdG9wLmN1Y2xvdWQuY24=";
        Log.d("TAG---3", CHINAUNICOM01_SERVER_URL);
        return new String(Base64.decode(CHINAUNICOM01_SERVER_URL, Base64.DEFAULT));
    }

    public static String getCHINAUNICOM02_SERVER_URL() {
        String CHINAUNICOM02_SERVER_URL = "aHR0cHM6Ly9kZXNrdG9wLmN1Y2xvdWQuY24vY2xvdWRwYy1sb2dpbi8=";
        Log.d("TAG---4", CHINAUNICOM02_SERVER_URL);
        return new String(Base64.decode(CHINAUNICOM02_SERVER_URL, Base64.DEFAULT));
    }

    public static String getCHINAUNICOM03_SERVER_URL() {
        // This encoded literal is identical to the one in getCHINAUNICOM_SYSTEM_02_SERVER_URL, so
        // both methods return the same string.
        String CHINAUNICOM03_SERVER_URL = "aHR0cHM6Ly9kZXNrdG9wLmN1Y2xvdWQuY24vY2xvdWRwYy1wdWJsaWMvIy9sb2dpbg==";
        Log.d("TAG---5", CHINAUNICOM03_SERVER_URL);
        return new String(Base64.decode(CHINAUNICOM03_SERVER_URL, Base64.DEFAULT));
    }

    public static String getCHINAUNICOM_SYSTEM_01_SERVER_URL() {
        String CHINAUNICOM_SYSTEM_01_SERVER_URL = "aHR0cHM6Ly9kZXNrdG9wLmN1Y2xvdWQuY24vY2RzZS8jL2xvZ2lu";
        Log.d("TAG---6", CHINAUNICOM_SYSTEM_01_SERVER_URL);
        return new String(Base64.decode(CHINAUNICOM_SYSTEM_01_SERVER_URL, Base64.DEFAULT));
    }

    public static String getCHINAUNICOM_SYSTEM_02_SERVER_URL() {
        String CHINAUNICOM_SYSTEM_02_SERVER_URL = "aHR0cHM6Ly9kZXNrdG9wLmN1Y2xvdWQuY24vY2xvdWRwYy1wdWJsaWMvIy9sb2dpbg==";
        Log.d("TAG---7", CHINAUNICOM_SYSTEM_02_SERVER_URL);
        return new String(Base64.decode(CHINAUNICOM_SYSTEM_02_SERVER_URL, Base64.DEFAULT));
    }

    static {

        // Runs once when the class is first initialised. Any exception from decoding therefore
        // surfaces at first use of ConstDefined rather than at a later call.
        DEMO_SERVER_URL = getDEMO_SERVER_URL();

    }

    /**
     * Account operation codes restart at 1, separate from the operation codes above.
     */
    public static final int ACCOUNT_ADD = 1;
    public static final int ACCOUNT_MODIFY = 2;
    public static final String CU_REMEMBER_PWD = "cu_remember_pwd";
    public static final String CU_AUTO_LOGIN = "cu_auto_login";
    public static final String CU_USER_INFO = "cu_user_info";
    public static final String CU_ACCOUNT_INFO = "cu_account_info";

}
