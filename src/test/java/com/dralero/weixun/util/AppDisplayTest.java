package com.dralero.weixun.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.util.DisplayMetrics;

import com.dralero.weixun.crash.CrashApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

/** The app's display helper: the real screen size beside the app's own metrics. */
@RunWith(RobolectricTestRunner.class)
public class AppDisplayTest {
    @Test
    public void realScreenSizeLeavesTheAppMetricsAsTheyAre() {
        DisplayMetrics metrics = CrashApplication.getContext().getResources().getDisplayMetrics();
        int height = metrics.heightPixels;
        // A navigation bar below the app's area: the real screen is taller than the app's.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealHeight(height + 100);
        AppDisplay display = CrashApplication.instance().getDisplays();
        assertEquals(height + 100, display.getRawScreenHeight());
        assertEquals(height, metrics.heightPixels);
    }
}
