/*
 * Static wrappers that call View, MotionEvent, Display and PackageInfo methods only on API levels
 * that have them, falling back to a no-op, a finger tool type, untouched metrics or -1.
 */
package com.dralero.weixun.util;

import android.content.pm.PackageInfo;
import android.graphics.Paint;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

public class AppIncreased {
    /**
     * Int values equal to the matching View, MotionEvent and ActivityInfo constants.
     */
    public  static final int LAYER_TYPE_NONE = 0;
    public  static final int LAYER_TYPE_SOFTWARE = 1;
    public  static final int LAYER_TYPE_HARDWARE = 2;
    public  static final int TOOL_TYPE_ERASER = 4;

    public  static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;
    public  static final int SCREEN_ORIENTATION_SENSOR_PORTRAIT = 7;
    public  static final int SCREEN_ORIENTATION_FULL_SENSOR = 10;


    public static void View_setLayerType(View view , int layerType, Paint paint){
        // Strictly greater than HONEYCOMB, so this runs only on API 12 and later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            view.setLayerType(layerType, paint);
        }
    }

    public static int MotionEvent_getToolType(MotionEvent event,int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return event.getToolType(index);
        }

        return MotionEvent.TOOL_TYPE_FINGER;
    }

    public static void Display_getRealMetrics(Display display , DisplayMetrics metrics) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Below API 17 the metrics are left as the caller passed them.
            display.getRealMetrics(metrics);
        }
    }


    public static long PackageInfo_firstInstallTime(PackageInfo packageInfo) {
        // Stays -1 below API 9.
        long value = -1;
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.GINGERBREAD) {
            value = packageInfo.firstInstallTime;
        }

        return value;
    }


}
