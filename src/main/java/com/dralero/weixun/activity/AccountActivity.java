/*
 * Drives the server login screen. It picks a layout from the build variant flags and the device
 * type, restores the server address, user name, password and checkbox states saved in
 * ServerInfo.xml, and starts a connection attempt. onCreate wires the views and binds the remote
 * input service. It then either asks for the missing runtime permissions or goes straight to init
 * and connectBtnClick; the permission callback runs that same pair once every permission is
 * granted. onResume reapplies the saved values each time the screen returns. connectBtnClick packs
 * the fields into a ServerInfo that MyHandler then processes.
 */
package com.dralero.weixun.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dralero.weixun.R;
import com.dralero.weixun.bean.GlobalSetting;
import com.dralero.weixun.bean.ServerInfo;
import com.dralero.weixun.common.ConstDefined;
import com.dralero.weixun.component.IOSAlertDialog;
import com.dralero.weixun.component.TitleBarView;
import com.dralero.weixun.crash.CrashApplication;
import com.dralero.weixun.handler.MyHandler;
import com.dralero.weixun.log.MyLog;
import com.dralero.weixun.remote.RemoteInputListenerService;
import com.dralero.weixun.remote.RemoteInputListenerServiceMgr;
import com.dralero.weixun.sp.SharePreferenceManager;
import com.dralero.weixun.util.BuildGradleUtil;
import com.dralero.weixun.util.CommonUtils;
import com.dralero.weixun.util.ResourceUtil;
import com.dralero.weixun.util.ServerAddrUtil;
import com.dralero.weixun.util.StorageUtils;
import com.dralero.weixun.util.UrlUtil;
import com.dralero.weixun.view.MSpinnerAdapter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for the connect button and the two checkbox rows, and as the key
 * listener for the user name and password fields.
 */
public class AccountActivity extends Activity implements OnClickListener, OnKeyListener
{

    private static String TAG = AccountActivity.class.getCanonicalName();

    // 启动参数
    private Intent intent = null;
    /**
     * Launch mode taken from the "operation" extra, which defaults to 0 when absent. Only 0 makes
     * init load the saved values and consider an automatic connect.
     */
    private int operation = -1;
    private TitleBarView titleBarView = null; // 标题栏
    private LinearLayout allLayout;

    /**
     * Set by the first back press in exit(). While it stays true, the next call to exit() finishes
     * the activity. setIsExit lets other code reset it.
     */
    private boolean isExit = false; // App是否完全退出
    /**
     * Bound to this activity. connectBtnClick and exit post messages to it, and arg1 tells it
     * which operation a message is for.
     */
    private MyHandler handler = new MyHandler(this); // 处理消息的handler

    private ImageView mBgIv = null; // 背景

    private TextView mForgetTv = null;
    private Button connectBtn = null; // 连接按钮

    private EditText serverAddrEdit = null;
    private EditText serverDescEdit = null;
    private EditText userNameEdit = null;
    private EditText userPwdEdit = null;
    private EditText domainEdit = null;

    private CheckBox autoLoginBox = null;
    private CheckBox rememberPwdBox = null;

    /**
     * Working copies of the form values. init, onResume and connectBtnClick each overwrite them,
     * from SharedPreferences or from the EditTexts, so they hold whatever the last of these wrote.
     */
    private String serverAddr = null;
    private String serverDesc = null;
    private String userName = null;
    private String userPwd = null;
    private String domain = null;

    private boolean autoLogin = false;
    private boolean rememberPwd = false;
    private ToggleButton togglePwd = null;

    private LinearLayout password_layout = null;

    private LinearLayout m_remPwdLayout = null;
    private LinearLayout m_autoLoginLayout = null;

    private String m_appFileDirPath = null; // App文件目录
    private RemoteInputListenerServiceMgr mRemoteServiceMgr = null;
    private ServiceConnection mServiceConnection = null;

    // 服务器类型
    private String mCurServerType = null;
    /**
     * Filled from ConstDefined in onCreate and shown in the address field when the server type is
     * demo and no address is saved.
     */
    private String mDemoServerUrl = null;
    // 是否是第一个界面
    private boolean mIsFirst = false;
    /**
     * Server type stored under desktop_connect_type, read only by init when operation is 0.
     * onResume compares it with mCurServerType. equalsIgnoreCase on a null argument returns false,
     * so while it is null an empty name or password field is refilled with an empty string.
     */
    private String mOldServerType = null;
    // 需要申请的权限
    private String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.VIBRATE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CHANGE_WIFI_MULTICAST_STATE, Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE};
    public static final int RC_REQUEST_JUMP_MAIN = 1000;
    // 请求权限标识
    private static final int RC_REQUEST_PERMISSION = 100;
    // 请求设置界面权限的requestCode
    public static final int RC_REQUEST_SETTING_PERMISSION = 101;
    /**
     * permission 请求 callback
     */
    PermissionCallback mPermissionCallback;

    /**
     * activity启动入口
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "Account Activity onCreate");

        // 设置标识
        SharePreferenceManager.setInt("SP_DATA_LOGIN_TYPE", 0);
        // 判断机器是否是手机
        if (!CommonUtils.CheckIsPhone(getApplicationContext()))
        {
            // 非手机设备横屏显示
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Checked in this order, so a build flagged as both the meetings and the launcher variant
        // gets the meetings layout. The box layout also covers pad devices on the remaining
        // builds.
        if (BuildGradleUtil.isMeetingsVersion())
        {
            Log.i(TAG, "Device isisMeetingsVersion ");
            setContentView(R.layout.account_activity_metting);// 会议通
        } else if (BuildGradleUtil.isLauncherVersion())
        {
            Log.i(TAG, "Device isLauncherVersion ");
            setContentView(R.layout.account_activity_launcher_box);// 通用版本（启动器）
        } else if (BuildGradleUtil.isBoxVersion() || CommonUtils.isPadDevice(getApplicationContext()))
        {
            Log.i(TAG, "Device isBoxVersion isPadDevice ");
            setContentView(R.layout.account_activity_box);// OEM盒子版本
        } else
        {
            Log.i(TAG, "Device isPhone ");
            setContentView(R.layout.account_activity);// 通用版本（APP）
        }

        // Must follow setContentView so that findViewById resolves against the layout chosen
        // above. It must also precede onResume, which dereferences the view fields filled here.
        initViewPage();

        // 初始化内容布局
        allLayout = (LinearLayout) this.findViewById(R.id.account_layout);
        allLayout.setVisibility(View.GONE);

        titleBarView = (TitleBarView) this.findViewById(R.id.account_title_bar);
        titleBarView.setTitleContentText(ResourceUtil.getXmlString(R.string.title_name));

        connectBtn = (Button) this.findViewById(R.id.connect_btn);
        connectBtn.setOnClickListener(this);


        // 获取启动参数
        intent = this.getIntent();
        // Missing extras fall back to operation 0 and is_first false. A null or empty server type
        // becomes "normal" just below.
        operation = intent.getIntExtra("operation", 0);
        mCurServerType = intent.getStringExtra("desktop_connect_type");
        mIsFirst = intent.getBooleanExtra("is_first", false);
        if (mCurServerType == null || mCurServerType.isEmpty())
        {
            mCurServerType = "normal";
        }

        mDemoServerUrl = ConstDefined.DEMO_SERVER_URL;
        // The manager supplies the ServiceConnection used both by bindService here and by
        // unbindService in onDestroy. If it returns null, neither call is made.
        mRemoteServiceMgr = RemoteInputListenerServiceMgr.getInstance(this);
        mServiceConnection = mRemoteServiceMgr.getServiceConnection();
        bindService();

        mBgIv = (ImageView) findViewById(R.id.account_bg);

        mForgetTv = (TextView) findViewById(R.id.froget_pwd);
        mForgetTv.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                serverAddr = serverAddrEdit.getText().toString();
                if (!serverAddr.contains("://"))
                {
                    serverAddr = "http://" + serverAddr;
                } else if (!serverAddr.toLowerCase().startsWith("http://") && !serverAddr.toLowerCase().startsWith("https://"))
                {
                    Toast.makeText(AccountActivity.this, getString(R.string.server_addr_is_invalid), Toast.LENGTH_SHORT).show();
                    serverAddrEdit.setFocusable(true);
                    serverAddrEdit.setFocusableInTouchMode(true);
                    serverAddrEdit.requestFocus();
                    serverAddrEdit.requestFocusFromTouch();
                    serverAddrEdit.setSelectAllOnFocus(true);
                    return;
                }
                // The connect button and this link are both disabled while the probe runs, so
                // neither can start a second request until the result comes back.
                connectBtn.setText(getString(R.string.connecting));
                connectBtn.setClickable(false);
                mForgetTv.setClickable(false);
                final ServerInfo serverInfo = new ServerInfo(serverAddr, "", " ", " ", "", false, false, "normal");
                Runnable r = new Runnable()
                {
                    @Override
                    public synchronized void run()
                    {
                        try
                        {
                            // handleUrl runs on a plain worker thread because it contacts the
                            // server. Only code 0 opens ForgetPwdActivity with the normalised
                            // address; any other code shows the not-connected toast.
                            final int code = UrlUtil.handleUrl(serverInfo);
                            // View changes must go back through runOnUiThread because this
                            // runnable is on a background Thread, not the main looper.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    connectBtn.setText(getString(R.string.connection));
                                    connectBtn.setClickable(true);
                                    mForgetTv.setClickable(true);
                                    if (code == 0)
                                    {
                                        Intent intent = new Intent();
                                        intent.putExtra("server_url", serverAddr);
                                        intent.setClass(AccountActivity.this, ForgetPwdActivity.class);
                                        startActivity(intent);
                                    } else
                                    {
                                        Toast.makeText(AccountActivity.this, getString(R.string.server_is_not_connect), Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                }
                            });
                        } catch (Exception e)
                        {

                        }
                    }
                };
                new Thread(r).start();
            }
        });

        // Receives the outcome of the runtime permission request made in onCreate, via the
        // two-argument-array onRequestPermissionsResult overload.
        mPermissionCallback = new PermissionCallback()
        {
            @Override
            public void onPermissionGranted()
            {

                // Same init-then-connect pair as the no-request path at the end of onCreate, so a
                // fresh grant leads straight into a connection attempt with the restored values.
                init();
                connectBtnClick(null);
            }

            @Override
            public void onPermissonDenied(String[] deniedPermissions)
            {
                // 权限被拒绝时提示用户跳转到设置界面
                if (deniedPermissions == null || deniedPermissions.length == 0)
                {
                    // A null or empty list means nothing was denied, so no dialog is shown.
                    return;
                } else
                {
                    for (String permission : deniedPermissions)
                    {
                        Log.i(TAG, "权限被拒绝 " + permission);
                    }
                }

                // getPermissionsTipsStr names only the storage and microphone groups. If only
                // other permissions were denied, the dialog text is built with an empty name.
                final String permissionName = getPermissionsTipsStr(deniedPermissions);
                final IOSAlertDialog askPermissionDialog = new IOSAlertDialog(AccountActivity.this).builder();
                // Not cancelable, so the dialog closes only through its cancel or settings button.
                askPermissionDialog.setCancelable(false);
                askPermissionDialog.setTitle(getString(R.string.request_permission_str));
                askPermissionDialog.setMsg(getString(R.string.permission_jump_dialog_tips_str, permissionName));
                askPermissionDialog.setNegativeButton(getString(R.string.cancel), new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Toast.makeText(AccountActivity.this, getString(R.string.permission_dialog_cancle_str, permissionName), Toast.LENGTH_SHORT).show();
                    }
                });
                askPermissionDialog.setPositiveButton(getString(R.string.go_setting_str), true, new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            // Opens the system details page for this package. When the user comes
                            // back, onActivityResult receives RC_REQUEST_SETTING_PERMISSION and
                            // rechecks the permissions, but it only shows a toast and does not
                            // rerun init or connect.
                            startActivityForResult(intent, RC_REQUEST_SETTING_PERMISSION);// 跳转到当前应用设置界面（申请权限）
                        } catch (Exception e)
                        {
                            MyLog.e(TAG, "Jump to the details page of the current application error.", e);
                            Toast.makeText(AccountActivity.this, getString(R.string.permission_dialog_jump_failed_str), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                askPermissionDialog.show();
            }

            @Override
            public void onPermissonReject(String rejectPermission)
            {
            }

            @Override
            public void shouldShowRational(String rationalPermission)
            {
            }
        };

        // Android 6.0 及以上需要申请权限
        final String[] needApplyPer = checkPermission(permissions);
        // checkPermission returns an empty array, never null, both below Android M and when every
        // permission is already held. Only a real shortfall reaches the request branch.
        if (needApplyPer != null && needApplyPer.length != 0)
        {
            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    requestPermission(needApplyPer);
                }
            };
            // The request is handed to the application thread pool. Its outcome arrives later in
            // onRequestPermissionsResult, where mPermissionCallback continues the startup.
            CrashApplication.getThreadPool().execute(r);
        } else
        {
            // With nothing to ask for, startup continues at once: init fills the form and
            // connectBtnClick starts a connection with whatever the fields then hold.
            init();
            connectBtnClick(null);
        }
        MyLog.e(TAG, "初始化----" + Build.BRAND);
    }

    /**
     * 恢复界面时重新加载服务器信息
     */
    @Override
    protected void onResume()
    {

        super.onResume();

        // 取消全屏和屏幕常亮
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Removes fullscreen and keep-screen-on from this activity's window, so the form shows
        // with the status bar and the screen may turn off again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setStatusBar();

        // 获取服务器相关信息
        SharedPreferences server = getSharedPreferences("ServerInfo.xml", Context.MODE_PRIVATE);
        // When the remember-password feature is globally off, the row is hidden and remember_pwd
        // is forced to false on disk. The read below then yields false, and the stored password is
        // wiped further down.
        if (GlobalSetting.getInstance(this).isM_isRember_pwd())
        {
            m_remPwdLayout.setVisibility(View.VISIBLE);
        } else
        {
            m_remPwdLayout.setVisibility(View.GONE);
            Editor editor = server.edit();
            editor.putBoolean("remember_pwd", false);
            editor.commit();
        }

        // Re-read on every resume, so values saved while another screen was in front are picked up
        // here.
        serverAddr = server.getString("server_url", "");
        userName = server.getString("server_user_name", "");
        userPwd = server.getString("server_pwd", "");

        rememberPwd = server.getBoolean("remember_pwd", false);
        autoLogin = server.getBoolean("auto_login", false);

        // Only an empty field is filled. It takes the saved address first, then the demo URL when
        // the type is demo, and otherwise the default server URL from ConstDefined.
        if (serverAddrEdit.getText() == null || serverAddrEdit.getText().toString().isEmpty())
        {
            if (serverAddr != null && !serverAddr.isEmpty())
            {
                serverAddrEdit.setText(serverAddr);
            } else
            {
                if ("demo".equals(mCurServerType))
                {
                    serverAddrEdit.setText(mDemoServerUrl);
                } else
                {
                    serverAddrEdit.setText("https://");
                    serverAddrEdit.setText(ConstDefined.getSERVER_URL_CHINA_UNICOM());
                }
            }
        }
        // Runs after the block above and sets the final text. A saved address is always shown, and
        // when none is saved the field gets the default server URL; it stays editable in both
        // cases.
        if (TextUtils.isEmpty(serverAddr))
        {
            if (serverAddrEdit.getText() == null || serverAddrEdit.getText().toString().isEmpty())
            {
                serverAddrEdit.setText("https://");
            }
            serverAddrEdit.setText(ConstDefined.getSERVER_URL_CHINA_UNICOM());
            serverAddrEdit.setEnabled(true);
        } else
        {
            serverAddrEdit.setText(serverAddr);
            serverAddrEdit.setEnabled(true);
        }

        if (userNameEdit.getText() == null || userNameEdit.getText().toString().isEmpty())
        {
            // A blank name field is refilled from storage, or with an empty string when the
            // current type differs from mOldServerType. Example: old type demo and current type
            // normal leave the name empty.
            if (!mCurServerType.equalsIgnoreCase(mOldServerType))
            {
                userName = "";
            }
            userNameEdit.setText(userName);
        }
        if (userPwdEdit.getText() == null || userPwdEdit.getText().toString().isEmpty())
        {
            if (!mCurServerType.equalsIgnoreCase(mOldServerType))
            {
                userPwd = "";
            }
            userPwdEdit.setText(userPwd);
        }

        // Decides the password whatever the block above did. With rememberPwd the saved password
        // is shown. Without it, the stored copy is erased with a synchronous commit and the field
        // is cleared.
        if (rememberPwd)
        {
            userPwdEdit.setText(userPwd);
        } else
        {
            Editor editor = server.edit();
            editor.putString("server_pwd", "");
            editor.commit();
            userPwdEdit.setText("");
        }

        rememberPwdBox.setChecked(rememberPwd);
        autoLoginBox.setChecked(autoLogin);
    }

    /**
     * From Lollipop on, colours the status bar with title_color. setStatusBarColor only takes
     * effect with the translucent flag cleared and the draws-system-bar flag set, hence the order
     * below. Older versions keep the default bar.
     */
    private void setStatusBar()
    {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            //需要设置这个 flag 才能设置状态栏
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //添加 Flag 把状态栏设置为可绘制模式
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //设置状态栏颜色
            window.setStatusBarColor(getResources().getColor(R.color.title_color));
        }
    }

    /**
     * 处理输入框点击事件,屏幕点击关闭屏幕软键盘
     *
     * @param ev
     * @return
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Only ACTION_DOWN is checked, so a touch outside the focused EditText hides the keyboard
        // once per gesture. The event is always passed on to super, so the touched view still
        // receives it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            View view = getCurrentFocus();
            // isShouldHideInput returns false for a null or non-EditText focus, so view is
            // non-null whenever the keyboard is hidden below.
            if (isShouldHideInput(view, ev))
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 判断点击焦点view对应的坐标
     *
     * @param v
     * @param event
     * @return
     */
    public boolean isShouldHideInput(View v, MotionEvent event)
    {
        // Anything other than an EditText with focus never asks for the keyboard to be hidden.
        if (v != null && (v instanceof EditText))
        {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // Comparisons are strict, so a touch exactly on an edge counts as outside. Example: a
            // field at window position (100, 200) sized 300 by 50 spans x 100 to 400 and y 200 to
            // 250. A touch at (150, 220) returns false; one at (150, 300) returns true.
            return !(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    /**
     * 初始化
     */
    private void init()
    {
        // Reached only after the permissions are held or not needed. The config file is written
        // under the app's internal files directory before anything else.
        m_appFileDirPath = this.getApplicationContext().getFilesDir().getAbsolutePath();
        // 生成(更新)配置文件
        StorageUtils.createConfigFile(m_appFileDirPath, this);

        // Only operation 0 restores the form and may auto-connect. Any other value leaves init
        // with just the config step.
        if (operation == 0)
        {
            // A MainActivity still reachable through MainActivity.getContext is finished, so the
            // login screen takes its place.
            MainActivity mainActivity = (MainActivity) MainActivity.getContext();
            if (mainActivity != null)
            {
                mainActivity.finish();
            }

            ImageView backView = (ImageView) titleBarView.findViewById(R.id.back_btn);
            // The back arrow stays visible only when this is the first screen. This matches
            // onKeyDown, which runs the exit flow only when mIsFirst is false.
            if (!mIsFirst)
            {
                backView.setVisibility(View.GONE);
            }

            // 服务器地址、用户名、密码、勾选状态等信息从sharedPreferences取出
            SharedPreferences server = getSharedPreferences("ServerInfo.xml", Context.MODE_PRIVATE);
            serverAddr = server.getString("server_url", "");
            userName = server.getString("server_user_name", "");
            userPwd = server.getString("server_pwd", "");
            rememberPwd = server.getBoolean("remember_pwd", false);
            autoLogin = server.getBoolean("auto_login", false);
            // Remembered here so that onResume can tell whether the server type changed since the
            // values were saved.
            mOldServerType = server.getString("desktop_connect_type", "");
            userNameEdit.setText(userName);
            if (rememberPwd)
            {
                userPwdEdit.setText(userPwd);
            } else
            {
                Editor editor = server.edit();
                editor.putString("server_pwd", "");
                editor.commit();
                userPwdEdit.setText("");
            }

            rememberPwdBox.setChecked(rememberPwd);
            autoLoginBox.setChecked(autoLogin);

            // The saved address is kept when no type was saved or it matches the current one. On a
            // change, demo gets the demo URL, normal gets the default URL, any other type leaves
            // the field as it is, and the name and password are cleared in all three cases.
            if (mOldServerType == null || mOldServerType.isEmpty() || mOldServerType.equalsIgnoreCase(mCurServerType))
            {
                serverAddrEdit.setText(serverAddr);

            } else
            {
                // 服务器类型变化时重置地址并清空用户名密码
                if ("demo".equalsIgnoreCase(mCurServerType))
                {
                    serverAddrEdit.setText(mDemoServerUrl);
                } else if ("normal".equalsIgnoreCase(mCurServerType))
                {
                    serverAddrEdit.setText("https://");
                    serverAddrEdit.setText(ConstDefined.getSERVER_URL_CHINA_UNICOM());
                }
                userNameEdit.setText("");
                userPwdEdit.setText("");
            }

            // 是否自动连接
            if (!serverAddrEdit.getText().toString().trim().isEmpty() && !userNameEdit.getText().toString().trim().isEmpty() && !userPwdEdit.getText().toString().trim().isEmpty())
            {
                connectBtn.postDelayed(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        if (CrashApplication.instance().isAutoLogin())
                        {
                            connectBtn.performClick();
                            CrashApplication.instance().setAutoLogin(false);
                        }
                    }
                }, 500);
            }
        }
    }

    /**
     * 初始化界面
     */
    private void initViewPage()
    {
        // Looks up the form views in the layout chosen by onCreate and installs their listeners;
        // every later method assumes these fields are non-null.
        serverAddrEdit = (EditText) this.findViewById(R.id.server_name);

        serverDescEdit = (EditText) this.findViewById(R.id.server_desc);
        userNameEdit = (EditText) this.findViewById(R.id.user_name);
        userPwdEdit = (EditText) this.findViewById(R.id.user_pwd);
        togglePwd = ((ToggleButton) findViewById(R.id.togglePwd));
        domainEdit = (EditText) this.findViewById(R.id.domain);
        autoLoginBox = (CheckBox) this.findViewById(R.id.auto_login_box);
        rememberPwdBox = (CheckBox) this.findViewById(R.id.rem_pwd_box);

        password_layout = ((LinearLayout) this.findViewById(R.id.password_layout));

        m_remPwdLayout = ((LinearLayout) findViewById(R.id.rem_pwd_layout));
        m_autoLoginLayout = (LinearLayout) findViewById(R.id.auto_login_layout);
        m_remPwdLayout.setOnClickListener(this);
        m_autoLoginLayout.setOnClickListener(this);

        // The auto-login row, the password row and the name field start hidden. Their contents are
        // still read by init and connectBtnClick.
        m_autoLoginLayout.setVisibility(View.GONE);
        password_layout.setVisibility(View.GONE);
        userNameEdit.setVisibility(View.GONE);

        // Enter handling in onKey is attached to the name and password fields here.
        userNameEdit.setOnKeyListener(this);
        userPwdEdit.setOnKeyListener(this);
        if ("demo".equals(mCurServerType))
        {
            serverAddrEdit.setVisibility(View.INVISIBLE); // 演示服务器隐藏地址输入框
        }

        serverAddrEdit.setOnFocusChangeListener(new OnFocusChangeListener()
        {

            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (hasFocus)
                {
                    if (serverAddrEdit.getText().toString() == null || serverAddrEdit.getText().toString().trim().isEmpty())
                    {
                        serverAddrEdit.setText("https://");
                        serverAddrEdit.setText(ConstDefined.getSERVER_URL_CHINA_UNICOM());
                        serverAddrEdit.setSelection(8);
                    }
                }
            }
        });

        togglePwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Switching between plain text and masked text leaves the password value itself
                // unchanged; only its display changes.
                if (isChecked)
                {
                    // 显示为普通文本
                    userPwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else
                {
                    // 显示为普通密码
                    userPwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // 切换显示方式后把光标移到末尾
                if (userPwdEdit.isFocused())
                {
                    // Puts the cursor back at the end after the display switch, but only while the
                    // password field has focus.
                    userPwdEdit.setSelection(userPwdEdit.getText().toString().length());
                }
            }
        });

        mServerSpinner = (Button) findViewById(R.id.spinner_server);

        mServerSpinner.setVisibility(View.VISIBLE);
        mServerSpinner.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the server list only when no popup is open. showpopwindow's dismiss
                // listener sets window back to null, which allows the next tap to open it again.
                if (window == null)
                {
                    showpopwindow();
                }
            }
        });
    }

    private Button mServerSpinner;

    /**
     * 创建本地配置文件
     */
    private void createConfigFile()
    {
        // 生成plugin.ini
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    // 判断文件是否已存在
                    File iniFile = new File(m_appFileDirPath + File.separator + "config" + File.separator + "plugin.ini");
                    if (iniFile.exists())
                    {
                        return;
                    }

                    // 设置config文件目录
                    if (m_appFileDirPath == null || m_appFileDirPath.isEmpty())
                    {
                        return;
                    }

                    File configDir = new File(m_appFileDirPath + File.separator + "config");
                    if (!configDir.exists())
                    {
                        configDir.mkdirs();
                    }

                    // 生成文件
                    String writeStr = "[Globle]\r\n" + "plugins=vdisk\r\n\n" + "[vdisk]\r\n";
                    writeStr += "Name=vdisk\r\n";
                    String finalFilePath = File.separator + "data" + File.separator + "data" + File.separator + getApplicationContext().getPackageName() + File.separator + "lib"
                            + File.separator + "libvdisk.so";
                    writeStr += "Path=" + finalFilePath + "\r\n";

                    FileOutputStream fout = new FileOutputStream(iniFile);
                    BufferedOutputStream bos = new BufferedOutputStream(fout);
                    byte bt[] = writeStr.getBytes();
                    bos.write(bt);
                    bos.flush();
                    bos.close();
                    fout.close();

                } catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                    MyLog.e(TAG, "Write plugin.ini File Failed.", e);
                } catch (IOException e)
                {
                    e.printStackTrace();
                    MyLog.e(TAG, "Write plugin.ini File Failed.", e);
                } catch (Exception e)
                {
                    e.printStackTrace();
                    MyLog.e(TAG, "Write plugin.ini File Failed.", e);
                }
            }
        }).start();

        // 生成存储、虚拟磁盘和摄像头配置
        new Thread(new Runnable()
        {
            public void run()
            {
                StorageUtils.createStorageListFile(AccountActivity.this, m_appFileDirPath);

                StorageUtils.createVirtualDiskConfig(AccountActivity.this, m_appFileDirPath, true, false, false);

                StorageUtils.createCameraConfig(getApplicationContext().getFilesDir().getAbsolutePath(), true, false);
            }
        }).start();
    }

    /**
     * 组件点击事件
     */
    @Override
    public void onClick(View view)
    {
        int viewId = view.getId();

        switch (viewId)
        {
            case R.id.connect_btn:
                MyLog.e(TAG, "Click Connection Button");
                connectBtnClick(view);
                break;
            case R.id.rem_pwd_layout:
                // Tapping anywhere in a checkbox row flips its box, so the row acts as one large
                // toggle.
                rememberPwdBox.setChecked(!rememberPwdBox.isChecked());
                break;
            case R.id.auto_login_layout:
                autoLoginBox.setChecked(!autoLoginBox.isChecked());
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        // Acts only on Enter key-up. It moves focus from name to password, and from the password
        // field it clicks connect. Returning false lets the field handle the key as well.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)
        {
            int viewId = v.getId();
            switch (viewId)
            {
                case R.id.server_name:
                    userNameEdit.setFocusable(true);
                    userNameEdit.setFocusableInTouchMode(true);
                    userNameEdit.requestFocus();
                    userNameEdit.requestFocusFromTouch();
                    break;
                case R.id.user_name:
                    userPwdEdit.setFocusable(true);
                    userPwdEdit.setFocusableInTouchMode(true);
                    userPwdEdit.requestFocus();
                    userPwdEdit.requestFocusFromTouch();
                    break;
                case R.id.user_pwd:
                    connectBtn.performClick();
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * 返回触发
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        // When this is not the first screen, back goes through exit's two-press flow and the
        // default back handling is skipped. As the first screen, back is handled normally.
        if (keyCode == KeyEvent.KEYCODE_BACK && !mIsFirst)
        {
            exit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 连接按钮处理逻辑
     *
     * @param view
     */
    public void connectBtnClick(View view)
    {
        // Reads its input from the on-screen fields, so callers such as init must fill them first.
        // The view argument is not used and may be null, as in onCreate.
        Log.i(TAG, "执行了----connectBtnClick");
        serverAddr = serverAddrEdit.getText().toString().trim();
        serverDesc = serverDescEdit.getText().toString().trim();
        userName = userNameEdit.getText().toString().trim();
        userPwd = userPwdEdit.getText().toString().trim();
        domain = domainEdit.getText().toString().trim();
        autoLogin = autoLoginBox.isChecked();
        rememberPwd = rememberPwdBox.isChecked();
        // A blank address falls back to the default server URL, both in the field and in the value
        // that is sent.
        if (serverAddr.isEmpty())
        {
            serverAddr = ConstDefined.getSERVER_URL_CHINA_UNICOM();
            serverAddrEdit.setText(ConstDefined.getSERVER_URL_CHINA_UNICOM());
        }

        // Disables the button and switches it to the connecting text. Nothing in this method turns
        // it back on.
        connectBtn.setText(getString(R.string.connecting));
        connectBtn.setClickable(false);
        // 隐藏虚拟键盘
        try
        {
            // Hiding the keyboard is best effort; a failure is only printed, and the connection
            // request still goes out.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        userName = null;
        userPwd = null;

        // 封装服务器信息
        final ServerInfo serverInfo = new ServerInfo(serverAddr, serverDesc, userName, userPwd, domain, autoLogin, rememberPwd, mCurServerType);
        // 封装请求runnable
        Runnable r = new Runnable()
        {
            @Override
            public synchronized void run()
            {
                // The worker thread only builds and posts a Message. obj carries the ServerInfo,
                // and arg1 OPERATE_SERVER_ADDR_VALID tells MyHandler which step to run with it.
                Message msg = Message.obtain();
                msg.obj = serverInfo;
                msg.what = 0;
                msg.arg1 = ConstDefined.OPERATE_SERVER_ADDR_VALID;
                handler.sendMessage(msg);
            }
        };
        // 开启请求线程
        new Thread(r).start();

    }

    /**
     * 退出App
     */
    private void exit()
    {
        // The first call sets isExit, shows the exit toast and posts OPERATE_EXIT 2000 ms later. A
        // call made while isExit is still true finishes the activity. Example: two back presses
        // inside the 2 s window finish it on the second press, provided nothing reset the flag in
        // between.
        if (!isExit)
        {
            isExit = true;
            Toast.makeText(getApplicationContext(), getString(R.string.exit_app), Toast.LENGTH_SHORT).show();
            Message msg = Message.obtain();
            msg.arg1 = ConstDefined.OPERATE_EXIT;
            handler.sendMessageDelayed(msg, 2000);
        } else
        {
            this.finish();
        }
    }

    private void bindService()
    {
        if (mServiceConnection != null)
        {
            // Both started and bound. A started service keeps running after the unbindService in
            // onDestroy, and BIND_AUTO_CREATE creates the service for the binding if needed.
            Intent bindIntent = new Intent(this, RemoteInputListenerService.class);
            startService(bindIntent);
            bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Exposes the double-press exit flag read and written by exit().
     */
    public boolean getIsExit()
    {
        return isExit;
    }

    public void setIsExit(boolean flag)
    {
        isExit = flag;
    }

    /**
     * Gives other code the connect button whose text and clickable state connectBtnClick changes.
     */
    public Button getConnectButton()
    {
        return connectBtn;
    }

    /**
     * Gives other code the forgot-password link that the probe disables while it runs.
     */
    public TextView getmForgetTv()
    {
        return mForgetTv;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 设置权限页面回调
        super.onActivityResult(requestCode, resultCode, data);

        // Only a return from the app settings page is handled. Permissions still missing produce a
        // toast naming the storage or microphone group.
        if (requestCode == RC_REQUEST_SETTING_PERMISSION)
        {
            String[] needApplyPer = checkPermission(permissions);
            if (needApplyPer != null && needApplyPer.length != 0)
            {
                // 回调申请未完全申请权限
                Toast.makeText(this, getString(R.string.permission_not_apply_tips_str, getPermissionsTipsStr(needApplyPer)), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Only the code used by requestPermission is handled; results for any other request
            // code are ignored.
            case RC_REQUEST_PERMISSION:
                //判断权限被拒绝但未被禁止(不在提示)
                boolean[] showRequestPermissionRationale = new boolean[permissions.length];

                for (int i = 0; i < permissions.length; i++)
                {
                    // Records, for each permission, whether the system would still show a
                    // rationale, meaning it was denied without the do-not-ask-again choice.
                    showRequestPermissionRationale[i] = shouldShowRequestPermissionRationale(permissions[i]);
                }
                onRequestPermissionsResult(permissions, grantResults, showRequestPermissionRationale);
        }
    }

    /**
     * @param permissions                      申请的权限
     * @param grantResults                     申请权限结果
     * @param shouldShowRequestPermissionRange 需要再次申请的权限(未勾选不在提示)
     */
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults, boolean[] shouldShowRequestPermissionRange)
    {

        // Counts grants position by position, so grantResults must be at least as long as
        // permissions. If all are granted, onPermissionGranted runs; otherwise the denied names go
        // to onPermissonDenied. With empty arrays, successNum and the length are both 0, which
        // counts as all granted.
        int requestPermissionNum = permissions.length;

        int successNum = 0;
        List<String> rejectPermission = new ArrayList();

        for (int i = 0; i < requestPermissionNum; i++)
        {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
            {
                rejectPermission.add(permissions[i]);
            } else
            {
                successNum++;
            }
        }

        if (successNum == requestPermissionNum)
        {
            mPermissionCallback.onPermissionGranted();
        } else if (rejectPermission.size() != 0)
        {
            String[] rejectPermissionArr = rejectPermission.toArray(new String[rejectPermission.size()]);
            mPermissionCallback.onPermissonDenied(rejectPermissionArr);
        }

    }

    /**
     * 申请权限前提是 Android6.0 以上
     */
    private void requestPermission(String[] permissions)
    {
        // Below Android M nothing is requested and no result callback follows. checkPermission
        // already returns empty there, so onCreate never calls this on such versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return;
        }
        requestPermissions(permissions, RC_REQUEST_PERMISSION);
    }

    /**
     * 检查本地是否有权限
     *
     * @param permissions
     * @return 返回未被允许的权限
     */
    private String[] checkPermission(String[] permissions)
    {
        // Returns only the permissions not yet granted, in input order, as an array that is empty
        // rather than null. Example: if everything except CAMERA and READ_PHONE_STATE is held, the
        // result is those two.
        List<String> deniedPermissionList = new ArrayList();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || permissions == null || permissions.length == 0)
        {
            return deniedPermissionList.toArray(new String[0]);
        }

        for (String permission : permissions)
        {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
            {
                deniedPermissionList.add(permission);
            }
        }

        return deniedPermissionList.toArray(new String[deniedPermissionList.size()]);
    }

    /**
     * 获取要申请的权限的描述信息
     *
     * @param permissions
     * @return
     */
    private String getPermissionsTipsStr(String[] permissions)
    {
        // Maps a denied list to one display string. Example: RECORD_AUDIO with CAMERA gives the
        // microphone string; adding READ_EXTERNAL_STORAGE gives the combined
        // storage-and-microphone string. Lists without storage or audio permissions give an empty
        // string.
        String content = "";
        if (permissions == null || permissions.length == 0)
        {
            return content;
        }

        boolean isNeedStorage = false;
        boolean isNeedMicrophone = false;
        for (String permission : permissions)
        {
            if (Manifest.permission.READ_EXTERNAL_STORAGE.equalsIgnoreCase(permission) || Manifest.permission.WRITE_EXTERNAL_STORAGE.equalsIgnoreCase(permission))
            {
                isNeedStorage = true;
            } else if (Manifest.permission.MODIFY_AUDIO_SETTINGS.equalsIgnoreCase(permission) || Manifest.permission.RECORD_AUDIO.equalsIgnoreCase(permission))
            {
                isNeedMicrophone = true;
            }
        }

        if (isNeedStorage && isNeedMicrophone)
        {
            content = getString(R.string.storage_and_microphone_str);
        } else if (isNeedStorage)
        {
            content = getString(R.string.storage_str);
        } else if (isNeedMicrophone)
        {
            content = getString(R.string.microphone_str);
        } else
        {
            content = "";
        }
        return content;
    }

    /***
     * 显示选择服务器的popupwindow
     */
    PopupWindow window;

    /**
     * Builds a new popup on each open, listing the addresses from ServerAddrUtil.getSPServerAddr
     * under the address field. Choosing an item copies its text into that field but leaves the
     * popup open.
     */
    private void showpopwindow()
    {
        try
        {
            // 获取屏幕的宽度,需要让下拉相同宽度
            @SuppressWarnings("deprecation")
            int windowWidth = getWindowManager().getDefaultDisplay().getWidth();
            @SuppressWarnings("deprecation")
            int windowHeight = getWindowManager().getDefaultDisplay().getHeight() / 5;

            // 加载Popup的布局文件
            final View contentView = getLayoutInflater().inflate(R.layout.spinnerlayout, null);
            window = new PopupWindow(contentView, windowWidth, windowHeight);
            // The screen-based width and height given to the constructor are replaced here by the
            // address field's measured width and WRAP_CONTENT.
            window.setWidth(serverAddrEdit.getMeasuredWidth());
            window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            ListView serverListView = (ListView) contentView.findViewById(R.id.server_listview);
            // 需要指定Adapter
            final MSpinnerAdapter adapter = new MSpinnerAdapter(this, R.layout.spinnerlayout_item, ServerAddrUtil.getSPServerAddr());
            serverListView.setAdapter(adapter);
            serverListView.setOnItemClickListener(new OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
                {
                    serverAddrEdit.setText("" + adapter.getItem(position));

                }
            });

            window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#F8F8F8")));
            // 设置点击屏幕其他地方弹出框消失
            window.setFocusable(true);
            window.setOutsideTouchable(true);
            // 刷新状态
            window.update();

            window.showAsDropDown(serverAddrEdit, 0, 0);
            // Clearing window on dismiss is what lets the spinner button open the list again.
            window.setOnDismissListener(new OnDismissListener()
            {
                @Override
                public void onDismiss()
                {
                    window = null;
                }
            });
        } catch (Exception e)
        {

        }

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Undoes the binding made in onCreate using the same connection object.
        if (mServiceConnection != null)
        {
            unbindService(mServiceConnection);
        }
    }

    /**
     * Diagnostic only: it walks the codec list and, for each encoder that supports video/avc, logs
     * its name and any of the six listed YUV 4:1:1 or 4:2:0 colour formats it reports.
     * getCodecInfos needs API 21 or later, and nothing is returned.
     */
    public static void getSupportTypes()
    {
        MediaCodecList mediaCodecList = new MediaCodecList(-1);
        for (MediaCodecInfo encoder : mediaCodecList.getCodecInfos())
        {
            if (encoder.isEncoder())
            {
                String[] supportedTypes = encoder.getSupportedTypes();
                for (String supportedType : supportedTypes)
                {
                    if (supportedType.equals("video/avc"))
                    {
                        Log.d(TAG, "编码器名称:" + encoder.getName() + "  " + supportedType);
                    } else
                    {
                        continue;
                    }

                    MediaCodecInfo.CodecCapabilities capabilities = encoder.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    int[] formats = capabilities.colorFormats;

                    for (int colorFormat : formats)
                    {
                        switch (colorFormat)
                        {
                            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV411PackedPlanar:
                            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV411Planar:
                            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                                Log.d(TAG, "支持的格式::" + colorFormat);
                                break;
                            default:
                        }
                    }
                }
            }
        }
    }

    /**
     * Prints the server URLs from ConstDefined to standard output, one line each, with a common
     * prefix so they are easy to filter.
     */
    public void test()
    {
        String demo_url = ConstDefined.getDEMO_SERVER_URL();
        String shared_url = ConstDefined.getSHARED_SERVER_URL();
        String chinaunicom01_url = ConstDefined.getCHINAUNICOM01_SERVER_URL();
        String chinaunicom02_url = ConstDefined.getCHINAUNICOM02_SERVER_URL();
        String chinaunicom03_url = ConstDefined.getCHINAUNICOM03_SERVER_URL();
        System.out.println("urltest: " + demo_url);
        System.out.println("urltest: " + shared_url);
        System.out.println("urltest: " + chinaunicom01_url);
        System.out.println("urltest: " + chinaunicom02_url);
        System.out.println("urltest: " + chinaunicom03_url);
    }

}
