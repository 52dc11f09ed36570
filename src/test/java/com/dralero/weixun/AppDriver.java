package com.dralero.weixun;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralero.weixun.bean.GlobalSetting;
import com.dralero.weixun.log.LogLevel;
import com.dralero.weixun.log.LogManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Drives the app as Android would inside Robolectric: it starts each activity the app asks for,
 * answers each permission request with a grant (as a user would), and runs the main looper while
 * the app's background threads work. Used by the start command and the tests.
 */
public final class AppDriver {
    public final List<Activity> started = new ArrayList<>();
    private final Map<Object, Boolean> answered = new IdentityHashMap<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Points the app at a portal server, as a saved address would. */
    public static void saveServerUrl(String url) {
        app().getSharedPreferences("ServerInfo.xml", Context.MODE_PRIVATE).edit().putString("server_url", url).commit();
    }

    /** A new test is a new process: the settings object and file logging go back to their defaults. */
    public static void resetSettings() {
        app().getSharedPreferences("GlobalSetting.xml", Context.MODE_PRIVATE).edit().clear().commit();
        GlobalSetting.getInstance(app()).resetGlobalSetting(app());
        LogManager.getInstance().initialize(app(), false, LogLevel.CLOSE);
    }

    public static String portalUrl() {
        return System.getProperty("server.url", "http://127.0.0.1:" + System.getProperty("portal.port", "8089") + "/");
    }

    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        started.add(controller.get());
        CONTROLLERS.add(controller);
        return controller.get();
    }

    private static final List<ActivityController<?>> CONTROLLERS = new ArrayList<>();

    /**
     * Ends the activities started so far, as the end of the app's process would, so that their
     * timers and threads do not post into the next test.
     */
    public static void closeAll() {
        for (int i = CONTROLLERS.size() - 1; i >= 0; i--) {
            try {
                CONTROLLERS.get(i).pause().stop().destroy();
            } catch (RuntimeException alreadyEnded) {
                // finished and destroyed by the app itself
            }
        }
        CONTROLLERS.clear();
    }

    public Activity current() {
        return started.isEmpty() ? null : started.get(started.size() - 1);
    }

    /** One round: main looper, permission answers, activities the app started. */
    public boolean step() {
        shadowOf(Looper.getMainLooper()).idle();
        boolean moved = false;
        for (Activity a : new ArrayList<>(started)) {
            ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
            if (request != null && !answered.containsKey(request)) {
                answered.put(request, true);
                shadowOf(app()).grantPermissions(request.requestedPermissions);
                int[] grants = new int[request.requestedPermissions.length];
                Arrays.fill(grants, PackageManager.PERMISSION_GRANTED);
                a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
                moved = true;
            }
        }
        Intent next = shadowOf(app()).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            try {
                Class<?> cls = Class.forName(next.getComponent().getClassName());
                if (Activity.class.isAssignableFrom(cls)) {
                    launch(cls.asSubclass(Activity.class), next);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            moved = true;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return moved;
    }

    /** Steps until an activity of cls is started, or fails after timeoutMs. */
    public <T extends Activity> T waitFor(Class<T> cls, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            step();
            for (Activity a : started) {
                if (cls.isInstance(a)) {
                    return cls.cast(a);
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError(cls.getSimpleName() + " not reached; started: " + started);
    }

    /** Steps for ms milliseconds, letting background threads post back. */
    public void run(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
            Thread.sleep(20);
        }
    }

    /** Where the engine stand-in's lines stand (IVYSTUB_LOG, set by the build), to read new ones from. */
    public static long engineMark() {
        return new File(System.getenv("IVYSTUB_LOG")).length();
    }

    /** The lines the engine stand-in wrote since mark: what reached the engine. */
    public static List<String> engineLinesSince(long mark) throws Exception {
        return engineLines(mark, engineMark());
    }

    /** The lines the engine stand-in wrote between two marks. */
    public static List<String> engineLines(long mark, long end) throws Exception {
        try (java.io.RandomAccessFile log = new java.io.RandomAccessFile(System.getenv("IVYSTUB_LOG"), "r")) {
            byte[] bytes = new byte[(int) Math.max(0, end - mark)];
            log.seek(mark);
            log.readFully(bytes);
            List<String> lines = new ArrayList<>(Arrays.asList(new String(bytes, "UTF-8").split("\n")));
            lines.remove("");
            return lines;
        }
    }

    /** The texts a person sees on the activity's screen. */
    public static List<String> visibleTexts(Activity a) {
        return visibleTexts(a.getWindow().getDecorView());
    }

    /** The texts a person sees under root (a dialog's window, for instance). */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    /** Waits (5 s at most) until a file the app writes on a background thread holds content. */
    public static void waitForFile(File f, String content) throws Exception {
        String text = null;
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && !content.equals(text); ) {
            Thread.sleep(20);
            text = f.exists() ? new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8") : null;
        }
        assertEquals(f.getPath(), content, text);
    }

    private static void collect(View v, List<String> texts) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window to a PNG file. */
    public static void snapshot(Activity a, File png) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
