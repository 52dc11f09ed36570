/*
 * Starts the portal server as a child Java process on the first call to url() in the JVM and
 * caches its base URL in a static field. Port 0 lets the child choose a free port, which its first
 * output line reports.
 */
package com.dralero.weixun;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the portal stand-in (stubs/portal) once per test JVM, as the README does, on a free
 * port of 127.0.0.1, and gives its address.
 */
public final class Portal {
    private static String url;

    public static synchronized String url() throws Exception {
        if (url == null) {
            Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/portal/PortalStub.java", "0").redirectErrorStream(true).start();
            // The shutdown hook destroys the child when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Only the first line is matched, so the child must print its listening line first;
            // stderr is merged into stdout so error output cannot block it.
            Matcher m = Pattern.compile("listening on (http://127\\.0\\.0\\.1:\\d+)").matcher(out.readLine());
            if (!m.find()) {
                throw new IllegalStateException("portal stand-in did not start");
            }
            // The trailing slash lets tests append paths such as "home".
            url = m.group(1) + "/";
            // A daemon thread keeps reading the remaining output, so the child never blocks on a
            // full pipe and the JVM can still exit.
            Thread drain = new Thread(() -> {
                try {
                    while (out.readLine() != null) { }
                } catch (Exception ignored) { }
            });
            drain.setDaemon(true);
            drain.start();
        }
        return url;
    }
}
