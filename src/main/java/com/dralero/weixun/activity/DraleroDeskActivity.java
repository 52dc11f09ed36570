/*
 * Receives ivy data as an "ivydata" string extra and starts a desktop connection from it. onCreate
 * resets the stored login type and forces landscape on non-phone devices. When a network is
 * available it then checks runtime permissions, and login runs once every listed permission is
 * granted: at once, after the system request dialog, or after the user returns from the app
 * settings page. onNewIntent swaps in the new intent and logs in again without rechecking
 * permissions. With no network, or on an exception while loading, every activity tracked by
 * AppManager is finished.
 */
package com.dralero.weixun.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.dralero.weixun.AppManager;
import com.dralero.weixun.R;
import com.dralero.weixun.common.ConstDefined;
import com.dralero.weixun.common.KeyboardTools;
import com.dralero.weixun.common.WeiXunProperties;
import com.dralero.weixun.component.IOSAlertDialog;
import com.dralero.weixun.handler.MyHandler;
import com.dralero.weixun.log.MyLog;
import com.dralero.weixun.sp.SharePreferenceManager;
import com.dralero.weixun.util.CommonUtils;
import com.dralero.weixun.util.StorageUtils;
import com.dralero.weixun.util.UrlUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class DraleroDeskActivity extends Activity {

    private final String TAG = DraleroDeskActivity.class.getName();

    /**
     * Built with this activity when the field is initialised; doBusinessLogin sends the parsed
     * properties to it.
     */
    private MyHandler m_Handler = new MyHandler(this);
    /**
     * Assigned in checkPermission() before any permission request is made, and called when the
     * request results arrive.
     */
    PermissionCallback mPermissionCallback;
    /**
     * The intent whose extras doBusinessLogin reads. onNewIntent replaces it, so the ivydata of a
     * later intent is used.
     */
    Intent mGLobalIntent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGLobalIntent = getIntent();
        // Login type 0 is stored on every create, before the network check.
        SharePreferenceManager.setInt("SP_DATA_LOGIN_TYPE", 0);

        if (!CommonUtils.CheckIsPhone(this.getApplicationContext())) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        if (UrlUtil.isNetworkAvailable()) {
            //Android6.0以上的权限声明为危险权限',Android 6.0之前的版本直接在manifest.xml文件中声明权限即可。
            //所以代码中申请权限对应Android 6.0版本以上的应用
            checkPermission();
        } else {
            Log.d(TAG, "无网络可用直接退回-----------");
            // The catch also covers a failure while building the toast, so the activities are
            // finished either way.
            try {
                Toast.makeText(this, getResources().getString(R.string.unavailable_network), Toast.LENGTH_SHORT).show();
                AppManager.getAppManager().finishAllActivity();
            } catch (Exception e) {
                AppManager.getAppManager().finishAllActivity();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mGLobalIntent = intent;

        if (UrlUtil.isNetworkAvailable()) {
            doBusinessLogin();
        } else {
            Log.d(TAG, "无网络可用直接退回-----------");
            try {
                Toast.makeText(this, getResources().getString(R.string.unavailable_network), Toast.LENGTH_SHORT).show();
                AppManager.getAppManager().finishAllActivity();
            } catch (Exception e) {
                AppManager.getAppManager().finishAllActivity();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On return from the app settings page, re-checks the full list and logs in only if
        // nothing is still denied. Otherwise it names the missing storage or microphone group and
        // closes everything.
        if (requestCode == RC_REQUEST_SETTING_PERMISSION) {
            String[] noPermissions = checkPermission(permissions);
            if (noPermissions == null || noPermissions.length == 0) {
                doBusinessLogin();
                return;
            }

            Toast.makeText(this, getString(R.string.permission_not_apply_tips_str, getPermissionsTipsStr(noPermissions)), Toast.LENGTH_SHORT).show();
            AppManager.getAppManager().finishAllActivity();

        }
    }

    /**
     * Checked and requested as one batch; only the storage and audio entries change the wording of
     * the denial tips.
     */
    private String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,  //读写存储卡权限
            Manifest.permission.READ_EXTERNAL_STORAGE,   //读写存储卡权限
            Manifest.permission.INTERNET,                //访问网络
            Manifest.permission.ACCESS_NETWORK_STATE,    //访问网络
            Manifest.permission.MODIFY_AUDIO_SETTINGS,   //修改语音通话的设置，比如开关扬声器等
            Manifest.permission.RECORD_AUDIO,            //录音权限
            Manifest.permission.BLUETOOTH_ADMIN,         //蓝牙权限
            Manifest.permission.ACCESS_WIFI_STATE,       //获取(更改) Wi-Fi状态
            Manifest.permission.VIBRATE,                 //震动
            Manifest.permission.ACCESS_FINE_LOCATION,    //精准定位权限
            Manifest.permission.ACCESS_COARSE_LOCATION,   //	模糊定位权限
            Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,  //允许多播接受, 广播目标地址
            Manifest.permission.CAMERA,                   //打开相机
            Manifest.permission.READ_PHONE_STATE          //获取电话状态,获取当前设使用设备的识别码（IMEI）
    };


    private void checkPermission() {

        //创建权限申请回调接口
        mPermissionCallback = new PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                //请求权限结束后直接进行登录相关工作
                doBusinessLogin();
            }

            @Override
            public void onPermissonReject(String permission) {
            }

            // Gets only the denied names. The dialog cannot be dismissed by cancelling: Cancel
            // only shows a toast and leaves the activity waiting, while the settings button opens
            // this app's details screen with RC_REQUEST_SETTING_PERMISSION, which onActivityResult
            // handles.
            @Override
            public void onPermissonDenied(final String[] deniedPermissions) {
                if (deniedPermissions == null || deniedPermissions.length == 0) {
                    return;
                }

                for (String pemissStr : deniedPermissions) {
                    Log.i(TAG, "权限被拒绝 " + pemissStr);
                }

                final String permissionsTipsStr = getPermissionsTipsStr(deniedPermissions);

                IOSAlertDialog alertDialog = new IOSAlertDialog(DraleroDeskActivity.this).builder();
                alertDialog.setCancelable(false);
                alertDialog.setTitle(getString(R.string.request_permission_str));
                alertDialog.setMsg(getString(R.string.permission_jump_dialog_tips_str, permissionsTipsStr));

                alertDialog.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(DraleroDeskActivity.this, getString(R.string.permission_dialog_cancle_str,
                                permissionsTipsStr), Toast.LENGTH_SHORT).show();
                    }
                });

                alertDialog.setPositiveButton(getString(R.string.go_setting_str), true,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    Intent localIntent = new Intent();
                                    localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                    localIntent.setData(Uri.fromParts("package", getPackageName(), null));
                                    startActivityForResult(localIntent, RC_REQUEST_SETTING_PERMISSION);
                                } catch (Exception e) {
                                    MyLog.e(TAG, "Jump to the details page of the current application error.", e);
                                    Toast.makeText(DraleroDeskActivity.this, getString(R.string.permission_dialog_jump_failed_str),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                alertDialog.show();
            }

            @Override
            public void shouldShowRational(String permission) {
            }
        };//EOF 创建权限申请回调接口
        // The array overload below returns just the permissions not yet granted, so an empty
        // result goes straight to login.
        final String[] needApplyPer = checkPermission(permissions);
        if (needApplyPer != null && needApplyPer.length != 0) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    requestPermission(needApplyPer);
                }
            };

            // The request runs on the UI thread, and its results come back through
            // onRequestPermissionsResult with RC_REQUEST_PERMISSION.
            runOnUiThread(runnable);

        } else {
            doBusinessLogin();
        }

    }//EOF checkPermission

    private static final int RC_REQUEST_PERMISSION = 100;
    public static final int RC_REQUEST_SETTING_PERMISSION = 101;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other request code are ignored.
        switch (requestCode) {
            case RC_REQUEST_PERMISSION:
                boolean[] showRequestTips = new boolean[permissions.length];
                for (int i = 0; i < permissions.length; i++) {
                    showRequestTips[i] = shouldShowRequestPermissionRationale(permissions[i]);
                }
                onRequestPermissionsResult(permissions, grantResults, showRequestTips);
                break;
            default:
                break;
        }
    }

    /**
     * Counts grants and collects denials. With 14 requested and 12 granted, deniedList holds 2
     * names and the denied callback fires. When everything is granted, or the arrays are empty so
     * that 0 equals 0, the granted callback starts login.
     */
    public void onRequestPermissionsResult(String[] permission, int[] grantResults, boolean[] shouldShowrequestPermissionRationale) {
        int length = permission.length;
        int granted = 0;
        List<String> deniedList = new ArrayList<String>();
        for (int i = 0; i < length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                deniedList.add(permission[i]);
            } else {
                granted++;
            }
        }

        if (granted == length) {
            mPermissionCallback.onPermissionGranted();
        } else if (deniedList.size() != 0) {
            mPermissionCallback.onPermissonDenied(deniedList.toArray(new String[deniedList.size()]));
        }
    }

    private void requestPermission(String[] deniedPermissions) {
        // Below API 23 nothing is requested. checkPermission(String[]) returns an empty array
        // there, so this call is not reached on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(deniedPermissions, RC_REQUEST_PERMISSION);
        }
    }

    /**
     * Always returns a non-null array, in input order. It is empty when everything is granted,
     * when the input is null or empty, or below API 23.
     */
    private String[] checkPermission(String[] permissions2Check) {
        String[] denyPermission;

        List<String> deniedPermission = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions2Check != null && permissions2Check.length != 0) {
            for (String per : permissions2Check) {
                if (ActivityCompat.checkSelfPermission(this, per) != PackageManager.PERMISSION_GRANTED) {
                    deniedPermission.add(per);
                }
            }
        }

        denyPermission = new String[deniedPermission.size()];
        for (int i = 0; i < denyPermission.length; i++) {
            denyPermission[i] = deniedPermission.get(i);
        }

        return denyPermission;
    }

    /**
     * Turns denied permissions into a display word. Either external storage permission gives
     * storage, and audio settings or recording gives microphone. Both groups together give the
     * combined string, and neither group gives "", for example CAMERA alone.
     */
    private String getPermissionsTipsStr(String[] deniedPermissions) {
        String permissionStr = "";
        if (deniedPermissions != null && deniedPermissions.length != 0) {
            boolean isRelatedStorage = false;
            boolean isRelatedMicphone = false;
            for (String permission : deniedPermissions) {
                if (Manifest.permission.READ_EXTERNAL_STORAGE.equalsIgnoreCase(permission)
                        || Manifest.permission.WRITE_EXTERNAL_STORAGE.equalsIgnoreCase(permission)) {
                    isRelatedStorage = true;
                } else if (Manifest.permission.MODIFY_AUDIO_SETTINGS.equalsIgnoreCase(permission)
                        || Manifest.permission.RECORD_AUDIO.equalsIgnoreCase(permission)) {
                    isRelatedMicphone = true;
                }
            }
            if (isRelatedStorage && isRelatedMicphone) {
                permissionStr = getString(R.string.storage_and_microphone_str);
            } else if (isRelatedStorage) {
                permissionStr = getString(R.string.storage_str);
            } else if (isRelatedMicphone) {
                permissionStr = getString(R.string.microphone_str);
            }
        }

        return permissionStr;
    }

    @Override
    protected void onResume() {
        // The fullscreen flag is cleared and the soft keyboard hidden on every resume.
        super.onResume();
        Log.d(TAG, "onResume-----------");

        //取消全屏设置
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        KeyboardTools.hideKeyboard(this);
    }


    /**
     * Writes the config file, then reads the "ivydata" extra; an empty value finishes all
     * activities. If getExtras() returns null, the call throws and the catch below gives the same
     * result.
     */
    private void doBusinessLogin() {


        try {
            String applicationDir = getApplicationContext().getFilesDir().getAbsolutePath();

            StorageUtils.createConfigFile(applicationDir, this);
            String ivyData = mGLobalIntent.getExtras().getString("ivydata", "");
            WeiXunProperties properties = new WeiXunProperties(this);

            if (TextUtils.isEmpty(ivyData)) {
                AppManager.getAppManager().finishAllActivity();
            } else {
                // Each backslash is doubled before parsing, so "C:\data" reaches LoadData as
                // "C:\\data".
                String ivyFileData = ivyData.replace("\\", "\\\\");
                InputStream fis = new ByteArrayInputStream(ivyFileData.getBytes());
                InputStreamReader isr = new InputStreamReader(fis, "utf-8");
                boolean bLoadIvy = properties.LoadData(isr);

                //将ivy数据加载到内存
                if (bLoadIvy) {
                    Message message = Message.obtain();
                    message.obj = properties;
                    message.arg1 = ConstDefined.OPERATE_CONNECT_DESKTOP_INIT;
                    m_Handler.sendMessage(message);
                } else {
                    // A failed parse only shows a toast; the activity stays open.
                    Toast.makeText(this, "analyse ivy file fail", Toast.LENGTH_LONG).show();

                }

            }

        } catch (Exception e) {
            // Any exception, including a failed config write or reader setup, closes every
            // activity.
            MyLog.e(TAG, "Load ivydata error.", e);
            AppManager.getAppManager().finishAllActivity();
        }
    }

}
