/*
 * Checks the codes UrlUtil.handleUrl returns for a running server, a bad address, a closed port
 * and a missing network, and its HTTPS host check. handleUrl writes the server's screen-pattern
 * answer into the ServerInfo it is given.
 */
package com.dralero.weixun.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dralero.weixun.AppDriver;
import com.dralero.weixun.Portal;
import com.dralero.weixun.bean.ServerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** UrlUtil.handleUrl: 0 and the screen pattern for a running server, its error codes otherwise. */
@RunWith(RobolectricTestRunner.class)
public class UrlUtilTest {
    private static int handle(String address) {
        // Only the address varies; every other ServerInfo field is fixed.
        return UrlUtil.handleUrl(new ServerInfo(address, "", null, null, "", false, false, "normal"));
    }

    @Test
    public void runningServerAnswersZeroWithItsScreenPattern() throws Exception {
        ServerInfo server = new ServerInfo(Portal.url(), "", null, null, "", false, false, "normal");
        // 0 for the running server, and handleUrl sets the landscape and portrait flags on this
        // same object from its answer.
        assertEquals(0, UrlUtil.handleUrl(server));
        assertTrue(server.isSupportLandscape());
        assertFalse(server.isSupportPortrait());
    }

    @Test
    public void badDeadOrNoNetworkGiveTheirCodes() throws Exception {
        int dead;
        // Binds a free loopback port and closes it again, leaving a port where connections are
        // refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            dead = socket.getLocalPort();
        }
        // Empty address -4, a scheme with no host -2, and a refused connection -5.
        assertEquals(-4, handle(""));
        assertEquals(-2, handle("http://"));
        assertEquals(-5, handle("http://127.0.0.1:" + dead));
        // The https check sets its certificate checks on its own connection, not the process's.
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        assertEquals(-5, handle("https://127.0.0.1:" + dead));
        // The process-wide HTTPS defaults must be the same objects as before the call.
        assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
        assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
        ConnectivityManager cm = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the code is -6, even for the running server.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(-6, handle(Portal.url()));
    }

    @Test
    public void httpsHostCheckTakesOnlyTheSavedServersHost() {
        AppDriver.saveServerUrl("https://desk.portal.test:8443/");
        HostnameVerifier verifier = SSLSocketClient.getTrustHostnameVerifier();
        // The verifier accepts only the saved URL's host, so the parent domain is rejected.
        assertFalse(verifier.verify("portal.test", null));
        assertTrue(verifier.verify("desk.portal.test", null));
    }
}
