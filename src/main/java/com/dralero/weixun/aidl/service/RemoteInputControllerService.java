/*
 * Bound service that receives remote input through the AIDL Stub and replays it into whichever
 * activity CrashApplication reports as current. Key and three-key calls log, build a Runnable and
 * post it to the main looper. They post only while CrashApplication's executor exists and is not
 * shut down, and that executor gates posting but does not run the work. Motion events go straight
 * through the captured activity's runOnUiThread. Every method returns true at once, before the
 * event is handled, so callers cannot tell whether it was delivered.
 */
package com.dralero.weixun.aidl.service;

import android.app.Activity;
import android.app.Fragment;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dralero.weixun.DesktopViewFragment;
import com.dralero.weixun.IvyMainAvtivity;
import com.dralero.weixun.aidl.IRemoteInputController;
import com.dralero.weixun.common.KeyboardEvent;
import com.dralero.weixun.crash.CrashApplication;
import com.dralero.weixun.log.MyLog;

import java.util.concurrent.ExecutorService;

/**
 * 远程控制输入功能服务
 */
public class RemoteInputControllerService extends Service {
    private static final String TAG = RemoteInputControllerService.class.getCanonicalName();

    /**
     * Binder calls arrive on Binder threads, which is why each method hands its UI work to the
     * main thread instead of touching the activity directly.
     */
    private Binder m_binder = new IRemoteInputController.Stub() {
        /**
         * 下发远程KeyDown/Up事件
         *
         * @param keyEvent KeyDown KeyUp事件
         * @param keyCode  虚拟键码
         * @return true
         * @throws RemoteException
         */
        @Override
        public boolean dispatchRemoteKeyEvent(final int keyEvent, final int keyCode) throws RemoteException {
            MyLog.e(TAG, "Dispatch Remote KeyEvent, keyEvent[" + keyEvent + "], keyCode[" + keyCode + "]");
            ExecutorService insExecutor = CrashApplication.getExecutorService();
            Runnable insRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The current activity is looked up when the Runnable runs on the main
                        // thread, not when the call arrives, so it can differ from the one on
                        // screen at call time.
                        Activity insActivity = CrashApplication.getCurActivity();
                        if (insActivity != null) {
                            // The virtual keyboard is initialised for the activity on every key
                            // event, before any branch is chosen.
                            KeyboardEvent.getInstance().initVirtualKeyboard(insActivity);
                            // 判断是否在IvyMainAvtivity界面中
                            if (insActivity instanceof IvyMainAvtivity) {
                                Fragment fragment = ((IvyMainAvtivity) insActivity).getCurFragment();
                                if (fragment != null && fragment instanceof DesktopViewFragment) {
                                    // keyEvent is matched against KeyEvent.ACTION_DOWN and
                                    // ACTION_UP; any other value is ignored in this branch.
                                    // keyCode goes to the virtual keyboard untranslated.
                                    switch (keyEvent) {
                                        case KeyEvent.ACTION_DOWN:
                                            ((IvyMainAvtivity) insActivity).virtualKeyboardKeyDown(keyCode);
                                            break;
                                        case KeyEvent.ACTION_UP:
                                            ((IvyMainAvtivity) insActivity).virtualKeyboardKeyUp(keyCode);
                                            break;
                                    }
                                }
                                else {
                                    // Outside the desktop fragment the virtual key code is mapped
                                    // to an Android key code and keyEvent becomes the KeyEvent
                                    // action, for example ACTION_DOWN with the mapped code.
                                    int androidKeyCode = KeyboardEvent.getInstance().getAndroidKeyCode(keyCode);
                                    insActivity.dispatchKeyEvent(new KeyEvent(keyEvent, androidKeyCode));
                                }
                            }
                            else {
                                int androidKeyCode = KeyboardEvent.getInstance().getAndroidKeyCode(keyCode);
                                insActivity.dispatchKeyEvent(new KeyEvent(keyEvent, androidKeyCode));
                            }
                        }
                    }
                    catch (Exception ex) {
                        // Failures are only logged, because the caller has already been told true.
                        MyLog.e(TAG, "Dispatch Remote KeyEvent Failed, keyEvent[" + keyEvent + "], keyCode[" + keyCode + "]", ex);
                    }
                }
            };
            // When the executor is missing or shut down, the event is dropped without notice and
            // the method still returns true.
            if (insExecutor != null && !insExecutor.isShutdown()) {
                new Handler(Looper.getMainLooper()).post(insRunnable);
            }
            return true;
        }

        /**
         * 下发远程Ctrl+Alt+Del事件
         *
         * @return true
         * @throws RemoteException
         */
        @Override
        public boolean send3KeysEvent() throws RemoteException {
            MyLog.e(TAG, "Dispatch Remote Ctrl+Alt+Del KeyEvent");
            ExecutorService insExecutor = CrashApplication.getExecutorService();
            Runnable insRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        Activity insActivity = CrashApplication.getCurActivity();
                        if (insActivity != null) {
                            // Only IvyMainAvtivity handles the three-key event; with any other
                            // activity, or none, it is dropped.
                            if (insActivity instanceof IvyMainAvtivity) {
                                ((IvyMainAvtivity) insActivity).Send3key();
                            }
                        }
                    }
                    catch (Exception ex) {
                        MyLog.e(TAG, "Dispatch Remote Ctrl+Alt+Del KeyEvent Failed", ex);
                    }
                }
            };
            if (insExecutor != null && !insExecutor.isShutdown()) {
                new Handler(Looper.getMainLooper()).post(insRunnable);
            }
            return true;
        }

        /**
         * 下发鼠标事件
         *
         * @param motionEvent 鼠标事件
         * @return true
         * @throws RemoteException
         */
        @Override
        public boolean dispatchMotionEvent(final MotionEvent motionEvent) throws RemoteException {
            MyLog.e(TAG, "Dispatch MouseEvent---------------");
            // Unlike the key path, the activity is captured at call time, and the event is not
            // gated on the executor. The event can be null when the caller sent none.
            final Activity insActivity = CrashApplication.getCurActivity();
            if (insActivity != null) {
                insActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        insActivity.dispatchTouchEvent(motionEvent);
                    }
                });
            }
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Every client binds to this same Stub instance.
        return m_binder;
    }
}
