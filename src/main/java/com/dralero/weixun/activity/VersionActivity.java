/*
 * Version screen showing the installed version name, with a hidden log switch on the logo.
 * onCreate loads GlobalSetting and the package info before init binds the views. init shows the
 * flavor label only when logging is on and wires a logo click counter. Taps less than 300 ms apart
 * raise mClickCount; once it reaches 5, the next tap flips the level between CLOSE and ERROR,
 * writes it to GlobalSetting.xml and resets the count. The status bar color is reapplied on every
 * resume.
 */
package com.dralero.weixun.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dralero.weixun.R;
import com.dralero.weixun.bean.GlobalSetting;
import com.dralero.weixun.log.LogLevel;
import com.dralero.weixun.log.MyLog;
import com.dralero.weixun.util.AppVersionUtils;

public class VersionActivity extends Activity {
    private final String TAG = VersionActivity.class.getCanonicalName();
    private PackageInfo curPackageInfo = null;
    private TextView versionTipsText = null;
    private TextView curVersionText = null;
    private TextView curFlavorText = null;
    private TextView newVersionText = null;
    private Button updateBtn = null;
    private Runnable getVersionRunnable = null;
    private ImageView mVersionImgLogon = null;
    /**
     * Count of consecutive quick logo taps; reset by a slow tap, by each toggle and by onDestroy.
     */
    private int mClickCount = 0;
    private long mLastClickTime = 0;
    private GlobalSetting mGlobalSetting = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.version_activity);
        mGlobalSetting = GlobalSetting.getInstance(VersionActivity.this);
        curPackageInfo = AppVersionUtils.getPackageInfo(VersionActivity.this);
        init();
    }

    @Override
    protected void onResume() {
        setStatusBar();
        super.onResume();
    }

    private void init() {
        mVersionImgLogon = (ImageView) findViewById(R.id.version_img_logon);
        versionTipsText = (TextView) findViewById(R.id.version_tips);
        curVersionText = (TextView) findViewById(R.id.cur_version);
        curFlavorText = (TextView) findViewById(R.id.cur_flavor);
        newVersionText = (TextView) findViewById(R.id.new_version);
        updateBtn = (Button) findViewById(R.id.update_btn);
        newVersionText.setVisibility(View.GONE);
        updateBtn.setVisibility(View.GONE);
        curFlavorText.setText("chinaunicom_padrelease");
        // The flavor label is visible only while logging is on; the logo toggle keeps it in step
        // later.
        if (mGlobalSetting.getCurLogLevel().getValue() == LogLevel.CLOSE.getValue()) {
            curFlavorText.setVisibility(View.GONE);
        } else {
            curFlavorText.setVisibility(View.VISIBLE);
        }

        versionTipsText.setText(getString(R.string.cur_version_already_last));
        if (curPackageInfo == null || curPackageInfo.versionName == null || curPackageInfo.versionName.isEmpty()) {
            curVersionText.setText("1.0.000.000");
            MyLog.e(TAG, "Version is null or empty."+"Set default 1.0.000.000");
        } else {
            curVersionText.setText(curPackageInfo.versionName);
        }

        // Clicking the logo rapidly toggles the log switch
        mVersionImgLogon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This test comes before the timing check, so once six quick taps have brought the
                // count to 5, the seventh tap toggles however late it comes. Example: taps at 0,
                // 100, 200, 300, 400 and 500 ms give counts 0 to 5, and the next tap toggles.
                if (mClickCount == 5) {
                    SharedPreferences sharedPreferences = getSharedPreferences("GlobalSetting.xml", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    if (mGlobalSetting.getCurLogLevel().getValue() == LogLevel.CLOSE.getValue()) {
                        mGlobalSetting.setCurLogLevel(LogLevel.ERROR);
                        // Only CLOSE and ERROR are ever written from here; any level other than
                        // CLOSE switches to CLOSE.
                        editor.putInt("logLevel", mGlobalSetting.getCurLogLevel().getValue());
                        editor.commit();
                        curFlavorText.setVisibility(View.VISIBLE);
                        Toast.makeText(VersionActivity.this, getString(R.string.already_open_log_switch), Toast.LENGTH_SHORT).show();
                    } else {
                        mGlobalSetting.setCurLogLevel(LogLevel.CLOSE);
                        editor.putInt("logLevel", mGlobalSetting.getCurLogLevel().getValue());
                        editor.commit();
                        curFlavorText.setVisibility(View.GONE);
                        Toast.makeText(VersionActivity.this, getString(R.string.already_close_log_switch), Toast.LENGTH_SHORT).show();
                    }
                    // mLastClickTime is not updated on a toggling tap, so the next tap is timed
                    // against the last counting tap.
                    mClickCount = 0;
                    return;
                }
                long currentTimeMills = System.currentTimeMillis();
                // The first tap compares against 0 (or an old time), so it always lands in the
                // reset branch and starts the count at 0.
                if (currentTimeMills - mLastClickTime <= 300) {
                    mClickCount++;
                } else {
                    mClickCount = 0;
                }
                mLastClickTime = currentTimeMills;
            }
        });
    }

    /** Sets the status bar color. */
    private void setStatusBar(){
        // Below Lollipop the window is left untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Clear translucent status bar
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Set status bar color
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.title_color));
        }
    }

	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the tap-counter state when the screen is destroyed.
        mClickCount = 0;
        mLastClickTime = 0;
    }
}
