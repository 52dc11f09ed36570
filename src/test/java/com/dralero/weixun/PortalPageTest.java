/*
 * Checks the portal page that IvyMainAvtivity's WebviewFragment shows after the app starts against
 * the portal server from Portal. start saves the portal URL, launches MainActivity, waits for
 * IvyMainAvtivity and takes the fragment's WebView. The shadow of that WebView then records loads,
 * headers and the JavaScript interface. Tests call the WebViewClient's callbacks directly, as the
 * engine would, and follow() stands for finishing the current page and then following a link.
 */
package com.dralero.weixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dralero.weixun.activity.CUSelectActivity;
import com.dralero.weixun.activity.MainActivity;
import com.dralero.weixun.dialog.ProgressDialogUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Map;

/** The portal page after the app's start: WebviewFragment's load, its chooser button and window.Android. */
@RunWith(RobolectricTestRunner.class)
public class PortalPageTest {
    /**
     * Base URL with a trailing slash; paths such as "home" are appended to it.
     */
    private String url;
    private AppDriver driver;
    private IvyMainAvtivity main;
    private WebView webView;

    @After
    public void closeActivities() {
        AppDriver.closeAll();
    }

    @Before
    public void start() throws Exception {
        url = Portal.url();
        AppDriver.saveServerUrl(url);
        driver = new AppDriver();
        driver.launch(MainActivity.class, new Intent(AppDriver.app(), MainActivity.class));
        main = driver.waitFor(IvyMainAvtivity.class, 10000);
        // Lets work queued during the start run before the WebView is read.
        driver.run(200);
        // The WebView field is read directly from the fragment held in the R.id.fragment1 slot.
        webView = ((WebviewFragment) main.getFragmentManager().findFragmentById(R.id.fragment1)).m_WebView;
    }

    /** The page as the WebView engine would finish it after a link to path is followed. */
    private void follow(String path) {
        ShadowWebView web = shadowOf(webView);
        // The current page is reported finished before the link, as the engine orders its
        // callbacks.
        web.performSuccessfulPageLoadClientCallbacks();
        web.getWebViewClient().shouldOverrideUrlLoading(webView, url + path);
        // One step runs what the callbacks posted, such as the chooser button's change of
        // visibility.
        driver.step();
    }

    @Test
    public void portalPageLoadsWithHeadersAndChooserButtonOpensServerChooser() throws Exception {
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // The header is passed with an empty value on the first load.
        assertEquals("", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-Requested-With"));
        assertTrue(webView.getSettings().getUserAgentString().endsWith("; Android-Webview-App"));
        View chooser = main.findViewById(R.id.btn_CUSelect);
        assertEquals(View.VISIBLE, chooser.getVisibility());

        follow("home");
        assertEquals(url + "home", shadowOf(webView).getLastLoadedUrl());
        assertEquals("", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-Requested-With"));
        // The chooser button hides on other paths and shows again on the portal root, url plus an
        // empty path.
        assertEquals(View.GONE, chooser.getVisibility());
        follow("");
        assertEquals(View.VISIBLE, chooser.getVisibility());

        chooser.performClick();
        CUSelectActivity select = driver.waitFor(CUSelectActivity.class, 2000);
        // Choosing a server ends the main screen and stores an empty server URL rather than
        // removing the key.
        assertTrue(main.isFinishing());
        assertEquals("", AppDriver.app().getSharedPreferences("ServerInfo.xml", Context.MODE_PRIVATE).getString("server_url", null));
        assertTrue(select.findViewById(R.id.iv_public).isShown());
        assertTrue(select.findViewById(R.id.iv_cdse).isShown());
    }

    @Test
    public void loadErrorRetryReloadsThePortalAndCancelEndsItsScreen() {
        follow("home");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A host-lookup error on a sub-page offers retry through btn_pos, which reloads the portal
        // root rather than the failed page.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", url + "home");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertFalse(main.isFinishing());

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", url);
        // Cancel through btn_neg on the error dialog finishes the main screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_neg).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void javaScriptBridgeKeepsPageValues() {
        // Page script sees this object as window.Android; it returns strings such as "false", and
        // empty strings before anything is set.
        CUWebAppInterface android = (CUWebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
        assertEquals("false", android.bRememberPwd());
        assertEquals("false", android.bAutoLogin());
        assertEquals("", android.getUserInfo());
        assertEquals("", android.getAccountInfo());

        android.setRememberPwd("true");
        android.setAutoLogin("true");
        android.setUserInfo("{\"user\":\"alice\"}");
        android.setAccountInfo("{\"account\":\"a-1\"}");
        // A new instance reads back the set values, so they are stored outside the interface
        // object.
        CUWebAppInterface later = new CUWebAppInterface(AppDriver.app());
        assertEquals("true", later.bRememberPwd());
        assertEquals("true", later.bAutoLogin());
        assertEquals("{\"user\":\"alice\"}", later.getUserInfo());
        assertEquals("{\"account\":\"a-1\"}", later.getAccountInfo());
    }

    @Test
    public void linkToAnotherSiteOpensInTheBrowserAndLeavesThePortalPage() {
        String outside = "http://127.0.0.2/elsewhere";
        // Returning true tells the WebView not to load the link itself: the last loaded URL stays
        // the portal root and an ACTION_VIEW intent for the link is started instead.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, outside));
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        Intent browser = shadowOf(AppDriver.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(outside), browser.getData());
    }

    /** A GET of an image on the page, as the WebView engine hands it to the client. */
    private static WebResourceRequest image(String address) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "image/*");
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(address); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    @Test
    public void pageResourceIsFetchedWithTheAddedHeaderAndAnsweredToThePage() throws Exception {
        // The client fetches the resource itself and wraps the portal's answer; 0x89 is the first
        // byte of the PNG signature.
        WebResourceResponse response = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, image(url + "watermark.png"));
        assertEquals(200, response.getStatusCode());
        assertEquals("image/png", response.getMimeType());
        assertEquals(0x89, response.getData().read());
    }

    @Test
    public void loadingDialogOfALaterPageIsNotHiddenByAnEarlierTimeout() throws Exception {
        ProgressDialogUtil dialog = ProgressDialogUtil.getInstance();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        try {
            // Each onPageStarted shows the dialog with the timeout set just before it. At 1.5 s
            // the first page's 1 s timeout has run out but the second page's 10 s timeout has not,
            // so the dialog must still show.
            dialog.setTimeOut(1000, null);
            client.onPageStarted(webView, url, null);
            dialog.setTimeOut(10000, null);
            client.onPageStarted(webView, url + "home", null);
            Thread.sleep(1500);
            driver.step();
            assertTrue(dialog.isShowing());
        } finally {
            // The singleton outlives the test, so its timeout and showing state are put back
            // whatever the outcome.
            dialog.setTimeOut(10000, null);
            dialog.hideProgressDlg(main);
        }
    }
}
