package com.dralero.weixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.dralero.weixun.activity.CUSelectActivity;
import com.dralero.weixun.common.ConstDefined;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The server chooser: a saved address connects at once, else each image picks its built-in address. */
@RunWith(RobolectricTestRunner.class)
public class CUSelectTest {
    @After
    public void closeActivities() {
        AppDriver.closeAll();
    }

    @Test
    public void savedServerConnectsStraightAway() throws Exception {
        String url = Portal.url();
        AppDriver.saveServerUrl(url);
        AppDriver driver = new AppDriver();
        CUSelectActivity select = driver.launch(CUSelectActivity.class, new Intent(AppDriver.app(), CUSelectActivity.class));
        IvyMainAvtivity main = driver.waitFor(IvyMainAvtivity.class, 5000);

        assertTrue(select.isFinishing());
        assertEquals(View.GONE, select.findViewById(R.id.activity_cuselect).getVisibility());
        WebView webView = ((WebviewFragment) main.getFragmentManager().findFragmentById(R.id.fragment1)).m_WebView;
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * The built-in addresses must not be reached: the chooser's own code only hands the address to
     * MyHandler, which saves it and starts IvyMainAvtivity; the test reads that intent and never
     * starts the activity, so no page is loaded.
     */
    @Test
    public void eachImagePicksItsBuiltInAddress() throws Exception {
        assertTrue(ConstDefined.getCHINAUNICOM_SYSTEM_02_SERVER_URL().equals(pick(R.id.iv_public)));
        assertTrue(ConstDefined.getCHINAUNICOM_SYSTEM_01_SERVER_URL().equals(pick(R.id.iv_cdse)));
    }

    /** With no saved address, as after the portal page's chooser button, taps image. */
    private static String pick(int image) throws Exception {
        AppDriver.saveServerUrl("");
        CUSelectActivity select = Robolectric.buildActivity(CUSelectActivity.class).setup().get();
        select.findViewById(image).performClick();
        Intent next = null;
        for (long end = System.currentTimeMillis() + 5000; (next == null || next.getComponent() == null) && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(AppDriver.app()).getNextStartedActivity();
        }
        assertEquals(IvyMainAvtivity.class.getName(), next.getComponent().getClassName());
        assertTrue(select.isFinishing());
        String picked = next.getStringExtra("server_url");
        SharedPreferences saved = AppDriver.app().getSharedPreferences("ServerInfo.xml", Context.MODE_PRIVATE);
        for (long end = System.currentTimeMillis() + 2000; !picked.equals(saved.getString("server_url", "")) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertTrue(picked.equals(saved.getString("server_url", "")));
        return picked;
    }
}
