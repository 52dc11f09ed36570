/*
 * Binds RemoteInputControllerService as another app would, through a Binder that forwards each
 * transaction to the service's binder, so every call is marshalled through Parcels. The first test
 * opens a .ivy file fetched from the portal server, waits for the connect line and compares the
 * keyboard lines the engine logs, read through AppDriver. The second test sends keys and taps into
 * AccountCertificateActivity from a separate thread, as binder threads do, and checks that the
 * touches ran on the main thread.
 */
package com.dralero.weixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.RadioButton;

import com.dralero.weixun.activity.AccountCertificateActivity;
import com.dralero.weixun.activity.AssociateFileActivity;
import com.dralero.weixun.aidl.IRemoteInputController;
import com.dralero.weixun.aidl.service.RemoteInputControllerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/** Another app binds the exported RemoteInputControllerService and types into (or touches) the screen showing. */
@RunWith(RobolectricTestRunner.class)
public class RemoteInputControllerTest {
    @After
    public void closeActivities() {
        AppDriver.closeAll();
    }

    @Test
    public void boundClientKeysReachShowingDesktop() throws Exception {
        AppDriver.saveServerUrl(Portal.url());
        // The file is saved in the app's files directory and opened with an ACTION_VIEW intent on
        // its file URI, as a file manager would.
        File ivy = new File(AppDriver.app().getFilesDir(), "desk-001.ivy");
        try (InputStream in = new URL(Portal.url() + "launch/desk-001.ivy").openStream()) {
            Files.copy(in, ivy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        AppDriver driver = new AppDriver();
        // A mark taken before launch limits the lines checked to those written after it.
        long start = AppDriver.engineMark();
        driver.launch(AssociateFileActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(ivy)));
        IvyMainAvtivity main = driver.waitFor(IvyMainAvtivity.class, 10000);
        // The test waits for a line ending with this host, state and error before using the
        // desktop.
        String connected = "host=\"127.0.0.1\" state=3 error=0";
        assertTrue(engineLines(driver, start, connected).stream().anyMatch(l -> l.endsWith(connected)));
        assertTrue(main.getCurFragment() instanceof DesktopViewFragment);

        IRemoteInputController client = bind();
        long mark = AppDriver.engineMark();
        assertTrue(client.dispatchRemoteKeyEvent(KeyEvent.ACTION_DOWN, 97)); // 'a' on the client's keyboard
        assertTrue(client.dispatchRemoteKeyEvent(KeyEvent.ACTION_UP, 97));
        // In the expected list, 'a' goes down and up as scancode 30 with action 2 then 1.
        // send3KeysEvent then gives action 2 for 29, 56 and 83 (extended), and action 1 for the
        // same three in the same order.
        assertTrue(client.send3KeysEvent());
        String key = "inputKeyboardEvent handle=1 action=";
        String lastUp = key + "1 scancode=83 extended=1";
        assertEquals(Arrays.asList(key + "2 scancode=30 extended=0", key + "1 scancode=30 extended=0",
                key + "2 scancode=29 extended=0", key + "2 scancode=56 extended=0", key + "2 scancode=83 extended=1",
                key + "1 scancode=29 extended=0", key + "1 scancode=56 extended=0", lastUp),
                engineLines(driver, mark, lastUp).stream().filter(l -> l.startsWith(key)).collect(Collectors.toList()));
    }

    @Test
    public void boundClientKeysAndTouchesReachTheShowingScreen() throws Exception {
        AppDriver driver = new AppDriver();
        AccountCertificateActivity account = driver.launch(AccountCertificateActivity.class,
                new Intent(AppDriver.app(), AccountCertificateActivity.class));
        EditText server = account.findViewById(R.id.server_name);
        // The field is emptied and focused so the typed key lands there and the result is exactly
        // "a".
        server.setText("");
        server.requestFocus();
        RadioButton certificate = account.findViewById(R.id.rb_certificate);
        int[] at = new int[2];
        certificate.getLocationInWindow(at);
        // The touch point is the button's centre in window coordinates; for example, a button at
        // (40, 300) sized 200 x 48 is touched at (140, 324).
        float x = at[0] + certificate.getWidth() / 2f, y = at[1] + certificate.getHeight() / 2f;
        // Views may be touched on the main thread only (Android throws elsewhere; Robolectric does not check).
        List<Thread> touchedOn = new ArrayList<>();
        // Returning false leaves the normal click handling to check the button.
        certificate.setOnTouchListener((v, e) -> {
            touchedOn.add(Thread.currentThread());
            return false;
        });
        IRemoteInputController client = bind();

        // Android runs each incoming call on one of the app's binder threads.
        ExecutorService binderThread = Executors.newSingleThreadExecutor();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // get() waits for each call, so the keys and touches go out in order: down, up, down,
            // up.
            assertTrue(binderThread.submit(() -> client.dispatchRemoteKeyEvent(action, 97)).get());
        }
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down time, event time and meta state are all 0; only the action and position matter
            // here.
            MotionEvent touch = MotionEvent.obtain(0, 0, action, x, y, 0);
            assertTrue(binderThread.submit(() -> client.dispatchMotionEvent(touch)).get());
        }
        binderThread.shutdown();
        // Runs the main looper so the posted input is handled before the checks.
        driver.run(300);
        assertEquals("a", server.getText().toString());
        assertTrue(certificate.isChecked());
        // Both touches must be handled on the main thread, though they were sent from the
        // executor's thread.
        assertEquals(Arrays.asList(Looper.getMainLooper().getThread(), Looper.getMainLooper().getThread()), touchedOn);
    }

    /** Binds the exported service as another app does: across processes it holds only a proxy. */
    private static IRemoteInputController bind() throws Exception {
        // The service must be declared exported, or another app could not bind it.
        ComponentName name = new ComponentName(AppDriver.app(), RemoteInputControllerService.class);
        assertTrue(AppDriver.app().getPackageManager().getServiceInfo(name, 0).exported);
        final IBinder service = Robolectric.buildService(RemoteInputControllerService.class).create().get()
                .onBind(new Intent().setComponent(name));
        // Calls go through Parcels and transact.
        return IRemoteInputController.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        });
    }

    /**
     * The engine stand-in's lines since mark (handles shown as 1), once one ends in `last` or 5 s
     * passed. The app's start and an earlier test's delayed threads may add lines of their own.
     */
    private static List<String> engineLines(AppDriver driver, long mark, String last) throws Exception {
        // Every 50 ms of app running, re-reads all lines since mark and normalises each one, until
        // a line ends with last or 5 s pass. On timeout it returns whatever it has and leaves the
        // failure to the caller's assertion.
        List<String> lines = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && lines.stream().noneMatch(l -> l.endsWith(last)); driver.run(50)) {
            lines.clear();
            for (String line : AppDriver.engineLinesSince(mark)) {
                // Example: "ivystub: inputKeyboardEvent handle=7 action=2" becomes
                // "inputKeyboardEvent handle=1 action=2".
                lines.add(line.replaceFirst("^ivystub: ", "").replaceFirst("handle=\\d+", "handle=1"));
            }
        }
        return lines;
    }
}
