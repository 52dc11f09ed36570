/*
 * Login screen for a remote desktop connection that offers either account-and-password or
 * certificate-number login, restores saved credentials, and starts the connection attempt. The
 * field loginType (0 account, 1 certificate) is shared by onResume, onKey, the RadioGroup listener
 * and connectBtnClick, and it decides which name field is read and shown. onCreate must read
 * loginType before init/initViewPage, which uses it to check the first radio button. onResume runs
 * after that and needs rg and every EditText already bound. The address check runs on the UI
 * thread; UrlUtil.handleUrl runs on a new thread and its result reaches MyHandler as a Message.
 * The activity also binds the remote input service, requests runtime permissions through the
 * shared thread pool, and exits on a second back press.
 */
package com.dralero.weixun.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dralero.weixun.AppManager;
import com.dralero.weixun.R;
import com.dralero.weixun.bean.ServerInfo;
import com.dralero.weixun.common.ConstDefined;
import com.dralero.weixun.component.IOSAlertDialog;
import com.dralero.weixun.component.TitleBarView;
import com.dralero.weixun.crash.CrashApplication;
import com.dralero.weixun.handler.MyHandler;
import com.dralero.weixun.log.LogManager;
import com.dralero.weixun.log.MyLog;
import com.dralero.weixun.remote.RemoteInputListenerService;
import com.dralero.weixun.remote.RemoteInputListenerServiceMgr;
import com.dralero.weixun.sp.SharePreferenceManager;
import com.dralero.weixun.util.ResourceUtil;
import com.dralero.weixun.util.StorageUtils;
import com.dralero.weixun.util.UrlUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AccountCertificateActivity extends Activity implements View.OnClickListener, View.OnKeyListener {
    private static String TAG = AccountCertificateActivity.class.getCanonicalName();

    private Intent intent = null;
    private int operation = -1;
    private TitleBarView titleBarView = null;
    private boolean isExit = false;
    /**
     * Receives the address-check result from doReadlConnect and the delayed exit message from
     * exit().
     */
    private MyHandler handler = new MyHandler(AccountCertificateActivity.this);

    private Button connectBtn = null;
    private RadioGroup rg;
    private EditText serverAddrEdit = null;
    private EditText serverDescEdit = null;
    private EditText userNameEdit = null;
    private EditText userPwdEdit = null;
    private EditText userNameEditCertify = null;
    private EditText domainEdit = null;
    private CheckBox autoLoginBox = null;
    private CheckBox rememberPwdBox = null;
    private String serverAddr = null;
    private String serverDesc = null;
    private String userName = null;
    private String certificateCode = null;
    private String userPwd = null;
    private String domain = null;
    private boolean autoLogin = false;
    private boolean rememberPwd = false;
    private ToggleButton togglePwd = null;
    private ToggleButton toggleCertify = null;
    private LinearLayout m_remPwdLayout = null;
    private LinearLayout m_autoLoginLayout = null;

    private String m_appFileDirPath = null;
    private RemoteInputListenerServiceMgr mRemoteServiceMgr = null;
    private ServiceConnection mServiceConnection = null;
    private String mCurServerType = null;
    private String mDemoServerUrl = null;

    private boolean mIsFirst = false;

    // 保存登录类型的旧数据
    private String mOldServerType = null;

    /**
     * 0 selects account-and-password login, 1 selects certificate-number login; it is persisted
     * under SP_DATA_LOGIN_TYPE whenever the radio selection changes.
     */
    private int loginType = 0;

    private LinearLayout llCertify;
    private LinearLayout llPwd;
    private RadioButton rbAccount;
    private RadioButton rbCertificate;

    /**
     * Reads loginType and the intent extras before init() because initViewPage picks the starting
     * radio button and name field from loginType, and init branches on operation and mIsFirst.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_certificate);
        loginType = SharePreferenceManager.getInt("SP_DATA_LOGIN_TYPE", 0);
        titleBarView = findViewById(R.id.account_title_bar);
        connectBtn = findViewById(R.id.connect_btn);
        connectBtn.setOnClickListener(this);
        titleBarView.setTitleContentText(ResourceUtil.getXmlString(R.string.tianyi_yun));
        intent = getIntent();
        // A missing extra gives 0, so a launch without it takes the operation == 0 branch in
        // init().
        operation = intent.getIntExtra("operation", 0);
        mCurServerType = intent.getStringExtra("desktop_connect_type");
        mIsFirst = intent.getBooleanExtra("is_first", false);

        // 默认为用户账号登陆
        if (mCurServerType == null || mCurServerType.isEmpty()) {
            // onResume compares this value with mOldServerType, so a null value here would throw
            // there.
            mCurServerType = "normal";
        }

        mDemoServerUrl = ConstDefined.DEMO_SERVER_URL;
        mRemoteServiceMgr = RemoteInputListenerServiceMgr.getInstance(this);
        mServiceConnection = mRemoteServiceMgr.getServiceConnection();
        // Binds before init() so the remote input service is requested even if later setup returns
        // early.
        bindService();

        init();
        MyLog.e(TAG, Build.BRAND);
    }


    /**
     * Runs after onCreate and on every return to the screen, so it reapplies window flags and
     * saved values each time.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Clears the full-screen and keep-screen-on flags so this screen shows with a normal
        // status bar and can time out.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setStatusBar();

        // Rereads saved values, but the blocks below copy them into a field only when that field
        // is empty, so text the user typed before leaving stays.
        SharedPreferences settings = getSharedPreferences("ServerInfo.xml", MODE_PRIVATE);

        serverAddr = settings.getString("server_url", "");

        userName = settings.getString("server_user_name", "");
        certificateCode = SharePreferenceManager.getString("SP_DATA_CERTIFICATE_NO", "");

        userPwd = settings.getString("server_pwd", "");
        rememberPwd = settings.getBoolean("remember_pwd", false);
        autoLogin = settings.getBoolean("auto_login", false);

        // Checking the radio button runs the RadioGroup listener when the selection changes, which
        // shows the matching name field.
        if (loginType == 0) {
            rg.check(R.id.rb_account);
        } else {
            rg.check(R.id.rb_certificate);
        }

        if (loginType == 0) {
            if (userNameEdit.getText() == null || userNameEdit.getText().toString().isEmpty()) {
                // equalsIgnoreCase(null) is false, so when mOldServerType was never loaded
                // (operation not 0) the saved name is dropped and the field is filled with an
                // empty string.
                boolean bIsTypeEquals = mCurServerType.equalsIgnoreCase(mOldServerType);
                if (!bIsTypeEquals) {
                    userName = "";
                }
                rg.check(R.id.rb_account);
                userNameEdit.setText(userName);
            }
        } else {
            if (userNameEditCertify.getText() == null || userNameEditCertify.getText().toString().isEmpty()) {
                boolean bIsTypeEquals = mCurServerType.equalsIgnoreCase(mOldServerType);
                if (!bIsTypeEquals) {
                    certificateCode = "";
                }
                rg.check(R.id.rb_certificate);
                userNameEditCertify.setText(certificateCode);
            }
        }

        // The password follows the same rule for both login types: it is restored only when the
        // saved server type matches the current one.
        if (userPwdEdit.getText() == null || userPwdEdit.getText().toString().isEmpty()) {
            boolean bIsTypeEquals = mCurServerType.equalsIgnoreCase(mOldServerType);
            if (!bIsTypeEquals) {
                userPwd = "";
            }
            userPwdEdit.setText(userPwd);
        }

        // Checkbox state always comes from preferences, with false when a key is absent.
        rememberPwdBox.setChecked(rememberPwd);
        autoLoginBox.setChecked(autoLogin);
    }

    /**
     * 设置状态栏颜色
     */
    private void setStatusBar() {
        // >=5.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only on API 21 and later; translucent status is cleared because setStatusBarColor
            // has no effect while that flag is set.
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.title_color));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked, so the keyboard is hidden once per tap; the event is always
        // passed on afterwards so the tapped view still gets it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (isShouldHideInput(view, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns true only when the focused view is an EditText and the touch falls outside its
     * window rectangle; a null or non-EditText view returns false.
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // Strict comparisons: an EditText at left 40, top 300, width 600, height 100 gives
            // right 640 and bottom 400, so a tap at (100, 350) keeps the keyboard, a tap at (100,
            // 500) hides it, and a tap exactly at x = 40 counts as outside.
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Binds views, loads saved values when operation is 0, then asks for any permissions still
     * missing.
     */
    private void init() {
        m_appFileDirPath = getApplicationContext().getFilesDir().getAbsolutePath();

        initViewPage();

        // Operation 0 closes the main screen if MainActivity.getContext() returns it, hides the
        // back button unless this is the first run, and loads saved values including the previous
        // server type that onResume compares against.
        if (operation == 0) {
            MainActivity mainActivity = (MainActivity) MainActivity.getContext();

            if (mainActivity != null) {
                mainActivity.finish();
            }

            ImageView imageView = titleBarView.findViewById(R.id.back_btn);
            if (!mIsFirst) {
                imageView.setVisibility(View.GONE);
            }
            SharedPreferences settings = getSharedPreferences("ServerInfo.xml", MODE_PRIVATE);

            serverAddr = settings.getString("server_url", "");
            userName = settings.getString("server_user_name", "");
            certificateCode = SharePreferenceManager.getString("SP_DATA_CERTIFICATE_NO", "");
            userPwd = settings.getString("server_pwd", "");
            rememberPwd = settings.getBoolean("remember_pwd", false);
            autoLogin = settings.getBoolean("auto_login", false);
            // Sets mOldServerType, which stays null on other operations; onResume uses it to
            // decide whether saved credentials still apply.
            mOldServerType = settings.getString("desktop_connect_type", "");

            if (loginType == 0) {
                userNameEdit.setText(userName);
            } else {
                userNameEditCertify.setText(certificateCode);
            }
            userPwdEdit.setText(userPwd);
            rememberPwdBox.setChecked(rememberPwd);
            autoLoginBox.setChecked(autoLogin);

            // The config files are created by StorageUtils only on this branch.
            StorageUtils.createConfigFile(m_appFileDirPath, this);
        }

        // checkPermission never returns null, and below API 23 it returns an empty array, so
        // nothing is requested there.
        final String[] needApplyPer = checkPermission(permissions);
        if (needApplyPer != null && needApplyPer.length != 0) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    requestPermission(needApplyPer);
                }
            };

            // The permission request is handed to the shared thread pool; the answer comes back
            // through onRequestPermissionsResult.
            CrashApplication.getThreadPool().execute(runnable);
        }
    }

    /**
     * Binds both login layouts, wires the show-text toggles and the login-type RadioGroup, then
     * checks the radio button that matches loginType.
     */
    private void initViewPage() {
        llCertify = findViewById(R.id.certify_layout);
        userNameEditCertify = findViewById(R.id.user_name_certify);
        toggleCertify = findViewById(R.id.toggle_certify);

        llPwd = findViewById(R.id.password_layout);
        serverAddrEdit = findViewById(R.id.server_name);
        serverDescEdit = findViewById(R.id.server_desc);
        userNameEdit = findViewById(R.id.user_name);
        userPwdEdit = findViewById(R.id.user_pwd);
        togglePwd = findViewById(R.id.togglePwd);
        domainEdit = findViewById(R.id.domain);
        autoLoginBox = findViewById(R.id.auto_login_box);

        rememberPwdBox = findViewById(R.id.rem_pwd_box);
        m_remPwdLayout = findViewById(R.id.rem_pwd_layout);
        m_autoLoginLayout = findViewById(R.id.auto_login_layout);
        m_remPwdLayout.setOnClickListener(this);
        m_autoLoginLayout.setOnClickListener(this);

        userNameEdit.setOnKeyListener(this);
        userPwdEdit.setOnKeyListener(this);
        userNameEdit.requestFocus();

        userNameEditCertify.setOnKeyListener(this);

        // Checked shows the certificate number as plain text and unchecked masks it; the cursor is
        // then moved to the end because swapping the transformation method moves it.
        toggleCertify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    userNameEditCertify.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    userNameEditCertify.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                if (userNameEditCertify.isFocused()) {
                    userNameEditCertify.setSelection(userNameEditCertify.getText().toString().length());
                }
            }
        });

        // Same show/hide logic as the certificate toggle, applied to the password field.
        togglePwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    userPwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    userPwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                if (userPwdEdit.isFocused()) {
                    userPwdEdit.setSelection(userPwdEdit.getText().toString().length());
                }
            }
        });

        // Loads the saved name and certificate number here so the RadioGroup listener below can
        // restore each field when the user switches type.
        SharedPreferences settings = getSharedPreferences("ServerInfo.xml", MODE_PRIVATE);
        userName = settings.getString("server_user_name", "");
        certificateCode = SharePreferenceManager.getString("SP_DATA_CERTIFICATE_NO", "");

        rg = findViewById(R.id.rg_login);
        // Each switch saves the text of the field being hidden into userName or certificateCode
        // and fills the field being shown, so switching back and forth keeps what was typed in
        // both.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_account) {
                    userNameEdit.setVisibility(View.VISIBLE);
                    userNameEdit.requestFocus();
                    llPwd.setVisibility(View.VISIBLE);
                    llCertify.setVisibility(View.GONE);
                    loginType = 0;
                    certificateCode = userNameEditCertify.getText().toString();
                    userNameEdit.setHint(ResourceUtil.getXmlString(R.string.user_name_));
                    userNameEdit.setText(userName);
                    SharePreferenceManager.setInt("SP_DATA_LOGIN_TYPE", loginType);
                } else {
                    userNameEditCertify.requestFocus();
                    userNameEdit.setVisibility(View.GONE);
                    // INVISIBLE keeps the password row's space, while the account name field is
                    // GONE; connectBtnClick still reads the password field in this mode.
                    llPwd.setVisibility(View.INVISIBLE);
                    llCertify.setVisibility(View.VISIBLE);
                    loginType = 1;
                    userName = userNameEdit.getText().toString();
                    userNameEditCertify.setHint(ResourceUtil.getXmlString(R.string.user_name_certificate));
                    userNameEditCertify.setText(certificateCode);
                    SharePreferenceManager.setInt("SP_DATA_LOGIN_TYPE", loginType);
                }
            }
        });
        // The listener is already registered, so checking a button here runs it whenever the
        // checked state changes, which sets the visible fields and writes loginType back to
        // preferences.
        rbAccount = findViewById(R.id.rb_account);
        rbCertificate = findViewById(R.id.rb_certificate);
        if (loginType == 0) {
            userNameEdit.setText(userName);
            rbAccount.setChecked(true);
            rbCertificate.setChecked(false);
        } else {
            userNameEditCertify.setText(certificateCode);
            rbAccount.setChecked(false);
            rbCertificate.setChecked(true);
        }
    }

    /**
     * Starts two independent threads with no order between them: the first writes
     * config/plugin.ini under the app files directory unless it exists, the second creates the
     * storage list and virtual disk config through StorageUtils.
     */
    private void createConfigFile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The existing-file check runs before the directory-path check, so an existing
                    // plugin.ini is never rewritten.
                    File file = new File(m_appFileDirPath + File.separator + "config"
                            + File.separator + "plugin.ini");
                    if (file.exists()) {
                        return;
                    }

                    if (m_appFileDirPath == null || m_appFileDirPath.isEmpty()) {
                        return;
                    }

                    File dir = new File(m_appFileDirPath + File.separator + "config");
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    StringBuilder sbVirtualUdisk = new StringBuilder();
                    sbVirtualUdisk.append("[Globle]\r\n");
                    sbVirtualUdisk.append("plugins=vdisk\r\n\n");

                    sbVirtualUdisk.append("[vdisk]\r\n");
                    sbVirtualUdisk.append("Name=vdisk\r\n");
                    sbVirtualUdisk.append("Path=");
                    // The plugin path is built from the package name, giving
                    // data/data/<package>/lib/libvdisk.so with the platform separator.
                    sbVirtualUdisk.append(File.separator + "data" + File.separator + "data" + File.separator
                            + getApplicationContext().getPackageName() + File.separator + "lib" + File.separator);
                    sbVirtualUdisk.append("libvdisk.so\r\n");

                    FileOutputStream fos = new FileOutputStream(file);
                    BufferedOutputStream bos = new BufferedOutputStream(fos);
                    bos.write(sbVirtualUdisk.toString().getBytes());

                    bos.flush();
                    bos.close();

                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    MyLog.e(TAG, "Write plugin.ini File Failed.", e);
                } catch (IOException e) {
                    e.printStackTrace();
                    MyLog.e(TAG, "Write plugin.ini File Failed.", e);
                } catch (Exception e) {
                    e.printStackTrace();
                    MyLog.e(TAG, "Write plugin.ini File Failed.", e);
                }
            }
        }).start();


        new Thread(new Runnable() {
            @Override
            public void run() {
                StorageUtils.createStorageListFile(AccountCertificateActivity.this, m_appFileDirPath);
                StorageUtils.createVirtualDiskConfig(AccountCertificateActivity.this, m_appFileDirPath, true, false, false);
            }
        }).start();

    }


    /**
     * Clicking either row layout toggles its checkbox, so the whole row acts as the tap target.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.connect_btn:// 连接服务器
                MyLog.e(TAG, "Click Connection Button");
                connectBtnClick(v);
                break;

            case R.id.rem_pwd_layout:
                rememberPwdBox.setChecked(!rememberPwdBox.isChecked());
                break;
            case R.id.auto_login_layout:
                autoLoginBox.setChecked(!autoLoginBox.isChecked());
                break;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Acts on Enter key-up only; Enter moves focus from address to the name field of the
        // current login type, then to the password, and from the password it clicks connect.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            int id = v.getId();

            if (id == R.id.server_name) {// 服务器地址

                if (loginType == 0) {
                    userNameEdit.setFocusable(true);
                    userNameEdit.setFocusableInTouchMode(true);
                    userNameEdit.requestFocus();
                    userNameEdit.requestFocusFromTouch();
                } else {
                    userNameEditCertify.setFocusable(true);
                    userNameEditCertify.setFocusableInTouchMode(true);
                    userNameEditCertify.requestFocus();
                    userNameEditCertify.requestFocusFromTouch();
                }
            } else if (id == R.id.user_name) {// 用户名

                userPwdEdit.setFocusable(true);
                userPwdEdit.setFocusableInTouchMode(true);
                userPwdEdit.requestFocus();
                userPwdEdit.requestFocusFromTouch();
            } else if (id == R.id.user_pwd) {// 密码
                connectBtn.performClick();
            }
        }

        // Always returns false, so the EditText still handles the key itself as well.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back press on a login screen reached with operation 0 and not on first run goes
        // through the two-step exit instead of closing this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && operation == 0 && !mIsFirst) {
            exit();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * Reads and trims every field, checks the address, then connects with the account name or the
     * certificate number depending on loginType.
     */
    public void connectBtnClick(View v) {
        serverAddr = serverAddrEdit.getText().toString().trim();
        serverDesc = serverDescEdit.getText().toString().trim();
        if (loginType == 0) {
            userName = userNameEdit.getText().toString().trim();
        } else {
            certificateCode =  userNameEditCertify.getText().toString().trim();
        }
        userPwd = userPwdEdit.getText().toString().trim();

        domain = domainEdit.getText().toString().trim();

        autoLogin = autoLoginBox.isChecked();
        rememberPwd = rememberPwdBox.isChecked();

        // An empty address stops the attempt with a toast and moves focus to the address field
        // with its text selected.
        if (serverAddr.isEmpty()) {// 服务器地址为空
            Toast.makeText(this, getString(R.string.server_addr_is_not_empty), Toast.LENGTH_SHORT).show();
            serverAddrEdit.setFocusable(true);
            serverAddrEdit.setFocusableInTouchMode(true);
            serverAddrEdit.requestFocus();
            serverAddrEdit.requestFocusFromTouch();
            serverAddrEdit.setSelectAllOnFocus(true);
            return;
        }

        if (!serverAddr.contains("://")) {
            serverAddr = "http://" + serverAddr;
        } else if (!serverAddr.toLowerCase().startsWith("http://")
                && !serverAddr.toLowerCase().startsWith("https://")) {// 地址格式不对
            Toast.makeText(this, getString(R.string.server_addr_is_invalid),
                    Toast.LENGTH_SHORT).show();
            serverAddrEdit.setFocusable(true);
            serverAddrEdit.setFocusableInTouchMode(true);
            serverAddrEdit.requestFocus();
            serverAddrEdit.requestFocusFromTouch();
            serverAddrEdit.setSelectAllOnFocus(true);
            return;
        }

        // 建立桌面链接
        doReadlConnect(loginType == 0 ? userName : certificateCode);
    }

    /**
     * The parameter shadows the userName field and carries the certificate number in certificate
     * mode; the password, domain and checkbox values come from the fields set by connectBtnClick.
     */
    void doReadlConnect(String userName) {
        connectBtn.setText(getString(R.string.connecting));
        // The button is disabled and relabelled before the thread starts; re-enabling it is left
        // to other code, which can reach it through getConnectButton.
        connectBtn.setClickable(false);
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Keyboard hiding is wrapped so a missing input service cannot stop the connection
            // attempt.
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        } catch (Exception e) {
            e.printStackTrace();
        }

        final ServerInfo serverInfo = new ServerInfo(serverAddr, serverDesc,
                userName, userPwd, domain, autoLogin, rememberPwd,
                mCurServerType);

        // 在子线程中处理地址，结果交给handler
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                msg.obj = serverInfo;
                // handleUrl runs off the UI thread; its return code goes in what, arg1 marks the
                // message as an address-check result, and the ServerInfo travels in obj.
                msg.what = UrlUtil.handleUrl(serverInfo);
                msg.arg1 = ConstDefined.OPERATE_SERVER_ADDR_VALID;
                handler.sendMessage(msg);

            }
        };
        new Thread(runnable).start();

    }

    /**
     * 退出应用
     */
    private void exit() {
        // The first press sets isExit, shows a toast and posts OPERATE_EXIT to the handler after
        // 2000 ms; isExit stays true until setIsExit changes it, so a second press before then
        // shuts the app down.
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), getString(R.string.exit_app), Toast.LENGTH_SHORT).show();

            Message msg = Message.obtain();
            msg.arg1 = ConstDefined.OPERATE_EXIT;
            handler.sendMessageDelayed(msg, 2000);
        } else {
            // Shutdown order: release logging, unbind the service if a connection exists, stop the
            // shared thread pool, then finish every tracked activity.
            LogManager.getInstance().release();
            if (mServiceConnection != null) {
                unbindService(mServiceConnection);
            }
            // 关闭线程池
            CrashApplication.shutdownExecutorService();
            AppManager.getAppManager().finishAllActivity();
        }
    }

    /**
     * Does nothing when the manager gave no ServiceConnection.
     */
    private void bindService() {
        if (mServiceConnection != null) {
            Intent intent = new Intent(AccountCertificateActivity.this, RemoteInputListenerService.class);
            // Starting the service as well as binding keeps it running after this activity
            // unbinds.
            startService(intent);
            bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public boolean getIsExit() {
        return isExit;
    }

    public void setIsExit(boolean isExit) {
        this.isExit = isExit;
    }

    /**
     * Exposes the connect button so code outside this class can restore it after a connection
     * attempt.
     */
    public Button getConnectButton() {
        return connectBtn;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a return from the app settings page is handled; permissions still missing are
        // re-checked and named in a toast.
        if (requestCode == RC_REQUEST_SETTING_PERMISSION) {
            final String[] noApplyPer = checkPermission(permissions);
            if (noApplyPer != null && noApplyPer.length != 0) {
                Toast.makeText(this, getString(R.string.permission_not_apply_tips_str, getPermissionsTipsStr(noApplyPer)), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void requestPermission(String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only API 23 and later have runtime permissions; below that the call is skipped and
            // no result arrives.
            this.requestPermissions(permissions, RC_REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Ignores results for any request code other than the one used by requestPermission.
        if (requestCode != RC_REQUEST_PERMISSION) {
            return;
        }
        // Collects the rationale flags for each permission and forwards them to the three-argument
        // overload below.
        boolean[] showRationales = new boolean[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            showRationales[i] = shouldShowRequestPermissionRationale(permissions[i]);
        }
        onRequestPermissionsResult(permissions, grantResults, showRationales);
    }

    /**
     * Counts granted results; all granted calls onPermissionGranted, otherwise the denied names go
     * to onPermissonDenied. With an empty array both counts are 0, so the granted branch runs.
     */
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults, boolean[] shouldShowRationales) {
        int requestNum = permissions.length;
        int requestSuccessNum = 0;
        List<String> requestFailedList = new ArrayList<>();
        for (int i = 0; i < requestNum; i++) {
            int grantResult = grantResults[i];
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                requestSuccessNum++;
            } else {
                requestFailedList.add(permissions[i]);
            }
        }

        if (requestSuccessNum == requestNum) {
            mPermissionCallback.onPermissionGranted();
        } else if (requestFailedList.size() != 0) {
            String[] requestFailed = requestFailedList.toArray(new String[requestFailedList.size()]);
            mPermissionCallback.onPermissonDenied(requestFailed);
        }
    }

    /**
     * Returns only the permissions not yet granted, as an array that is never null and is empty
     * below API 23 or for a null or empty input.
     */
    private String[] checkPermission(String[] permissions) {
        List<String> noApplyPers = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions != null && permissions.length != 0) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    noApplyPers.add(permission);
                }
            }
        }

        return noApplyPers.toArray(new String[noApplyPers.size()]);
    }

    /**
     * Requested together on startup; getPermissionsTipsStr only names the storage and audio ones
     * in its messages.
     */
    private String[] permissions = new String[] {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.VIBRATE,
            Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
    };

    /**
     * Separates the runtime permission result (100) from the return from the settings page (101)
     * handled in onActivityResult.
     */
    private static final int RC_REQUEST_PERMISSION = 100;
    private static final int RC_REQUEST_SETTING_PERMISSION = 101;

    /**
     * Only onPermissonDenied does anything; grant, reject and rationale callbacks are empty.
     */
    PermissionCallback mPermissionCallback = new PermissionCallback() {
        @Override
        public void onPermissionGranted() {
        }

        @Override
        public void onPermissonReject(String requestDeniedPermission) {
        }

        @Override
        public void shouldShowRational(String rationalPermission) {
        }

        @Override
        public void onPermissonDenied(String[] requestDeniedPermissions) {
            // With denied permissions it shows a dialog that cannot be dismissed by tapping
            // outside, offering cancel (toast only) or a jump to this app's settings.
            if (requestDeniedPermissions == null || requestDeniedPermissions.length == 0) {
                return;
            }
            final String permissionName = getPermissionsTipsStr(requestDeniedPermissions);
            IOSAlertDialog iosAlertDialog = new IOSAlertDialog(AccountCertificateActivity.this).builder();
            iosAlertDialog.setCancelable(false);
            iosAlertDialog.setTitle(getString(R.string.request_permission_str));
            iosAlertDialog.setMsg(getString(R.string.permission_jump_dialog_tips_str, permissionName));
            iosAlertDialog.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(AccountCertificateActivity.this, getString(R.string.permission_dialog_cancle_str, permissionName), Toast.LENGTH_SHORT).show();
                }
            });
            iosAlertDialog.setPositiveButton(getString(R.string.go_setting_str), true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        // Started for a result so onActivityResult can re-check permissions once
                        // the user comes back.
                        startActivityForResult(intent, RC_REQUEST_SETTING_PERMISSION);
                    } catch (Exception e) {
                        MyLog.e(TAG, "Jump to the details page of the current application error.", e);
                        Toast.makeText(AccountCertificateActivity.this, getString(R.string.permission_dialog_jump_failed_str), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            iosAlertDialog.show();
        }

    };

    /**
     * Turns denied permission names into one display string using only the storage and audio
     * groups.
     */
    private String getPermissionsTipsStr(String[] permissions) {

        String permissionName = "";
        if (permissions == null || permissions.length == 0) {
            return permissionName;
        }

        boolean needStoragePermission = false;
        boolean needMicrophonePermission = false;

        // Read or write storage sets the storage flag; audio settings or record audio set the
        // microphone flag; any other permission is ignored.
        for (String permission : permissions) {
            if (Manifest.permission.READ_EXTERNAL_STORAGE.equalsIgnoreCase(permission)
                    || Manifest.permission.WRITE_EXTERNAL_STORAGE.equalsIgnoreCase(permission)) {
                needStoragePermission = true;
            } else if (Manifest.permission.MODIFY_AUDIO_SETTINGS.equalsIgnoreCase(permission)
                    || Manifest.permission.RECORD_AUDIO.equalsIgnoreCase(permission)) {
                needMicrophonePermission = true;
            }
        }

        // {CAMERA, RECORD_AUDIO} gives the microphone string, {READ_EXTERNAL_STORAGE,
        // RECORD_AUDIO} gives the combined string, and {CAMERA} alone gives an empty string.
        if (needStoragePermission && needMicrophonePermission) {
            return getString(R.string.storage_and_microphone_str);
        } else if (needStoragePermission) {
            return getString(R.string.storage_str);
        } else if (needMicrophonePermission) {
            return getString(R.string.microphone_str);
        }
        return permissionName;
    }
}
