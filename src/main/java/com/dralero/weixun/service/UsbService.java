/*
 * Hosts a native USB service instance inside an Android started service. onCreate promotes the
 * service to the foreground on Android O and later and creates a single-thread executor. Each
 * start command is queued on that executor, where a native instance is created through
 * PlatformInterface and the log path, log level, config path and IsPhoneOrPad flag are read from
 * the intent. The run call is handed to the main thread only when that flag is false. The handle
 * in mUsbService is shared by the worker, that main-thread runnable and onDestroy, which shuts
 * down the executor and then stops, releases and zeroes the handle.
 */
package com.dralero.weixun.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.dralero.weixun.log.MyLog;
import com.dralero.weixun.nativemethod.PlatformInterface;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsbService extends Service {
    public static final String CHANNEL_ID_STRING = "id";//渠道ID
    public static final String CHANNEL_NAME_STRING = "name";//渠道名称
    public static final int NOTIFICATION_ID = 2;
    /**
     * One worker thread, so start commands are handled one at a time in the order they arrive.
     */
    ExecutorService singleService;
    String TAG = "USBSERVER";
    /**
     * Native instance handle, with zero meaning none; set on the worker thread and read on the
     * main thread.
     */
    private long mUsbService = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; a null binder leaves starting as the only way to use this
        // service.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    @Override
    public void onCreate(){
        Log.e(TAG, "onCreate serveice ------ ");
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground();
        }

        singleService = Executors.newSingleThreadExecutor();
        Log.i(TAG,"singleService = " + singleService.toString());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand flag " + flags + " startid " + startId);
        singleService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each delivered start command creates a new instance and replaces the handle
                    // held in mUsbService, after stopping and releasing the instance it held.
                    if (mUsbService != 0) {
                        PlatformInterface.StopUsbServiceInstance(mUsbService);
                        PlatformInterface.releaseUsbServiceInstance(mUsbService);
                    }
                    mUsbService = PlatformInterface.createUsbServiceInstance();
                    String logpath = intent.getStringExtra("logpath");
                    // Absent extras give null paths and level 0; the flag defaults to false, which
                    // is the case that runs the instance.
                    final int loglevel = intent.getIntExtra("loglevel", 0);
                    final String  configPath = intent.getStringExtra("configpath");

                    boolean IsPhone = intent.getBooleanExtra("IsPhoneOrPad",false);
                    Log.e(TAG, "logpath " + logpath);
                    Log.e(TAG, "loglevel " + loglevel);
                    Log.e(TAG, "configpath " + configPath);
                    Log.e(TAG, IsPhone ? "Is Phone or Pad ":"not Phone or Pad");
                    if (mUsbService != 0) {
                        if(!IsPhone) {
                            // Run the native service on the main thread after a 1s delay
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // mUsbService is read when this fires, not when it is posted,
                                    // so the handle stored at that moment is the one that runs.
                                    PlatformInterface.RunUsbServiceInstance(mUsbService, configPath, logpath, loglevel);
                                }
                            }, 1000);
                        }

                    } else {
                        Log.e(TAG, "usb service instance is null");
                    }
                } catch (Exception e) {

                }
            }
        });

        // START_STICKY asks the system to recreate the service after it is killed for memory.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if(singleService != null) {
            // shutdownNow drops queued start commands and interrupts the running one before the
            // handle is released below.
            singleService.shutdownNow();
        }

        Log.e(TAG, "stop serveice ------ ");
        if (mUsbService != 0) {
            PlatformInterface.StopUsbServiceInstance(mUsbService);
            PlatformInterface.releaseUsbServiceInstance(mUsbService);
            mUsbService = 0;
        } else {
            Log.e(TAG, "usb service instance is null");
        }
        super.onDestroy();
    }

    /**
     * Registers a low-importance channel and posts an empty notification under NOTIFICATION_ID;
     * any exception is only logged, so onCreate still goes on to create the executor.
     */
    void startForeground() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID_STRING, CHANNEL_NAME_STRING, NotificationManager.IMPORTANCE_LOW);
                nm.createNotificationChannel(channel);
                Notification.Builder builder = new Notification.Builder(getApplicationContext(), CHANNEL_ID_STRING);
                Notification notification = builder.build();
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            MyLog.i("", "MyStartService  error" + e.getMessage());
        }
    }
}
