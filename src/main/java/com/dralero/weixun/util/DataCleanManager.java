package com.dralero.weixun.util;

import android.content.Context;

import com.dralero.weixun.log.MyLog;

/**
 * Clears the app's named preference files.
 */
public class DataCleanManager {
    private static final String TAG = DataCleanManager.class.getCanonicalName();

    /**
     * Goes through SharedPreferences rather than deleting the files, so the cached instances other
     * code holds are emptied too. commit writes synchronously: callers read the defaults right
     * after.
     */
    public static void cleanApplicationData(Context context, String[] sharedPreferenceNames) {
        for (String name : sharedPreferenceNames) {
            boolean cleaned = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
            MyLog.i(TAG, "Clean shared preferences " + name + ": " + cleaned);
        }
    }
}
