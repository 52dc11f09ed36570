/*
 * Holds string keys and tags that name app variants, plus flags that tell which variant is
 * running. Only the box check reads a build setting, BuildConfig.APP_BOX; the meeting, launcher
 * and phone-pad checks return false here, so callers branching on them always take the non-variant
 * path.
 */
package com.dralero.weixun.util;

import com.dralero.weixun.BuildConfig;

public class BuildGradleUtil {
    public static final String APP_VERSION_NAME_LUANCHER = "APP_VERSION_NAME_LAUNCHER";
    public static final String APP_VERSION_NAME_BASE = "APP_VERSION_NAME_BASE";
    public static final String APP_VERSION_NAME_BOX = "APP_VERSION_NAME_BOX";
    public static final String APP_VERSION_NAME_METTING = "APP_VERSION_NAME_METTING";
    public static final String APP_VERSION_NAME_CHINA_MOBILE = "APP_VERSION_NAME_CHINA_MOBILE";
    public static final String APP_VERSION_NAME_CHINA_UNICOM = "APP_VERSION_NAME_CHINA_UNICOM";

    public static final String APP_CHINAUNICOM_PAD = "chinaunicom_pad";
    public static final String APP_CHINAUNICOM_SYSTEM = "chinaunicom_system";

    //视频会议平板标识
    public static boolean isMeetingsVersion() {
        return false;
    }

    //启动器平板标识
    public static boolean isLauncherVersion() {
        return false;
    }

    //加入箱子版标识，是否是箱子版
    public static boolean isBoxVersion() {
        // The flag is fixed when the app is compiled, so it cannot change at runtime.
        return BuildConfig.APP_BOX;
    }

    public static boolean isPhonePadVersion() {
        return false;
    }
}
