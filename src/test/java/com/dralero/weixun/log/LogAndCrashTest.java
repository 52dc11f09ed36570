/*
 * Robolectric starts the app as LogOnApp, or as LogOffApp for one test. Before
 * CrashApplication.onCreate runs, these save the log preferences and reset GlobalSetting, so
 * startup sees the settings a user saved. LogOnApp also installs a recording default handler
 * before startup, and the crash test checks that an uncaught exception both reaches it and lands
 * in the log. waitForLog polls the single file in the log directory. After each test, the default
 * handler is cleared and AppDriver.resetSettings runs.
 */
package com.dralero.weixun.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.dralero.weixun.AppDriver;
import com.dralero.weixun.activity.ServerListActivity;
import com.dralero.weixun.bean.GlobalSetting;
import com.dralero.weixun.crash.CrashApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** File logging and the crash handler, from the app's start with the log settings a user saved. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LogAndCrashTest.LogOnApp.class)
public class LogAndCrashTest {
    /**
     * Static so that the app instance Robolectric creates and the test share it;
     * CopyOnWriteArrayList because the crashing worker thread adds to it while the test thread
     * reads.
     */
    static final List<Object[]> handedOn = new CopyOnWriteArrayList<>();

    /** The app as Android starts it, after "write log file" was saved on at WARN, over a platform crash handler. */
    public static class LogOnApp extends CrashApplication {
        @Override
        public void onCreate() {
            // Saved before super.onCreate so that startup reads these values.
            saveLogSettings(this, true, Log.WARN);
            handedOn.clear();
            // Installed before super.onCreate, so this recorder is already the default handler
            // when CrashApplication starts; the crash test expects exceptions to be passed on to
            // it.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(new Object[] {t, e}));
            super.onCreate();
        }
    }

    /** The same start with "write log file" saved off. */
    public static class LogOffApp extends CrashApplication {
        @Override
        public void onCreate() {
            saveLogSettings(this, false, Log.VERBOSE);
            super.onCreate();
        }
    }

    /**
     * commit writes synchronously, and the reset then loads the written values into the singleton.
     */
    static void saveLogSettings(CrashApplication app, boolean write, int level) {
        app.getSharedPreferences("GlobalSetting.xml", Context.MODE_PRIVATE).edit()
                .putBoolean(GlobalSetting.WRITE_LOG_FILE, write).putInt(GlobalSetting.LOG_LEVEL, level).commit();
        GlobalSetting.getInstance(app).resetGlobalSetting(app);
    }

    private final File logDir = new File(Environment.getExternalStorageDirectory(), "com.dralero.weixun/log");

    @After
    public void restoreDefaultHandler() {
        // Removes the recorder installed by LogOnApp so that it doesn't catch exceptions in later
        // tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
        AppDriver.resetSettings();
    }

    /**
     * Re-reads the file every 20 ms for up to five seconds until the text appears. It reads only
     * when the directory holds exactly one file; otherwise it treats the log as empty.
     */
    private String waitForLog(String text) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        String log = "";
        while (System.currentTimeMillis() < end && !log.contains(text)) {
            File[] files = logDir.listFiles();
            log = files == null || files.length != 1 ? "" : new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
            Thread.sleep(20);
        }
        assertTrue("log has " + text + ": " + log, log.contains(text));
        return log;
    }

    @Test
    public void logFileTakesLinesAtAndAboveTheLevelInTheCodesFormat() throws Exception {
        // INFO is below WARN, so this line must be absent; the pattern expects the WARN line
        // first.
        MyLog.i("LogTest", "below warn");
        MyLog.w("LogTest", "at warn");
        MyLog.e("LogTest", "above warn", new IllegalStateException("the cause"));
        String log = waitForLog("the cause");
        // Per line: a bracket with date and time, pid-tid, the package, the level and the tag,
        // then a bracket naming the caller with a line number, then the message. The ERROR line is
        // followed by the exception and its stack.
        assertTrue(log, log.matches("(?s)\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\d+-\\d+/com\\.dralero\\.weixun WARN/TAG:LogTest\\]"
                + "\\[\\S+ \\S+:-?\\d+\\] at warn\\r?\\n\\[[^\\]]+ ERROR/TAG:LogTest\\]\\[[^\\]]+\\] above warn\\r?\\n"
                + "java\\.lang\\.IllegalStateException: the cause\\r?\\n\\s+at .*"));

        // Saving another level in the settings initializes the log again: the same file goes on at DEBUG.
        LogManager.getInstance().initialize(AppDriver.app(), true, LogLevel.DEBUG);
        MyLog.v("LogTest", "below debug");
        MyLog.d("LogTest", "at debug");
        log = waitForLog("at debug");
        assertTrue(log.contains(" DEBUG/TAG:LogTest]"));
        // Neither "below debug" at VERBOSE nor the earlier INFO line "below warn" ever reaches the
        // file.
        assertFalse(log.contains("below"));
    }

    @Test
    public void logTurnedOffAndOnGoesOnWriting() throws Exception {
        // Switched off and back on at the same level; the test expects writing to go on
        // afterwards.
        LogManager.getInstance().initialize(AppDriver.app(), false, LogLevel.WARN);
        LogManager.getInstance().initialize(AppDriver.app(), true, LogLevel.WARN);
        Thread.sleep(300); // the next line comes a moment later, as a user's next step would
        MyLog.w("LogTest", "on again");
        waitForLog("on again");
    }

    @Test
    @Config(application = LogAndCrashTest.LogOffApp.class)
    public void logOffOrClosedWritesNoFile() {
        // LogOffApp saved file logging off, so this ERROR line writes nothing.
        MyLog.e("LogTest", "off");
        // Even with file logging on, the CLOSE level keeps the directory from being created.
        LogManager.getInstance().initialize(AppDriver.app(), true, LogLevel.CLOSE);
        MyLog.e("LogTest", "closed");
        assertFalse(logDir.exists());
    }

    @Test
    public void appIsInTheBackgroundWhileNoActivityIsStarted() {
        ActivityController<ServerListActivity> screen = Robolectric.buildActivity(ServerListActivity.class).setup();
        // The app counts as in the foreground while an activity is started, and in the background
        // once it is stopped or destroyed.
        assertTrue(CrashApplication.isForeground());
        screen.pause().stop();
        assertTrue(CrashApplication.isBackground());
        screen.restart().resume();
        assertTrue(CrashApplication.isForeground());
        screen.pause().stop().destroy();
        assertTrue(CrashApplication.isBackground());
    }

    @Test
    public void crashIsLoggedAndHandedToThePreviousHandler() throws Exception {
        Thread crasher = new Thread(() -> {
            throw new IllegalStateException("crash in worker");
        }, "worker");
        crasher.start();
        // Joining ensures the uncaught-exception handling has finished before the checks below.
        crasher.join(5000);

        // Handed on exactly once, with the crashing thread and its exception.
        assertEquals(1, handedOn.size());
        assertSame(crasher, handedOn.get(0)[0]);
        assertEquals("crash in worker", ((Throwable) handedOn.get(0)[1]).getMessage());
        String log = waitForLog("java.lang.IllegalStateException: crash in worker");
        // Logged at ERROR under CrashHandler's class name, with the thread's name in the message.
        assertTrue(log, log.contains("ERROR/TAG:com.dralero.weixun.crash.CrashHandler]") && log.contains("Uncaught exception in thread worker"));
    }
}
