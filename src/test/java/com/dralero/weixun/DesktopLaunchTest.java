/*
 * Drives each way launch-file text reaches IvyMainAvtivity and checks that a connected desktop
 * follows: a portal WebView download, a VIEW intent on a file or content URI handled by
 * AssociateFileActivity, an ivydata extra given to DraleroDeskActivity, and an onNewIntent
 * carrying parsed WeiXunProperties. The success paths end in assertSessionOf, which waits for a
 * connected DesktopViewFragment and compares its title and its engine lines. The failure paths
 * check instead that no engine instance was created, that a toast was shown, or that the opener
 * finished. Two tests follow DraleroDeskActivity's permission request, one through a second intent
 * and one through the settings screen.
 */
package com.dralero.weixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.dralero.weixun.activity.AssociateFileActivity;
import com.dralero.weixun.activity.DraleroDeskActivity;
import com.dralero.weixun.common.WeiXunProperties;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** The three ways a launch file reaches a desktop session: portal download, .ivy file, other app. */
public class DesktopLaunchTest extends DesktopTestBase {
    /**
     * Launch text shared by the non-portal tests. Its title is the one assertSessionOf expects,
     * and its ip is the host in the expected ivyClientRun line. The Java literal puts two
     * backslashes into the userpass value.
     */
    private static final String LAUNCH_FILE =
            "title=Lab Desktop\ndesktopId=lab-1\nip=127.0.0.1\nusername=carol\nuserpass=c\\\\d\n";

    /**
     * Passes only once the current fragment is a DesktopViewFragment that reports a connection.
     * waitUntil steps the driver between checks and fails after ten seconds.
     */
    private void assertSessionOf(String title) throws Exception {
        waitUntil(() -> main.getCurFragment() instanceof DesktopViewFragment
                && ((DesktopViewFragment) main.getCurFragment()).isConnectedSuccess());
        DesktopViewFragment desktop = (DesktopViewFragment) main.getCurFragment();
        assertEquals(title, desktop.GetDesktopTitle());
        // engine(handle) keeps only this desktop's lines since the last read and strips the handle
        // from them, so exactly these two lines mean that one instance was created and run against
        // the launch file's host.
        assertEquals(Arrays.asList("createIvyInstance", "ivyClientRun argc=17 host=\"127.0.0.1\" state=3 error=0"),
                engine(desktop.getIvyInstance()));
    }

    @Test
    public void portalDownloadOpensDesktopAndFailedDownloadOpensNothing() throws Exception {
        start();
        download("launch/desk-001.ivy");
        assertSessionOf("Office Desktop");

        // The test returns to the portal first, so the later check that the current fragment is
        // still the WebviewFragment shows that the failed download opened nothing.
        main.OnHomeClick();
        download("launch/no-such-desktop.ivy");
        // A fixed run of the driver is used here because a failure leaves no state change that
        // waitUntil could wait for.
        driver.run(500);
        assertTrue(main.getCurFragment() instanceof WebviewFragment);
        // engine() returns every line since the last read, so any createIvyInstance caused by the
        // failed download would appear here.
        assertFalse(engine().toString().contains("createIvyInstance"));
    }

    @Test
    public void ivyFileOpensDesktopAndUnreadableFileIsRefused() throws Exception {
        // The file is written into the app's files directory, so a file: URI from Uri.fromFile
        // points at readable launch text.
        File file = new File(AppDriver.app().getFilesDir(), "lab.ivy");
        Files.write(file.toPath(), LAUNCH_FILE.getBytes(StandardCharsets.UTF_8));
        AssociateFileActivity opener = driver.launch(AssociateFileActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        main = driver.waitFor(IvyMainAvtivity.class, 10000);
        // The opener hands over with source set to ivyFile and then finishes itself.
        assertEquals("ivyFile", main.getIntent().getStringExtra("source"));
        assertTrue(opener.isFinishing());
        assertSessionOf("Lab Desktop");
        // For a session opened from a file, disconnecting finishes the whole activity rather than
        // returning to a portal.
        main.OnDisconnectClick();
        assertTrue(main.isFinishing());

        // A name that does not exist in the same directory makes the read fail, which the test
        // expects to end in a toast and a finished opener.
        AssociateFileActivity refused = driver.launch(AssociateFileActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file.getParent(), "missing.ivy"))));
        // The trailing space is part of the expected toast text.
        assertEquals("Invalid ivy file. ", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());
    }

    @Test
    public void ivydataFromOtherAppOpensDesktop() throws Exception {
        // The ivydata extra carries the launch text itself, so no file or URI is involved.
        DraleroDeskActivity opener = driver.launch(DraleroDeskActivity.class,
                new Intent(AppDriver.app(), DraleroDeskActivity.class).putExtra("ivydata", LAUNCH_FILE));
        main = driver.waitFor(IvyMainAvtivity.class, 10000);
        assertTrue(opener.isFinishing());
        assertSessionOf("Lab Desktop");
    }

    @Test
    public void ivydataOfNewIntentIsTakenAndEmptyIvydataEndsTheApp() throws Exception {
        // The empty ivydata intent is reused twice: as the first start below, and on its own at
        // the end of the test.
        Intent empty = new Intent(AppDriver.app(), DraleroDeskActivity.class).putExtra("ivydata", "");
        // The first start still waits for its permissions when the second intent comes.
        Robolectric.buildActivity(DraleroDeskActivity.class, empty).setup()
                .newIntent(new Intent(empty).putExtra("ivydata", LAUNCH_FILE));
        // Idling the main looper runs the queued work, so the second intent's session start gets
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // The recorded intent is taken from the queue instead of being started, so the test checks
        // what the second intent produced.
        Intent session = shadowOf(AppDriver.app()).getNextStartedActivity();
        assertEquals(IvyMainAvtivity.class.getName(), session.getComponent().getClassName());
        assertEquals("ivyFile", session.getStringExtra("source"));
        // The title in params comes from the second intent's ivydata, which shows that the new
        // text replaced the empty first one.
        assertEquals("Lab Desktop",
                ((WeiXunProperties) session.getSerializableExtra("params")).getProperties().getProperty("title"));

        // Launched on its own, the empty ivydata intent leads DraleroDeskActivity to finish within
        // the 300 ms run.
        DraleroDeskActivity ended = driver.launch(DraleroDeskActivity.class, empty);
        driver.run(300);
        assertTrue(ended.isFinishing());
    }

    @Test
    public void ivyFileFromAnotherAppsProviderOpensDesktop() throws Exception {
        // registerInputStream makes the shadow ContentResolver serve the launch text for this
        // content URI, so AssociateFileActivity must read through the resolver rather than the
        // file system.
        Uri shared = Uri.parse("content://org.example.files/shared/lab.ivy");
        shadowOf(AppDriver.app().getContentResolver()).registerInputStream(shared,
                new ByteArrayInputStream(LAUNCH_FILE.getBytes(StandardCharsets.UTF_8)));
        driver.launch(AssociateFileActivity.class, new Intent(Intent.ACTION_VIEW, shared));
        main = driver.waitFor(IvyMainAvtivity.class, 10000);
        assertSessionOf("Lab Desktop");
    }

    @Test
    public void launchFileOfNewIntentOpensItsDesktop() throws Exception {
        start();
        // Parses LAUNCH_FILE the same way DesktopTestBase.open does, then delivers it to the
        // already running activity through onNewIntent with source ivyFile.
        WeiXunProperties params = new WeiXunProperties(main);
        params.LoadData(new InputStreamReader(new ByteArrayInputStream(LAUNCH_FILE.getBytes(StandardCharsets.UTF_8)), "UTF-8"));
        main.onNewIntent(new Intent(AppDriver.app(), IvyMainAvtivity.class).putExtra("source", "ivyFile").putExtra("params", params));
        assertSessionOf("Lab Desktop");
    }

    @Test
    public void permissionsGrantedInSettingsLetIvydataOpenDesktop() throws Exception {
        // The activity is built with Robolectric rather than driver.launch, so its shadow can be
        // inspected for the permission request.
        DraleroDeskActivity opener = Robolectric.buildActivity(DraleroDeskActivity.class,
                new Intent(AppDriver.app(), DraleroDeskActivity.class).putExtra("ivydata", LAUNCH_FILE)).setup().get();
        // The request is made asynchronously, so the test waits until the shadow has recorded it.
        waitUntil(() -> shadowOf(opener).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(opener).getLastRequestedPermission();
        // Every requested permission is answered as denied.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        opener.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        // The dialog's positive button starts an activity for result, and the test captures that
        // intent to answer it later.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        Intent settings = shadowOf(opener).getNextStartedActivityForResult().intent;

        // The permissions are granted, yet the result code is RESULT_CANCELED. The session still
        // starts, so the activity reads the permission state again instead of relying on the
        // result code.
        shadowOf(AppDriver.app()).grantPermissions(request.requestedPermissions);
        shadowOf(opener).receiveResult(settings, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent session = shadowOf(AppDriver.app()).getNextStartedActivity();
        assertEquals(IvyMainAvtivity.class.getName(), session.getComponent().getClassName());
        assertEquals("ivyFile", session.getStringExtra("source"));
        assertTrue(opener.isFinishing());
    }
}
