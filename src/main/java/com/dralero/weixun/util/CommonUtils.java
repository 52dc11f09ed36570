/*
 * Static device and platform helpers with no shared state. They cover a deep list copy through
 * Java serialization, screen size in millimetres and inches, overlay-permission and large-screen
 * checks, reflective reads and writes of system properties, a search for su and busybox binaries,
 * and an AVC hardware-decoder probe. The screen and permission checks take a Context.
 * isShowFloatSwitchDesktopBtn instead uses the application context from CrashApplication and
 * depends on CheckIsPhone, which returns true for every input.
 */
package com.dralero.weixun.util;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SizeF;
import android.view.Display;
import android.view.WindowManager;

import com.dralero.weixun.crash.CrashApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class CommonUtils {

    /**
     * Copies by writing the list to a byte array with ObjectOutputStream and reading it back, so
     * nested objects are copied too, unlike new ArrayList<>(src). Every element and everything it
     * references must be Serializable. A NotSerializableException or a failed read is printed, and
     * the method returns null.
     */
    public static <T> List<T> depCopy(List<T> src) {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(byteOut);
            out.writeObject(src);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
            ObjectInputStream in = new ObjectInputStream(byteIn);
            return (List<T>) in.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }



    public static SizeF GetMainScreenPhysicalSize(Context context){
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getRealMetrics(dm);

        // getRealMetrics counts the whole panel, including system bars. Pixels divided by dots per
        // inch gives inches, and times 25.4 gives millimetres: for example, 1080 px at an xdpi of
        // 440 is about 2.45 in, or 62.3 mm.
        float realWidthMM = (dm.widthPixels / dm.xdpi) * 25.4F;
        float realHeightMM = (dm.heightPixels / dm.ydpi) * 25.4F;

        return new SizeF(realWidthMM, realHeightMM);
    }


    //判断是否是手机屏幕
    private static boolean CheckIsPhoneScreen(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // Computes the diagonal by Pythagoras over width and height in inches. getMetrics may
        // leave out system bars, unlike getRealMetrics above. For 1080 x 1920 px at 440 dpi, 2.45
        // and 4.36 in give about 5.0 in, so the screen counts as a phone.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);// 屏幕尺寸
        if (screenInches <= 12.0) {// 屏幕宽度小于12英寸为手机
            return true;
        } else
            return false;
    }

    //判断是否是手机设备
    private static boolean CheckIsPhoneTelephone(Context context) {
        //判断设备是否是手机
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE marks a device without a telephony radio; any other type counts as a
        // phone. The type is logged at error level on every call.
        Log.e("CheckPhone","Phone type " + mTelephonyMgr.getPhoneType());
        if(mTelephonyMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE){
            return false;
        }else {
            return true;
        }
    }

    /**
     * Ignores the context and returns true.
     */
    public static boolean CheckIsPhone(Context context){
        return true;
    }

    /**
     * Branches on API level. Below 19, true is returned without a check. From 23,
     * Settings.canDrawOverlays answers. In between, the hidden AppOpsManager.checkOp is reached by
     * reflection.
     */
    public static boolean checkFloatPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                try {
                    Class clazz = Class.forName("android.content.Context");
                    Field field = clazz.getDeclaredField("APP_OPS_SERVICE");
                    field.setAccessible(true);
                    // APP_OPS_SERVICE is static, so the object passed to get is ignored. A
                    // non-String value returns false before any service lookup.
                    Object object = field.get(clazz);
                    String appOpsServiceName;
                    if (!(object instanceof String)) {
                        return false;
                    }
                    appOpsServiceName = (String) object;
                    object = clazz.getMethod("getSystemService", String.class).invoke(context, appOpsServiceName);
                    clazz = Class.forName("android.app.AppOpsManager");
                    field = clazz.getDeclaredField("MODE_ALLOWED");
                    field.setAccessible(true);
                    Method method = clazz.getMethod("checkOp", int.class, int.class, String.class);
                    // Checks op 24 for the calling uid and this package, and compares the result
                    // with MODE_ALLOWED. Any reflection or security failure lands in the catch and
                    // returns false.
                    int result = (int) method.invoke(object, 24, Binder.getCallingUid(), context.getPackageName());
                    int mode = field.getInt(clazz);
                    return result == mode;
                } catch (Exception ex) {
                    return false;
                }
            } else {
                return Settings.canDrawOverlays(context);
            }
        } else {
            return true;
        }
    }

    public static boolean isPadDevice(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // Keeps only the size bits of screenLayout, so any configuration reporting LARGE or XLARGE
        // passes.
        return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)>= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Calls the static, hidden SystemProperties.get by reflection, so the receiver passed to
     * invoke is ignored. If the class or method can't be reached or the call throws, the trace is
     * printed and the empty string is returned.
     */
    public static String getProp(String key) {
        String ret = "";

        Class<?> c = null;
        try {
            c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", String.class);
            ret = (String)get.invoke(c, key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Calls the static SystemProperties.set by reflection. Whether the write is allowed depends on
     * the process's privileges. Any exception, including one thrown by set itself, is only
     * printed, so callers get no failure signal.
     */
    public static void setProp(String key, String value) {
        Class<?> c = null;
        try {
            c = Class.forName("android.os.SystemProperties");
            Method set = c.getMethod("set", String.class, String.class);
            set.invoke(null, key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean CheckSuEnable(Context context) {
        // Scans all six directories for an executable su, then repeats the scan for busybox; the
        // first match returns true. Both loop bounds are a literal 6, so adding a directory means
        // changing them too.
        String suDir[] = { "/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vonder/bin/", "/su/bin/"};

        for (int i = 0; i < 6; i++) {
            File file= new File(suDir[i] + "su");
            if (file.exists()) {
                if (file.canExecute())
                    return true;
            }
        }

        for (int i = 0; i < 6; i++) {
            File file= new File(suDir[i] + "busybox");
            if (file.exists()) {
                if (file.canExecute())
                    return true;
            }
        }

        return false;
    }

    /**
     * 是否支持硬件解码
     */
    public static boolean isHardwareDecodeSupported() {
        // The flag becomes true as soon as a hardware decoder lists the AVC MIME type; before
        // API 29, which cannot tell, any decoder but the platform's OMX.google ones counts. An
        // exception leaves it false.
        boolean hardwareDecodeSupported = false;
        try {
            MediaCodecList codeList = new MediaCodecList(MediaCodecList.ALL_CODECS);
            MediaCodecInfo[] codecInfos = codeList.getCodecInfos();
            String[] types;
            for (MediaCodecInfo mediaCodecInfo : codecInfos) {
                types = mediaCodecInfo.getSupportedTypes();
                for (String type : types) {
                    //支持硬解码
                    if (type.equals(MediaFormat.MIMETYPE_VIDEO_AVC) && !mediaCodecInfo.isEncoder()
                            && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? mediaCodecInfo.isHardwareAccelerated()
                            : !mediaCodecInfo.getName().startsWith("OMX.google."))) {
                        // The loop doesn't stop at the first match, so every codec and type is
                        // logged, and the flag only ever moves from false to true.
                        Log.i("TAG", mediaCodecInfo.getName() + "支持 硬解码----" + type);
                        hardwareDecodeSupported = true;
                    }
                    //不支持硬解码
                    else {
                        Log.i("TAG", mediaCodecInfo.getName() + "不支持硬解码----" + type);
                    }
                }
            }
            Log.i("TAG", "不支持硬解码");
        } catch (Exception e) {
        }
        return hardwareDecodeSupported;
    }

    /**
     * Because CheckIsPhone returns true for every context, this returns false.
     */
    public static boolean isShowFloatSwitchDesktopBtn() {
        // 非手机设备才显示切换桌面按钮
        return !CommonUtils.CheckIsPhone(CrashApplication.getContext());
    }
}
