/*
 * Opens DesktopDisplayActivity2 directly with a four-item params list and checks three things: its
 * title bar's texts, that the engine log records a client run for this desktop's handle, and that
 * a touch on the disconnect button both reaches the engine and finishes the activity. Engine lines
 * are read from a byte mark taken before the launch, so the lines written while opening are
 * included.
 */
package com.dralero.weixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dralero.weixun.activity.DesktopDisplayActivity2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** DesktopDisplayActivity2 opened by an explicit intent with a session's start parameters. */
@RunWith(RobolectricTestRunner.class)
public class DesktopDisplayActivity2Test {
    @After
    public void closeActivities() {
        AppDriver.closeAll();
    }

    @Test
    public void opensDesktopLayoutWithTitleBarAndStartsTheSession() throws Exception {
        AppDriver driver = new AppDriver();
        // Taken before the launch, so every line below is read from this point of the engine log
        // onward.
        long mark = AppDriver.engineMark();
        Intent intent = new Intent(AppDriver.app(), DesktopDisplayActivity2.class).putStringArrayListExtra("params",
                new ArrayList<>(Arrays.asList("XClient_real_android", "-u", "alice", "127.0.0.1")));
        DesktopDisplayActivity2 desktop = driver.launch(DesktopDisplayActivity2.class, intent);
        // One step runs the main looper, so work the activity posted while starting is done before
        // the screen is read.
        driver.step();

        List<String> texts = AppDriver.visibleTexts(desktop);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Ctrl+Alt+Del", "Keyboard", "Disconnect")));
        // The first visible text is the connecting message, which shows where the title bar stands
        // in the view tree.
        assertTrue(texts.toString(), texts.get(0).startsWith("Connecting to desktop"));
        String handle = "handle=" + desktop.getDesktopView().getIvyInstance();
        // argc matches the four params, and host is the last one.
        assertTrue(String.join("\n", AppDriver.engineLinesSince(mark)).contains("ivyClientRun " + handle + " argc=4 host=\"127.0.0.1\""));

        desktop.findViewById(R.id.title_drag_btn).performClick();   // the drag button hides the title bar
        assertEquals(View.GONE, desktop.findViewById(R.id.title_layout).getVisibility());

        long t = SystemClock.uptimeMillis();
        // Only a touch-down is sent; the assertions below show that a down alone disconnects and
        // finishes the activity.
        desktop.findViewById(R.id.disconnect_btn).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(AppDriver.engineLinesSince(mark).contains("ivystub: disconnect " + handle));
        assertTrue(desktop.isFinishing());
    }
}
