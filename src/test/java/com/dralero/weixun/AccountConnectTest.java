/*
 * Tests four parts of the account login: a full start from MainActivity to IvyMainAvtivity, what
 * AccountActivity saves when created, the message MyHandler shows for each failure code, and the
 * forgot-password link. The handler and forgot-password tests build AccountActivity directly with
 * Robolectric, before its permission step is answered, so no connect starts on its own. Only the
 * first test goes through AppDriver's launch and waitFor. Saved state is read from the
 * ServerInfo.xml preferences and from ServerAddrUtil's address list, and AppDriver.closeAll ends
 * the activities after each test.
 */
package com.dralero.weixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.dralero.weixun.activity.AccountActivity;
import com.dralero.weixun.activity.ForgetPwdActivity;
import com.dralero.weixun.activity.MainActivity;
import com.dralero.weixun.bean.ServerInfo;
import com.dralero.weixun.handler.MyHandler;
import com.dralero.weixun.sp.SharePreferenceManager;
import com.dralero.weixun.util.ServerAddrUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

/** AccountActivity's connect: what MyHandler saves and shows, and the forgot-password link. */
@RunWith(RobolectricTestRunner.class)
public class AccountConnectTest {
    private String url;
    private SharedPreferences saved;

    @After
    public void closeActivities() {
        AppDriver.closeAll();
    }

    @Before
    public void setUp() throws Exception {
        // A live local portal address, fetched fresh for each test.
        url = Portal.url();
        saved = AppDriver.app().getSharedPreferences("ServerInfo.xml", Context.MODE_PRIVATE);
    }

    @Test
    public void startSavesServerAndKeepsLastFiveAddresses() throws Exception {
        // Seeds a saved server and user, plus five older addresses in slots 1 to 5, before
        // anything launches.
        AppDriver.saveServerUrl(url);
        saved.edit().putString("server_user_name", "old-user").commit();
        for (int i = 1; i <= 5; i++) {
            SharePreferenceManager.setString("SP_DATA_SERVER_ADDR_" + i, "http://127.0.0.1:" + i + "/");
        }
        AppDriver driver = new AppDriver();
        // No typing: the saved url alone must carry MainActivity on to IvyMainAvtivity within 10
        // s.
        driver.launch(MainActivity.class, new Intent(AppDriver.app(), MainActivity.class));
        driver.waitFor(IvyMainAvtivity.class, 10000);
        // Waits up to 2 s by the clock for desktop_connect_type, which is not yet there when the
        // main screen opens.
        for (long end = System.currentTimeMillis() + 2000; !saved.contains("desktop_connect_type") && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }

        assertEquals("normal", saved.getString("desktop_connect_type", null));
        // The old user name is cleared, and both flags read false against true defaults, so they
        // were written as false.
        assertNull(saved.getString("server_user_name", null));
        assertFalse(saved.getBoolean("remember_pwd", true));
        assertFalse(saved.getBoolean("auto_login", true));
        // The new url is put first and the list stays at five, so the oldest, port 5, drops off
        // the end.
        assertEquals(Arrays.asList(url, "http://127.0.0.1:1/", "http://127.0.0.1:2/", "http://127.0.0.1:3/", "http://127.0.0.1:4/"),
                ServerAddrUtil.getSPServerAddr());
    }

    /** AccountActivity before its permission step is answered: it has not connected yet. */
    private static AccountActivity account() {
        // setup runs the create, start and resume steps, and this helper stops there.
        return Robolectric.buildActivity(AccountActivity.class, new Intent(AppDriver.app(), AccountActivity.class)).setup().get();
    }

    @Test
    public void passwordIsForgottenWhenRememberPasswordIsOff() {
        // With remember_pwd off, creating the screen empties the stored password to "" rather than
        // removing the key.
        saved.edit().putString("server_pwd", "secret").putBoolean("remember_pwd", false).commit();
        account();
        assertEquals("", saved.getString("server_pwd", null));
    }

    @Test
    public void handlerShowsMessageForEachCode() {
        AccountActivity account = account();
        MyHandler handler = new MyHandler(account);
        Button connect = account.getConnectButton();
        // Read index by index with types and texts; -5 appears twice because the demo connect type
        // gets its own message.
        int[] codes = {-6, -5, -5, -2, -3};
        String[] types = {"normal", "normal", "demo", "normal", "normal"};
        int[] texts = {R.string.unavailable_network, R.string.server_is_not_connect, R.string.server_is_not_connect_demo,
                R.string.server_addr_is_invalid, R.string.server_port_is_invalid};
        for (int i = 0; i < codes.length; i++) {
            // Each case first puts the button in its connecting state, so the asserts show that
            // every code resets it.
            connect.setText(R.string.connecting);
            connect.setClickable(false);
            Message msg = Message.obtain();
            msg.arg1 = 2;
            // The failure code travels in what, and the connect type in the ServerInfo's last
            // argument.
            msg.what = codes[i];
            msg.obj = new ServerInfo(url, "", null, null, "", false, false, types[i]);
            handler.handleMessage(msg);
            assertEquals(account.getString(texts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(account.getString(R.string.connection), connect.getText().toString());
            assertTrue(connect.isClickable());
        }
        assertFalse(account.isFinishing());
    }

    /** Taps the (hidden) forgot-password link for address; the intent of the screen it opens, else null. */
    private static Intent forgotPassword(String address) throws Exception {
        AccountActivity account = account();
        ((EditText) account.findViewById(R.id.server_name)).setText(address);
        // The link is hidden, but performClick still runs its listener.
        account.getmForgetTv().performClick();
        // Polls for up to 5 s. A started activity with a component is the success answer. A
        // clickable connect button means the check failed and a toast was shown.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(AppDriver.app()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            if (account.getConnectButton().isClickable()) {
                return null;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no answer to the forgot-password link");
    }

    @Test
    public void forgotPasswordOpensServerPageAndClosesOnLoadError() throws Exception {
        // The trailing character of the portal url is dropped, and the page is then expected at
        // that bare server plus /vPortal/userportal/login.html.
        String server = url.substring(0, url.length() - 1);
        Intent intent = forgotPassword(server);
        assertEquals(ForgetPwdActivity.class.getName(), intent.getComponent().getClassName());
        ForgetPwdActivity forget = Robolectric.buildActivity(ForgetPwdActivity.class, intent).setup().get();
        WebView webView = forget.findViewById(R.id.webview_container);
        assertEquals(server + "/vPortal/userportal/login.html", shadowOf(webView).getLastLoadedUrl());
        // The header is sent, with an empty value.
        assertEquals("", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-Requested-With"));
        assertTrue(webView.getSettings().getUserAgentString().endsWith("; Android-Webview-App"));

        // Simulates a refused page load, after which the screen must finish itself.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", shadowOf(webView).getLastLoadedUrl());
        assertTrue(forget.isFinishing());
    }

    @Test
    public void forgotPasswordRefusesBadOrDeadServer() throws Exception {
        int dead;
        // Bound to loopback with a backlog of 1; once the socket is closed, connects to the port
        // are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            dead = socket.getLocalPort();
        }
        assertNull(forgotPassword("http://127.0.0.1:" + dead));
        assertEquals(AppDriver.app().getString(R.string.server_is_not_connect), ShadowToast.getTextOfLatestToast());
        // The ftp scheme is rejected with the invalid-address message rather than a connect error.
        assertNull(forgotPassword("ftp://127.0.0.1"));
        assertEquals(AppDriver.app().getString(R.string.server_addr_is_invalid), ShadowToast.getTextOfLatestToast());
    }
}
