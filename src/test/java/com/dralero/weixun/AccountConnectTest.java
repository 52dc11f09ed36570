package com.dralero.weixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dralero.weixun.activity.MainActivity;
import com.dralero.weixun.sp.SharePreferenceManager;
import com.dralero.weixun.util.ServerAddrUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** AccountActivity's connect: what MyHandler saves and shows, and the forgot-password link. */
@RunWith(RobolectricTestRunner.class)
public class AccountConnectTest {
    private String url;
    private SharedPreferences saved;

    @Before
    public void setUp() throws Exception {
        url = Portal.url();
        saved = AppDriver.app().getSharedPreferences("ServerInfo.xml", Context.MODE_PRIVATE);
    }

    @Test
    public void startSavesServerAndKeepsLastFiveAddresses() throws Exception {
        AppDriver.saveServerUrl(url);
        saved.edit().putString("server_user_name", "old-user").commit();
        for (int i = 1; i <= 5; i++) {
            SharePreferenceManager.setString("SP_DATA_SERVER_ADDR_" + i, "http://127.0.0.1:" + i + "/");
        }
        AppDriver driver = new AppDriver();
        driver.launch(MainActivity.class, new Intent(AppDriver.app(), MainActivity.class));
        driver.waitFor(IvyMainAvtivity.class, 10000);
        for (long end = System.currentTimeMillis() + 2000; !saved.contains("desktop_connect_type") && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }

        assertEquals("normal", saved.getString("desktop_connect_type", null));
        assertNull(saved.getString("server_user_name", null));
        assertFalse(saved.getBoolean("remember_pwd", true));
        assertFalse(saved.getBoolean("auto_login", true));
        assertEquals(Arrays.asList(url, "http://127.0.0.1:1/", "http://127.0.0.1:2/", "http://127.0.0.1:3/", "http://127.0.0.1:4/"),
                ServerAddrUtil.getSPServerAddr());
    }
}
