/*
 * Measures the screen once in the constructor and answers layout questions from that data. The
 * constructor finds the full physical pixel size by a method chosen per API level, then estimates
 * the diagonal in inches to classify the device as a pad or not. getRawScreenWidth and
 * getRawScreenHeight orient that stored size using isLandscape, which compares the current window
 * size. getScreenWidth and getScreenHeight reread the resources' DisplayMetrics into mMetrics on
 * each call, and the dialog sizes and unit conversions work from it.
 */
package com.dralero.weixun.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.dralero.weixun.crash.CrashApplication;
import com.dralero.weixun.log.MyLog;

import java.lang.reflect.Method;

public class AppDisplay {
    /**
     * Reassigned by getScreenWidth and getScreenHeight, so methods that read it afterward use the
     * latest metrics.
     */
    private DisplayMetrics mMetrics;
    private Context mContext;
    private boolean mPadDevice;
    /**
     * Physical size taken at construction in the display's orientation at that time; it is never
     * refreshed.
     */
    private int mWidthPixels;
    private int mHeightPixels;
    public static final int PHONE_LOWER_DPI =  1;
    public static final int PHONE_MIDDLE_DPI =  2;
    public static final int PHONE_HIGH_DPI =  3;
    public static final int PAD_LOWER_DPI =  4;
    public static final int PAD_MIDDLE_DPI =  5;
    public static final int PAD_HIGH_DPI =  6;

    public AppDisplay(Context context){
        mContext = context;
        mMetrics = mContext.getResources().getDisplayMetrics();

        MyLog.d(AppDisplay.class.getSimpleName(),"DPI:" + mMetrics.densityDpi);
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        // Below API 13 the metrics size is used as the physical size.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            mWidthPixels = mMetrics.widthPixels;
            mHeightPixels = mMetrics.heightPixels;
        }else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR2) {/**3.2的系统*/
            Class<?> c;
            // On API 13 exactly, getRealWidth and getRealHeight are looked up by reflection; any
            // failure falls back to the metrics size.
            try {
                c = Class.forName("android.view.Display");
                Method widthMethod = c.getMethod("getRealWidth");
                Method heightMethod = c.getMethod("getRealHeight");
                mWidthPixels = (Integer) widthMethod.invoke(display);
                mHeightPixels = (Integer) heightMethod.invoke(display);
            } catch (Exception e) {
                MyLog.d("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                mWidthPixels = mMetrics.widthPixels;
                mHeightPixels = mMetrics.heightPixels;
            }
        } else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Class<?> c;
            // APIs 14 to 16 use getRawWidth and getRawHeight in the same way, with the same
            // fallback.
            try {
                c = Class.forName("android.view.Display");
                Method widthMethod = c.getMethod("getRawWidth");
                Method heightMethod = c.getMethod("getRawHeight");
                mWidthPixels = (Integer) widthMethod.invoke(display);
                mHeightPixels = (Integer) heightMethod.invoke(display);
            } catch (Exception e) {
                MyLog.d("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                mWidthPixels = mMetrics.widthPixels;
                mHeightPixels = mMetrics.heightPixels;
            }

        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // API 17 and later: getRealMetrics fills a metrics object of its own, so the
            // resources' shared metrics keep the app's size.
            DisplayMetrics realMetrics = new DisplayMetrics();
            AppIncreased.Display_getRealMetrics(display,realMetrics);
            mWidthPixels = realMetrics.widthPixels;
            mHeightPixels = realMetrics.heightPixels;
        }

        // Divides the pixel diagonal by densityDpi, which is the density bucket rather than the
        // measured xdpi and ydpi, so the inches are an estimate. For example, 1080 by 1920 gives
        // about 2203 pixels, which at densityDpi 480 is about 4.6 inches.
        float fDiag = (float)Math.sqrt(Math.pow(getRawScreenWidth(),2) + Math.pow(getRawScreenHeight(),2));
        float inch = fDiag / mMetrics.densityDpi;

        // Under 7 inches is a phone, 7 to under 8 inches is a phone only below DENSITY_MEDIUM
        // (160), and anything else is a pad; so 7.5 inches counts as a pad at 160 dpi but as a
        // phone at 120.
        if (inch < 7) {
            MyLog.d("","不是pad");
            mPadDevice = false;
        } else if ((inch >= 7) &&  (inch < 8) && (mMetrics.densityDpi < DisplayMetrics.DENSITY_MEDIUM)) {
            MyLog.d("","不是pad");
            mPadDevice = false;
        } else {
            MyLog.d("","是pad");
            mPadDevice = true;
        }
    }

    public  int dp2px(float dpValue) {
        // Adds 0.5 before the int cast to round: 10 dp at density 2.75 is 27.5, and adding 0.5
        // gives 28.
        return (int) (dpValue * mMetrics.density + 0.5);
    }

    public  float px2dp(float pxValue) {
        return (pxValue / mMetrics.density);
    }

    public  int sp2px(float spValue) {
        return (int) (spValue * mMetrics.scaledDensity + 0.5);
    }


    public int getDensityDpi(){
        return mMetrics.densityDpi;
    }

    /**
     * Density up to 1.5 maps to hdpi, above 1.5 up to 2.0 maps to xhdpi, and anything above 2.0
     * maps to xxhdpi; for example, 2.625 gives xxhdpi.
     */
    static String getPngResDpi()
    {
        DisplayMetrics metrics = CrashApplication.getContext().getResources().getDisplayMetrics();

        String KPNG_DPI_XHDPI = "xhdpi";
        String KPNG_DPI_HDPI = "hdpi";
        String KPNG_DPI_XXHDPI = "xxhdpi";

        if (metrics.density < 1.5 || metrics.density == 1.5)
            return KPNG_DPI_HDPI;

        if (metrics.density < 2.0 || metrics.density == 2.0)
            return KPNG_DPI_XHDPI;

        if (metrics.density < 3.0)
            return KPNG_DPI_XXHDPI;

        if (metrics.density > 3.0 || metrics.density == 3.0)
            return KPNG_DPI_XXHDPI;

        return KPNG_DPI_XXHDPI;
    }

    public int getScreenWidth(){
        mMetrics = mContext.getResources().getDisplayMetrics();
        return mMetrics.widthPixels;
    }
    public int getScreenHeight(){
        mMetrics = mContext.getResources().getDisplayMetrics();
        return mMetrics.heightPixels;
    }


    public int getRawScreenWidth() {
        // Orients the stored physical size to the current window shape: with 1080 by 1920 stored,
        // landscape gives 1920 and portrait gives 1080.
        if(isLandscape()) {
            return Math.max(mWidthPixels, mHeightPixels);
        } else {
            return Math.min(mWidthPixels, mHeightPixels);
        }
    }


    public int getRawScreenHeight() {
        if (isLandscape() == true) {
            return Math.min(mWidthPixels, mHeightPixels);
        } else {
            return Math.max(mWidthPixels, mHeightPixels);
        }
    }


    public PointF getScreenSize(){
        // Size in inches along each axis, from the window pixels and the physical xdpi and ydpi.
        float x = mMetrics.widthPixels/mMetrics.xdpi;
        float y = mMetrics.heightPixels/mMetrics.ydpi;
        return new PointF(x,y);
    }

    public PointF getScreenDpi(){
        return new PointF(mMetrics.xdpi, mMetrics.ydpi);
    }

    public boolean isLandscape(){
        // A square window counts as portrait.
        return getScreenWidth() > getScreenHeight();
    }

    public int getDialogWidth(){
        // Multiplies before dividing so integer math keeps precision; both branches normally take
        // the shorter side, so 1080 wide in portrait gives 864.
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return getScreenHeight()*4/5;
        } else {
            return getScreenWidth()*4/5;
        }
    }
    public int getUITextEditDialogWidth(){
        // Three fifths of the side when CommonUtils.CheckIsPhone is true, four fifths otherwise.
        if(CommonUtils.CheckIsPhone(mContext.getApplicationContext())) {
            if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return getScreenHeight()*3/5;
            } else {
                return getScreenWidth()*3/5;
            }
        } else {
            if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return getScreenHeight()*4/5;
            } else {
                return getScreenWidth()*4/5;
            }
        }
    }

    public int getDialogHeight(){
        // Half the longer side: the width in landscape, the height in portrait.
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return getScreenWidth()/2;
        }
        return getScreenHeight()/2;
    }

}
