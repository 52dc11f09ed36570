/*
 * Hosts a native webcam service instance inside an Android started service. onCreate goes to the
 * foreground on Android O and later and creates a single-thread executor. Each start command runs
 * on that executor, which creates a native instance, pauses, and then reads the log path, log
 * level, config path and IsPhoneOrPad flag from the intent. If the handle is nonzero and the
 * thread is not interrupted, the instance is marked as phone when the flag is true and is then run
 * on that same worker thread. onDestroy interrupts the worker through shutdownNow, then stops,
 * releases and zeroes the handle.
 */
package com.dralero.weixun.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dralero.weixun.R;
import com.dralero.weixun.log.MyLog;
import com.dralero.weixun.nativemethod.PlatformInterface;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebCamService extends Service{

    ExecutorService singleService;
    /**
     * Used as both the channel id and the channel name in startForeground.
     */
    String CHANNEL_ONE_ID = "com.dralero.weixun_CHANNEL_ONE_ID";
    String CHANNEL_ONE_NAME = "com.dralero.weixun_CHANNEL_ONE_ID";
    public   static final int NOTIFICATION_ID = 2;
    String TAG = "WebCamService";
    /**
     * volatile so that a handle or a reset written on one thread is seen both by the worker and by
     * onDestroy on the main thread.
     */
    private volatile long mWebcamServer = 0;

    /**
     * Registers a low-importance channel and posts a notification with empty texts and the
     * launcher icon; exceptions are only logged, so onCreate still creates the executor.
     */
    void startForeground() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                android.app.NotificationChannel channel = new android.app.NotificationChannel(CHANNEL_ONE_ID,
                        CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);

                nm.createNotificationChannel(channel);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ONE_ID)
                        .setContentTitle("")
                        .setContentText("")
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.drawable.ic_launcher);
                Notification notification = builder.build();
                startForeground(NOTIFICATION_ID, notification);
            }

        } catch (Exception e) {
            MyLog.i("", "MyStartService  error" + e.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate serveice ------ ");
        super.onCreate();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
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
                // The handle is stored before the pause, so an onDestroy during that second still
                // stops and releases it. An instance left by an earlier command is stopped and
                // released first.
                if (mWebcamServer != 0) {
                    PlatformInterface.StopWebcamServiceInstance(mWebcamServer);
                    PlatformInterface.releaseWebcamServiceInstance(mWebcamServer);
                }
                mWebcamServer = PlatformInterface.createWebcamServiceInstance();
                try {
                    // One-second pause between creating and running. An interrupt from shutdownNow
                    // means the service is being destroyed: the task ends without running.
                    Thread.sleep(1000);
                }catch (Exception e) {
                    return;
                }

                String logpath = intent.getStringExtra("logpath");
                // Absent extras give null paths and level 0, and the flag defaults to false.
                int loglevel = intent.getIntExtra("loglevel", 0);
                String  configPath = intent.getStringExtra("configpath");

                boolean IsPhone = intent.getBooleanExtra("IsPhoneOrPad",false);
                Log.e(TAG, "logpath " + logpath);
                Log.e(TAG, "loglevel " + loglevel);
                Log.e(TAG, "configpath " + configPath);
                Log.e(TAG, IsPhone ? "Is Phone or Pad ":"not Phone or Pad");
                // Rechecks the interrupt flag, so a shutdownNow that lands after the pause but
                // before this test still prevents the run.
                if (mWebcamServer != 0 && !Thread.currentThread().isInterrupted()) {
                    if(IsPhone) {
                        // Marking happens only for a true flag and always comes before the run
                        // call on the same handle.
                        PlatformInterface.SetWebcamServiceAsPhone(mWebcamServer);
                    }

                    // Runs on the executor thread, so a later start command waits in the queue
                    // until this call returns.
                    PlatformInterface.RunWebcamServiceInstance(mWebcamServer, configPath, logpath, loglevel);

                } else {
                    Log.e(TAG, "webcam service instance is null");
                }
            }
        });

        // START_NOT_STICKY means that after the process is killed the service is not recreated
        // until it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "stop serveice ------ ");
        if(singleService != null) {
            singleService.shutdownNow();
        }

        if (mWebcamServer != 0) {
            PlatformInterface.StopWebcamServiceInstance(mWebcamServer);
            PlatformInterface.releaseWebcamServiceInstance(mWebcamServer);
            mWebcamServer = 0;
        } else {
            Log.e(TAG, "webcam service instance is null");
        }

        super.onDestroy();
    }
}
