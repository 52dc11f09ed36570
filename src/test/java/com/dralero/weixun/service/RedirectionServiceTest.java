/*
 * Checks that the app's start copies the USB and webcam configs and starts both services, and that
 * each service creates, runs, stops and releases one engine instance. Started-service intents are
 * taken from Robolectric's queue, and the services are then built by hand from those intents. The
 * engine's log lines after a mark are searched for create, Run, Stop and release lines that carry
 * the same handle.
 */
package com.dralero.weixun.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.dralero.weixun.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** USB and webcam redirection: the app's start copies their configs and starts both services. */
@RunWith(RobolectricTestRunner.class)
public class RedirectionServiceTest {

    /** The services the app asked Android to start, by class name. */
    private static Map<String, Intent> startedServices(int count) throws InterruptedException {
        // Keyed by class name, so a second start of the same service overwrites the first entry
        // rather than raising the count.
        Map<String, Intent> started = new HashMap<>();
        long end = System.currentTimeMillis() + 5000;
        while (started.size() < count && System.currentTimeMillis() < end) {
            // Runs the main looper so that start requests it has posted reach the queue.
            shadowOf(Looper.getMainLooper()).idle();
            // Takes one queued start off the queue, or null when the queue is empty.
            Intent next = shadowOf(AppDriver.app()).getNextStartedService();
            // A service started by an earlier test's app (its start thread waits a second) is not ours.
            if (next != null && next.getStringExtra("configpath").startsWith(AppDriver.app().getDataDir().getPath())) {
                started.put(next.getComponent().getClassName(), next);
            } else {
                // A start from an earlier test also lands here and is dropped, not re-queued;
                // after 5 s the map may hold fewer than count entries, which the caller's
                // assertNotNull reports.
                Thread.sleep(20);
            }
        }
        return started;
    }

    /** Lets the main looper's clock run until the engine stand-in has logged every text. */
    private static void waitForEngine(long mark, String... texts) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        List<String> lines = new ArrayList<>();
        // Each text is looked for anywhere in all the lines joined together, not line by line;
        // with no texts, allMatch is true and the loop never runs.
        while (System.currentTimeMillis() < end && !Arrays.stream(texts).allMatch(String.join("\n", lines)::contains)) {
            // Moves the looper clock 100 ms each round so that delayed posts run, and sleeps 20 ms
            // of real time so the engine's threads can log.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            lines = AppDriver.engineLinesSince(mark);
        }
    }

    @Test
    public void appStartCopiesConfigsAndRunsBothServicesUntilStopped() throws Exception {
        // Taken first, so only engine lines logged during this test are searched.
        long mark = AppDriver.engineMark();
        Application app = AppDriver.app();
        Map<String, Intent> started = startedServices(2);
        Intent usbIntent = started.get(UsbService.class.getName());
        Intent camIntent = started.get(WebCamService.class.getName());
        assertNotNull(started.toString(), usbIntent);
        assertNotNull(started.toString(), camIntent);

        // The configs are copied to <dataDir>/files/config and must match the assets of the same
        // name byte for byte.
        File config = new File(app.getDataDir(), "files/config");
        for (String name : new String[] {"usbdef.conf", "XredDev.conf"}) {
            try (InputStream asset = app.getAssets().open(name)) {
                assertArrayEquals(name, asset.readAllBytes(), Files.readAllBytes(new File(config, name).toPath()));
            }
        }

        // Robolectric only records startService calls, so each service is created and given start
        // id 1 here using the intent the app sent.
        ServiceController<UsbService> usb = Robolectric.buildService(UsbService.class, usbIntent).create().startCommand(0, 1);
        ServiceController<WebCamService> cam = Robolectric.buildService(WebCamService.class, camIntent).create().startCommand(0, 1);
        for (Service s : new Service[] {usb.get(), cam.get()}) {
            // Each service has posted a foreground notification.
            assertNotNull(shadowOf(s).getLastForegroundNotification());
        }
        // The arguments every Run line must end with, for example `
        // config="<dataDir>/files/config" log="<filesDir>" level=4`.
        String run = " config=\"" + config + "\" log=\"" + app.getFilesDir() + "\" level=4";
        // Both instances must be running before destroy, or the Stop and release lines being
        // checked would never follow.
        waitForEngine(mark, "RunUsbServiceInstance", "RunWebcamServiceInstance");
        usb.destroy();
        cam.destroy();
        List<String> lines = AppDriver.engineLinesSince(mark);

        for (String kind : new String[] {"Usb", "Webcam"}) {
            String create = lines.stream().filter(l -> l.startsWith("ivystub: create" + kind + "ServiceInstance handle=")).findFirst().orElse("none for " + kind + ": " + lines);
            // The handle text runs from "handle=" to the end of the create line and is matched
            // exactly in the later lines.
            String handle = create.substring(create.indexOf("handle="));
            // Exactly one Run line with this handle and these arguments.
            assertEquals(lines.toString(), 1, lines.stream().filter(l -> l.equals("ivystub: Run" + kind + "ServiceInstance " + handle + run)).count());
            int stop = lines.indexOf("ivystub: Stop" + kind + "ServiceInstance " + handle);
            // The release line must come directly after the Stop line for the same handle.
            assertEquals(lines.toString(), stop + 1, lines.indexOf("ivystub: release" + kind + "ServiceInstance " + handle));
        }
    }

    @Test
    public void secondStartReleasesTheFirstUsbInstance() throws Exception {
        long mark = AppDriver.engineMark();
        // Uses its own intent, so nothing depends on the app's start; the service gets start ids 1
        // and 2 in a row.
        Intent intent = new Intent(AppDriver.app(), UsbService.class)
                .putExtra("logpath", "log").putExtra("loglevel", 4).putExtra("configpath", "config");
        ServiceController<UsbService> usb = Robolectric.buildService(UsbService.class, intent).create()
                .startCommand(0, 1).startCommand(0, 2);
        List<String> handles = new ArrayList<>();
        // Polls for up to 5 s until two create lines, one for each start, have been logged.
        for (long end = System.currentTimeMillis() + 5000; handles.size() < 2 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            handles = AppDriver.engineLinesSince(mark).stream().filter(l -> l.startsWith("ivystub: createUsbServiceInstance "))
                    .map(l -> l.substring(l.indexOf("handle="))).collect(Collectors.toList());
        }
        assertEquals(2, handles.size());
        // Waits until the second instance is running before destroying the service.
        waitForEngine(mark, "ivystub: RunUsbServiceInstance " + handles.get(1));
        usb.destroy();

        List<String> lines = AppDriver.engineLinesSince(mark);
        for (String handle : handles) {
            // Each of the two handles is released exactly once by the end: the first by the second
            // start, the second by destroy.
            assertEquals(lines.toString(), 1, lines.stream().filter(("ivystub: releaseUsbServiceInstance " + handle)::equals).count());
        }
    }
}
