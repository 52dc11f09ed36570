/*
 * Lets the user view and change app settings, with each choice shown on screen and held in the
 * GlobalSetting instance. onCreate calls initComponent, which finds views and attaches listeners;
 * then onResume calls initValue, which loads the current values into those views and builds the
 * single-choice dialogs the first time. Most clicks toggle a view and write its new state into
 * GlobalSetting at once. onPause writes the values to the "GlobalSetting.xml" preferences and
 * reapplies the log, disk and camera configuration on a new thread. Device search broadcasts over
 * UDP and, while a shared flag holds, asks MyHandler to refresh the list once a second for up to
 * twenty seconds.
 */
package com.dralero.weixun.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dralero.weixun.R;
import com.dralero.weixun.bean.GlobalSetting;
import com.dralero.weixun.bean.VirtualInputDevice;
import com.dralero.weixun.common.ConstDefined;
import com.dralero.weixun.common.KeyboardTools;
import com.dralero.weixun.common.VirtualInputDeviceAdapter;
import com.dralero.weixun.component.IOSAlertDialog;
import com.dralero.weixun.crash.CrashApplication;
import com.dralero.weixun.handler.MyHandler;
import com.dralero.weixun.log.LogLevel;
import com.dralero.weixun.log.LogManager;
import com.dralero.weixun.remote.RemoteInputListenerServiceMgr;
import com.dralero.weixun.remote.VirtualInputDeviceMgr;
import com.dralero.weixun.util.BuildGradleUtil;
import com.dralero.weixun.util.CommonUtils;
import com.dralero.weixun.util.DataCleanManager;
import com.dralero.weixun.util.StorageUtils;

import java.util.concurrent.ExecutorService;

/**
 * Fields hold views found in initComponent and dialogs built in initValue. A builder field that is
 * not null means its matching AlertDialog already exists, so later resumes reuse that dialog
 * instead of building a new one.
 */
public class SettingActivity extends Activity {

    /**
     * Tag for the Log.i calls made while the help-tips option is set up and loaded.
     */
    public static final String TAG = "SettingActivity";

    private LinearLayout m_bKeyboardThemeBtn = null;
    private TextView m_bCurKeyboardThemeTxt = null;
    /**
     * Fetched again in initValue. Listeners change this shared object right away, but nothing
     * reaches the GlobalSetting.xml preferences until saveSettings runs in onPause.
     */
    private GlobalSetting m_bGlobalSetting = null;
    private LinearLayout m_bDisplayResolutionBtn = null;
    private TextView m_bCurDisplayResolutionTxt = null;

    /*桌面相关*/
    private CheckedTextView m_MultiMonitorBtn = null;
    private CheckedTextView m_ScreenIsCornerBtn = null;
    private CheckedTextView m_ScreenIsExtern = null;
    private CheckedTextView m_ScreenIsMjpg = null;

    /**
     * Each builder and dialog pair is created together by one init method; the click handler for
     * its row calls show() on the dialog, so the row only works after initValue has run.
     */
    private AlertDialog.Builder m_bKeyboardThemeBuilder = null;
    private AlertDialog m_bKeyboardThemeAlert = null;
    private AlertDialog.Builder m_bDisplayResolutionBuilder = null;
    private AlertDialog m_bDisplayResolutionAlert = null;

    private TextView m_bAboutTextBtn = null;

    /**
     * These two checks follow the disk redirect settings that saveSettings passes to
     * StorageUtils.createVirtualDiskConfig.
     */
    private CheckedTextView m_bDiskAutoRedirectCheck = null;
    private CheckedTextView m_bDiskReadonlyCheck = null;
    /**
     * Hidden in initValue when the screen was opened with source "source_desktop".
     */
    private LinearLayout m_bDiskSettingLayout = null;

    //显示帧率
    private CheckedTextView m_bShowFps = null;

    //日志前端部分的布局
    private LinearLayout m_bLoggerSettingLayout = null;
    private LinearLayout m_bLogLevelBtn = null;
    private TextView m_bCurLogLevelTxt = null;
    private CheckedTextView m_bCreateLogFileCheck = null;
    /**
     * Unlike the other dialogs, initValue builds this pair only when the stored log level is not
     * CLOSE.
     */
    private AlertDialog.Builder m_bLogLevelBuilder = null;
    private AlertDialog m_bLogLevelAlert = null;
    /**
     * When checked, the debug account row becomes clickable and its label turns black; when
     * unchecked, the row is not clickable and the label is light gray.
     */
    private CheckedTextView m_bIpDirectConnectCheck = null;
    private LinearLayout m_bDebugAccountBtn = null;
    private TextView m_bDebuggerAccountLable = null;
    private TextView m_bDebuggerAccountTxt = null;
    private AlertDialog.Builder m_bDebugAccountPageBuilder = null;
    private AlertDialog m_bDebugAccountPageAlert = null;

    private CheckedTextView m_bHelpTipsCheck = null;
    private CheckedTextView m_bRemberPwd = null;
    private LinearLayout m_bGestureScrollSpeedBtn = null;
    private TextView m_bCurGestureScrollSpeedTxt = null;
    private AlertDialog.Builder m_bGestureScrollSpeedBuilder = null;
    private AlertDialog m_bGestureScrollSpeedAlert = null;

    //虚拟输入设备搜索部分UI组件
    private TextView m_bSearchInputDeviceBtn = null;
    /**
     * Built once in initSearchInputDeviceBuilder. Dismissing it stops the refresh loop and the
     * spinner.
     */
    private AlertDialog.Builder m_bSearchInputDeviceBuilder = null;
    private AlertDialog m_bSearchInputDeviceAlert = null;
    private ListView m_bVirtualDeviceListView = null;
    /**
     * Bound to the static VirtualInputDeviceMgr.mVirtualDeviceList, so clearing that list and the
     * handler's notify messages both act on the data this adapter shows.
     */
    private VirtualInputDeviceAdapter m_bVirtualDeviceAdapter = null;
    /**
     * Shared pool from CrashApplication; it runs the device refresh loops and the clear-data job.
     */
    private ExecutorService m_bThreadPool = null;
    /**
     * Shared between the UI thread and the refresh loops. Setting it to false ends a loop at its
     * next check, which comes after at most about one second of sleep.
     */
    private boolean m_bIsRefreshList = false;
    /**
     * Each message sent here carries an operation code in arg1 and its target in obj: the adapter
     * for list refreshes, or this activity for a settings reset.
     */
    private MyHandler m_bHandler = null;
    /**
     * Found in the search dialog's layout, so it is null until initSearchInputDeviceBuilder has
     * run; setCurVirtualDeviceDisplay needs it.
     */
    private LinearLayout m_bCurVirtualDeviceLayout = null;
    private LinearLayout m_bVirtualDeviceRefreshBtn = null;
    private ImageView m_bVirtualDeviceRefreshImg = null;
    /**
     * One rotation animation for the refresh icon, reused and cancelled across searches.
     */
    private Animation m_bAnimation = null;

    //网络服务管理类
    private RemoteInputListenerServiceMgr m_bRemoteInputNetworkServiceMgr = null;
    /**
     * Display size captured once in initComponent and used to size the search dialog's content.
     */
    private DisplayMetrics mMetrics = null;

    private TextView m_bSystemSettingBtn = null;
    //演讲时服务器地址设置部分
    private LinearLayout m_bServerAddrSettingBtn = null;
    private EditText m_bServerAddrEdit = null;
    /**
     * Hidden when BuildGradleUtil.isMeetingsVersion() is true.
     */
    private LinearLayout mbServerSettingLayout = null;
    /**
     * Its text serves as the edit-mode state: "保存" means the address field is being edited, and
     * any other text means it is locked.
     */
    private TextView m_server_url_save = null;

    private LinearLayout m_bDesktopMenuThemeBtn = null;
    private TextView m_bCurDesktopMenuThemeTxt = null;
    private AlertDialog.Builder m_bDesktopMenuThemeBuilder = null;
    private AlertDialog m_bDesktopMenuThemeAlert = null;

    private LinearLayout m_bKeyboardTypeBtn = null;
    private TextView m_bCurKeyboardTypeTxt = null;
    private AlertDialog.Builder m_bKeyboardTypeBuilder = null;
    private AlertDialog m_bKeyboardTypeAlert = null;
    private CheckedTextView m_bAutoShowKeyboardCheck = null;

    private TextView m_bClearDataBtn = null;
    /**
     * Created on the first click of the clear-data button, not on resume.
     */
    private IOSAlertDialog m_bClearDataAlert = null;

    private TextView m_bDownloadShareBtn = null;

    /**
     * Opened in initValue. The save button writes "server_url" here, and the clear-data job passes
     * the same file name to DataCleanManager.
     */
    private SharedPreferences m_bLoginPreferences = null;

    /**
     * Set to true on the worker thread as soon as clearing starts. After that the back key sends
     * the user to AccountActivity instead of returning a result.
     */
    private boolean m_bIsClearData = false;
    /**
     * Read from the "source" extra. The value "source_desktop" (any case) hides the disk,
     * clear-data and help-tips rows on every resume.
     */
    private String m_bStartedFrom = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initComponent must run before onResume, because initValue dereferences the view fields
        // it assigns. The pool and handler are read only when clicks happen.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);
        //初始化线程池
        m_bThreadPool = CrashApplication.getThreadPool();
        //初始化handler
        m_bHandler = new MyHandler();
        initComponent();
        //获取启动设置界面的来源,根据来源显示不同的界面
        Intent intentFromActivity = this.getIntent();
        // When there is no "source" extra, m_bStartedFrom stays null and every row stays visible.
        if(intentFromActivity != null){
            m_bStartedFrom = intentFromActivity.getStringExtra("source");
        }
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so values changed elsewhere show again here. The status bar
        // styling is reapplied on each resume as well.
        initValue();
        setStatusBar();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Ends address editing and hides the keyboard before saving. An address typed but never
        // confirmed with the save button is not written.
        restoreServerAddrUI();
        saveSettings();// 保存设置信息
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        //停止刷新列表
        m_bIsRefreshList = false;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 1 is the overlay permission screen opened from the multi-monitor
            // switch. The switch changes only if the permission is granted on return.
            case 1:

                if (CommonUtils.checkFloatPermission(getApplicationContext())) {
                    // Reached only after the click handler left the switch unchecked to request
                    // permission, so this toggle turns it on.
                    m_MultiMonitorBtn.toggle();
                    m_bGlobalSetting.SetEnableMultiMonitor(m_MultiMonitorBtn.isChecked());
                }
                break;

        }
    }

    /**
     * Finds every view and attaches its listener, but loads no values; initValue does that on
     * resume. Most check listeners toggle first and then store isChecked, so the stored value is
     * always the new state.
     */
    private void initComponent() {
        m_bGlobalSetting = GlobalSetting.getInstance(this);

        // Default display metrics in pixels; they size the search dialog when it attaches.
        WindowManager manage = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mMetrics = new DisplayMetrics();
        manage.getDefaultDisplay().getMetrics(mMetrics);

        m_bAutoShowKeyboardCheck = (CheckedTextView) findViewById(R.id.auto_show_keyboard_check);
        m_bAutoShowKeyboardCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggling before reading isChecked makes the setting take the state the user just
                // chose.
                m_bAutoShowKeyboardCheck.toggle();
                m_bGlobalSetting.setIsAutoShowKeyboard(m_bAutoShowKeyboardCheck.isChecked());
            }
        });

        m_bKeyboardThemeBtn = (LinearLayout) findViewById(R.id.keyboard_theme_btn);
        m_bCurKeyboardThemeTxt = (TextView) findViewById(R.id.cur_keyboard_theme_txt);
        m_bKeyboardThemeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog exists by this time because initValue in onResume builds it before
                // the user can click.
                m_bKeyboardThemeAlert.show();
            }
        });

        m_bDisplayResolutionBtn = (LinearLayout) findViewById(R.id.display_resolution_btn);
        m_bCurDisplayResolutionTxt = (TextView) findViewById(R.id.cur_display_resolution_txt);

        // Only phones get an enabled resolution row. On other devices it stays visible but ignores
        // clicks.
        if (CommonUtils.CheckIsPhone(getApplicationContext())) { //手机版者可以选择清晰度选项
            m_bDisplayResolutionBtn.setEnabled(true);
        } else {
            m_bDisplayResolutionBtn.setEnabled(false);
        }

        m_bDisplayResolutionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_bDisplayResolutionAlert.show();
            }
        });
        //桌面相关初始化

        m_ScreenIsCornerBtn = (CheckedTextView) findViewById(R.id.screen_is_corner);
        // On non-phone devices the corner option is hidden, but its listener is still attached and
        // its state is still loaded and saved.
        if (!CommonUtils.CheckIsPhone(CrashApplication.getContext()))
            m_ScreenIsCornerBtn.setVisibility(View.GONE);
        if (m_ScreenIsCornerBtn != null) {
            m_ScreenIsCornerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Both branches flip the check and store the resulting state.
                    if (!m_ScreenIsCornerBtn.isChecked()) {
                        m_ScreenIsCornerBtn.toggle();
                        m_bGlobalSetting.SetScreenCorner(m_ScreenIsCornerBtn.isChecked());
                    } else {
                        m_ScreenIsCornerBtn.toggle();
                        m_bGlobalSetting.SetScreenCorner(m_ScreenIsCornerBtn.isChecked());
                    }

                }
            });
        }
        m_ScreenIsExtern = (CheckedTextView) findViewById(R.id.screen_is_extern);

        m_ScreenIsExtern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                m_ScreenIsExtern.toggle();
                // Stored in memory now; saveSettings writes it under "IS_SCREEN_EXTERN".
                m_bGlobalSetting.SetScreenExtern(m_ScreenIsExtern.isChecked());

            }
        });

        m_ScreenIsMjpg = (CheckedTextView) findViewById(R.id.camera_encode_mjpg);

        m_ScreenIsMjpg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                m_ScreenIsMjpg.toggle();
                // saveSettings passes this flag to StorageUtils.createCameraConfig on its
                // background thread.
                m_bGlobalSetting.SetCameraMJPG(m_ScreenIsMjpg.isChecked());

            }
        });

        m_MultiMonitorBtn = (CheckedTextView) findViewById(R.id.enable_multimonitor);
        // Phones force multi-monitor off and hide the option. Because the value stored in
        // GlobalSetting is false as well, initValue then loads it unchecked.
        if (CommonUtils.CheckIsPhone(CrashApplication.getContext())) {
            m_MultiMonitorBtn.setChecked(false);
            m_MultiMonitorBtn.setVisibility(View.GONE);
            m_bGlobalSetting.SetEnableMultiMonitor(false);
        }

        if (m_MultiMonitorBtn != null) {
            m_MultiMonitorBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Turning the option on needs the overlay permission. If checkFloatPermission
                    // fails, the overlay settings screen opens with request code 1, and
                    // onActivityResult turns the switch on only if permission was granted. If
                    // launching that screen throws, the exception is caught and the switch stays
                    // off. Turning the option off needs no check.
                    if (!m_MultiMonitorBtn.isChecked()) {
                        if (!CommonUtils.checkFloatPermission(getApplicationContext())) {
                            //打开设置
                            try {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                // The "package:" URI points the overlay permission screen at this
                                // app's own entry.
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 1);

                            } catch (Exception e) {

                            }
                        } else {
                            m_MultiMonitorBtn.toggle();
                            m_bGlobalSetting.SetEnableMultiMonitor(m_MultiMonitorBtn.isChecked());

                        }
                    } else {
                        m_MultiMonitorBtn.toggle();
                        m_bGlobalSetting.SetEnableMultiMonitor(m_MultiMonitorBtn.isChecked());
                    }
                }
            });
        }

        m_bAboutTextBtn = (TextView) findViewById(R.id.about_text_btn);
        m_bAboutTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens VersionActivity on top of this screen, leaving this one on the back stack.
                Intent versionIntent = new Intent(SettingActivity.this, VersionActivity.class);
                SettingActivity.this.startActivity(versionIntent);
            }
        });
        //显示帧率
        m_bShowFps = (CheckedTextView) findViewById(R.id.showpfs);
        // Unlike most checks here, this one is null-checked before its listener is attached.
        // initValue still calls setChecked on it without a check.
        if (m_bShowFps != null) {
            m_bShowFps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    m_bShowFps.toggle();
                    m_bGlobalSetting.SetShowFps(m_bShowFps.isChecked());
                }
            });
        }
        //磁盘重定向
        m_bDiskAutoRedirectCheck = (CheckedTextView) findViewById(R.id.disk_auto_redirect_check);
        m_bDiskAutoRedirectCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_bDiskAutoRedirectCheck.toggle();
                // saveSettings passes this flag, together with the read-only flag, to
                // StorageUtils.createVirtualDiskConfig.
                m_bGlobalSetting.setDiskAutoRedirect(m_bDiskAutoRedirectCheck.isChecked());
            }
        });
        m_bDiskSettingLayout = (LinearLayout) findViewById(R.id.disk_setting_layout);
        m_bDiskReadonlyCheck = (CheckedTextView) findViewById(R.id.disk_readonly_check);
        m_bDiskReadonlyCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_bDiskReadonlyCheck.toggle();
                m_bGlobalSetting.setDiskReadonly(m_bDiskReadonlyCheck.isChecked());
            }
        });
        //日志相关
        m_bLoggerSettingLayout = (LinearLayout) findViewById(R.id.logger_setting_layout);
        m_bLogLevelBtn = (LinearLayout) findViewById(R.id.logger_level_btn);
        m_bCurLogLevelTxt = (TextView) findViewById(R.id.cur_logger_level_txt);
        m_bCreateLogFileCheck = (CheckedTextView) findViewById(R.id.enable_logger_file);
        m_bCreateLogFileCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_bCreateLogFileCheck.toggle();
                // saveSettings forces this to false whenever the log level is CLOSE.
                m_bGlobalSetting.setIsWriteLogFile(m_bCreateLogFileCheck.isChecked());
            }
        });

        m_bLogLevelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_bLogLevelAlert.show();
            }
        });
        m_bDebuggerAccountTxt = (TextView) findViewById(R.id.debugger_account_txt);
        m_bDebuggerAccountLable = (TextView) findViewById(R.id.debugger_account_lable);
        m_bIpDirectConnectCheck = (CheckedTextView) findViewById(R.id.ip_direct_connect);
        m_bDebugAccountBtn = (LinearLayout) findViewById(R.id.debug_account_btn);
        m_bIpDirectConnectCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same clickable-and-color rule is applied in initValue, so the account row
                // looks the same after a resume as after a click.
                m_bIpDirectConnectCheck.toggle();
                m_bGlobalSetting.setIsDebugIpDirectConnect(m_bIpDirectConnectCheck.isChecked());
                if (m_bIpDirectConnectCheck.isChecked()) {
                    m_bDebugAccountBtn.setClickable(true);
                    m_bDebuggerAccountLable.setTextColor(getResources().getColor(R.color.black));
                } else {
                    m_bDebugAccountBtn.setClickable(false);
                    m_bDebuggerAccountLable.setTextColor(getResources().getColor(R.color.light_gray));
                }
            }
        });
        m_bDebugAccountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Built in initValue only when the log level is not CLOSE.
                m_bDebugAccountPageAlert.show();
            }
        });
        m_bHelpTipsCheck = (CheckedTextView) findViewById(R.id.help_tips);
        // On phones the check starts checked and visible; initValue then replaces the check with
        // the stored getShowOperationTips value. On other devices it is hidden and starts
        // unchecked.
        if (!CommonUtils.CheckIsPhone(getApplicationContext())) {
            Log.i(TAG,"m_bHelpTipsCheck---false");
            m_bHelpTipsCheck.setChecked(false);
            m_bHelpTipsCheck.setVisibility(View.GONE);
        }else{
            Log.i(TAG,"m_bHelpTipsCheck---true");
            m_bHelpTipsCheck.setChecked(true);
            m_bHelpTipsCheck.setVisibility(View.VISIBLE);
        }
        m_bHelpTipsCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_bHelpTipsCheck.toggle();
                m_bGlobalSetting.setShowOperationTips(m_bHelpTipsCheck.isChecked());
            }
        });
        m_bRemberPwd = (CheckedTextView) findViewById(R.id.remember_pwd);
        // Always hidden, yet initValue still loads its state and saveSettings still saves it under
        // "IS_REMBER_PWD".
        m_bRemberPwd.setVisibility(View.GONE);
        m_bRemberPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_bRemberPwd.toggle();
                m_bGlobalSetting.setM_isRember_pwd(m_bRemberPwd.isChecked());
            }
        });
        m_bGestureScrollSpeedBtn = (LinearLayout) findViewById(R.id.gesture_scroll_speed_btn);
        m_bCurGestureScrollSpeedTxt = (TextView) findViewById(R.id.cur_gesture_scroll_speed_txt);
        m_bGestureScrollSpeedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_bGestureScrollSpeedAlert.show();
            }
        });
        m_bSearchInputDeviceBtn = (TextView) findViewById(R.id.search_input_device_btn);
        // Creates the adapter before the dialog that shows it, so initSearchInputDeviceBuilder can
        // set it on the list view.
        m_bVirtualDeviceAdapter = new VirtualInputDeviceAdapter(SettingActivity.this, R.layout.virtual_input_device_item, VirtualInputDeviceMgr.mVirtualDeviceList);
        m_bSearchInputDeviceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //如果服务初始化成功
                if (m_bRemoteInputNetworkServiceMgr != null && m_bRemoteInputNetworkServiceMgr.getRemoteInputListenerService() != null) {
                    //清空列表
                    VirtualInputDeviceMgr.clearVirtualDeviceList();
                    //发送UDP广播包
                    m_bRemoteInputNetworkServiceMgr.getRemoteInputListenerService().sendSearchUDPBroadcasterPkg();
                    // Must be set before the loop is submitted; otherwise the loop's first check
                    // fails and it exits without refreshing.
                    m_bIsRefreshList = true;

                    //开启一个守护线程，在20秒刷新列表，20秒之后停止刷新列表
                    Runnable runnableRefresList = new Runnable() {
                        @Override
                        public void run() {
                            // The loop sends at most 20 refresh messages, one per second, for
                            // about 20 seconds. The count rises before the sleep, so an
                            // interrupted sleep still counts as a pass. Clearing the flag stops
                            // the loop early.
                            int nCheckCount = 0;

                            while (m_bIsRefreshList && nCheckCount < 20) {
                                try {
                                    //总共要刷新上20次
                                    Message msg = Message.obtain();
                                    msg.obj = m_bVirtualDeviceAdapter;
                                    msg.arg1 = ConstDefined.OPERATION_NOTIFY_VIRTUAL_DEVICE_LIST;
                                    m_bHandler.sendMessage(msg);
                                    nCheckCount++;
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            }

                            // Cleared once the loop ends, so the flag is false again after a full
                            // twenty passes.
                            m_bIsRefreshList = false;
                        }
                    };
                    m_bThreadPool.execute(runnableRefresList);
                }
                m_bSearchInputDeviceAlert.show();
            }
        });
        m_bSystemSettingBtn = (TextView) findViewById(R.id.system_setting_btn);
        m_bSystemSettingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Targets the system Settings app by explicit package and class. If that component
                // cannot be started, the exception is caught and only its stack trace is printed.
                Intent intent = new Intent();
                intent.setClassName("com.android.settings", "com.android.settings.Settings");
                intent.setAction("android.intent.action.VIEW");
                try {
                    SettingActivity.this.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        m_server_url_save =(TextView)findViewById(R.id.server_url_save);
        //初始化演讲时服务器配置地址
        mbServerSettingLayout = (LinearLayout) findViewById(R.id.server_setting_layout);

        // Meetings builds hide the server address section, but its views are still set up and
        // loaded.
        if(BuildGradleUtil.isMeetingsVersion())
            mbServerSettingLayout.setVisibility(View.GONE);
        mbServerSettingLayout.setFocusableInTouchMode(false);
        m_bServerAddrSettingBtn = (LinearLayout) findViewById(R.id.server_addr_btn);
        m_bServerAddrEdit = (EditText) findViewById(R.id.server_addr_edit);
        m_bServerAddrEdit.setVisibility(View.VISIBLE);
        m_bServerAddrEdit.setSelectAllOnFocus(false);
        // The field starts locked. Only the save button's edit branch enables it.
        m_bServerAddrEdit.setEnabled(false);
        m_bServerAddrEdit.setOnTouchListener(null);
        m_bServerAddrEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //打开系统键盘
                KeyboardTools.openSoftInputMethod(SettingActivity.this, m_bServerAddrEdit);
            }
        });

        //保存
        m_server_url_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String url = m_bServerAddrEdit.getText().toString();
                m_bServerAddrEdit.requestFocus();

                if(m_server_url_save.getText().toString().equals("保存")) {

                    if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
                        Toast.makeText(SettingActivity.this, "请输入正确服务器地址！", Toast.LENGTH_LONG).show();
                    } else {
                        m_server_url_save.setText("编辑");
                        m_bServerAddrEdit.setEnabled(false);
                        SharedPreferences.Editor editor = m_bLoginPreferences.edit();
                        editor.putString("server_url", url);
                        editor.commit();
                    }
                }else{
                    m_server_url_save.setText("保存");
                    m_bServerAddrEdit.setEnabled(true);
                    m_bServerAddrEdit.requestFocus();
                    //防止焦点丢失
                    m_bServerAddrEdit.setSelection(m_bServerAddrEdit.getText().toString().length());
                }

                // Asks for the keyboard after either branch, including right after a successful
                // save.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(m_bServerAddrEdit, 0);
            }
        });

        m_bDesktopMenuThemeBtn = (LinearLayout) findViewById(R.id.menu_theme_btn);
        m_bCurDesktopMenuThemeTxt = (TextView) findViewById(R.id.cur_menu_theme_txt);
        //弹出对话框设置主题
        m_bDesktopMenuThemeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_bDesktopMenuThemeAlert.show();
            }
        });

        m_bKeyboardTypeBtn = (LinearLayout) findViewById(R.id.keyboard_type_btn);
        m_bCurKeyboardTypeTxt = (TextView) findViewById(R.id.cur_keyboard_type_txt);
        m_bKeyboardTypeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_bKeyboardTypeAlert.show();
            }
        });

        m_bClearDataBtn = (TextView) findViewById(R.id.clear_data_btn);
        m_bClearDataBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the dialog on first use, then shows it if building succeeded.
                if (m_bClearDataAlert == null) {
                    initClearDataBuilder();
                }
                if (m_bClearDataAlert != null) {
                    m_bClearDataAlert.show();
                }
            }
        });

        m_bDownloadShareBtn = (TextView) findViewById(R.id.download_share_text_btn);
        m_bDownloadShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens DownloadShareActivity on top of this screen.
                Intent downloadShareIntent = new Intent(SettingActivity.this,DownloadShareActivity.class);
                SettingActivity.this.startActivity(downloadShareIntent);
            }
        });
    }

    /**
     * Called from onResume and from resetSetting. It pushes every GlobalSetting value into its
     * view each time, but builds each dialog only while its builder is still null. A dialog's
     * preselected item therefore comes from the value present when it was first built.
     */
    private void initValue() {
        m_bGlobalSetting = GlobalSetting.getInstance(this);

        // Reopened on every resume, so the save button always writes to the current preferences
        // object.
        m_bLoginPreferences = getSharedPreferences("ServerInfo.xml", Activity.MODE_PRIVATE);

        m_bAutoShowKeyboardCheck.setChecked(m_bGlobalSetting.getIsAutoShowKeyboard());
        //显示帧率
        m_bShowFps.setChecked(m_bGlobalSetting.GetShowFps());

        setCurKeyboardThemeDisplay(m_bGlobalSetting.getCurKeyboardTheme());
        setCurDisplayResolution(m_bGlobalSetting.getDisplayResolutionModel());
        if (m_bKeyboardThemeBuilder == null) {
            initKeyboardThemeBuilder(m_bGlobalSetting.getCurKeyboardTheme());
        }
        if (m_bDisplayResolutionBuilder == null) {
            initDisplayResolutionBuilder(m_bGlobalSetting.getDisplayResolutionModel());
        }

        m_bDiskAutoRedirectCheck.setChecked(m_bGlobalSetting.getDiskAutoRedirect());
        m_bDiskReadonlyCheck.setChecked(m_bGlobalSetting.getDiskReadonly());

        // An unknown level value maps to index 0. The length check keeps an index past the end of
        // the array from being used.
        int logLevelIndex = getIndexByLogLevelValue(m_bGlobalSetting.getCurLogLevel().getValue());

        String[] logLevelArr = getResources().getStringArray(R.array.log_level_array);
        if (null != logLevelArr && logLevelArr.length > logLevelIndex) {
            m_bCurLogLevelTxt.setText(logLevelArr[logLevelIndex]);
        }
        if (m_bLogLevelBuilder == null) {
            // With logging CLOSE, the log level dialog is never built here.
            if (m_bGlobalSetting.getCurLogLevel().getValue() != LogLevel.CLOSE.getValue()) {
                initLogLevelBuilder(logLevelIndex);
            }
        }
        m_bCreateLogFileCheck.setChecked(m_bGlobalSetting.getIsWriteLogFile());
        // 关闭日志的时候日志部分不显示
        if (m_bGlobalSetting.getCurLogLevel().getValue() == LogLevel.CLOSE.getValue()) {
            m_bLoggerSettingLayout.setVisibility(View.GONE);
        } else {
            // 日志部分先隐藏
            m_bLoggerSettingLayout.setVisibility(View.GONE);
            m_bIpDirectConnectCheck.setChecked(m_bGlobalSetting.getIsDebugIpDirectConnect());
            if (m_bGlobalSetting.getIsDebugIpDirectConnect()) {
                m_bDebugAccountBtn.setClickable(true);
                m_bDebuggerAccountLable.setTextColor(getResources().getColor(R.color.black));
                String tmpIp = m_bGlobalSetting.getDebugIp();
                String tmpUserName = m_bGlobalSetting.getDebugUserName();
                String tmpAccount = "";
                // Text for the account row: IP "a" and user "b" give "a/b", only an IP gives "a",
                // only a user name gives "b", and neither gives "".
                if (null == tmpIp || tmpIp.isEmpty() || null == tmpUserName || tmpUserName.isEmpty()) {
                    if ((null != tmpIp && !tmpIp.isEmpty()) && (null == tmpUserName || tmpUserName.isEmpty())) {
                        tmpAccount = tmpIp;
                    } else if ((null == tmpIp || tmpIp.isEmpty()) && (null != tmpUserName && !tmpUserName.isEmpty())) {
                        tmpAccount = tmpUserName;
                    }
                } else {
                    tmpAccount = tmpIp + "/" + tmpUserName;
                }
                m_bDebuggerAccountTxt.setText(tmpAccount);
            } else {
                m_bDebugAccountBtn.setClickable(false);
                m_bDebuggerAccountLable.setTextColor(getResources().getColor(R.color.light_gray));
                m_bDebuggerAccountTxt.setText("");
            }
            // Built once; its fields are prefilled from the debug values present at that time.
            if (m_bDebugAccountPageBuilder == null) {
                initDebugAccountPageBuilder();
            }
        }
        Log.i(TAG,"m_bHelpTipsCheck---"+m_bGlobalSetting.getShowOperationTips());
        m_bHelpTipsCheck.setChecked(m_bGlobalSetting.getShowOperationTips());
        m_bRemberPwd.setChecked(m_bGlobalSetting.isM_isRember_pwd());
        setCurGestureScrollSpeedDisplay(m_bGlobalSetting.getGestureScrollSpeed());
        if (m_bGestureScrollSpeedBuilder == null) {
            initGestureScrollSpeedBuilder(m_bGlobalSetting.getGestureScrollSpeed());
        }
        if (m_bSearchInputDeviceBuilder == null) {
            initSearchInputDeviceBuilder();
        }
        if (m_bServerAddrEdit != null && m_bLoginPreferences != null) {
            // Restores the saved address, or "" if none was saved, on each resume. This replaces
            // any text typed but not confirmed.
            m_bServerAddrEdit.setText(m_bLoginPreferences.getString("server_url", ""));
        }
        //初始化桌面菜单的主题
        setCurDesktopMenuTheme(m_bGlobalSetting.getDesktopMenuTheme());

        if (m_bDesktopMenuThemeBuilder == null) {
            initDesktopMenuThemeBuilder(m_bGlobalSetting.getDesktopMenuTheme());
        }

        //设置当前输入法类型
        setKeyboardType(m_bGlobalSetting.getKeyboardType());
        if (m_bKeyboardTypeBuilder == null) {
            initKeyboardTypeBuilder(m_bGlobalSetting.getKeyboardType());
        }
        // The comparison ignores case, so "SOURCE_DESKTOP" hides these rows as well.
        if (m_bStartedFrom != null && m_bStartedFrom.equalsIgnoreCase("source_desktop")) {
            m_bDiskSettingLayout.setVisibility(View.GONE);
            m_bClearDataBtn.setVisibility(View.GONE);
            m_bHelpTipsCheck.setVisibility(View.GONE);

        }
        // These four views are loaded last, after any visibility changes above.
        // m_ScreenIsCornerBtn and m_MultiMonitorBtn still get their stored values even when
        // hidden.
        m_ScreenIsCornerBtn.setChecked(m_bGlobalSetting.isScreenCorner());
        m_ScreenIsExtern.setChecked(m_bGlobalSetting.isScreenExtern());
        m_ScreenIsMjpg.setChecked(m_bGlobalSetting.isM_CameraMJPG());
        m_MultiMonitorBtn.setChecked(m_bGlobalSetting.getEnableMultiMonitor());
    }

    /**
     * Reuses the account_layout view as a debug account form: the logo and connect button are
     * hidden, and the domain field and confirm button are shown. Each field shows its stored
     * value, or a hint when that value is empty. The dialog cannot be cancelled, so only the
     * confirm button dismisses it. If setting up the view throws, the dialog is still created,
     * just without this content.
     */
    private void initDebugAccountPageBuilder() {
        m_bDebugAccountPageBuilder = new AlertDialog.Builder(this);
        m_bDebugAccountPageBuilder.setCancelable(false);
        View debugAccountContentView = getLayoutInflater().inflate(R.layout.account_layout, null);
        if (debugAccountContentView != null) {
            try {
                debugAccountContentView.setBackgroundColor(getResources().getColor(R.color.white));
                LinearLayout logoLayout = (LinearLayout) debugAccountContentView.findViewById(R.id.logo_img_layout);
                final EditText serverEdit = (EditText) debugAccountContentView.findViewById(R.id.server_name);
                final EditText userNameEdit = (EditText) debugAccountContentView.findViewById(R.id.user_name);
                final EditText pwdEdit = (EditText) debugAccountContentView.findViewById(R.id.user_pwd);
                final EditText domainEdit = (EditText) debugAccountContentView.findViewById(R.id.domain);
                final Button btnSure = (Button) debugAccountContentView.findViewById(R.id.sure_btn);
                final Button btnConnect = (Button) debugAccountContentView.findViewById(R.id.connect_btn);
                ToggleButton togglePwd = (ToggleButton) debugAccountContentView.findViewById(R.id.togglePwd);
                domainEdit.setVisibility(View.VISIBLE);
                btnConnect.setVisibility(View.GONE);
                btnSure.setVisibility(View.VISIBLE);
                if (m_bGlobalSetting.getDebugIp() != null && !m_bGlobalSetting.getDebugIp().isEmpty()) {
                    serverEdit.setText(m_bGlobalSetting.getDebugIp());
                } else {
                    serverEdit.setHint(getString(R.string.debug_ip_value_str));
                }
                if (m_bGlobalSetting.getDebugUserName() != null && !m_bGlobalSetting.getDebugUserName().isEmpty()) {
                    userNameEdit.setText(m_bGlobalSetting.getDebugUserName());
                } else {
                    userNameEdit.setHint(getString(R.string.debug_username_str));
                }

                if (m_bGlobalSetting.getDebugPwd() != null && !m_bGlobalSetting.getDebugPwd().isEmpty()) {
                    pwdEdit.setText(m_bGlobalSetting.getDebugPwd());
                } else {
                    pwdEdit.setHint(getString(R.string.debug_pwd_str));
                }
                if (m_bGlobalSetting.getDebugDomain() != null && !m_bGlobalSetting.getDebugDomain().isEmpty()) {
                    domainEdit.setText(m_bGlobalSetting.getDebugDomain());
                } else {
                    domainEdit.setHint(getString(R.string.debug_domain_str));
                }

                // Set again without a condition, so these two hints stay in place even when the
                // fields above were filled.
                userNameEdit.setHint(getString(R.string.debug_username_str));
                pwdEdit.setHint(getString(R.string.debug_pwd_str));
                logoLayout.setVisibility(View.GONE);
                //密码可见
                togglePwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged ( CompoundButton compoundButton,boolean isChecked){
                        if(isChecked ==true){
                            pwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        }else{
                            pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        }
                        if (pwdEdit.isFocused()){
                            Editable eb = pwdEdit.getText();
                            pwdEdit.setSelection(eb.toString().length());
                        }
                    }
                });
                btnSure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickView) {
                        try {
                            // All four values are stored even when empty. The row text needs both
                            // the server and the user name, for example "a/b"; if either is empty
                            // the row text is cleared.
                            m_bGlobalSetting.setDebugIp(serverEdit.getText().toString());
                            m_bGlobalSetting.setDebugUserName(userNameEdit.getText().toString());
                            m_bGlobalSetting.setDebugPwd(pwdEdit.getText().toString());
                            m_bGlobalSetting.setDebugDomain(domainEdit.getText().toString());
                            if (serverEdit.getText().toString().isEmpty() || userNameEdit.getText().toString().isEmpty()) {
                                m_bDebuggerAccountTxt.setText("");
                            } else {
                                m_bDebuggerAccountTxt.setText(serverEdit.getText().toString() + "/" + userNameEdit.getText().toString());
                            }
                            if (m_bDebugAccountPageAlert != null) {
                                m_bDebugAccountPageAlert.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                m_bDebugAccountPageBuilder.setView(debugAccountContentView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        m_bDebugAccountPageAlert = m_bDebugAccountPageBuilder.create();
        // The keyboard starts hidden when the dialog opens, and the window pans instead of
        // resizing when the keyboard appears.
        m_bDebugAccountPageAlert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * Maps the stored theme to a list position: 1 to 0 and 2 to 1, with any other value falling
     * back to 0. Choosing an item stores its position plus one, so picking the second entry (which
     * = 1) stores theme 2.
     */
    private void initDesktopMenuThemeBuilder(int theme) {
        m_bDesktopMenuThemeBuilder = new AlertDialog.Builder(this);
        int checkItem = 0;

        // 1: 经典主题, 2: 悬浮主题
        if (theme == 1) {
            checkItem = 0;
        } else if (theme == 2) {
            checkItem = 1;
        }

        m_bDesktopMenuThemeBuilder.setSingleChoiceItems(R.array.menu_theme_array,
                checkItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setCurDesktopMenuTheme(which + 1);
                        m_bGlobalSetting.setDesktopMenuTheme(which + 1);
                    }
                });

        m_bDesktopMenuThemeAlert = m_bDesktopMenuThemeBuilder.create();
    }

    /**
     * Builds the confirmation dialog for clearing data. Confirming runs the clean on the shared
     * pool and closes the dialog at once, without waiting for the job to finish. The job sets the
     * cleared flag first, then cleans the app data with both preference file names passed in,
     * resets GlobalSetting, and asks MyHandler to reset the settings, with this activity as the
     * message target.
     */
    public void initClearDataBuilder() {
        m_bClearDataAlert = new IOSAlertDialog(this).builder();
        m_bClearDataAlert.setCancelable(false);
        m_bClearDataAlert.setTitle(getString(R.string.warn_str));
        m_bClearDataAlert.setMsg(getString(R.string.clear_data_tips_str));
        // The cancel listener is empty, so cancelling does no work of its own.
        m_bClearDataAlert.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        m_bClearDataAlert.setPositiveButton(getString(R.string.confirm), false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            m_bIsClearData = true;
                            DataCleanManager.cleanApplicationData(SettingActivity.this, new String[]{"ServerInfo.xml", "GlobalSetting.xml"});
                            m_bGlobalSetting.resetGlobalSetting(SettingActivity.this);

                            Message msg = Message.obtain();
                            msg.obj = SettingActivity.this;
                            msg.arg1 = ConstDefined.RESET_SETTING_VALUE;
                            m_bHandler.sendMessage(msg);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                m_bThreadPool.execute(runnable);
                m_bClearDataAlert.dismiss();
            }
        });
    }

    /**
     * Same index mapping as the menu theme: type 1 selects the first item, type 2 the second, and
     * any other value the first. Choosing position which stores type which + 1.
     */
    private void initKeyboardTypeBuilder(int type) {
        m_bKeyboardTypeBuilder = new AlertDialog.Builder(this);
        int checkItem = 0;

        // 1: 系统键盘, 2: 自定义键盘
        if (type == 1) {
            checkItem = 0;
        } else if (type == 2) {
            checkItem = 1;
        }

        m_bKeyboardTypeBuilder.setSingleChoiceItems(R.array.keyboard_type_array,
                checkItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setKeyboardType(which + 1);
                        m_bGlobalSetting.setKeyboardType(which + 1);
                    }
                });

        m_bKeyboardTypeAlert = m_bKeyboardTypeBuilder.create();
    }

    /**
     * Theme 1 selects the first item and theme 2 the second; other values fall back to the first.
     * Choosing position which stores theme which + 1.
     */
    private void initKeyboardThemeBuilder(int theme) {
        m_bKeyboardThemeBuilder = new AlertDialog.Builder(this);
        int checkItem = 0;

        // 1: 深色主题, 2: 浅色主题
        if (theme == 1) {
            checkItem = 0;
        } else if (theme == 2) {
            checkItem = 1;
        }

        m_bKeyboardThemeBuilder.setSingleChoiceItems(R.array.keyboard_theme_array,
                checkItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setCurKeyboardThemeDisplay(which + 1);
                        m_bGlobalSetting.setCurKeyboardTheme(which + 1);
                    }
                });

        m_bKeyboardThemeAlert = m_bKeyboardThemeBuilder.create();
    }

    /**
     * The stored model is one-based, so it becomes model - 1. A model at or past the array length
     * falls back to the first item; for example, model 5 with three entries selects index 0. Model
     * 0 gives -1, which in a single-choice list means nothing is preselected.
     */
    private void initDisplayResolutionBuilder(int model) {
        m_bDisplayResolutionBuilder = new AlertDialog.Builder(this);
        int checkItem = model - 1;
        int len = getResources().getStringArray(R.array.display_resolution_array).length;
        if (checkItem >= len) {
            checkItem = 0;
        }
        m_bDisplayResolutionBuilder.setSingleChoiceItems(R.array.display_resolution_array,
                checkItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setCurDisplayResolution(which + 1);
                        m_bGlobalSetting.setDisplayResolutionModel(which + 1);
                    }
                });

        m_bDisplayResolutionAlert = m_bDisplayResolutionBuilder.create();
    }

    /**
     * The index is a position in log_level_array. Choosing an item updates the row text if the
     * array has that position, then stores the level that getLogLevelByIndex maps it to.
     */
    private void initLogLevelBuilder(int index) {
        m_bLogLevelBuilder = new AlertDialog.Builder(this);
        m_bLogLevelBuilder.setSingleChoiceItems(R.array.log_level_array, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String[] logLevelArr = getResources().getStringArray(R.array.log_level_array);
                if (null != logLevelArr && logLevelArr.length > which) {
                    m_bCurLogLevelTxt.setText(logLevelArr[which]);
                }
                LogLevel level = getLogLevelByIndex(which);
                m_bGlobalSetting.setCurLogLevel(level);
            }
        });
        m_bLogLevelAlert = m_bLogLevelBuilder.create();
    }

    /**
     * The default selection is the middle item. Speed 1 selects the first and speed 3 the third; 2
     * or any other value, such as 7, keeps the middle. Choosing position which stores speed which
     * + 1.
     */
    private void initGestureScrollSpeedBuilder(int speed) {
        m_bGestureScrollSpeedBuilder = new AlertDialog.Builder(this);
        int checkItem = 1;

        // 1: 慢, 2: 中, 3: 快
        if (speed == 1) {
            checkItem = 0;
        } else if (speed == 3) {
            checkItem = 2;
        }
        m_bGestureScrollSpeedBuilder.setSingleChoiceItems(R.array.speed_array,
                checkItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setCurGestureScrollSpeedDisplay(which + 1);
                        m_bGlobalSetting.setGestureScrollSpeed(which + 1);
                    }
                });

        m_bGestureScrollSpeedAlert = m_bGestureScrollSpeedBuilder.create();
    }

    /**
     * Inflates the search dialog and wires its list, refresh button, sizing and dismiss handling.
     * The service manager is obtained here, so searches from the settings row depend on this
     * having run in initValue first.
     */
    private void initSearchInputDeviceBuilder() {
        m_bRemoteInputNetworkServiceMgr = RemoteInputListenerServiceMgr.getInstance(this);
        View searchInputDeviceView = LayoutInflater.from(this).inflate(R.layout.search_input_device_list_layout, null, false);
        m_bSearchInputDeviceBuilder = new AlertDialog.Builder(this);
        m_bSearchInputDeviceAlert = m_bSearchInputDeviceBuilder.create();
        // The dialog is created before its view is set, using the overload with zero spacing on
        // all four sides.
        m_bSearchInputDeviceAlert.setView(searchInputDeviceView, 0, 0, 0, 0);
        m_bVirtualDeviceListView = (ListView) searchInputDeviceView.findViewById(R.id.virtual_device_list);
        m_bVirtualDeviceListView.setAdapter(m_bVirtualDeviceAdapter);
        m_bCurVirtualDeviceLayout = (LinearLayout) searchInputDeviceView.findViewById(R.id.cur_virtaul_input_device_layout);
        m_bVirtualDeviceRefreshBtn = (LinearLayout) searchInputDeviceView.findViewById(R.id.input_device_refresh_btn);
        m_bVirtualDeviceRefreshImg = (ImageView) searchInputDeviceView.findViewById(R.id.input_device_refresh_img);
        m_bAnimation = AnimationUtils.loadAnimation(SettingActivity.this, R.animator.img_animation);
        LinearInterpolator lin = new LinearInterpolator();
        m_bAnimation.setInterpolator(lin);

        m_bVirtualDeviceRefreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag and the animation first tells any running loop to stop before
                // a new search starts.
                m_bIsRefreshList = false;
                m_bAnimation.cancel();
                m_bVirtualDeviceRefreshImg.clearAnimation();
                //如果服务初始化成功
                if (m_bRemoteInputNetworkServiceMgr != null && m_bRemoteInputNetworkServiceMgr.getRemoteInputListenerService() != null) {
                    m_bVirtualDeviceRefreshImg.startAnimation(m_bAnimation);
                    //清空列表
                    VirtualInputDeviceMgr.clearVirtualDeviceList();
                    //发送UDP广播包
                    m_bRemoteInputNetworkServiceMgr.getRemoteInputListenerService().sendSearchUDPBroadcasterPkg();
                    m_bIsRefreshList = true;

                    //开启一个守护线程，在20秒刷新列表，20秒之后停止刷新列表
                    Runnable runnableRefresList = new Runnable() {
                        @Override
                        public void run() {
                            int nCheckCount = 0;

                            // Same twenty-pass, one-second loop as the settings-row search.
                            while (m_bIsRefreshList && nCheckCount < 20) {
                                try {
                                    //总共要刷新上20次
                                    Message msg = Message.obtain();
                                    msg.obj = m_bVirtualDeviceAdapter;
                                    msg.arg1 = ConstDefined.OPERATION_NOTIFY_VIRTUAL_DEVICE_LIST;
                                    m_bHandler.sendMessage(msg);
                                    nCheckCount++;
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            }

                            m_bIsRefreshList = false;

                            // Animations must be changed on the UI thread, so stopping the spinner
                            // is posted to the image view instead of being done on the pool
                            // thread.
                            m_bVirtualDeviceRefreshImg.post(new Runnable() {
                                @Override
                                public void run() {
                                    m_bVirtualDeviceRefreshImg.clearAnimation();
                                    m_bAnimation.cancel();
                                }
                            });
                        }
                    };
                    m_bThreadPool.execute(runnableRefresList);
                }
            }
        });

        searchInputDeviceView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                // Sized from the captured metrics when attached; for example, a 1080 × 1920 pixel
                // display gives 980 × 1620.
                view.setLayoutParams(new FrameLayout.LayoutParams(mMetrics.widthPixels - 100, mMetrics.heightPixels - 300));
            }

            @Override
            public void onViewDetachedFromWindow(View view) {

            }
        });
        m_bSearchInputDeviceAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Closing the dialog stops refreshing and the spinner, whichever button opened it.
                m_bIsRefreshList = false;
                m_bAnimation.cancel();
                m_bVirtualDeviceRefreshImg.clearAnimation();
            }
        });
    }

    /**
     * Shows the label for speed 1, 2 or 3; any other value leaves the current text unchanged.
     */
    private void setCurGestureScrollSpeedDisplay(int speed) {
        switch (speed) {
            case 3:
                m_bCurGestureScrollSpeedTxt.setText(getString(R.string.quick_str));
                break;
            case 2:
                m_bCurGestureScrollSpeedTxt.setText(getString(R.string.medium_str));
                break;
            case 1:
                m_bCurGestureScrollSpeedTxt.setText(getString(R.string.slow_str));
                break;
            default:
                break;
        }
    }

    /**
     * Values other than 1 and 2 leave the current text unchanged.
     */
    private void setCurKeyboardThemeDisplay(int theme) {
        if (theme == 1) {
            m_bCurKeyboardThemeTxt.setText(R.string.keyboard_dark_theme);
        } else if (theme == 2) {
            m_bCurKeyboardThemeTxt.setText(R.string.keyboard_light_theme);
        }
    }

    /**
     * Expects model ≥ 1, because the value is one-based; model 1 shows the first entry. A model
     * larger than the array shows the first entry instead.
     */
    private void setCurDisplayResolution(int model) {
        String[] resolutionArr = getResources().getStringArray(R.array.display_resolution_array);
        if (model <= resolutionArr.length) {
            m_bCurDisplayResolutionTxt.setText(resolutionArr[model - 1]);
        } else {
            m_bCurDisplayResolutionTxt.setText(resolutionArr[0]);
        }
    }

    /**
     * Values other than 1 and 2 leave the current text unchanged.
     */
    private void setCurDesktopMenuTheme(int theme) {
        if (theme == 1) {
            m_bCurDesktopMenuThemeTxt.setText(R.string.menu_classical_theme);
        } else if (theme == 2) {
            m_bCurDesktopMenuThemeTxt.setText(R.string.menu_float_theme);
        }
    }

    /**
     * Values other than 1 and 2 leave the current text unchanged.
     */
    private void setKeyboardType(int type) {
        if (type == 1) {
            m_bCurKeyboardTypeTxt.setText(R.string.system_keyboard);
        } else if (type == 2) {
            m_bCurKeyboardTypeTxt.setText(R.string.custom_keyboard);
        }
    }

    /**
     * Reverses getIndexByLogLevelValue for positions 1 to 6. Position 0, and any position outside
     * 0 to 6, gives CLOSE.
     */
    private LogLevel getLogLevelByIndex(int which) {
        LogLevel levelResult = LogLevel.CLOSE;
        switch (which) {
            case 0:
                levelResult = LogLevel.CLOSE;
                break;
            case 1:
                levelResult = LogLevel.ASSERT;
                break;
            case 2:
                levelResult = LogLevel.ERROR;
                break;
            case 3:
                levelResult = LogLevel.WARN;
                break;
            case 4:
                levelResult = LogLevel.INFO;
                break;
            case 5:
                levelResult = LogLevel.DEBUG;
                break;
            case 6:
                levelResult = LogLevel.VERBOSE;
                break;
            default:
                levelResult = LogLevel.CLOSE;
                break;
        }
        return levelResult;
    }

    /**
     * Writes each in-memory setting to GlobalSetting.xml and commits synchronously. When the level
     * is CLOSE, writing the log file and debug direct connect are both turned off before they are
     * stored. Debug credentials are written only while direct connect is on; otherwise the values
     * already stored stay untouched. A new thread then reinitializes LogManager and rewrites the
     * disk and camera configs under the app's files directory.
     */
    private void saveSettings() {
        if (m_bGlobalSetting != null) {
            SharedPreferences preferences = getSharedPreferences(
                    "GlobalSetting.xml", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("isHardwareDecoder", m_bGlobalSetting.getIsHardwareDecoder());
            editor.putInt("keyboardTheme", m_bGlobalSetting.getCurKeyboardTheme());
            editor.putInt("displayResolutionModel", m_bGlobalSetting.getDisplayResolutionModel());
            editor.putBoolean("diskAutoRedirect", m_bGlobalSetting.getDiskAutoRedirect());
            editor.putBoolean("diskReadonly", m_bGlobalSetting.getDiskReadonly());
            editor.putInt("logLevel", m_bGlobalSetting.getCurLogLevel().getValue());
            editor.putBoolean("showfps", m_bGlobalSetting.GetShowFps());
            // Saved even though its check is always hidden.
            editor.putBoolean("IS_REMBER_PWD", m_bGlobalSetting.isM_isRember_pwd());
            //桌面设置
            editor.putBoolean("enable_multi_monitor", m_bGlobalSetting.getEnableMultiMonitor());

            editor.putBoolean("IS_SCREEN_CORNER", m_bGlobalSetting.isScreenCorner());
            editor.putBoolean("IS_SCREEN_EXTERN", m_bGlobalSetting.isScreenExtern());
            editor.putBoolean("IS_SCREEN_MJPG", m_bGlobalSetting.isM_CameraMJPG());

            if (m_bGlobalSetting.getCurLogLevel().getValue() == LogLevel.CLOSE.getValue()) {
                m_bGlobalSetting.setIsWriteLogFile(false);
                m_bGlobalSetting.setIsDebugIpDirectConnect(false);
            }
            editor.putBoolean("writeLogFile",
                    m_bGlobalSetting.getIsWriteLogFile());
            editor.putBoolean("debugIpDirectConnect",
                    m_bGlobalSetting.getIsDebugIpDirectConnect());
            if (m_bGlobalSetting.getIsDebugIpDirectConnect()) {
                editor.putString("debugIpValue", m_bGlobalSetting.getDebugIp());
                editor.putString("debugUserName", m_bGlobalSetting.getDebugUserName());
                editor.putString("debugPassword", m_bGlobalSetting.getDebugPwd());
                editor.putString("debugDomain", m_bGlobalSetting.getDebugDomain());
            }
            editor.putBoolean("operationTips", m_bGlobalSetting.getShowOperationTips());
            editor.putInt("gesture_scroll_speed", m_bGlobalSetting.getGestureScrollSpeed());

            editor.putInt("desktop_menu_theme", m_bGlobalSetting.getDesktopMenuTheme());
            //设置输入法键盘类型
            editor.putInt("keyboard_type", m_bGlobalSetting.getKeyboardType());

            editor.putBoolean("auto_show_keyboard", m_bGlobalSetting.getIsAutoShowKeyboard());

            editor.commit();

            // A new thread each time the screen pauses; it reads the GlobalSetting values when it
            // runs, not when it is started.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //更新日志设置
                    LogManager.getInstance().initialize(SettingActivity.this, m_bGlobalSetting.getIsWriteLogFile(), m_bGlobalSetting.getCurLogLevel());
                    //更新磁盘重定向的设置
                    StorageUtils.createVirtualDiskConfig(SettingActivity.this, SettingActivity.this.getApplicationContext().getFilesDir().getAbsolutePath(), m_bGlobalSetting.getDiskAutoRedirect(), m_bGlobalSetting.getDiskReadonly(), true);
                    //创建camera的配置文件
                    StorageUtils.createCameraConfig(SettingActivity.this.getApplicationContext().getFilesDir().getAbsolutePath(), m_bGlobalSetting.isM_CameraMJPG(), true);

                }
            }).start();
        }
    }

    /**
     * On API 21 and above, the window draws the status bar itself in title_color instead of a
     * translucent bar. Earlier versions are left unchanged.
     */
    private void setStatusBar() {
        //状态栏设置
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            //清除半透明状态栏标志，由窗口绘制状态栏背景
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.title_color));
        }
    }

    /**
     * 连接并显示当前虚拟输入设备的状态
     */
    public void setCurVirtualDeviceDisplay() {
        // The static current device must be set, and the search dialog built, before this is
        // called, because both are dereferenced below.
        VirtualInputDevice curVirtualInputDevice = VirtualInputDeviceMgr.mCurVirtualInputDevice;

        TextView inputDeviceName = (TextView) m_bCurVirtualDeviceLayout.findViewById(R.id.input_device_name);
        TextView inputDeviceState = (TextView) m_bCurVirtualDeviceLayout.findViewById(R.id.device_state);
        final Switch inputStateSwitchBtn = (Switch) m_bCurVirtualDeviceLayout.findViewById(R.id.state_switch);
        ImageView loadingImg = (ImageView) m_bCurVirtualDeviceLayout.findViewById(R.id.connect_loading_img);
        // A new spinner animation is loaded on each call, so cancelling it affects only this
        // call's spinner.
        Animation anim = AnimationUtils.loadAnimation(SettingActivity.this, R.animator.img_animation);
        LinearInterpolator lin = new LinearInterpolator();
        anim.setInterpolator(lin);
        String inputStateStr = "";
        inputDeviceName.setText(curVirtualInputDevice.getDeviceName());

        if (m_bRemoteInputNetworkServiceMgr != null && m_bRemoteInputNetworkServiceMgr.getRemoteInputListenerService() != null) {
            // Sends a connect broadcast to the device's IP. A successful send marks the device as
            // connecting; a failed send, or no service, marks it as failed.
            if (m_bRemoteInputNetworkServiceMgr.getRemoteInputListenerService().sendConnectUDPBroadcasterPkg(curVirtualInputDevice.getDeviceIp())) {
                VirtualInputDeviceMgr.mCurVirtualInputDevice.setState(VirtualInputDevice.STATE_CONNECTING);
            } else {
                VirtualInputDeviceMgr.mCurVirtualInputDevice.setState(VirtualInputDevice.STATE_CONNECTED_FAILED);
            }
        } else {
            VirtualInputDeviceMgr.mCurVirtualInputDevice.setState(VirtualInputDevice.STATE_CONNECTED_FAILED);
        }

        // -2: 连接失败, -1: 已断开, 0/1: 连接中, 2: 重连中, 3: 已连接
        switch (curVirtualInputDevice.getState()) {
            // Connecting states show the spinner and hide the switch; final states hide the
            // spinner and show the switch, checked only when connected. Each state label includes
            // the device IP in parentheses.
            case VirtualInputDevice.STATE_INIT:
            case VirtualInputDevice.STATE_CONNECTING:
                inputStateSwitchBtn.setChecked(true);
                loadingImg.setVisibility(View.VISIBLE);
                inputStateSwitchBtn.setVisibility(View.GONE);
                loadingImg.startAnimation(anim);
                inputStateStr = String.format("%s(%s)", getString(R.string.state_connecting_str), curVirtualInputDevice.getDeviceIp());
                break;
            case VirtualInputDevice.STATE_CONNECTED_FAILED:
                loadingImg.setVisibility(View.GONE);
                inputStateSwitchBtn.setVisibility(View.VISIBLE);
                inputStateSwitchBtn.setChecked(false);
                loadingImg.clearAnimation();
                anim.cancel();
                inputStateStr = String.format("%s(%s)", getString(R.string.state_connected_failed_str), curVirtualInputDevice.getDeviceIp());
                break;
            case VirtualInputDevice.STATE_CONNECTED_SUCCESS:
                loadingImg.setVisibility(View.GONE);
                inputStateSwitchBtn.setVisibility(View.VISIBLE);
                inputStateSwitchBtn.setChecked(true);
                loadingImg.clearAnimation();
                anim.cancel();
                inputStateStr = String.format("%s(%s)", getString(R.string.state_connected_str), curVirtualInputDevice.getDeviceIp());
                break;
            case VirtualInputDevice.STATE_RECONNECTING:
                inputStateSwitchBtn.setChecked(true);
                loadingImg.setVisibility(View.VISIBLE);
                inputStateSwitchBtn.setVisibility(View.GONE);
                loadingImg.startAnimation(anim);
                inputStateStr = String.format("%s(%s)", getString(R.string.state_reconnecting_str), curVirtualInputDevice.getDeviceIp());
                break;
            case VirtualInputDevice.STATE_DISCONNECTED:

                loadingImg.setVisibility(View.GONE);
                inputStateSwitchBtn.setVisibility(View.VISIBLE);
                inputStateSwitchBtn.setChecked(false);
                loadingImg.clearAnimation();
                anim.cancel();
                inputStateStr = String.format("%s(%s)", getString(R.string.state_disconnected_str),
                        curVirtualInputDevice.getDeviceIp());
                break;
            default:
                break;
        }

        inputDeviceState.setText(inputStateStr);
        m_bCurVirtualDeviceLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (m_bServerAddrSettingBtn != null) {
            int[] location = new int[2];
            m_bServerAddrSettingBtn.getLocationInWindow(location);

            int top = location[1];
            int bottom = top + m_bServerAddrSettingBtn.getHeight();

            {
                //退出演讲的委员会地址编辑状态
                if (ev.getY() > bottom || ev.getY() < top) {
                    restoreServerAddrUI();
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /////////////////////////////////////
    // 重写activity的回退函数
    /////////////////////////////////////
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // After data has been cleared, back starts AccountActivity in a new, cleared task,
        // finishes this screen, and consumes nothing further. Otherwise it sets result code 1 with
        // an empty intent and lets the default back handling finish the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getIsClearData()) {
                Intent accountIntent = new Intent(this, AccountActivity.class);
                accountIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(accountIntent);
                finish();
                return false;
            }

            Intent intent = new Intent();
            setResult(1, intent);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Public entry that reloads every view from GlobalSetting. Dialogs built earlier keep their
     * first preselected items.
     */
    public void resetSetting() {
        initValue();
    }

    public boolean getIsClearData() {
        return m_bIsClearData;
    }

    /**
     * 改变输入框的ui状态
     */
    private void restoreServerAddrUI () {
        if (m_bServerAddrEdit != null && m_bServerAddrEdit.getVisibility() == View.VISIBLE) {
            m_bServerAddrEdit.clearFocus();
            m_bServerAddrEdit.setVisibility(View.VISIBLE);
        }
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the address row's window token; the row is found in initComponent, so this must not
        // run before that.
        imm.hideSoftInputFromWindow(m_bServerAddrSettingBtn.getWindowToken(), 0);
    }

    /**
     * Maps android.util.Log priorities to list positions: VERBOSE (2) gives 6, down to ASSERT (7),
     * which gives 1. For example, WARN (5) gives 3, and any other value gives 0.
     */
    public int getIndexByLogLevelValue(int value) {
        int indexResult = 0;
        switch (value) {
            case Log.VERBOSE:
                indexResult = 6;
                break;
            case Log.DEBUG:
                indexResult = 5;
                break;
            case Log.INFO:
                indexResult = 4;
                break;
            case Log.WARN:
                indexResult = 3;
                break;
            case Log.ERROR:
                indexResult = 2;
                break;
            case Log.ASSERT:
                indexResult = 1;
                break;
            default:
                break;
        }
        return indexResult;
    }
}
