/*
 * Drives the settings screen's input-device search end to end, with the test acting as the phones
 * on loopback. setUp waits until the fixed ports 8999, 9000 and 9001 can be bound. It keeps two
 * UDP sockets on 8999, one for the app's broadcast search and one for its direct connect request,
 * and gives the shadow Wi-Fi a loopback DHCP lease. Each test reads the app's packets with
 * receive, which undoes the 8-byte length framing. It replies with answer, which opens a TCP
 * connection to the port the app advertised and writes one serialized BaseMessageBean. Failed
 * reads are counted from SocketServer's log lines kept by ShadowLog.
 */
package com.dralero.weixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dralero.weixun.activity.MainActivity;
import com.dralero.weixun.activity.SettingActivity;
import com.dralero.weixun.bean.VirtualInputDevice;
import com.dralero.weixun.network.socket.SocketServer;
import com.dralero.weixun.remote.BaseMessageBean;
import com.dralero.weixun.remote.BasicInfoBean;
import com.dralero.weixun.remote.VirtualInputDeviceMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Settings' input-device search, with the test playing the phones: UDP 8999 on loopback only (the
 * Wi-Fi broadcast address is 127.255.255.255), answers over TCP to the app's port 9001.
 */
@RunWith(RobolectricTestRunner.class)
public class InputDeviceSearchTest {
    /**
     * One driver per test instance; waitForTexts runs the app through it while polling the dialog.
     */
    private final AppDriver driver = new AppDriver();
    /**
     * Bound to the broadcast address, so it catches the app's search broadcast.
     */
    private DatagramSocket broadcastPeer;
    private DatagramSocket phonePeer;

    @Before
    public void setUp() throws Exception {
        // Services left from a previous test are destroyed first, so this test's app binds fresh
        // ones.
        ShadowOwnServiceBinding.stopAll();
        // The ports are fixed by the code; another run on this machine may hold them for a while.
        broadcastPeer = whenFree(() -> new DatagramSocket(new InetSocketAddress("127.255.255.255", 8999)));
        phonePeer = whenFree(() -> new DatagramSocket(new InetSocketAddress("127.0.0.1", 8999)));
        // Port 9001 only has to be free: the probe socket is closed at once so the app's own
        // server can bind it.
        whenFree(() -> new ServerSocket(9001)).close();
        // The app's sending port 9000 is probed with SO_REUSEADDR, which must be set before bind,
        // hence the unbound constructor; the probe is closed again because receive later checks
        // that packets come from 9000.
        whenFree(() -> {
            DatagramSocket s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(9000));
            return s;
        }).close();
        // With a 5 s timeout, receive fails with SocketTimeoutException instead of hanging when
        // the app sends nothing.
        broadcastPeer.setSoTimeout(5000);
        phonePeer.setSoTimeout(5000);

        // Robolectric's Wi-Fi gets a DHCP address on loopback, 127.0.0.1/8: broadcasts go to 127.255.255.255.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0x000000ff;
        WifiManager wifi = (WifiManager) AppDriver.app().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setDhcpInfo(dhcp);
        // Saved before any activity starts, so the app's start reads it.
        AppDriver.saveServerUrl(Portal.url());
    }

    @After
    public void tearDown() {
        // Activities close and services stop before the UDP peers are released, so the next test's
        // whenFree can bind 8999 again.
        AppDriver.closeAll();
        ShadowOwnServiceBinding.stopAll();
        broadcastPeer.close();
        phonePeer.close();
    }

    @Test
    public void searchListsAnsweringPhonesAndConnectsOne() throws Exception {
        // The search button is reached as a user reaches it: start from MainActivity, wait for
        // IvyMainAvtivity, then open SettingActivity over it.
        driver.launch(MainActivity.class, new Intent(AppDriver.app(), MainActivity.class));
        IvyMainAvtivity main = driver.waitFor(IvyMainAvtivity.class, 10000);
        SettingActivity settings = driver.launch(SettingActivity.class, new Intent(main, SettingActivity.class));
        settings.findViewById(R.id.search_input_device_btn).performClick();

        // The first packet on the broadcast peer must be the search. Its BasicInfoBean carries the
        // app's name, its IPv4 address and the TCP port that answers go to.
        BaseMessageBean search = receive(broadcastPeer);
        BasicInfoBean us = (BasicInfoBean) search.getObj();
        assertEquals("SEARCH_VIRTUAL_INPUT_DEVICE", search.getMsgType());
        assertEquals(Build.DEVICE, us.getDeviceName());
        // The advertised address must parse as an IPv4 literal; the address itself is the failure
        // message.
        assertTrue(us.getDeviceAddress(), InetAddress.getByName(us.getDeviceAddress()) instanceof Inet4Address);
        answer(us.getPort(), "SEARCH_VIRTUAL_INPUT_DEVICE_RESPONSE", "phone-a", "Phone A", "127.0.0.1");
        // An answer without a uuid must not be listed, which the assertFalse below checks.
        answer(us.getPort(), "SEARCH_VIRTUAL_INPUT_DEVICE_RESPONSE", null, "Phone C", "127.0.0.3");
        answer(us.getPort(), "SEARCH_VIRTUAL_INPUT_DEVICE_RESPONSE", "phone-b", "Phone B", "127.0.0.2");
        // The results are shown in the latest dialog and its rows appear later, so they are
        // polled.
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = waitForTexts(dialog, "Phone A", "Phone B");
        assertFalse(texts.contains("Phone C"));

        ListView list = dialog.findViewById(R.id.virtual_device_list);
        // Only Phone A's switch is clicked; rows are matched by their name text because their
        // order is not asserted.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.input_device_name)).getText().toString().equals("Phone A")) {
                row.findViewById(R.id.state_switch).performClick();
            }
        }
        // The connect request arrives on phonePeer because it goes to Phone A's own address, and
        // it carries the same TCP port for the reply.
        BaseMessageBean connect = receive(phonePeer);
        assertEquals("CONNECT_VIRTUAL_INPUT_DEVICE", connect.getMsgType());
        assertEquals(us.getPort(), ((BasicInfoBean) connect.getObj()).getPort());
        // The device is read from the manager's static field, so state changes made by the answers
        // below show on this same object.
        VirtualInputDevice device = VirtualInputDeviceMgr.mCurVirtualInputDevice;
        assertEquals(VirtualInputDevice.STATE_CONNECTING, device.getState());

        // Only the phone being connected can confirm the connection.
        answer(us.getPort(), "CONNECT_VIRTUAL_INPUT_DEVICE_RESPONSE", "phone-b", "Phone B", "127.0.0.2");
        // answer returns only after the app has read and closed the connection, so the state can
        // be asserted right after it without polling.
        assertEquals(VirtualInputDevice.STATE_CONNECTING, device.getState());
        answer(us.getPort(), "CONNECT_VIRTUAL_INPUT_DEVICE_RESPONSE", "phone-a", "Phone A", "127.0.0.1");
        assertEquals(VirtualInputDevice.STATE_CONNECTED_SUCCESS, device.getState());
        // The name and IP come from the confirming answer's body.
        assertEquals("Phone A", device.getDeviceName());
        assertEquals("127.0.0.1", device.getDeviceIp());
    }

    @Test
    public void answersTheAppCannotReadEndTheirConnection() throws Exception {
        driver.launch(MainActivity.class, new Intent(AppDriver.app(), MainActivity.class));
        IvyMainAvtivity main = driver.waitFor(IvyMainAvtivity.class, 10000);
        SettingActivity settings = driver.launch(SettingActivity.class, new Intent(main, SettingActivity.class));
        settings.findViewById(R.id.search_input_device_btn).performClick();
        // Only the port from the search is needed here.
        int port = ((BasicInfoBean) receive(broadcastPeer).getObj()).getPort();

        // A body of a class the protocol does not send is not read, and the connection still ends.
        answer(port, "SEARCH_VIRTUAL_INPUT_DEVICE_RESPONSE", "phone-d", new Date());
        // A reset connection is given up after one failed read.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // With linger on and a timeout of 0, close sends a TCP RST instead of a FIN, so the
            // app's read of this connection fails.
            socket.setSoLinger(true, 0);
        }
        for (long end = System.currentTimeMillis() + 5000; failedReads() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // The extra 300 ms give any second failure, such as one from the Date answer, time to be
        // logged before the count must be exactly one.
        Thread.sleep(300);
        assertEquals(1, failedReads());
    }

    /**
     * Counts log lines under SocketServer's canonical class name that contain the read-failure
     * text; ShadowLog keeps these lines for the whole test.
     */
    private static long failedReads() {
        return ShadowLog.getLogsForTag(SocketServer.class.getCanonicalName()).stream()
                .filter(log -> log.msg.contains("Get Remote Client InputStream Failed")).count();
    }

    /**
     * Retries the bind every 100 ms while it throws BindException, and rethrows that exception
     * after 601 tries, about a minute. Any other exception passes straight through. Example: a
     * port freed after 2.5 s is bound on the 26th try.
     */
    private static <T extends Closeable> T whenFree(Callable<T> bind) throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                return bind.call();
            } catch (BindException busy) {
                if (tries == 600) {
                    throw busy;
                }
                Thread.sleep(100);
            }
        }
    }

    /** One packet as Broadcaster frames it: the payload length in 8 ASCII bytes, then the payload. */
    private static BaseMessageBean receive(DatagramSocket peer) throws Exception {
        // 4096 bytes is the most read; any longer datagram would be cut.
        DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
        peer.receive(packet);
        assertEquals(9000, packet.getPort());
        // Example: a header that trims to 612 makes bytes 8 to 619 of the packet the serialized
        // message.
        int length = Integer.parseInt(new String(packet.getData(), 0, 8, StandardCharsets.US_ASCII).trim());
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(packet.getData(), 8, length))) {
            return (BaseMessageBean) in.readObject();
        }
    }

    /**
     * Answers with a BasicInfoBean that names the phone, the body that search and connect
     * responses carry.
     */
    private static void answer(int port, String type, String uuid, String name, String address) throws Exception {
        BasicInfoBean info = new BasicInfoBean();
        info.setDeviceName(name);
        info.setDeviceAddress(address);
        answer(port, type, uuid, info);
    }

    /** A phone's answer as SocketServer reads it; returns once the app has read it and closed. */
    private static void answer(int port, String type, String uuid, Serializable body) throws Exception {
        BaseMessageBean message = new BaseMessageBean();
        message.setMsgType(type);
        // A null uuid is sent as null; the search test uses this for an answer the app must skip.
        message.setUuid(uuid);
        message.setTimeStamp(System.currentTimeMillis());
        message.setObj(body);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(message);
        }
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(5000);
            // writeUTF sends a 2-byte length and then the string as modified UTF-8. ISO-8859-1
            // maps each serialized byte to one char, so the bytes survive the trip through a
            // String. writeUTF throws UTFDataFormatException if the encoding passes 65535 bytes.
            new DataOutputStream(socket.getOutputStream()).writeUTF(new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1));
            // Half-closing marks the end of the message while the input stays open to wait for the
            // app's close.
            socket.shutdownOutput();
            // read gives -1 only once the app closes its side; the 5 s timeout turns a missing
            // close into a failure.
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    /**
     * Runs the app for 100 ms, then reads the dialog's visible texts, for up to 5 s. It returns as
     * soon as every wanted text is there, or fails listing what was shown.
     */
    private List<String> waitForTexts(Dialog dialog, String... wanted) throws Exception {
        List<String> texts = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            driver.run(100);
            texts = AppDriver.visibleTexts(dialog.getWindow().getDecorView());
            if (texts.containsAll(Arrays.asList(wanted))) {
                return texts;
            }
        }
        throw new AssertionError("not shown: " + Arrays.toString(wanted) + " in " + texts);
    }
}
