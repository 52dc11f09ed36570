package com.dralero.weixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.KeyEvent;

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
import java.util.stream.Collectors;

/** Another app binds the exported RemoteInputControllerService and types into the desktop showing. */
@RunWith(RobolectricTestRunner.class)
public class RemoteInputControllerTest {
    @After
    public void closeActivities() {
        AppDriver.closeAll();
    }

    @Test
    public void boundClientKeysReachShowingDesktop() throws Exception {
        AppDriver.saveServerUrl(Portal.url());
        File ivy = new File(AppDriver.app().getFilesDir(), "desk-001.ivy");
        try (InputStream in = new URL(Portal.url() + "launch/desk-001.ivy").openStream()) {
            Files.copy(in, ivy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        AppDriver driver = new AppDriver();
        long start = AppDriver.engineMark();
        driver.launch(AssociateFileActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(ivy)));
        IvyMainAvtivity main = driver.waitFor(IvyMainAvtivity.class, 10000);
        String connected = "host=\"127.0.0.1\" state=3 error=0";
        assertTrue(engineLines(driver, start, connected).stream().anyMatch(l -> l.endsWith(connected)));
        assertTrue(main.getCurFragment() instanceof DesktopViewFragment);

        ComponentName name = new ComponentName(AppDriver.app(), RemoteInputControllerService.class);
        assertTrue(AppDriver.app().getPackageManager().getServiceInfo(name, 0).exported);
        final IBinder service = Robolectric.buildService(RemoteInputControllerService.class).create().get()
                .onBind(new Intent().setComponent(name));
        // Across processes the client holds only a proxy: calls go through Parcels and transact.
        IRemoteInputController client = IRemoteInputController.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        });

        long mark = AppDriver.engineMark();
        assertTrue(client.dispatchRemoteKeyEvent(KeyEvent.ACTION_DOWN, 97)); // 'a' on the client's keyboard
        assertTrue(client.dispatchRemoteKeyEvent(KeyEvent.ACTION_UP, 97));
        assertTrue(client.send3KeysEvent());
        String key = "inputKeyboardEvent handle=1 action=";
        String lastUp = key + "1 scancode=83 extended=1";
        assertEquals(Arrays.asList(key + "2 scancode=30 extended=0", key + "1 scancode=30 extended=0",
                key + "2 scancode=29 extended=0", key + "2 scancode=56 extended=0", key + "2 scancode=83 extended=1",
                key + "1 scancode=29 extended=0", key + "1 scancode=56 extended=0", lastUp),
                engineLines(driver, mark, lastUp).stream().filter(l -> l.startsWith(key)).collect(Collectors.toList()));
    }

    /**
     * The engine stand-in's lines since mark (handles shown as 1), once one ends in `last` or 5 s
     * passed. The app's start and an earlier test's delayed threads may add lines of their own.
     */
    private static List<String> engineLines(AppDriver driver, long mark, String last) throws Exception {
        List<String> lines = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && lines.stream().noneMatch(l -> l.endsWith(last)); driver.run(50)) {
            lines.clear();
            for (String line : AppDriver.engineLinesSince(mark)) {
                lines.add(line.replaceFirst("^ivystub: ", "").replaceFirst("handle=\\d+", "handle=1"));
            }
        }
        return lines;
    }
}
