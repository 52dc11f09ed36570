package com.dralero.weixun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part when the app binds one of its own services (set for all tests in
 * robolectric.properties). Android creates the service declared in the manifest and hands its
 * binder to the connection; Robolectric alone calls the connection with (null, null).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowOwnServiceBinding extends ShadowContextImpl {
    private static final Map<ComponentName, ServiceController<? extends Service>> running = new HashMap<>();

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = intent.getComponent();
        try {
            if (name != null && name.getPackageName().equals(app.getPackageName())) {
                app.getPackageManager().getServiceInfo(name, 0);
                if (!running.isEmpty() && running.values().iterator().next().get().getApplication() != app) {
                    stopAll(); // a new test is a new process
                }
                ServiceController<? extends Service> service = running.get(name);
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent).create();
                    running.put(name, service);
                }
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.get().onBind(intent));
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException notOurs) {
            // Not a service of the app: Robolectric's own answer.
        }
        return super.bindService(intent, connection, flags);
    }

    /** Ends the services created so far, as the end of the app's process would. */
    public static void stopAll() {
        for (ServiceController<? extends Service> service : running.values()) {
            service.destroy();
        }
        running.clear();
    }
}
