package com.dralero.weixun;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dralero.weixun.activity.MainActivity;
import com.dralero.weixun.bean.GlobalSetting;
import com.dralero.weixun.common.WeiXunProperties;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Shared steps of the desktop-session tests: the app started the way Android starts it, desktops
 * opened from the portal stand-in's launch files (the WebView's download) or as a launch file the
 * handler gets (MyHandler arg1 3), touches as a finger or mouse gives them, and the engine
 * stand-in's lines.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DesktopTestBase {
    protected String portal;
    protected final AppDriver driver = new AppDriver();
    protected IvyMainAvtivity main;
    private long mark;

    @Before
    public void saveSettings() throws Exception {
        portal = Portal.url();
        AppDriver.saveServerUrl(portal);
        setting("operationTips", false);
        mark = AppDriver.engineMark();
    }

    @After
    public void defaultSettingsAfter() {
        AppDriver.closeAll();
        AppDriver.resetSettings();
    }

    /** Stores a GlobalSetting.xml value as SettingActivity does and reloads the shared settings. */
    protected static void setting(String key, Object value) {
        Context app = AppDriver.app();
        SharedPreferences.Editor e = app.getSharedPreferences("GlobalSetting.xml", Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) {
            e.putBoolean(key, (Boolean) value);
        } else {
            e.putInt(key, (Integer) value);
        }
        e.commit();
        GlobalSetting.getInstance(app).resetGlobalSetting(app);
    }

    /** The app's start: launcher, account screen, portal. */
    protected IvyMainAvtivity start() throws Exception {
        driver.launch(MainActivity.class, new Intent(AppDriver.app(), MainActivity.class));
        main = driver.waitFor(IvyMainAvtivity.class, 30000);
        driver.run(200);
        return main;
    }

    /** The user taps a launch-file link of the portal page: the WebView reports a download. */
    protected void download(String path) {
        driver.step();
        WebView webView = ((WebviewFragment) main.getFragmentManager().findFragmentById(R.id.fragment1)).m_WebView;
        shadowOf(webView).getDownloadListener().onDownloadStart(portal + path, "Mozilla/5.0 (test)", null,
                "application/octet-stream", 0);
    }

    /** Opens launch-file id from the portal and waits until its desktop is on screen and connected. */
    protected DesktopViewFragment openFromPortal(String id) throws Exception {
        if (!(main.getCurFragment() instanceof WebviewFragment)) {
            main.OnHomeClick();
            driver.step();
        }
        Object before = main.getCurFragment();
        download("launch/" + id + ".ivy");
        waitUntil(() -> main.getCurFragment() != before && main.getCurFragment() instanceof DesktopViewFragment
                && ((DesktopViewFragment) main.getCurFragment()).isConnectedSuccess());
        return (DesktopViewFragment) main.getCurFragment();
    }

    /** A launch file given to the handler as DownloadUtil gives it (MyHandler arg1 3). */
    protected void open(String launchFile) throws Exception {
        WeiXunProperties properties = new WeiXunProperties(main);
        properties.LoadData(new InputStreamReader(new ByteArrayInputStream(launchFile.getBytes("UTF-8")), "UTF-8"));
        Message message = Message.obtain();
        message.arg1 = 3;
        message.obj = properties;
        main.GetHandler().sendMessage(message);
        driver.step();
    }

    protected void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            driver.step();
            Thread.sleep(20);
        }
    }

    /** Lets the main looper's clock run on by ms (delayed posts, animations). */
    protected void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the view lay out and take its resize (1.5 s debounce), so the desktop has its frame. */
    protected void settle() throws Exception {
        idle(1600);
        driver.run(200);
    }

    /** Engine lines since the last call, without the "ivystub: " prefix and handle=h. */
    protected List<String> engine(long handle) throws Exception {
        List<String> lines = new ArrayList<>();
        // Lines that arrive while these are read belong to the next call.
        long end = AppDriver.engineMark();
        for (String line : AppDriver.engineLines(mark, end)) {
            String l = line.replace("ivystub: ", "");
            if (l.matches("\\w+ handle=" + handle + "( .*)?")) {
                lines.add(l.replace(" handle=" + handle, ""));
            }
        }
        mark = end;
        return lines;
    }

    protected List<String> engine() throws Exception {
        List<String> lines = new ArrayList<>();
        // Lines that arrive while these are read belong to the next call.
        long end = AppDriver.engineMark();
        for (String line : AppDriver.engineLines(mark, end)) {
            lines.add(line.replace("ivystub: ", ""));
        }
        mark = end;
        return lines;
    }

    /** A finger (or mouse, with buttons) event at window point x, y. */
    protected static MotionEvent touch(int action, int toolType, int buttons, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = toolType;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        int source = toolType == MotionEvent.TOOL_TYPE_MOUSE ? InputDevice.SOURCE_MOUSE : InputDevice.SOURCE_TOUCHSCREEN;
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, n, props, coords, 0, buttons, 1, 1, 0, 0, source, 0);
    }

    protected void finger(int action, float... xy) {
        main.dispatchTouchEvent(touch(action, MotionEvent.TOOL_TYPE_FINGER, 0, xy));
    }

    /** A tap on the middle of view v, through the activity's window. */
    protected void tap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        finger(MotionEvent.ACTION_DOWN, x, y);
        finger(MotionEvent.ACTION_UP, x, y);
        driver.step();
    }

    /** Opens the float menu with a tap on its main button and lets the fan-out animation end. */
    protected void openFloatMenu() throws Exception {
        tap(main.findViewById(R.id.float_main_btn_layout));
        idle(500);
        driver.step();
    }

    /** Titles of the desktop list's items, in order. */
    protected List<String> listTitles() {
        IvyDesktopList list = main.getIvyDesktopList();
        List<String> titles = new ArrayList<>();
        for (int i = 1; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.desktopname)).getText().toString());
        }
        return titles;
    }

    protected View listItem(String title, int id) {
        return main.getIvyDesktopList().getChildAt(listTitles().indexOf(title) + 1).findViewById(id);
    }
}
