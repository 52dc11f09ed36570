/*
 * Checks that a Broadcaster receive ended by closing the socket from another thread leaves no
 * Wi-Fi multicast lock held. The test opens on a free loopback port, blocks in a receive until a
 * second thread closes it, tries the other receive method on the closed Broadcaster, then counts
 * the locks still active in Robolectric's WifiManager.
 */
package com.dralero.weixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.dralero.weixun.network.socket.Broadcaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramSocket;
import java.net.InetAddress;

/** Broadcaster's receive on loopback: the multicast lock it takes for a receive. */
@RunWith(RobolectricTestRunner.class)
public class BroadcasterTest {
    @Test
    public void receiveEndedByCloseReleasesTheMulticastLock() throws Exception {
        // Binding port 0 lets the system choose a free port, and the socket is closed at once so
        // Broadcaster can bind that same port.
        int port;
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Broadcaster broadcaster = new Broadcaster(AppDriver.app());
        assertTrue(broadcaster.open(port, port));
        // Closing from another thread is how a blocking receive is stopped.
        Thread closer = new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            broadcaster.close();
        });
        closer.start();
        // Blocks until the closer's close, about 300 ms later, and must then return false.
        assertFalse(broadcaster.recvPacket(new byte[16]));
        closer.join();
        // After the join the close has surely happened, so this receive runs on a closed
        // Broadcaster.
        assertNull(broadcaster.recvPacket2(new byte[16]));
        WifiManager wifi = (WifiManager) AppDriver.app().getSystemService(Context.WIFI_SERVICE);
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }
}
