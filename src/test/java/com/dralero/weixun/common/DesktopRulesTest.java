/*
 * Robolectric tests pinning the engine command line built from a launch file, and the keyboard
 * lookup tables. launchFile parses launch-file text into a WeiXunProperties, and each test
 * compares getWeiXunRunParam with an exact list, so both the order of arguments and their values
 * matter. Settings are reset from GlobalSetting.xml before each test; the debug test seeds that
 * file first and resets again. The keyboard test checks scan codes, the extended flag, reverse
 * lookups and lock-state tracking on the KeyboardEvent singleton.
 */
package com.dralero.weixun.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.KeyEvent;

import com.dralero.weixun.bean.GlobalSetting;
import com.dralero.weixun.log.LogLevel;

import com.dralero.weixun.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the sessions rest on: launch file to engine arguments, key codes. */
@RunWith(RobolectricTestRunner.class)
public class DesktopRulesTest {
    private Context app;

    @Before
    public void defaultSettings() {
        app = RuntimeEnvironment.getApplication();
        GlobalSetting.getInstance(app).resetGlobalSetting(app);
    }

    @After
    public void defaultSettingsAfter() {
        AppDriver.resetSettings();
    }

    /**
     * Asserts that LoadData returns true, so a launch file that fails to parse fails here and not
     * at some later comparison.
     */
    private WeiXunProperties launchFile(String text) {
        WeiXunProperties properties = new WeiXunProperties(app);
        assertTrue(properties.LoadData(new InputStreamReader(
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)));
        return properties;
    }

    @Test
    public void runParamsFollowLaunchFileInFixedOrderWithHostLast() {
        // The Java literal C:\\\\w is the launch-file text C:\\w. The vdi value carries spaces,
        // and imageQuality is not a number.
        WeiXunProperties full = launchFile("title=Lab\nip=127.0.0.1\nusername=u\nunionpassword=up\nuserdomain=corp\n"
                + "remoteapp=calc\nappworkpath=C:\\\\w\ndesktopId=D1\nvdi= 0 \naudio=2\ncolor=16\nimageQuality=abc\n"
                + "mixQuality=50\nproxyserver=p:1\naddress=a\nport=1\naccount=b\npassword=c\nisSecure=1\nuserId=7\n"
                + "frameRate=30\nclientip=127.0.0.2\n");
        // Traced from the input above: the program name and -f come first, then -u, -p (from
        // unionpassword) and -d. Then come the -F pairs and -T with the title, and the ip comes
        // last. The values are rewritten: " 0 " becomes IsVDI=0, audio 2 becomes 1, color 16
        // becomes 24, ImageQuality abc becomes 100, and C:\\w becomes C:\w. The keys address,
        // port, account and password add nothing to the list.
        assertEquals(Arrays.asList("XClient_real_android", "-f", "-u", "u", "-p", "up", "-d", "corp",
                "-F", "RemoteApp=calc", "-F", "workdir=C:\\w", "-F", "DesktopId=D1", "-F", "IsVDI=0", "-F", "audio=1",
                "-F", "color=24", "-F", "MixQuality=50", "-F", "UnionPass=1", "-F", "proxyserver=p:1", "-T", "Lab",
                "-F", "ImageQuality=100", "-F", "IsSecure=1", "-F", "UserId=7", "-F", "framerate=30",
                "-F", "ClientIp=127.0.0.2", "127.0.0.1"), full.getWeiXunRunParam());
        assertTrue(full.isRemoteApp());

        // With a token, Token=tk is sent and neither username nor userpass appears. IsVDI=1 and
        // MixQuality=20 appear even though the file never names them.
        assertEquals(Arrays.asList("XClient_real_android", "-f", "-F", "Token=tk", "-F", "IsVDI=1", "-T", "Lab",
                "-F", "ImageQuality=100", "-F", "MixQuality=20", "127.0.0.1"),
                launchFile("title=Lab\nip=127.0.0.1\ntoken=tk\nusername=u\nuserpass=p\n").getWeiXunRunParam());
        // Without an ip, no arguments at all are built.
        assertEquals(Collections.emptyList(), launchFile("title=Lab\nusername=u\n").getWeiXunRunParam());
        // Without a title, no arguments are built either.
        assertEquals(Collections.emptyList(), launchFile("ip=127.0.0.1\n").getWeiXunRunParam());
    }

    @Test
    public void debugDirectConnectSendsDebugIpAsDesktopAndHost() {
        // Seeds the file with log level DEBUG, direct connect on, and a debug host and account.
        app.getSharedPreferences("GlobalSetting.xml", Context.MODE_PRIVATE).edit()
                .putInt(GlobalSetting.LOG_LEVEL, LogLevel.DEBUG.getValue())
                .putBoolean(GlobalSetting.DEBUG_IP_DIRECT_CONNECT, true)
                .putString(GlobalSetting.DEBUG_IP_VALUE, "127.0.0.9")
                .putString(GlobalSetting.DEBUG_USER_NAME, "dbg").putString(GlobalSetting.DEBUG_PASSWORD, "pw").commit();
        // Reset again so the singleton reads the values seeded above.
        GlobalSetting.getInstance(app).resetGlobalSetting(app);
        WeiXunProperties properties = launchFile("title=Lab\nip=127.0.0.1\n");
        assertEquals(Arrays.asList("XClient_real_android", "-f", "-u", "dbg", "-p", "pw", "-F", "DesktopId=127.0.0.9",
                "127.0.0.9"), properties.getWeiXunRunParam());
        assertEquals("127.0.0.9", properties.getDesktopId());
        assertEquals("127.0.0.9", properties.getIp());
    }

    @Test
    public void keyboardEventMapsKeysToScanCodesAndLockStates() {
        // initVirtualKeyboard is called once, before any lookup below.
        KeyboardEvent keys = KeyboardEvent.getInstance();
        keys.initVirtualKeyboard(app);
        // Each row holds an Android key code, its expected scan code, and 1 if the key is
        // extended. ENTER and NUMPAD_ENTER share 28, and NUMPAD_7 and MOVE_HOME share 71; the
        // pairs differ only by the extended flag. CAMERA maps to 0, and the unlisted code 300 maps
        // to -1.
        int[][] expected = {
                {KeyEvent.KEYCODE_A, 30, 0}, {KeyEvent.KEYCODE_ENTER, 28, 0}, {KeyEvent.KEYCODE_NUMPAD_ENTER, 28, 1},
                {KeyEvent.KEYCODE_NUMPAD_7, 71, 0}, {KeyEvent.KEYCODE_MOVE_HOME, 71, 1},
                {KeyEvent.KEYCODE_DPAD_UP, 72, 1}, {KeyEvent.KEYCODE_FORWARD_DEL, 83, 1},
                {KeyEvent.KEYCODE_CTRL_RIGHT, 29, 1}, {KeyEvent.KEYCODE_META_LEFT, 91, 1},
                {KeyEvent.KEYCODE_F11, 87, 0}, {KeyEvent.KEYCODE_GRAVE, 41, 0},
                {KeyEvent.KEYCODE_CAMERA, 0, 0}, {300, -1, 0}};
        for (int[] k : expected) {
            assertEquals("scan code of " + k[0], k[1], keys.getScanCodeByKeyCode(k[0]));
            assertEquals("extended " + k[0], k[2] == 1, keys.getKeyCodeExtension(k[0]));
        }
        // The reverse lookup accepts negative codes and characters: '!' gives KEYCODE_1. An
        // unknown 999 gives null, not an exception.
        assertEquals(Integer.valueOf(KeyEvent.KEYCODE_F1), keys.getAndroidKeyCode(-11));
        assertEquals(Integer.valueOf(KeyEvent.KEYCODE_1), keys.getAndroidKeyCode('!'));
        assertEquals(Integer.valueOf(KeyEvent.KEYCODE_DPAD_DOWN), keys.getAndroidKeyCode(-114));
        assertNull(keys.getAndroidKeyCode(999));

        // A caps-lock press counts as a toggle key and turns the tracked caps state on.
        assertTrue(keys.isToogleKey(KeyEvent.KEYCODE_CAPS_LOCK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAPS_LOCK)));
        assertTrue(keys.getCapsLockState());
        // A plain A is not a toggle key, but its meta state carries only num lock. Afterwards caps
        // reads off and num lock reads on, so the states follow the event's meta flags.
        assertFalse(keys.isToogleKey(KeyEvent.KEYCODE_A,
                new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_NUM_LOCK_ON)));
        assertFalse(keys.getCapsLockState());
        assertTrue(keys.getNumLockState());
    }
}
