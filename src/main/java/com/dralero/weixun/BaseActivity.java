/*
 * Base Activity that, when created, checks a fixed list of runtime permissions and sends the user
 * through a request-and-settings flow for any that are missing. onCreate first builds the
 * callback, then checkPermission filters out the permissions already granted. If nothing is
 * missing, the config file is written straight away; otherwise requestPermission runs on the
 * shared thread pool. The system's answer arrives in onRequestPermissionsResult(int, ...), which
 * computes the rationale flags and hands everything to the public overload. That overload sorts
 * grants from denials and reports to the callback, whose denial handler shows a dialog that can
 * open the app's system settings page.
 */
package com.dralero.weixun;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dralero.weixun.activity.PermissionCallback;
import com.dralero.weixun.component.IOSAlertDialog;
import com.dralero.weixun.crash.CrashApplication;
import com.dralero.weixun.log.MyLog;
import com.dralero.weixun.util.StorageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * android6.0的权限申请基类
 *
 */
public class BaseActivity extends Activity {
    private static final String TAG = "BaseActivity";
    /**
     * Only this code is handled in onRequestPermissionsResult; RC_REQUEST_SETTING_PERMISSION only
     * tags the launch of the settings page.
     */
    private static final int RC_REQUEST_PERMISSION = 100;
    private static final int RC_REQUEST_SETTING_PERMISSION = 101;
    /**
     * Assigned in onCreate, and the result overload dereferences it, so a permission result is
     * expected only after onCreate has run.
     */
    private PermissionCallback mPermissionCallback;
    // 需要用到的权限:
    private String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,   // 写外部存储
            Manifest.permission.READ_EXTERNAL_STORAGE,    // 读外部存储
            Manifest.permission.INTERNET,                 // 访问网络
            Manifest.permission.ACCESS_NETWORK_STATE,     // 获取网络状态
            Manifest.permission.MODIFY_AUDIO_SETTINGS,    // 设置音频设置权限
            Manifest.permission.RECORD_AUDIO,             // 录音
            Manifest.permission.BLUETOOTH_ADMIN,          // 访问和配置蓝牙设置
            Manifest.permission.BLUETOOTH,                // 允许应用程序连接配对的蓝牙设备
            Manifest.permission.ACCESS_WIFI_STATE,        // 获取WIFI状态
            Manifest.permission.VIBRATE,                  // 震动
            Manifest.permission.ACCESS_FINE_LOCATION,     // 访问精确位置
            Manifest.permission.ACCESS_COARSE_LOCATION,   // 访问粗略位置
            Manifest.permission.CHANGE_WIFI_MULTICAST_STATE, // 改变WIFI多播状态
            Manifest.permission.CAMERA,                   // 相机权限
            Manifest.permission.READ_PHONE_STATE,         // 读取手机状态
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the denial hook does any work; the granted, reject and rationale hooks are empty,
        // so a later full grant triggers nothing.
        mPermissionCallback=new PermissionCallback() {
            @Override
            public void onPermissionGranted() {

            }

            @Override
            public void onPermissonReject(String s) {

            }

            @Override
            public void shouldShowRational(String s) {

            }

            @Override
            public void onPermissonDenied(String[] deniedPermissions) {
                if(deniedPermissions==null||deniedPermissions.length==0){
                    return;
                }
                int length=deniedPermissions.length;
                for (int i = 0; i < length; i++) {
                    Log.i(TAG,"权限被拒绝 "+deniedPermissions[i]);
                }

                // For example, a denial of {RECORD_AUDIO, CAMERA} gives only the microphone text,
                // because CAMERA adds nothing to the message.
                final String permissionName=getPermissionsTipsStr(deniedPermissions);
                IOSAlertDialog builder=new IOSAlertDialog(BaseActivity.this).builder();
                // With cancel disabled, the user must pick one of the two buttons to close the
                // dialog.
                builder.setCancelable(false);//设置点击对话框（外部）是否消失，false为不消失
                builder.setTitle(getString(R.string.request_permission_str));
                builder.setMsg(getString(R.string.permission_jump_dialog_tips_str,permissionName));
                //设置负按钮
                builder.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(BaseActivity.this,getString(R.string.permission_dialog_cancle_str,permissionName),Toast.LENGTH_SHORT).show();
                    }
                });
                //设置正按钮
                builder.setPositiveButton(getString(R.string.go_setting_str), true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 跳转到当前应用对应的详情页
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // A "package:" URI carrying this app's package name opens this app's
                            // own details page, where the user can grant the permissions by hand.
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivityForResult(intent,RC_REQUEST_SETTING_PERMISSION);
                        } catch (Exception e) {
                            MyLog.e(TAG,"Jump to the details page of the current application error." , e);
                            Toast.makeText(BaseActivity.this,getString(R.string.permission_dialog_jump_failed_str),Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                builder.show();

            }
        };
        // Below API 23 checkPermission returns an empty array, so older devices always take the
        // config-file branch.
        String[] deniedPermissions=checkPermission(permissions);
        if(deniedPermissions==null||deniedPermissions.length==0){
            //没有权限可以申请了
            StorageUtils.createConfigFile(getApplicationContext().getFilesDir().getAbsolutePath(),this);
        }else{
        	//在线程池中申请未授权的权限
            Runnable runnable=()->{
                requestPermission(deniedPermissions);
            };
            // The request is started from a pool thread, and the answer still comes back through
            // onRequestPermissionsResult.
            CrashApplication.getThreadPool().execute(runnable);
            
        }
    }

    /**
     * 权限请求
     */
    private void requestPermission(String[] deniedPermissions) {
        // Below API 23 nothing is requested, which matches checkPermission reporting nothing as
        // denied there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 6.0权限就是比如读写SD卡、读取设备信息、读取通讯录权限、录音摄像权限、地理位置权限等
            // 在Android 6.0以及以后的版本需要动态申请权限
            requestPermissions(deniedPermissions, RC_REQUEST_PERMISSION);
        }

    }
    
    /**
     * 权限检测
     */
    private String[] checkPermission(String[] permissions) {
        List<String> deniedPermissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(permissions!=null&&permissions.length!=0){
                for (int i = 0; i < permissions.length; i++) {
                    // 检查是否已经授权
                    if (ActivityCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                        //未授权的添加到队列中
                        deniedPermissions.add(permissions[i]);
                        continue;
                    }

                }
            }
        }
        // A correctly sized array is passed to toArray, so the result is never null and has length
        // 0 when everything is granted.
        String[] result = new String[deniedPermissions.size()];
        return deniedPermissions.toArray(result);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results with any other request code are ignored.
        switch (requestCode){
            case RC_REQUEST_PERMISSION:
                // shouldShowRequestPermissionRationale returns true when the user has denied a
                // permission without choosing "don't ask again"; one flag is computed per
                // permission and passed on.
                boolean[] rationales=new boolean[permissions.length];
                for (int i = 0; i < permissions.length; i++) {
                    rationales[i]=BaseActivity.this.shouldShowRequestPermissionRationale(permissions[i]);
                }
                onRequestPermissionsResult(permissions,grantResults,rationales);
                break;
        }
    }



    /**
     * Expects permissions and grantResults to be the same length and aligned by index. For
     * example, with 3 permissions of which 2 are granted, grantedCount is 2, which is not 3, so a
     * one-element denied array reaches the callback. Empty arrays make grantedCount and permLength
     * both 0, so that case counts as fully granted.
     */
    public void onRequestPermissionsResult(String[] permissions,int[] grantResults,boolean[] shouldShowRational){
        final int permLength=permissions.length;
        int grantedCount=0;
        List<String> denyPermissions=new ArrayList<>();
        for (int i = 0; i < permLength; i++) {
            if(grantResults[i]!= PackageManager.PERMISSION_GRANTED){
                denyPermissions.add(permissions[i]);
                Log.e(TAG,"PERMISSION_DENIED: "+permissions[i]);
            }else{
                grantedCount++;
            }
        }
        if(grantedCount==permLength){
            //权限都通过了
            mPermissionCallback.onPermissionGranted();
        }else{
            if(denyPermissions.size()!=0){
                mPermissionCallback.onPermissonDenied(denyPermissions.toArray(new String[denyPermissions.size()]));
            }
        }
    }
    
    /*
     * 根据具体权限名称，来返回申请权限的提示内容。（只对存储和麦克风权限进行了描述）
     */
    private String getPermissionsTipsStr(String[] permissions) {
        // Returns the empty string for null or empty input, and also when none of the permissions
        // is a storage or microphone one.
        String resultStr="";
        if(permissions==null||permissions.length==0){
            return resultStr;
        }

        boolean isStorage=false;
        boolean isMicPhone=false;
        for (int i = 0; i < permissions.length; i++) {
            if(Manifest.permission.READ_EXTERNAL_STORAGE.equalsIgnoreCase(permissions[i])||Manifest.permission.WRITE_EXTERNAL_STORAGE.equalsIgnoreCase(permissions[i])){
                 isStorage=true;
            }else{
                if(Manifest.permission.MODIFY_AUDIO_SETTINGS.equalsIgnoreCase(permissions[i])||Manifest.permission.RECORD_AUDIO.equalsIgnoreCase(permissions[i])){
                    isMicPhone=true;
                }
            }
        }
        // When both groups are present the combined text wins; otherwise storage is checked before
        // microphone.
        if(isStorage&&isMicPhone){
            resultStr=getString(R.string.storage_and_microphone_str);
        }else if(isStorage){
            resultStr=getString(R.string.storage_str);
        }else if(isMicPhone){
            resultStr=getString(R.string.microphone_str);
        }

        return resultStr;
    }
    
}
