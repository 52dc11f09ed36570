/*
 * Sets up process-wide state when the app starts: native audio and signal setup, crash handling,
 * logging, two shared executors, and a WebView provider installed by reflection. Activity
 * lifecycle callbacks count started activities to flip a static foreground flag, keep a weak
 * reference to the last resumed activity, and push and pop activities on the AppManager stack.
 * After onCreate returns, a background thread waits one second, copies two config files from
 * assets into the app's data directory, then posts to the main thread to start the USB and webcam
 * services with log and config paths as extras. Static getters expose the context, executors and
 * flags, and onTerminate stops the services and executors.
 */
package com.dralero.weixun.crash;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.dralero.weixun.AppManager;
import com.dralero.weixun.bean.GlobalSetting;
import com.dralero.weixun.log.LogManager;
import com.dralero.weixun.nativemethod.PlatformInterface;
import com.dralero.weixun.service.UsbService;
import com.dralero.weixun.service.WebCamService;
import com.dralero.weixun.util.AppDisplay;
import com.dralero.weixun.util.CommonUtils;
import com.dralero.weixun.util.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * INSTANCE, mContext and both executors are static and assigned in onCreate, so the static getters
 * return null until the application object has been created.
 */
public class CrashApplication extends Application {
    private static final String TAG = CrashApplication.class.getCanonicalName();
    private static CrashApplication INSTANCE;
    public static Map<String, Activity> activityMap = new HashMap<String, Activity>();
    /**
     * A weak reference, so holding the last resumed activity does not keep it from being garbage
     * collected; it stays null until the first onActivityResumed.
     */
    private static WeakReference<Activity> mCurActivity = null;
    /**
     * Starts true, so isForeground reports true before any activity has started.
     */
    private static boolean m_isForeground = true;
    private static Context mContext = null;
    /**
     * The timer and its task are replaced as a pair on every scheduleTask call.
     */
    private static TimerTask mWriteVolumeTask = null;
    private static Timer mWriteVolumeTimer = null;
    /**
     * m_executorService runs one task at a time in submission order, while mThreadPool adds
     * threads on demand; both become null after shutdownExecutorService, so callers of the getters
     * must handle null afterwards.
     */
    private static ExecutorService m_executorService = null;//定义一个线程池
    private static ExecutorService mThreadPool = null;
    private int count = 0;
    private boolean autoLogin = false;
    /**
     * The service Intents are kept after starting so that releaseResource can stop the same
     * services.
     */
    private Intent mUsbService = null;
    private Intent mWebcamService = null;
    private boolean mIsPhoneOrPad = false;
    private AppDisplay mDisplay;

    public static CrashApplication instance() {
        return INSTANCE;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed in attachBaseContext so that secondary dex files are loaded before
        // onCreate runs any code that may live in them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PlatformInterface.InitAudioServer();

        mContext = this.getApplicationContext();
        m_executorService = Executors.newSingleThreadExecutor();
        mThreadPool = Executors.newCachedThreadPool();

        INSTANCE = this;
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());
        //log manager init
        GlobalSetting settings = GlobalSetting.getInstance(this);
        // Whether to write a log file, and at which level, both come from GlobalSetting.
        LogManager.getInstance().initialize(this, settings.getIsWriteLogFile(), settings.getCurLogLevel());
        CrashApplication.hookWebView();
        // 打开和关闭界面都会执行，当所有activity都将要或停止掉的时候，则表明程序退到到后台。
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // count is raised here and lowered in onActivityStopped. It therefore tracks started
            // activities: zero means the app is hidden.
            @Override
            public void onActivityStarted(Activity activity) {
                // Only the step from 0 to 1 sets the flag. Switching activities starts the new one
                // before the old one stops, so count goes 1, 2, 1 and never reaches zero, and the
                // flag stays unchanged.
                if (count == 0) {
                    m_isForeground = true;
                    Log.e(TAG, "onActivityStarted Application[com.dralero.weixun] become foreground." + m_isForeground);
                }

                count++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                count--;
                if (count == 0) {
                    m_isForeground = false;
                    Log.e(TAG, "onActivityStopped Application[com.dralero.weixun] become background." + m_isForeground);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // This is overwritten on every resume, so getCurActivity returns the most recently
                // resumed activity, even after it has been paused.
                mCurActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                List<Activity> list = AppManager.getAppManager().getAllActivitys();
                // The contains check means an activity no longer on the AppManager stack is not
                // popped a second time.
                if (list != null && !list.isEmpty() && list.contains(activity)) {
                    AppManager.getAppManager().popActivity(activity);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Each created activity is pushed here and removed again in onActivityDestroyed.
                AppManager.getAppManager().pushActivity(activity);

            }
        });
        initTBS();
        // Service startup runs on its own thread, so onCreate does not wait for the delay or for
        // the asset copy.
        instance().registerUsbService();
    }

    public static Activity getCurActivity() {
        // This returns null once the last resumed activity has been garbage collected, so callers
        // must check the result.
        return mCurActivity.get();
    }

    public static boolean isForeground() {
        return m_isForeground;
    }

    public static boolean isBackground() {
        return !m_isForeground;
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Debounces writes of the storage list file. Each call cancels any pending timer and task, so
     * only the last call within the delay does the write. For example, calls at 0 ms and 300 ms
     * with a delay of 500 give one write at 800 ms.
     */
    public static void scheduleTask(long delayTime) {
        if (mWriteVolumeTimer != null) {
            mWriteVolumeTimer.cancel();
            mWriteVolumeTimer = null;
        }
        if (mWriteVolumeTask != null) {
            mWriteVolumeTask.cancel();
            mWriteVolumeTask = null;
        }

        mWriteVolumeTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, not on the main thread.
                StorageUtils.createStorageListFile(mContext, mContext.getFilesDir().getAbsolutePath());
            }
        };
        mWriteVolumeTimer = new Timer();
        mWriteVolumeTimer.schedule(mWriteVolumeTask, delayTime);
    }

    /**
     * 关闭线程池
     */
    public static void shutdownExecutorService() {
        // shutdown lets queued tasks finish but refuses new ones. The fields are then set to null,
        // so a second call does nothing and the getters return null.
        if (null != m_executorService && !m_executorService.isShutdown()) {
            m_executorService.shutdown();
            m_executorService = null;
        }

        if (null != mThreadPool && !mThreadPool.isShutdown()) {
            mThreadPool.shutdown();
            mThreadPool = null;
        }
    }

    public static ExecutorService getExecutorService() {
        return m_executorService;
    }

    public static ExecutorService getThreadPool() {
        return mThreadPool;
    }

    public AppDisplay getDisplays() {
        // Created lazily on the first call and cached afterwards, using the application context
        // stored in onCreate.
        if (mDisplay == null) {
            mDisplay = new AppDisplay(mContext);
        }
        return mDisplay;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public void registerUsbService() {
        Thread thread = new Thread() {
            @Override
            public synchronized void run() {
                super.run();
                try {
                    // If the thread is interrupted, the stack trace is printed and the setup
                    // continues at once.
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The config files are copied before either service starts, so the configpath
                // extra points at a directory that already holds them.
                InitConfigFiles();

                PlatformInterface.InitSignalHandle();

                if (mUsbService == null) {
                    Log.d(TAG, "UsbService = ");
                    // Intents are built and services started on the main thread through a Handler.
                    // From Android O, startForegroundService requires the service to call
                    // startForeground shortly after it starts.
                    Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                    mainThreadHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            mUsbService = new Intent(getApplicationContext(), UsbService.class);
                            mUsbService.putExtra("logpath", getFilesDir().getAbsolutePath().toString());
                            mUsbService.putExtra("loglevel", 4);
                            mUsbService.putExtra("configpath", GetConfigPath());
                            mUsbService.putExtra("IsPhoneOrPad", false);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(mUsbService);
                            } else {
                                startService(mUsbService);
                            }
                        }
                    });
                }

                if (mWebcamService == null) {
                    // True only when CheckIsPhone is true and CheckSuEnable is false. It is
                    // computed on the worker thread before the post, and the posted runnable reads
                    // the field.
                    mIsPhoneOrPad = CommonUtils.CheckIsPhone(getApplicationContext()) && !CommonUtils.CheckSuEnable(getApplicationContext());
                    Log.d(TAG, "mIsPhoneOrPad = " + mIsPhoneOrPad);
                    Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                    mainThreadHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            Log.d(TAG, "mWebcamService = ");
                            mWebcamService = new Intent(getApplicationContext(), WebCamService.class);
                            mWebcamService.putExtra("logpath", getFilesDir().getAbsolutePath().toString());
                            mWebcamService.putExtra("loglevel", 4);
                            mWebcamService.putExtra("configpath", GetConfigPath());
                            mWebcamService.putExtra("IsPhoneOrPad", mIsPhoneOrPad);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(mWebcamService);
                            } else {
                                startService(mWebcamService);
                            }
                        }
                    });
                }

            }
        };

        thread.start();

    }

    /**
     * Called only from onTerminate. The log manager is released first, then the executors are shut
     * down, then both services are stopped with the Intents that started them, and the fields are
     * cleared.
     */
    private void releaseResource() {
        LogManager.getInstance().release();
        shutdownExecutorService();

        if (mUsbService != null) {
            Log.e(TAG, "SUB start stopService ---- \r\n");
            stopService(mUsbService);
            mUsbService = null;
        }
        if (mWebcamService != null) {
            Log.e(TAG, "WEBCAM start stopService ---- \r\n");
            stopService(mWebcamService);
            mWebcamService = null;
        }

    }

    /**
     * Returns dataDir/files/config from API 24, where getDataDir exists. Below that it returns an
     * empty string, which is passed to the services unchanged.
     */
    private String GetConfigPath() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getDataDir() + File.separator + "files" + File.separator + "config";
        }

        return "";
    }

    /**
     * Copies one asset in 1024-byte chunks to files/config/filename, creating the directory first
     * and overwriting any existing file. It returns false below API 24 or on an IOException, and
     * InitConfigFiles ignores the result.
     */
    private boolean CopyAssetsFile(String filename) {
        Log.e(TAG, "CopyAssetsFile " + filename);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String targetFile = getDataDir() + File.separator + "files" + File.separator + "config" + File.separator + filename;
            String dataDirPath = String.valueOf(getDataDir());
            Log.e("copy", "copy assets " + filename + " to " + targetFile);
            File file = new File(targetFile);
            File parentPath = new File(dataDirPath + File.separator + "files" + File.separator + "config");
            if (!parentPath.exists()) {
                parentPath.mkdirs();
            }

            // Try-with-resources closes both streams even when a read or write throws.
            try (InputStream inputStream = getAssets().open(filename); FileOutputStream outputStream = new FileOutputStream(file)) {
                byte[] bytes = new byte[1024];
                int byteread;
                while ((byteread = inputStream.read(bytes)) != -1) {
                    Log.e(TAG, "write ------ \r\n");
                    outputStream.write(bytes, 0, byteread);
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();
                return true;
            } catch (IOException e) {
                Log.e(TAG, "copy ------IOException \r\n");
                return false;
            }
        } else {
            return false;
        }
    }

    private void InitConfigFiles() {
        CopyAssetsFile("usbdef.conf");
        CopyAssetsFile("XredDev.conf");
    }

    /**
     * When WebViewFactory has no cached provider, builds one by reflection and stores it in the
     * static sProviderInstance field. The method that returns the provider class depends on the
     * API level: getProviderClass above 22, getFactoryClass at 22, and below 22 nothing is done.
     * Below O the provider is built through a constructor that takes a WebViewDelegate. From O it
     * comes from the static factory method named by CHROMIUM_WEBVIEW_FACTORY_METHOD, or create if
     * that is null. Any Throwable is swallowed, so startup continues without a provider.
     */
    public static void hookWebView() {
        int sdkInt = Build.VERSION.SDK_INT;

        try {
            Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
            Field field = factoryClass.getDeclaredField("sProviderInstance");
            field.setAccessible(true);
            Object sProviderInstance = field.get(null);
            // A provider that already exists is never replaced.
            if (sProviderInstance != null) {
                return;
            }

            Method getProviderClassMethod;
            if (sdkInt > Build.VERSION_CODES.LOLLIPOP_MR1) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getProviderClass");
            } else if (sdkInt == Build.VERSION_CODES.LOLLIPOP_MR1) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getFactoryClass");
            } else {
                return;
            }
            getProviderClassMethod.setAccessible(true);
            // getProviderClass and getFactoryClass are static, so reflection ignores the
            // factoryClass receiver passed here.
            Class<?> factoryProviderClass = (Class<?>) getProviderClassMethod.invoke(factoryClass);
            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            Constructor<?> delegateConstructor = delegateClass.getDeclaredConstructor();
            delegateConstructor.setAccessible(true);
            if (sdkInt < Build.VERSION_CODES.O) {//低于Android O版本
                Constructor<?> providerConstructor = factoryProviderClass.getConstructor(delegateClass);
                if (providerConstructor != null) {
                    providerConstructor.setAccessible(true);
                    sProviderInstance = providerConstructor.newInstance(delegateConstructor.newInstance());
                }
            } else {
                Field chromiumMethodName = factoryClass.getDeclaredField("CHROMIUM_WEBVIEW_FACTORY_METHOD");
                chromiumMethodName.setAccessible(true);
                String chromiumMethodNameStr = (String) chromiumMethodName.get(null);
                if (chromiumMethodNameStr == null) {
                    chromiumMethodNameStr = "create";//默认的方法名
                }
                Method staticFactory = factoryProviderClass.getMethod(chromiumMethodNameStr, delegateClass);
                if (staticFactory != null) {
                    sProviderInstance = staticFactory.invoke(null, delegateConstructor.newInstance());
                }
            }
            if (sProviderInstance != null) {
                // For a static field, Field.set ignores its object argument, so only
                // sProviderInstance is stored.
                field.set("sProviderInstance", sProviderInstance);
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Services and executors are released before every activity on the AppManager stack is
        // finished.
        releaseResource();
        AppManager.getAppManager().finishAllActivity();

    }

    private void initTBS() {
    }
    public void startUsbCHangeReceiver(){
    }

}
