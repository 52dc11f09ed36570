/*
 * Declares the JNI entry points into the three native libraries loaded by the static block,
 * together with static Java methods that act on the Android side: cursor and soft-keyboard
 * changes, remote-app list updates, audio playback, Bluetooth SCO switching and an
 * end-of-connection dialog. Most native methods take, as their first argument, a long handle
 * returned by one of the create methods. The Java methods that need the UI find the running main
 * activity through CrashApplication.activityMap, keyed by its canonical class name. When that
 * activity is absent they do nothing or report false. In those UI methods, exceptions are caught,
 * and mostly logged, rather than propagated.
 */
package com.dralero.weixun.nativemethod;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import com.dralero.weixun.DesktopViewFragment;
import com.dralero.weixun.IvyMainAvtivity;
import com.dralero.weixun.R;
import com.dralero.weixun.bean.RemoteAppInfo;
import com.dralero.weixun.common.ConstDefined;
import com.dralero.weixun.component.CursorPointer;
import com.dralero.weixun.component.IOSAlertDialog;
import com.dralero.weixun.crash.CrashApplication;
import com.dralero.weixun.handler.MyHandler;
import com.dralero.weixun.log.MyLog;
import com.dralero.weixun.util.AudioPlayer;
import com.dralero.weixun.util.BluetoothUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PlatformInterface {

    private final static String TAG = PlatformInterface.class
            .getCanonicalName();
    /**
     * Returns a handle for one client instance; every method below with a long instance parameter
     * takes that value, and releaseIvyInstance takes it too.
     */
    public static native long createIvyInstance();

    public static native void ivyClientRun(long instance, int argc, String[] args);

    public static native void InitSignalHandle();

    public static native void charInputEvent(long instance, int cbyte, String cchar);

    public static native void inputMouseEvent(
            long instance, int buttonType, int x, int y);

    public static native void inputKeyboardEvent(
            long instance, int isCtrl, int isAlt, boolean isDown);

    public static native void inputKeyboardEventForLockKey(
            long instance, boolean bCapslock, boolean bNumLock, boolean bShowLock);

    public static native void ChangeMonitorSize(long instance, int width, int height);

    public static native int GetIvysecondViewWidth(long instance);

    public static native int GetIvysecondViewHeight(long instance);

    public static native int initNativeWindowSurface(long instance, Surface surface);

    public static native int destroyNativeWindowSurface(long instance);

    public static native boolean RenderSurface(long instance, boolean force);

    public static native boolean getCurDisplayStatus(long instance, int status[]);

    public static native boolean isSupportCharInput(long instance);

    public static native boolean getSurfaceBitmap(long instance, Bitmap bm,
                                                   int data_width, int data_height, Bitmap.Config config,
                                                   boolean flip_x, int data_pixels[], int pixels_stride);

    public static native boolean disconnect(long instance);

    public static native String GetProtocolName(long instance);

    public static native String GetAutoLoginUrl(String sSystemCode,
                                                 String sLoginName, String sLoginPassword,
                                                 String sLoginDomain);
    public static native boolean IsReconnecting(long instance);

    public static native void InitAudioServer();

    public static native boolean GetServerEncodeInfo(long instance, int[] uiEncodingWeight);

    /**
     * Same handle pattern for the USB service: the value returned here is what the Run, Stop and
     * release methods below take.
     */
    public static native long createUsbServiceInstance();

    public static native void RunUsbServiceInstance(long instance, String hostInfo,
                                                     String userName, int port);

    public static native void StopUsbServiceInstance(long instance);

    public static native void releaseUsbServiceInstance(long instance);

    /**
     * Webcam handles follow the USB pattern above; SetWebcamServiceAsPhone also takes the handle
     * returned here.
     */
    public static native long createWebcamServiceInstance();

    public static native void RunWebcamServiceInstance(long instance, String hostInfo,
                                                        String userName, int port);

    public static native void StopWebcamServiceInstance(long instance);

    public static native void releaseWebcamServiceInstance(long instance);

    public static native void SetWebcamServiceAsPhone(long instance);

    public static native int GetReconnectTimeout(long instance);

    public static native int GetReconnectCount(long instance);

    public static native int getNetworkDelay(long instance);

    /**
     * The window-level calls below identify a remote application by a long windowId, the same kind
     * of id the list-update methods further down receive.
     */
    public static native int startNewRemoteApp(long instance, String appName,
                                                String appArgument, String appWorkDir);

    public static native int closeRemoteApp(long instance, long windowId);

    public static native int miniRemoteApp(long instance, long windowId);

    public static native int showRemoteApp(long instance, long windowId);

    public static native int zOrderChangeRemoteApp(long instance, long windowId);

    public static native void SetMonitorInfo(long instance, int monitorId, int originX,
                                              int originY, float scale_x, float scale_y, int width, int height);

    public static native void releaseIvyInstance(long instance);

    public static boolean isRunIvyClient = false;

    static {
        // Runs once when the class is first initialised so the native methods here can be bound;
        // if any library cannot be loaded, initialisation fails with UnsatisfiedLinkError and no
        // member of this class can be used.
        System.loadLibrary("ivyclient");
        System.loadLibrary("cXredService2");
        System.loadLibrary("webcamservice");
    }

    /**
     * Hides the pointer by installing a see-through image rather than removing it; returns false
     * when the main activity is missing or finishing, or when anything throws.
     */
    public static boolean onHideCursor() {
        boolean bRet = false;
        try {
            IvyMainAvtivity mainAvtivity = (IvyMainAvtivity) CrashApplication.activityMap
                    .get(IvyMainAvtivity.class.getCanonicalName());
            if (mainAvtivity == null || mainAvtivity.isFinishing()) {
                MyLog.e(TAG, "IvyMainAvtivity is null.");
                return bRet;
            }

            // 创建一个透明的鼠标进行设置
            Bitmap bitmap = PlatformInterface.createBitmap(32, 32);
            // A new ARGB_8888 bitmap starts with every pixel zero, which is fully transparent, so
            // this 32x32 image with its hotspot at (10,10) draws nothing wherever the pointer
            // sits.
            mainAvtivity.setPointerBitmap(bitmap, 10, 10);

            bRet = true;
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return bRet;
    }

    /**
     * Applies the new image with the same hotspot to the activity and, when the activity has one,
     * to its CursorPointer as well; returns false if the activity is missing or finishing, or if
     * either update throws.
     */
    public static boolean onUpdateCursor(Bitmap bitmap, int hotX, int hotY, int data_row_stride, int data_height) {
        boolean bRet = true;
        try {
            IvyMainAvtivity mainAvtivity = (IvyMainAvtivity) CrashApplication.activityMap
                    .get(IvyMainAvtivity.class.getCanonicalName());
            if (mainAvtivity == null || mainAvtivity.isFinishing()) {
                MyLog.e(TAG, "IvyMainAvtivity is null.");
                return false;
            }

            CursorPointer cursorPointer = mainAvtivity.getCursorPointer();
            if (cursorPointer != null) {
                Log.e(TAG, String.format("cursor point hotx %d hoty %d \r\n", hotX, hotY));
                cursorPointer.setPointerBitmap(bitmap, hotX, hotY);
            }
            mainAvtivity.setPointerBitmap(bitmap, hotX, hotY);

        } catch (Exception e) {
            MyLog.e(TAG, "UpdateCursor Failed.", e);
            bRet = false;
        }
        return bRet;
    }

    /**
     * Asks the main activity's handler to show or hide the soft keyboard, but sends nothing unless
     * the app is in the foreground and the activity exists; always returns true, so callers cannot
     * tell whether a message went out.
     */
    public static boolean onShowOrHideKeyboard(boolean bShow, int x, int y) {
        MyLog.e(TAG, "Show :" + bShow + "; X: " + x + "; Y: " + y);
        if (CrashApplication.isForeground()) {
            IvyMainAvtivity mainAvtivity = (IvyMainAvtivity) CrashApplication.activityMap
                    .get(IvyMainAvtivity.class.getCanonicalName());
            if (mainAvtivity != null) {
                // 仅在桌面界面时处理软键盘的显示与隐藏
                if (mainAvtivity.getCurFragment() instanceof DesktopViewFragment) {
                    MyHandler handler = mainAvtivity.GetHandler();
                    // Message.obtain reuses a pooled message; once passed to sendMessage it
                    // belongs to the handler and must not be touched here.
                    Message msg = Message.obtain();
                    // The two operations carry different obj types: show sends a Map holding the
                    // activity plus xPoint and yPoint, while hide sends the bare activity, so the
                    // handler has to choose its cast from arg1.
                    if (bShow) {
                        msg.arg1 = ConstDefined.OPERATION_ACTIVE_KEYBOARD;

                        Map<String, Object> map = new HashMap<>();
                        map.put(IvyMainAvtivity.class.getCanonicalName(), mainAvtivity);
                        map.put("xPoint", x);
                        map.put("yPoint", y);

                        msg.obj = map;
                    } else {
                        msg.arg1 = ConstDefined.OPERATION_HIDE_KEYBOARD;
                        msg.obj = mainAvtivity;
                    }
                    handler.sendMessage(msg);
                }

            }
        }
        return true;
    }

    /**
     * Builds a fresh random UUID on every call and returns it in the standard 36-character text
     * form (32 hex digits in 8-4-4-4-12 groups joined by hyphens), also logging it.
     */
    public static char[] getUuid() {
        UUID uuid = UUID.randomUUID();
        String uniqueId = uuid.toString();
        MyLog.i(TAG, "Java--------Uuid: " + uniqueId);
        return uniqueId.toCharArray();
    }

    /**
     * ARGB_8888 uses four bytes per pixel, so the 32x32 cursor image from onHideCursor takes 4096
     * bytes.
     */
    public static Bitmap createBitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Wraps the window's details in a RemoteAppInfo and hands it to the activity keyed by
     * windowId; a sessionId of zero or less is skipped without any log, and any exception is
     * logged and swallowed.
     */
    public static void addNewRemoteAppToList(long windowId, long sessionId, String appName, String appTitle, String appPath, boolean isZOrderMax,
            boolean isMinimal, Bitmap titleBmp, Bitmap imageBmp) {
        try {
            IvyMainAvtivity mainAvtivity = (IvyMainAvtivity) CrashApplication.activityMap
                    .get(IvyMainAvtivity.class.getCanonicalName());
            if (mainAvtivity == null) {
                MyLog.e(TAG, "IvyMainAvtivity is null.");
                return;
            }

            if (sessionId > 0) {
                RemoteAppInfo appInfo = new RemoteAppInfo(windowId, sessionId, appName, appTitle, appPath, isZOrderMax, isMinimal, titleBmp, imageBmp, null, false);
                mainAvtivity.addNewRemoteAppToList(windowId, appInfo);
                MyLog.e(TAG, "Add RemoteApp : " + appInfo.toString());
            }

        } catch (Exception e) {
            MyLog.e(TAG, "AddNewRemoteAppToList Failed.", e);
        }
    }

    /**
     * Removes the entry for windowId and sessionId, again only for a positive sessionId; a missing
     * or finishing activity, or any exception, ends the call with just a log line.
     */
    public static void removeRemoteAppToList(long windowId, long sessionId) {
        try {
            IvyMainAvtivity mainAvtivity = (IvyMainAvtivity) CrashApplication.activityMap
                    .get(IvyMainAvtivity.class.getCanonicalName());
            if (mainAvtivity == null || mainAvtivity.isFinishing()) {
                MyLog.e(TAG, "IvyMainAvtivity is null.");
                return;
            }

            if (sessionId > 0) {
                mainAvtivity.removeRemoteAppToList(windowId, sessionId);
                MyLog.e(TAG, "Remove RemoteApp : WindowId=" + sessionId);
            }
        } catch (Exception e) {
            MyLog.e(TAG, "RemoveRemoteAppToList Failed.", e);
        }
    }

    /**
     * Forwards updateType and obj unchanged, so how obj is read depends entirely on how the
     * activity handles updateType; non-positive session ids are ignored, as in the add and remove
     * methods.
     */
    public static void updateRemoteAppInfo(long windowId, long sessionId, int updateType, Object obj) {
        try {
            IvyMainAvtivity mainAvtivity = (IvyMainAvtivity) CrashApplication.activityMap
                    .get(IvyMainAvtivity.class.getCanonicalName());
            if (mainAvtivity == null || mainAvtivity.isFinishing()) {
                MyLog.e(TAG, "IvyMainAvtivity is null.");
                return;
            }

            if (sessionId > 0) {
                mainAvtivity.updateRemoteAppInfo(windowId, sessionId, updateType, obj);
            }
        } catch (Exception e) {
            MyLog.e(TAG, "Update remote app info Failed.", e);
        }
    }

    /**
     * Creates the player's track and then starts it; returns true unconditionally, so a failure
     * inside AudioPlayer is not reported through the result.
     */
    public static boolean createAudioTrack() {
        AudioPlayer audioPlayer = AudioPlayer.getInstance();
        audioPlayer.createAudioTrack();
        audioPlayer.startPlay();
        return true;
    }

    /**
     * Also returns true whatever the player does.
     */
    public static boolean destroyAudioTrack() {
        AudioPlayer audioPlayer = AudioPlayer.getInstance();
        audioPlayer.destroyAudioTrack();
        return true;
    }

    /**
     * Hands the raw bytes to the same AudioPlayer.getInstance object the two methods above use.
     */
    public static void playAudio(byte[] data){
        AudioPlayer audioPlayer = AudioPlayer.getInstance();
        audioPlayer.playAudio(data);
    }

    /**
     * Clears isRunBluetoothRun first, then closes SCO through the BluetoothUtil obtained with the
     * application context.
     */
    public static void jniCallCloseSco(String params) {
        Log.i(TAG, "BluetoothUtil jniCallCloseSco------------------------");
        isRunBluetoothRun = false;
        BluetoothUtil bluetoothUtil = BluetoothUtil.getInstance(CrashApplication.getContext());
        bluetoothUtil.closeSco();
    }

    /**
     * The flag is set to true even when no SCO link is opened: openSco runs only while A2DP audio
     * is on, and otherwise the call just logs.
     */
    public static void jniCallOpenSco(String params) {
        Log.i(TAG, "BluetoothUtil jniCallOpenSco-------------------------");
        isRunBluetoothRun = true;
        AudioManager audioManager = (AudioManager) CrashApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.isBluetoothA2dpOn()) {
            BluetoothUtil bluetoothUtil = BluetoothUtil.getInstance(CrashApplication.getContext());
            bluetoothUtil.openSco(null);
        } else {
            Log.e(TAG, "isBluetoothA2dpOn: false");
        }
    }

    // 在主线程弹出连接结束的提示框
    public static void jniCallOtherUserLogin(long err_code) {

        // Dialogs must be built and shown on the UI thread, so the work is posted to a Handler on
        // the main looper and this method returns at once, whatever thread calls it.
        try {
            Handler mainHandler = new Handler(Looper.getMainLooper());

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The activity is looked up when the runnable runs, not when it is posted,
                        // so if it has finished in between, no dialog appears.
                        IvyMainAvtivity mainAvtivity = (IvyMainAvtivity) CrashApplication.activityMap
                                .get(IvyMainAvtivity.class.getCanonicalName());
                        if (mainAvtivity == null || mainAvtivity.isFinishing()) {
                            return;
                        }

                        final IOSAlertDialog warnDataAlert = new IOSAlertDialog(mainAvtivity).builder();
                        // Made non-cancelable so that the confirm button below is what closes it.
                        warnDataAlert.setCancelable(false);
                        warnDataAlert.setTitle(CrashApplication.getContext().getString(R.string.warn_str));
                        // The text is the localized tip, a fixed label and the error code in
                        // decimal; for example, err_code 7 ends the message with the label
                        // followed by 7.
                        warnDataAlert.setMsg(CrashApplication.getContext().getString(R.string.connect_end_desktop_tip) + "错误码：" + err_code);
                        warnDataAlert.setPositiveButton(CrashApplication.getContext().getString(R.string.confirm),
                                false, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            // Any exception from dismiss is ignored so that a
                                            // click never propagates an error.
                                            warnDataAlert.dismiss();
                                        } catch (Exception ex) {

                                        }
                                    }
                                });

                        if (warnDataAlert != null) {
                            warnDataAlert.show();
                        }

                    } catch (Exception exp) {
                        Log.e(TAG, "异常： " + exp);
                    }
                }
            });
        } catch (Exception exp) {

        }
    }


    /**
     * Set to true by jniCallOpenSco and to false by jniCallCloseSco; volatile, so a value written
     * on one thread is seen by reads on any other.
     */
    public static volatile boolean isRunBluetoothRun = false;

}
