/*
 * Robolectric tests checking two things: that resetting GlobalSetting replaces its in-memory
 * values with what GlobalSetting.xml holds, or with defaults, and that pausing the settings screen
 * writes values back to that file. Before each test, the singleton is fetched and reset from the
 * same preferences file that the tests also edit directly. AppDriver.resetSettings runs after each
 * test. The first test changes values only in memory, writes two keys straight into the file, and
 * resets. The second sets values, pauses SettingActivity and reads the file afterwards.
 */
package com.dralero.weixun.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralero.weixun.activity.SettingActivity;
import com.dralero.weixun.log.LogLevel;

import com.dralero.weixun.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** GlobalSetting's reset from GlobalSetting.xml and its save when the settings screen pauses. */
@RunWith(RobolectricTestRunner.class)
public class GlobalSettingTest {
    private Context app;
    private SharedPreferences file;
    /**
     * The shared singleton; the tests change it through setters and then watch a reset or a save
     * act on it.
     */
    private GlobalSetting settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        file = app.getSharedPreferences("GlobalSetting.xml", Context.MODE_PRIVATE);
        settings = GlobalSetting.getInstance(app);
        // Resetting here makes each test start from the file's contents rather than any in-memory
        // change.
        settings.resetGlobalSetting(app);
    }

    @After
    public void defaultSettingsAfter() {
        AppDriver.resetSettings();
    }

    @Test
    public void resetDropsUnsavedChangesForTheFileOrDefaults() {
        settings.setCurKeyboardTheme(2);
        settings.SetShowFps(true);
        settings.setCurLogLevel(LogLevel.ERROR);
        settings.setDebugIp("127.0.0.1");
        // Written past the singleton straight into the file; commit writes synchronously, so the
        // reset below already sees both keys.
        file.edit().putInt("gesture_scroll_speed", 3).putString("debugIpValue", "127.0.0.2").commit();
        settings.resetGlobalSetting(app);
        // 3 comes from the file, not from any setter.
        assertEquals(3, settings.getGestureScrollSpeed());
        // The stored account is read only with direct connect on.
        assertEquals("127.0.0.1", settings.getDebugIp());
        // ERROR was only set in memory, so the reset drops it and the log level falls back to
        // CLOSE.
        assertEquals(LogLevel.CLOSE, settings.getCurLogLevel());
        // The theme set to 2 above reads 1 again.
        assertEquals(Arrays.asList(1, 1, 2, 2), Arrays.asList(settings.getCurKeyboardTheme(),
                settings.getDisplayResolutionModel(), settings.getDesktopMenuTheme(), settings.getKeyboardType()));
        // ShowFps, set true above, reads false again after the reset.
        assertEquals(Arrays.asList(true, false, false, false, true, false, false, false, true, true),
                Arrays.asList(settings.getDiskAutoRedirect(), settings.getDiskReadonly(), settings.getIsWriteLogFile(),
                        settings.getIsDebugIpDirectConnect(), settings.getShowOperationTips(), settings.getIsAutoShowKeyboard(),
                        settings.GetShowFps(), settings.isScreenCorner(), settings.isScreenExtern(), settings.isM_CameraMJPG()));
    }

    @Test
    public void saveWithLoggingClosedDropsLogFileAndDirectConnect() {
        file.edit().putString("debugIpValue", "127.0.0.2").commit();
        settings.setIsWriteLogFile(true);
        settings.setIsDebugIpDirectConnect(true);
        settings.setDebugIp("127.0.0.1");
        settings.SetEnableMultiMonitor(true);
        // setup() creates, starts and resumes the activity; pause() is the step that saves.
        Robolectric.buildActivity(SettingActivity.class).setup().pause();
        // The log level is CLOSE after setUp's reset, so the save stores log-file writing off even
        // though it was set on.
        assertFalse(file.getBoolean("writeLogFile", true));
        assertFalse(file.getBoolean("debugIpDirectConnect", true));
        // The singleton is cleared too, not just the file.
        assertFalse(settings.getIsDebugIpDirectConnect());
        assertEquals("127.0.0.2", file.getString("debugIpValue", null));
        // A phone never turns multi-monitor on.
        assertFalse(file.getBoolean("enable_multi_monitor", true));
    }
}
