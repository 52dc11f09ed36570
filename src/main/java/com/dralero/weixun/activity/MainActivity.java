/*
 * Entry screen that immediately starts AccountActivity with operation=0, keeps itself in a static
 * field exposed by getContext, and clears the fullscreen window flag each time it resumes.
 */
package com.dralero.weixun.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.dralero.weixun.log.MyLog;

/**
 * Launcher class, the main interface
 */
public class MainActivity extends Activity
{
    private final String TAG = MainActivity.class.getCanonicalName();

    /**
     * Holds the most recently created instance; stays null until the first onCreate.
     */
    private static Context context = null;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = this;
        Intent intentAccount = new Intent();
        MyLog.d(TAG, "Main Launcher is AccountActivity.");
        intentAccount.setClass(
                MainActivity.this,
                AccountActivity.class);

        intentAccount.putExtra("operation", 0);
        startActivity(intentAccount);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static Context getContext() {
        return context;
    }
}
