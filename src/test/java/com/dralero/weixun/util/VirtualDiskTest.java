/*
 * Checks the plugin and disk config files written at the app's start and the vdisk.ini volume list
 * that media-mount broadcasts rewrite. Storage volumes are faked through ShadowStorageManager: a
 * card that is always mounted and a USB stick whose state each event sets before broadcasting.
 */
package com.dralero.weixun.util;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import com.dralero.weixun.AppDriver;
import com.dralero.weixun.IvyMainAvtivity;
import com.dralero.weixun.Portal;
import com.dralero.weixun.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

/** Virtual disks: the config files the app writes at its start and the volume list media events rewrite. */
@RunWith(RobolectricTestRunner.class)
public class VirtualDiskTest {
    private Application app;
    /**
     * files is the app's files directory, where the configs are expected; card and stick are the
     * volume roots.
     */
    private File files, card, stick;

    @After
    public void closeActivities() {
        AppDriver.closeAll();
    }

    @Before
    public void setUp() throws Exception {
        app = AppDriver.app();
        files = app.getFilesDir();
        // Both volume roots sit under the cache directory, and the stick has a disk folder, which
        // is the path listed for it.
        card = new File(app.getCacheDir(), "card0");
        stick = new File(app.getCacheDir(), "usbstick");
        card.mkdirs();
        new File(stick, "disk").mkdirs();
        // The stick starts unmounted, so the volume list at start holds only DCIM and the card.
        setVolumes(Environment.MEDIA_UNMOUNTED);
    }

    /** The device's volumes: a mounted card and the USB stick in the given state. */
    private void setVolumes(String stickState) {
        ShadowStorageManager storage = shadowOf(app.getSystemService(StorageManager.class));
        // Clears the volume list before adding, so each call replaces the two volumes instead of
        // adding to them.
        storage.resetStorageVolumeList();
        storage.addStorageVolume(new StorageVolumeBuilder("card0", card, "card", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).build());
        storage.addStorageVolume(new StorageVolumeBuilder("usb0", stick, "usb", UserHandle.getUserHandleForUid(0), stickState).build());
    }

    private void waitForFile(String path, String content) throws Exception {
        AppDriver.waitForFile(new File(files, path), content);
    }

    private static String volumeList(String... paths) {
        // For example, volumeList("a", "b") gives
        // "[Globle]\r\ncount=2\r\n\n[Vdisk0]\r\npath=a\r\n\n[Vdisk1]\r\npath=b\r\n\n".
        StringBuilder s = new StringBuilder("[Globle]\r\ncount=" + paths.length + "\r\n\n");
        for (int i = 0; i < paths.length; i++) {
            s.append("[Vdisk").append(i).append("]\r\npath=").append(paths[i]).append("\r\n\n");
        }
        return s.toString();
    }

    private void mediaEvent(String action, String stickState) throws Exception {
        // The volumes change before the broadcast so that the receiver reads the new stick state.
        setVolumes(stickState);
        app.sendBroadcast(new Intent(action, Uri.fromFile(stick)));
        // Runs the posted work so the broadcast has been handled before the file wait begins.
        new AppDriver().step();
    }

    @Test
    public void startWritesDiskConfigsAndMediaEventsRewriteTheVolumeList() throws Exception {
        AppDriver.saveServerUrl(Portal.url());
        AppDriver driver = new AppDriver();
        // The config files are written by the app's start, so the main screen is launched and the
        // next activity waited for for up to 30 s.
        driver.launch(MainActivity.class, new Intent(app, MainActivity.class));
        driver.waitFor(IvyMainAvtivity.class, 30000);

        String lib = "/data/data/com.dralero.weixun/lib/";
        // plugin.ini lists four plugins, each with its Name and a Path under the fixed lib
        // directory.
        waitForFile("config/plugin.ini", "[Globle]\r\nplugins=vdisk,usb,webcam2,socketproxy2\r\n\n"
                + "[vdisk]\r\nName=vdisk\r\nPath=" + lib + "libvdisk.so\r\n[usb]\r\nName=usb\r\nPath=" + lib + "libusbproxy.so\r\n"
                + "[webcam2]\r\nName=webcam2\r\nPath=" + lib + "libwebcam2.so\r\n[socketproxy2]\r\nName=socketproxy2\r\nPath=" + lib + "libsocketproxy2.so\r\n");
        waitForFile("vdisk/vdiskConf.conf", "[vdisk]\r\nAutoMap=1\r\nReadOnly=0\r\n\n");
        String dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
        waitForFile("vdisk/vdisk.ini", volumeList(dcim, card.getPath()));

        mediaEvent(Intent.ACTION_MEDIA_MOUNTED, Environment.MEDIA_MOUNTED);
        // Mounting the stick adds stick/disk as the third entry, and unmounting drops it again.
        waitForFile("vdisk/vdisk.ini", volumeList(dcim, card.getPath(), stick + "/disk"));
        mediaEvent(Intent.ACTION_MEDIA_UNMOUNTED, Environment.MEDIA_UNMOUNTED);
        waitForFile("vdisk/vdisk.ini", volumeList(dcim, card.getPath()));
    }
}
