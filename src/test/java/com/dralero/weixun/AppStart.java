package com.dralero.weixun;

import android.app.Activity;
import android.content.Intent;

import com.dralero.weixun.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start command (see README), not a test: starts the app the way Android does, with the
 * manifest's application, then its launcher activity, and on through the screens the app opens by
 * itself. Prints each activity reached with its visible texts and draws the last one to
 * target/start.png. The saved server address is -Dserver.url (default: the portal stand-in on
 * 127.0.0.1:8089).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppDriver.saveServerUrl(AppDriver.portalUrl());
        AppDriver driver = new AppDriver();
        driver.launch(MainActivity.class, new Intent(AppDriver.app(), MainActivity.class));
        driver.run(Long.getLong("start.seconds", 6) * 1000);
        for (Activity a : driver.started) {
            System.out.println("== " + a.getClass().getName() + (a.isFinishing() ? " (finished)" : ""));
            System.out.println("   " + AppDriver.visibleTexts(a));
        }
        Activity last = driver.current();
        File png = new File("target/start.png");
        AppDriver.snapshot(last, png);
        System.out.println("screen of " + last.getClass().getSimpleName() + " drawn to " + png.getAbsolutePath());
    }
}
