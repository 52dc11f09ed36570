/*
 * Drives AccountCertificateActivity under Robolectric through AppDriver, with a fresh screen
 * opened in setUp and all screens closed after each test. The connect tests use real sockets:
 * Portal.url() gives a reachable address, and a closed ServerSocket port gives an unreachable one.
 * The helper connect pumps the main looper until the screen either resets its button or finishes.
 * Results are read from the latest toast, the started IvyMainAvtivity intent, and the
 * ServerInfo.xml and SharePreferenceManager stores. Some of these stores fill in only after the
 * intent is started, so they are polled.
 */
package com.dralero.weixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dralero.weixun.activity.AccountCertificateActivity;
import com.dralero.weixun.sp.SharePreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

/** AccountCertificateActivity opened by an explicit intent: login type rows and connect. */
@RunWith(RobolectricTestRunner.class)
public class AccountCertificateActivityTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own driver, while the
     * static closeAll ends every launched activity.
     */
    private final AppDriver driver = new AppDriver();
    private AccountCertificateActivity account;

    @After
    public void closeActivities() {
        AppDriver.closeAll();
    }

    @Before
    public void setUp() {
        account = open();
    }

    /**
     * A plain explicit intent with no extras, so the screen starts from its saved preferences
     * alone.
     */
    private AccountCertificateActivity open() {
        return driver.launch(AccountCertificateActivity.class, new Intent(AppDriver.app(), AccountCertificateActivity.class));
    }

    private void type(int id, String text) {
        ((EditText) account.findViewById(id)).setText(text);
    }

    /** Types the address, presses connect and waits for the answer; returns the toast shown. */
    private String connect(String addr) throws Exception {
        ShadowToast.reset();
        type(R.id.server_name, addr);
        Button connect = account.findViewById(R.id.connect_btn);
        connect.performClick();
        // At most 500 rounds of 20 ms, about 10 s; clickable again means an error path reset the
        // button, finishing means the connect succeeded, and each round idles the main looper so
        // posted handler messages run.
        for (int i = 0; i < 500 && !connect.isClickable() && !account.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Null when no toast was shown since the reset, as on a successful connect.
        return ShadowToast.getTextOfLatestToast();
    }

    /** The IvyMainAvtivity intent the screen started (other started intents are permission requests). */
    private static Intent startedMain() {
        Intent intent;
        // Walks the started intents in order, skipping those without a component or naming another
        // class.
        do {
            intent = shadowOf(AppDriver.app()).getNextStartedActivity();
        } while (!IvyMainAvtivity.class.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName()));
        return intent;
    }

    private static SharedPreferences serverInfo() {
        return AppDriver.app().getSharedPreferences("ServerInfo.xml", Context.MODE_PRIVATE);
    }

    private void assertForm(int certifyRow, int nameField, int passwordRow) {
        assertEquals(certifyRow, account.findViewById(R.id.certify_layout).getVisibility());
        assertEquals(nameField, account.findViewById(R.id.user_name).getVisibility());
        assertEquals(passwordRow, account.findViewById(R.id.password_layout).getVisibility());
    }

    @Test
    public void loginTypeRowsSwitchTheFormAndAreSaved() {
        // The default form is the account login, with the certificate row hidden.
        assertForm(View.GONE, View.VISIBLE, View.VISIBLE);
        account.findViewById(R.id.rb_certificate).performClick();
        // Type 1 is the certificate login; the password row turns INVISIBLE rather than GONE, so
        // it still takes its space in the layout.
        assertForm(View.VISIBLE, View.GONE, View.INVISIBLE);
        assertEquals(1, SharePreferenceManager.getInt("SP_DATA_LOGIN_TYPE", -1));

        account = open();   // the screen reopens on the type used last
        assertForm(View.VISIBLE, View.GONE, View.INVISIBLE);
        account.findViewById(R.id.rb_account).performClick();
        assertForm(View.GONE, View.VISIBLE, View.VISIBLE);
        assertEquals(0, SharePreferenceManager.getInt("SP_DATA_LOGIN_TYPE", -1));
    }

    @Test
    public void connectToPortalSavesAndOpensMain() throws Exception {
        String url = Portal.url();
        type(R.id.user_name, "alice");
        // No toast means no error code was reported.
        assertEquals(null, connect(url));
        Intent main = startedMain();
        assertEquals(url, main.getStringExtra("server_url"));
        assertEquals("alice", main.getStringExtra("server_user_name"));
        assertTrue(main.getBooleanExtra("Landscape", false));   // the portal's screen pattern
        assertTrue(account.isFinishing());
        // Up to 250 × 20 ms = 5 s, waiting for desktop_connect_type because these keys are not yet
        // there when the intent check runs.
        for (int i = 0; i < 250 && !serverInfo().contains("desktop_connect_type"); i++) {
            Thread.sleep(20);
        }
        assertEquals(url, serverInfo().getString("server_url", null));
        assertEquals("alice", serverInfo().getString("server_user_name", null));
        assertEquals("normal", serverInfo().getString("desktop_connect_type", null));
    }

    @Test
    public void certificateLoginConnectsWithTheCertificateNumber() throws Exception {
        type(R.id.user_name, "alice");
        // The name typed before switching is not what gets sent; the certificate number becomes
        // the user name.
        account.findViewById(R.id.rb_certificate).performClick();
        type(R.id.user_name_certify, "C-42");
        connect(Portal.url());
        assertEquals("C-42", startedMain().getStringExtra("server_user_name"));
        for (int i = 0; i < 250 && SharePreferenceManager.getString("SP_DATA_CERTIFICATE_NO", "").isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals("C-42", SharePreferenceManager.getString("SP_DATA_CERTIFICATE_NO", ""));
    }

    @Test
    public void connectRefusesBadAddressesAndShowsEachCodesMessage() throws Exception {
        // Each address fails a different check: empty, wrong scheme, no host, refused port, then
        // no network.
        assertEquals(account.getString(R.string.server_addr_is_not_empty), connect(""));
        assertEquals(account.getString(R.string.server_addr_is_invalid), connect("ftp://127.0.0.1/"));
        assertEquals(account.getString(R.string.server_addr_is_invalid), connect("http:///"));    // -2: no host
        int dead;
        // Port 0 picks a free port, and closing the socket leaves nothing listening, so a connect
        // to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            dead = socket.getLocalPort();
        }
        assertEquals(account.getString(R.string.server_is_not_connect), connect("http://127.0.0.1:" + dead + "/"));   // -5
        // With no active network the same dead address now yields -6 instead of -5, so the network
        // check wins.
        shadowOf((ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(account.getString(R.string.unavailable_network), connect("http://127.0.0.1:" + dead + "/"));    // -6
        // After all these failures the button is back on its idle label and clickable, and the
        // screen stays open.
        Button connect = account.findViewById(R.id.connect_btn);
        assertEquals(account.getString(R.string.connection), connect.getText().toString());
        assertTrue(connect.isClickable());
        assertFalse(account.isFinishing());
    }
}
