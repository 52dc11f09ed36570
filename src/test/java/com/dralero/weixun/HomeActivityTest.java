/*
 * Starts HomeActivity with an explicit intent, waits for its permission request, and checks where
 * its buttons, a saved connection type and the Back key lead. Started activities are read from the
 * shadow application's queue, and assertAccountIntent compares the target class with the
 * desktop_connect_type and is_first extras. Before each test no network is made active, and after
 * each test every activity is closed.
 */
package com.dralero.weixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.dralero.weixun.activity.AccountActivity;
import com.dralero.weixun.activity.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** HomeActivity opened by an explicit intent: permission step, demo/start buttons, double Back. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private final AppDriver driver = new AppDriver();

    @After
    public void closeActivities() {
        AppDriver.closeAll();
    }

    @Before
    public void setUp() {
        // Any AccountActivity connect ends at "no network" before a lookup.
        shadowOf((ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Opens the page and answers its permission request (made on the thread pool). */
    private HomeActivity open() throws Exception {
        HomeActivity home = driver.launch(HomeActivity.class, new Intent(AppDriver.app(), HomeActivity.class));
        // Polls up to 250 times at 20 ms, about five seconds, because the request is made on a
        // pool thread and may arrive late.
        for (int i = 0; i < 250 && shadowOf(home).getLastRequestedPermission() == null; i++) {
            Thread.sleep(20);
        }
        driver.step();
        return home;
    }

    private static void assertAccountIntent(Intent intent, String type, boolean first) {
        assertEquals(AccountActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(type, intent.getStringExtra("desktop_connect_type"));
        // The default passed is the opposite of the expected value, so a missing is_first extra
        // fails the check.
        assertEquals(first, intent.getBooleanExtra("is_first", !first));
    }

    @Test
    public void demoAndStartButtonsOpenAccountWithTheirType() throws Exception {
        HomeActivity home = open();
        home.findViewById(R.id.demo_btn).performClick();
        assertAccountIntent(shadowOf(AppDriver.app()).getNextStartedActivity(), "demo", true);
        home.findViewById(R.id.start_btn).performClick();
        assertAccountIntent(shadowOf(AppDriver.app()).getNextStartedActivity(), "normal", true);
        assertFalse(home.isFinishing());
    }

    @Test
    public void savedNormalTypeGoesOnByItself() throws Exception {
        // With a saved server, is_have_demo set and type normal, HomeActivity forwards to
        // AccountActivity with is_first false and finishes without any button press.
        AppDriver.saveServerUrl("http://127.0.0.1:9/");
        AppDriver.app().getSharedPreferences("ServerInfo.xml", Context.MODE_PRIVATE).edit()
                .putBoolean("is_have_demo", true).putString("desktop_connect_type", "normal").commit();
        HomeActivity home = open();
        assertTrue(driver.current() instanceof AccountActivity);
        assertAccountIntent(driver.current().getIntent(), "normal", false);
        assertTrue(home.isFinishing());
    }

    @Test
    public void secondBackWithinTwoSecondsLeavesTheApp() throws Exception {
        HomeActivity home = open();
        // The first press only shows the exit toast.
        back(home);
        assertEquals(home.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());
        // MyHandler case 1 resets the flag after two seconds: the next press only warns again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        back(home);
        // After the two-second reset this press only warns again; the third press, made within two
        // seconds of it, finishes the activity.
        assertFalse(home.isFinishing());
        back(home);
        assertTrue(home.isFinishing());
    }

    private static void back(HomeActivity home) {
        // Back is sent as a down and an up event, the pair a real key press gives.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
