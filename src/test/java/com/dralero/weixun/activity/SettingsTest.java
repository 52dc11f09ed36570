/*
 * Drives SettingActivity and the VersionActivity and DownloadShareActivity it opens. It checks
 * what each control writes to the GlobalSetting singleton, to the GlobalSetting.xml and
 * ServerInfo.xml preferences, and to the config files. Each test starts from reset settings and
 * ends with AppDriver.resetSettings. Screens are built with Robolectric.buildActivity when a test
 * must pause or destroy them to trigger saving, and with AppDriver.launch when they must start
 * further activities. choose() covers the single-choice dialogs.
 */
package com.dralero.weixun.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dralero.weixun.AppDriver;
import com.dralero.weixun.IvyMainAvtivity;
import com.dralero.weixun.Portal;
import com.dralero.weixun.R;
import com.dralero.weixun.bean.GlobalSetting;
import com.dralero.weixun.common.ConstDefined;
import com.dralero.weixun.log.LogLevel;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings screen, its about and share screens, started as the float menu starts them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final AppDriver driver = new AppDriver();
    private Context app;
    /**
     * The singleton the activity also uses; it is reset in setUp so values from earlier tests do
     * not carry over.
     */
    private GlobalSetting settings;

    @Before
    public void setUp() {
        app = AppDriver.app();
        settings = GlobalSetting.getInstance(app);
        // resetGlobalSetting makes the singleton take up what the preferences hold, which
        // loggingOn and the reopen checks rely on.
        settings.resetGlobalSetting(app);
    }

    /** The settings object and file logging outlive the test: leave them at their defaults. */
    @After
    public void tearDown() {
        AppDriver.closeAll();
        AppDriver.resetSettings();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Logging on, as VersionActivity's tap sequence leaves it. */
    private void loggingOn() {
        // ERROR is written straight into the preference file and then read in; tests that touch
        // the logging rows call this first.
        prefs("GlobalSetting.xml").edit().putInt("logLevel", LogLevel.ERROR.getValue()).commit();
        settings.resetGlobalSetting(app);
    }

    private ActivityController<SettingActivity> open(String source) {
        Intent intent = new Intent(app, SettingActivity.class);
        if (source != null) {
            intent.putExtra("source", source);
        }
        // setup() runs create, start and resume and makes the window visible, so clicks work at
        // once; the controller is returned so a test can pause the screen.
        return Robolectric.buildActivity(SettingActivity.class, intent).setup();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean checked(Activity a, int id) {
        return ((CheckedTextView) a.findViewById(id)).isChecked();
    }

    /** Opens a choice row's dialog, checks its rows, picks one and returns the row's label. */
    private String choose(Activity a, int rowId, int arrayId, int which, int labelId) {
        click(a, rowId);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ListAdapter items = dialog.getListView().getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            shown.add(items.getItem(i).toString());
        }
        // The dialog must list exactly the array's entries, in order.
        assertEquals(Arrays.asList(a.getResources().getStringArray(arrayId)), shown);
        // Clicking a row picks it and dismisses the dialog; the label is read only after that.
        shadowOf(dialog).clickOnItem(which);
        assertFalse(dialog.isShowing());
        return text(a, labelId);
    }

    @Test
    public void switchesAreSavedOnPauseReadBackAndWrittenToConfigFiles() throws Exception {
        loggingOn();
        ActivityController<SettingActivity> c = open(null);
        SettingActivity s = c.get();
        int[] rows = {R.id.auto_show_keyboard_check, R.id.showpfs, R.id.disk_auto_redirect_check,
                R.id.disk_readonly_check, R.id.enable_logger_file, R.id.ip_direct_connect, R.id.help_tips,
                R.id.screen_is_corner, R.id.screen_is_extern, R.id.camera_encode_mjpg};
        // Multi-monitor asks for the overlay permission first and toggles, alone, when it comes back granted.
        boolean[] others = {checked(s, R.id.screen_is_corner), checked(s, R.id.screen_is_extern), checked(s, R.id.camera_encode_mjpg)};
        // The first click only starts the overlay permission screen for a result, with the app's
        // package URI; the switch stays off until the result comes back.
        click(s, R.id.enable_multimonitor);
        Intent overlay = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), overlay.getData());
        assertFalse(checked(s, R.id.enable_multimonitor));
        // Permission is granted before the result is delivered, so the returned result turns the
        // switch on.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(s).receiveResult(overlay, Activity.RESULT_OK, null);
        assertTrue(checked(s, R.id.enable_multimonitor));
        assertArrayEquals(others, new boolean[] {checked(s, R.id.screen_is_corner), checked(s, R.id.screen_is_extern), checked(s, R.id.camera_encode_mjpg)});
        boolean[] before = new boolean[rows.length];
        // Each row is flipped once and must show the opposite state at once.
        for (int i = 0; i < rows.length; i++) {
            before[i] = checked(s, rows[i]);
            click(s, rows[i]);
            assertEquals(!before[i], checked(s, rows[i]));
        }
        // The switches are saved on pause; the rest of the lifecycle runs so that the next screen
        // reads from storage.
        c.pause().stop().destroy();

        SharedPreferences saved = prefs("GlobalSetting.xml");
        // Each default passed is the opposite of the expected value, so a missing key fails the
        // check.
        assertTrue(saved.getBoolean("auto_show_keyboard", false));
        assertTrue(saved.getBoolean("showfps", false));
        assertFalse(saved.getBoolean("diskAutoRedirect", true));
        assertTrue(saved.getBoolean("diskReadonly", false));
        assertTrue(saved.getBoolean("writeLogFile", false));
        assertTrue(saved.getBoolean("debugIpDirectConnect", false));
        assertFalse(saved.getBoolean("operationTips", true));
        // Each row toggled these three once.
        assertEquals(!before[7], saved.getBoolean("IS_SCREEN_CORNER", before[7]));
        assertEquals(!before[8], saved.getBoolean("IS_SCREEN_EXTERN", before[8]));
        assertEquals(!before[9], saved.getBoolean("IS_SCREEN_MJPG", before[9]));
        // A phone keeps multi-monitor off whatever the switch shows.
        assertFalse(saved.getBoolean("enable_multi_monitor", true));
        File files = app.getFilesDir();
        // The files are waited for because they are written later. After the toggles, AutoMap is 0
        // and ReadOnly is 1. CameraIsEncodeMJPEG is 1 when the MJPEG row started off (before[9]
        // false) and 0 otherwise.
        AppDriver.waitForFile(new File(files, "vdisk/vdiskConf.conf"), "[vdisk]\r\nAutoMap=0\r\nReadOnly=1\r\n\n");
        AppDriver.waitForFile(new File(files, "config/camera.conf"), "[Camera]\r\nCameraIsEncodeMJPEG=" + (before[9] ? 0 : 1) + "\r\n\n");

        // Reloading the preferences and opening a new screen shows every row restored from
        // storage.
        settings.resetGlobalSetting(app);
        SettingActivity again = open(null).get();
        for (int i = 0; i < rows.length; i++) {
            assertEquals(!before[i], checked(again, rows[i]));
        }
        assertFalse(checked(again, R.id.enable_multimonitor));
    }

    @Test
    public void choiceDialogsKeepTheChosenRow() {
        loggingOn();
        ActivityController<SettingActivity> c = open(null);
        SettingActivity s = c.get();
        // Picking row 1 shows "Light" and stores 2. For every choice here except the log level,
        // the stored value is the row index plus one.
        assertEquals("Light", choose(s, R.id.keyboard_theme_btn, R.array.keyboard_theme_array, 1, R.id.cur_keyboard_theme_txt));
        assertEquals(2, settings.getCurKeyboardTheme());
        assertEquals("Dark", choose(s, R.id.keyboard_theme_btn, R.array.keyboard_theme_array, 0, R.id.cur_keyboard_theme_txt));
        assertEquals(1, settings.getCurKeyboardTheme());

        assertEquals("1920 x 1080", choose(s, R.id.display_resolution_btn, R.array.display_resolution_array, 3, R.id.cur_display_resolution_txt));
        assertEquals(4, settings.getDisplayResolutionModel());
        assertEquals("1280 x 720", choose(s, R.id.display_resolution_btn, R.array.display_resolution_array, 12, R.id.cur_display_resolution_txt));
        assertEquals(13, settings.getDisplayResolutionModel());

        // The log level is kept as a LogLevel value, not as a row index.
        assertEquals("Info", choose(s, R.id.logger_level_btn, R.array.log_level_array, 4, R.id.cur_logger_level_txt));
        assertEquals(LogLevel.INFO, settings.getCurLogLevel());
        assertEquals("Verbose", choose(s, R.id.logger_level_btn, R.array.log_level_array, 6, R.id.cur_logger_level_txt));
        assertEquals(LogLevel.VERBOSE, settings.getCurLogLevel());

        assertEquals("Fast", choose(s, R.id.gesture_scroll_speed_btn, R.array.speed_array, 2, R.id.cur_gesture_scroll_speed_txt));
        assertEquals(3, settings.getGestureScrollSpeed());
        assertEquals("Slow", choose(s, R.id.gesture_scroll_speed_btn, R.array.speed_array, 0, R.id.cur_gesture_scroll_speed_txt));
        assertEquals(1, settings.getGestureScrollSpeed());

        assertEquals("Classic", choose(s, R.id.menu_theme_btn, R.array.menu_theme_array, 0, R.id.cur_menu_theme_txt));
        assertEquals(1, settings.getDesktopMenuTheme());
        assertEquals("Floating", choose(s, R.id.menu_theme_btn, R.array.menu_theme_array, 1, R.id.cur_menu_theme_txt));
        assertEquals(2, settings.getDesktopMenuTheme());

        assertEquals("System keyboard", choose(s, R.id.keyboard_type_btn, R.array.keyboard_type_array, 0, R.id.cur_keyboard_type_txt));
        assertEquals(1, settings.getKeyboardType());
        assertEquals("Custom keyboard", choose(s, R.id.keyboard_type_btn, R.array.keyboard_type_array, 1, R.id.cur_keyboard_type_txt));
        assertEquals(2, settings.getKeyboardType());

        // Pause alone writes the choices to the file; each key holds the last pick.
        c.pause();
        SharedPreferences saved = prefs("GlobalSetting.xml");
        assertEquals(1, saved.getInt("keyboardTheme", 0));
        assertEquals(13, saved.getInt("displayResolutionModel", 0));
        assertEquals(LogLevel.VERBOSE.getValue(), saved.getInt("logLevel", 0));
        assertEquals(1, saved.getInt("gesture_scroll_speed", 0));
        assertEquals(2, saved.getInt("desktop_menu_theme", 0));
        assertEquals(2, saved.getInt("keyboard_type", 0));
    }

    @Test
    public void debugAccountIsKeptAndShown() {
        loggingOn();
        ActivityController<SettingActivity> c = open(null);
        SettingActivity s = c.get();
        // The debug account is set with IP direct connect switched on.
        click(s, R.id.ip_direct_connect);
        click(s, R.id.debug_account_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.server_name)).setText("127.0.0.1");
        ((EditText) dialog.findViewById(R.id.user_name)).setText("alice");
        ((EditText) dialog.findViewById(R.id.user_pwd)).setText("secret");
        ((EditText) dialog.findViewById(R.id.domain)).setText("lab");
        dialog.findViewById(R.id.sure_btn).performClick();
        assertFalse(dialog.isShowing());
        // The row shows server and user as "server/user"; the password and domain are kept but not
        // shown.
        assertEquals("127.0.0.1/alice", text(s, R.id.debugger_account_txt));
        assertEquals(Arrays.asList("127.0.0.1", "alice", "secret", "lab"), Arrays.asList(
                settings.getDebugIp(), settings.getDebugUserName(), settings.getDebugPwd(), settings.getDebugDomain()));
        c.pause().stop().destroy();

        // The in-memory IP is cleared and the settings are reloaded, so what is shown next must
        // come from storage.
        settings.setDebugIp(null);
        settings.resetGlobalSetting(app);
        SettingActivity again = open(null).get();
        assertEquals("127.0.0.1/alice", text(again, R.id.debugger_account_txt));
        click(again, R.id.debug_account_btn);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("secret", ((EditText) shown.findViewById(R.id.user_pwd)).getText().toString());
        assertEquals("lab", ((EditText) shown.findViewById(R.id.domain)).getText().toString());
    }

    @Test
    public void serverAddressIsRefusedWithoutHttpAndSavedForAccountActivity() throws Exception {
        String url = Portal.url();
        SettingActivity s = open(null).get();
        EditText edit = s.findViewById(R.id.server_addr_edit);
        // The address field stays disabled until the save button is pressed once, which switches
        // it to editing.
        assertFalse(edit.isEnabled());
        click(s, R.id.server_url_save);
        assertTrue(edit.isEnabled());
        edit.setText("127.0.0.1:8089");
        click(s, R.id.server_url_save);
        // An address without http is refused with a toast; nothing is written and the field stays
        // editable.
        assertEquals("请输入正确服务器地址！", ShadowToast.getTextOfLatestToast());
        assertNull(prefs("ServerInfo.xml").getString("server_url", null));
        assertTrue(edit.isEnabled());

        edit.setText(url);
        click(s, R.id.server_url_save);
        // An accepted address ends editing and is saved under server_url.
        assertFalse(edit.isEnabled());
        assertEquals(url, prefs("ServerInfo.xml").getString("server_url", null));

        // Starting AccountActivity must hand the saved URL on to IvyMainAvtivity.
        driver.launch(AccountActivity.class, new Intent(app, AccountActivity.class));
        IvyMainAvtivity main = driver.waitFor(IvyMainAvtivity.class, 10000);
        assertEquals(url, main.getIntent().getStringExtra("server_url"));
    }

    @Test
    public void clearDataEmptiesBothFilesAndShowsDefaults() throws Exception {
        prefs("ServerInfo.xml").edit().putString("server_url", Portal.url()).commit();
        prefs("GlobalSetting.xml").edit().putBoolean("showfps", true).putInt("gesture_scroll_speed", 3).commit();
        // Values other than the defaults are stored first, so clearing has something to undo.
        settings.resetGlobalSetting(app);
        SettingActivity s = driver.launch(SettingActivity.class, new Intent(app, SettingActivity.class));
        assertTrue(checked(s, R.id.showpfs));

        click(s, R.id.clear_data_btn);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Clear all saved settings and accounts?", ((TextView) confirm.findViewById(R.id.txt_msg)).getText().toString());
        confirm.findViewById(R.id.btn_pos).performClick();
        // Polls up to 100 times, with 20 ms of app running each, for the completion toast, because
        // clearing finishes later.
        for (int i = 0; i < 100 && !"Data cleared".equals(ShadowToast.getTextOfLatestToast()); i++) {
            driver.run(20);
        }
        assertEquals("Data cleared", ShadowToast.getTextOfLatestToast());
        // Both files end up empty. The singleton and screen then show defaults: fps off, scroll
        // speed 2 shown as "Medium", and an empty server address.
        assertTrue(prefs("ServerInfo.xml").getAll().isEmpty());
        assertTrue(prefs("GlobalSetting.xml").getAll().isEmpty());
        assertFalse(settings.GetShowFps());
        assertEquals(2, settings.getGestureScrollSpeed());
        assertFalse(checked(s, R.id.showpfs));
        assertEquals("Medium", text(s, R.id.cur_gesture_scroll_speed_txt));
        assertEquals("", text(s, R.id.server_addr_edit));
    }

    @Test
    public void fromDesktopHidesRowsAndHandsBackTheResult() {
        // Opened with the desktop as source, three rows are hidden and the share row stays.
        SettingActivity s = open(ConstDefined.SOURCE_DESKTOP).get();
        List<String> texts = AppDriver.visibleTexts(s);
        assertFalse(texts.contains("Clear data"));
        assertFalse(texts.contains("Show operation tips"));
        assertFalse(texts.contains("Redirect local storage automatically"));
        assertTrue(texts.contains("Share the download link"));
        // Back is sent as a down and up pair, as a real key press arrives.
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(s.isFinishing());
        // IvyMainAvtivity shows the desktop again on result code 1 with an intent.
        assertEquals(1, shadowOf(s).getResultCode());
        assertNotNull(shadowOf(s).getResultIntent());
    }

    @Test
    public void aboutShowsVersionAndTapsSwitchLogging() throws Exception {
        SettingActivity s = driver.launch(SettingActivity.class, new Intent(app, SettingActivity.class));
        click(s, R.id.about_text_btn);
        VersionActivity v = driver.waitFor(VersionActivity.class, 2000);
        // The expected version name comes from the package info, not from a fixed string.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertTrue(AppDriver.visibleTexts(v).contains(version));
        assertFalse(AppDriver.visibleTexts(v).contains("chinaunicom_padrelease"));

        // Seven taps on the logo turn logging on, store ERROR and show the build name; seven more
        // turn it off and store CLOSE.
        for (int i = 0; i < 7; i++) {
            click(v, R.id.version_img_logon);
        }
        assertEquals("Logging on", ShadowToast.getTextOfLatestToast());
        assertEquals(LogLevel.ERROR.getValue(), prefs("GlobalSetting.xml").getInt("logLevel", 0));
        assertTrue(AppDriver.visibleTexts(v).contains("chinaunicom_padrelease"));
        for (int i = 0; i < 7; i++) {
            click(v, R.id.version_img_logon);
        }
        assertEquals("Logging off", ShadowToast.getTextOfLatestToast());
        assertEquals(LogLevel.CLOSE.getValue(), prefs("GlobalSetting.xml").getInt("logLevel", 0));
        assertEquals(LogLevel.CLOSE, settings.getCurLogLevel());
    }

    @Test
    public void downloadShareShowsQrCodeOfShareAddressWithIcon() throws Exception {
        SettingActivity s = driver.launch(SettingActivity.class, new Intent(app, SettingActivity.class));
        click(s, R.id.download_share_text_btn);
        DownloadShareActivity d = driver.waitFor(DownloadShareActivity.class, 2000);
        // The QR image is read back as ARGB pixels and decoded; its text must be the shared server
        // URL.
        Bitmap qr = ((BitmapDrawable) ((ImageView) d.findViewById(R.id.download_QR_code_img)).getDrawable()).getBitmap();
        int w = qr.getWidth(), h = qr.getHeight();
        int[] pixels = new int[w * h];
        qr.getPixels(pixels, 0, w, 0, 0, w, h);
        String content = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
        assertTrue(content.equals(ConstDefined.getSHARED_SERVER_URL()));

        Drawable icon = d.getResources().getDrawable(R.drawable.ic_launcher, null);
        // The icon is drawn at a fifth of the code's size and compared with the centre of the QR
        // image. Example: a 500 x 500 code gives a 100 x 100 icon placed at (200, 200).
        Bitmap expected = Bitmap.createBitmap(w / 5, h / 5, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, w / 5, h / 5);
        icon.draw(new Canvas(expected));
        int opaque = 0;
        for (int y = 0; y < h / 5; y++) {
            for (int x = 0; x < w / 5; x++) {
                // Only fully opaque icon pixels are compared, since the code shows through
                // transparent ones; opaque > 0 makes sure at least one pixel was compared.
                if (expected.getPixel(x, y) >>> 24 == 0xff) {
                    opaque++;
                    assertEquals(expected.getPixel(x, y), qr.getPixel((w - w / 5) / 2 + x, (h - h / 5) / 2 + y));
                }
            }
        }
        assertTrue(opaque > 0);
    }

    @Test
    public void systemSettingsButtonStartsSystemSettings() {
        SettingActivity s = open(null).get();
        click(s, R.id.system_setting_btn);
        // The button must start the system Settings activity by its component, with ACTION_VIEW.
        Intent started = shadowOf(s).getNextStartedActivity();
        assertEquals("com.android.settings", started.getComponent().getPackageName());
        assertEquals("com.android.settings.Settings", started.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
    }
}
