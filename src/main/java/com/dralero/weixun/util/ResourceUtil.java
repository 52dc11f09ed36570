/*
 * Wraps resource and package lookups behind the application context from
 * CrashApplication.getContext(), so callers need no Context of their own. It also has private
 * helpers that clear app data or a directory's files, and a plain AppInfo holder. The resource
 * getters pass on whatever the platform throws for an unknown id, while the package checks turn a
 * missing package into false.
 */
package com.dralero.weixun.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.dralero.weixun.crash.CrashApplication;

import java.io.File;
import java.io.IOException;

public class ResourceUtil {
    private static final String TAG = "ResourceUtil";

    public static String getXmlString(int id) {
        return CrashApplication.getContext().getString(id);
    }

    public static String getXmlString(int id, Object... args) {
        // The args fill the string's format specifiers, as in String.format.
        return CrashApplication.getContext().getString(id, args);
    }

    public static Drawable getDrawable(int id) {
        // Context.getDrawable exists from API 21 on; getColor below goes through ContextCompat,
        // which also covers older levels.
        return CrashApplication.getContext().getDrawable(id);
    }

    public static int getColor(int id) {
        return ContextCompat.getColor(CrashApplication.getContext(), id);
    }

    public static int getIntValue(int id) {
        return CrashApplication.getContext().getResources().getInteger(id);
    }

    /**
     * Flag 0 requests no extra data; only whether the package is found matters.
     */
    public static boolean checkPackInfo(String packname) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = CrashApplication.getContext().getPackageManager().getPackageInfo(packname, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG,"checkPackInfo|未找到应用包:" + packname);
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns true at the first installed name. An empty argument list, or no installed name,
     * gives false, and each miss prints a stack trace.
     */
    public static boolean checkPackInfoList(String... packname) {
        PackageInfo packageInfo = null;
        for (String pack : packname) {
            try {
                packageInfo = CrashApplication.getContext().getPackageManager().getPackageInfo(pack, 0);
                if (packageInfo != null) {
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private static boolean clearAppUserData(Context context) {
        boolean result = false;
        String pkgName = context.getPackageName();

        try {
            // Runs pm clear on this app's own package. A true result means only that exec started
            // the process; neither its output nor its exit status is checked.
            Process p = Runtime.getRuntime().exec("pm clear " + pkgName);
            // 执行结果
            if (p != null) {
                Log.d(TAG,"清空应用包[" + pkgName + "]数据成功!");
                result = true;
            }
        } catch (IOException e) {
            Log.d(TAG,"清空应用包[" + pkgName + "]数据失败!");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 删除目录下的文件
     */
    private static void deleteFilesByDirectory(File dir) {
        // Deletes only the direct children. File.delete fails on a non-empty subdirectory, and
        // each result is ignored.
        if (dir != null && dir.exists() && dir.isDirectory()) {
            for (File item : dir.listFiles()) {
                item.delete();
            }
        }
    }

    /**
     * Carries one app's name, package, version and icon. The strings default to empty and
     * versionCode to 0, and toString leaves out the icon.
     */
    public static class AppInfo {
        private String appname = "";
        private String pname = "";
        private String versionName = "";
        private int versionCode = 0;
        private Drawable icon;

        public String getAppname() {
            return appname;
        }

        public void setAppname(String appname) {
            this.appname = appname;
        }

        public String getPname() {
            return pname;
        }

        public void setPname(String pname) {
            this.pname = pname;
        }

        public String getVersionName() {
            return versionName;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public void setVersionCode(int versionCode) {
            this.versionCode = versionCode;
        }

        public Drawable getIcon() {
            return icon;
        }

        public void setIcon(Drawable icon) {
            this.icon = icon;
        }

        @Override
        public String toString() {
            return "AppInfo{" +
                    "appname='" + appname + '\'' +
                    ", pname='" + pname + '\'' +
                    ", versionName='" + versionName + '\'' +
                    ", versionCode=" + versionCode +
                    '}';
        }
    }
}
