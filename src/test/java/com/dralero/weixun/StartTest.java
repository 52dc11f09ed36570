/*
 * Runs the app from its launcher activity against a saved portal URL and checks where the start
 * ends. The end is IvyMainAvtivity with the portal page loaded, and AppManager still tracking that
 * activity after finishExtraActivity.
 */
package com.dralero.weixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.dralero.weixun.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: launcher, permission step, connect to the saved server, portal page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void closeActivities() {
        AppDriver.closeAll();
    }

    @Test
    public void startReachesPortalPageOfSavedServer() throws Exception {
        String url = Portal.url();
        AppDriver.saveServerUrl(url);
        AppDriver driver = new AppDriver();
        driver.launch(MainActivity.class, new Intent(AppDriver.app(), MainActivity.class));
        IvyMainAvtivity main = driver.waitFor(IvyMainAvtivity.class, 10000);
        // Lets the fragment's posted load run before the WebView is checked.
        driver.run(300);

        WebView webView = ((WebviewFragment) main.getFragmentManager().findFragmentById(R.id.fragment1)).m_WebView;
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // The URL is passed on to IvyMainAvtivity as the server_url extra.
        assertEquals(url, main.getIntent().getStringExtra("server_url"));
    }

    @Test
    public void finishExtraActivityKeepsTheGivenActivityTracked() throws Exception {
        AppDriver.saveServerUrl(Portal.url());
        AppDriver driver = new AppDriver();
        driver.launch(MainActivity.class, new Intent(AppDriver.app(), MainActivity.class));
        IvyMainAvtivity main = driver.waitFor(IvyMainAvtivity.class, 10000);

        // Given the activity to keep, finishExtraActivity must neither finish it nor drop it as
        // the current and top activity.
        AppManager.getAppManager().finishExtraActivity(main);
        assertFalse(main.isFinishing());
        assertSame(main, AppManager.currentActivity());
        assertEquals(IvyMainAvtivity.class.getName(), AppManager.getAppManager().getTopActivityName());
    }
}
