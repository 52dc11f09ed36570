/*
 * Calls CrashApplication.scheduleTask(200) when external media is mounted, unmounted or removed,
 * but only while AppManager reports at least one activity. All three actions lead to the same call
 * and differ only in the logged message.
 */
package com.dralero.weixun.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dralero.weixun.AppManager;
import com.dralero.weixun.crash.CrashApplication;
import com.dralero.weixun.log.MyLog;

public class USBChangeReceiver extends BroadcastReceiver {
    private static final String TAG = USBChangeReceiver.class.getCanonicalName();
    private Context mContext = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        AppManager.getAppManager();
        // With no activities recorded, the broadcast is ignored entirely and mContext is left
        // unchanged.
        if(AppManager.getmActivitys().size() > 0) {
            mContext = context;

            final String action = intent.getAction();
            switch (action) {
                case Intent.ACTION_MEDIA_MOUNTED:
                    MyLog.e(TAG, "USB Device Mounted.");
                    CrashApplication.scheduleTask(200);
                    break;
                case Intent.ACTION_MEDIA_UNMOUNTED:
                case Intent.ACTION_MEDIA_REMOVED:
                    MyLog.e(TAG, "USB Device Removed.");
                    CrashApplication.scheduleTask(200);
                    break;
            }
        }
    }
}
