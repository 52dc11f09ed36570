/*
 * Checks the text StorageUtils writes to vdisk/vdiskConf.conf and config/camera.conf under the
 * files directory when calls with different flags follow one another.
 */
package com.dralero.weixun.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The disk and camera config files StorageUtils writes: the settings' choice and the start's defaults. */
@RunWith(RobolectricTestRunner.class)
public class StorageUtilsTest {
    /**
     * Gives "" for a missing file, so a file that was never written fails as a content mismatch
     * rather than an exception.
     */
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
        // The expected files hold what the four calls above leave: a section header, one
        // CRLF-ended line per key and a single bare LF at the end.
        assertEquals("[vdisk]\r\nAutoMap=0\r\nReadOnly=1\r\n\n", read(vdisk));
        assertEquals("[Camera]\r\nCameraIsEncodeMJPEG=0\r\n\n", read(camera));
        StorageUtils.createVirtualDiskConfig(app, dir, true, false, true);
        StorageUtils.createCameraConfig(dir, true, true);
        // After the second pair of calls the values flip (AutoMap and ReadOnly swap, MJPEG becomes
        // 1), in the same line format.
        assertEquals("[vdisk]\r\nAutoMap=1\r\nReadOnly=0\r\n\n", read(vdisk));
        assertEquals("[Camera]\r\nCameraIsEncodeMJPEG=1\r\n\n", read(camera));
    }
}
