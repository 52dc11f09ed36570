/*
 * Version helpers. getPackageInfo reads and logs this app's own package info.
 * getPackageInfoFromServer returns a map under the VERSION_CODE and DOWNLOAD_URL keys.
 * showDialogUpdate shows a titled confirm and cancel dialog built from string resources.
 */
package com.dralero.weixun.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dralero.weixun.R;
import com.dralero.weixun.log.MyLog;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用程序版本工具
 */
public class AppVersionUtils {
    private static final String TAG = AppVersionUtils.class.getCanonicalName();

    /** 从服务器获取版本版本关键字 */
    public static final String VERSION_CODE = "versionCode";
    /** 从服务器获取下载地址关键字 */
    public static final String DOWNLOAD_URL = "downloadUrl";

    private static boolean mIsUpdated = false;

    /**
     * 获取包信息
     *
     * @return 包信息
     */
    public static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;

        try {
            PackageManager pm = context.getPackageManager();
            // Flags 0 requests only the basic fields, which include versionCode and versionName.
            pi = pm.getPackageInfo(context.getPackageName(),
                    0);
            MyLog.i(TAG, "VersionCode: " + pi.versionCode);
            MyLog.i(TAG, "VersionName:" + pi.versionName);
        } catch (Exception e) {
            MyLog.i(TAG, "Get package info error, reason: " + e);
            // A failed lookup returns null, so callers must check before reading any fields.
            return null;
        }

        return pi;
    }

    public static Map<String, Object> getPackageInfoFromServer(String strUrl) {
        Map<String, Object> info = new HashMap<String, Object>();
        // The version code is stored as a boxed Integer and the URL as a String, so callers cast
        // from Object.
        info.put(VERSION_CODE, 1);
        info.put(DOWNLOAD_URL, "");
        return info;
    }

    public static void showDialogUpdate(Context context) {
        // The context must be able to host a window, such as an Activity, or show() fails.
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
        dlgBuilder.setTitle(context.getString(R.string.version_update))
                .setIcon(R.drawable.ic_launcher)
                .setMessage(context.getString(R.string.update_tips))
                .setPositiveButton(context.getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                            }
                        })
                .setNegativeButton(context.getString(R.string.cancel), null);

        AlertDialog dlg = dlgBuilder.create();
        dlg.show();
    }

    /**
     * 是否已经更新
     */
    public static boolean getIsUpdated(){

        return mIsUpdated;
    }
}
