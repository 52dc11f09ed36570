package com.dralero.weixun.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The config files StorageUtils writes for the engine's disk, camera and plugins. */
@RunWith(RobolectricTestRunner.class)
public class StorageUtilsTest {
    private static String read(File f) throws Exception {
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    @Test
    public void settingsOverwriteAndStartKeepsTheirChoice() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String dir = app.getFilesDir().getAbsolutePath();
        File vdisk = new File(dir, "vdisk/vdiskConf.conf");
        File camera = new File(dir, "config/camera.conf");
        // The settings screen overwrites; the app's start writes its defaults only where none are.
        StorageUtils.createVirtualDiskConfig(app, dir, false, true, true);
        StorageUtils.createCameraConfig(dir, false, true);
        StorageUtils.createVirtualDiskConfig(app, dir, true, false, false);
        StorageUtils.createCameraConfig(dir, true, false);
        assertEquals("[vdisk]\r\nAutoMap=0\r\nReadOnly=1\r\n\n", read(vdisk));
        assertEquals("[Camera]\r\nCameraIsEncodeMJPEG=0\r\n\n", read(camera));
        StorageUtils.createVirtualDiskConfig(app, dir, true, false, true);
        StorageUtils.createCameraConfig(dir, true, true);
        assertEquals("[vdisk]\r\nAutoMap=1\r\nReadOnly=0\r\n\n", read(vdisk));
        assertEquals("[Camera]\r\nCameraIsEncodeMJPEG=1\r\n\n", read(camera));

        File plugins = new File(dir, "config/plugin.ini");
        File disks = new File(dir, "vdisk/vdisk.ini");
        StorageUtils.createConfigFile(dir, app);
        String dcim = "[Vdisk0]\r\npath=" + StorageUtils.getDCIMPath() + "\r\n\n";
        for (int i = 0; i < 100 && !(read(plugins).endsWith("libsocketproxy2.so\r\n") && read(disks).contains(dcim)); i++) {
            Thread.sleep(20);
        }
        String lib = "/data/data/" + app.getPackageName() + "/lib/";
        assertEquals("[Globle]\r\nplugins=vdisk,usb,webcam2,socketproxy2\r\n\n"
                + "[vdisk]\r\nName=vdisk\r\nPath=" + lib + "libvdisk.so\r\n"
                + "[usb]\r\nName=usb\r\nPath=" + lib + "libusbproxy.so\r\n"
                + "[webcam2]\r\nName=webcam2\r\nPath=" + lib + "libwebcam2.so\r\n"
                + "[socketproxy2]\r\nName=socketproxy2\r\nPath=" + lib + "libsocketproxy2.so\r\n", read(plugins));
        assertTrue(read(disks), read(disks).startsWith("[Globle]\r\ncount=") && read(disks).contains(dcim));
    }
}
