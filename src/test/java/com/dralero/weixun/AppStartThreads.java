package com.dralero.weixun;

import com.dralero.weixun.crash.CrashApplication;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * A new test is a new process: before Robolectric sets up the next test's application, the
 * previous application's start-up worker (CrashApplication.registerUsbService: one second's
 * sleep, then two posts that start the USB and webcam services) is let finish. Its posts then
 * wait in the previous test's main looper, which the set-up empties, instead of arriving while
 * the set-up runs the looper without an ActivityThread.
 */
public final class AppStartThreads implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith(CrashApplication.class.getName() + "$")) {
                try {
                    t.join(10000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
