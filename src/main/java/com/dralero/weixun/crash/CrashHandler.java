package com.dralero.weixun.crash;

import android.content.Context;

import com.dralero.weixun.log.LogManager;
import com.dralero.weixun.log.MyLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Logs every uncaught exception through MyLog, then passes it on to the handler that was the
 * default before init.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = CrashHandler.class.getCanonicalName();

    private static CrashHandler mInstance;

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (mInstance == null) {
            mInstance = new CrashHandler();
        }
        return mInstance;
    }

    public void init(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second init (a new Application in the same process) must not chain to itself.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            MyLog.e(TAG, "Uncaught exception in thread " + thread.getName(), ex);
            // The log file is written on the log thread and the previous handler usually ends the
            // process, so wait (a bounded time) until the log thread has reached this entry.
            if (MyLog.getIsWriteFile()) {
                final CountDownLatch written = new CountDownLatch(1);
                LogManager.getInstance().setExcuteTask(new Runnable() {
                    @Override
                    public void run() {
                        written.countDown();
                    }
                });
                written.await(2, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // MyLog fails before LogManager.initialize has run; the crash is still handed on.
            if (mDefaultHandler != null) {
                mDefaultHandler.uncaughtException(thread, ex);
            }
        }
    }
}
