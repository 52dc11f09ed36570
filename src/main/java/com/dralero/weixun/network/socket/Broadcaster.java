/*
 * Sends and receives UDP datagrams on one socket bound to a local port with broadcasting and
 * address reuse enabled. parseMsgByte frames each outgoing payload into a fixed 2048-byte datagram
 * with an 8-byte ASCII length header, which is then sent either to a named host or to a broadcast
 * address worked out from the Wi-Fi state. Use follows the order construct, open, send or receive,
 * close; mSocket stays null until open runs. A Wi-Fi multicast lock is held only while a receive
 * is waiting.
 */
package com.dralero.weixun.network.socket;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.dralero.weixun.log.MyLog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class Broadcaster {

	private static String TAG = Broadcaster.class.getCanonicalName();

	/**
	 * Kept for getBroadcastAddress, which reads Wi-Fi state again on every broadcast send.
	 */
	private Context mContext = null;

	// 广播链接时数据接收方的端口号
	private int mDestPort = NetworkConst.SOCKET_BROADCASTER_REMOTEPORT;
	// 广播链接时数据发送方的端口号
    private int mLocalPort = NetworkConst.SOCKET_BROADCASTER_LOCALPORT;

    private DatagramSocket mSocket = null;

	private WifiManager mWifiManager = null;

	/**
	 * Null when no WifiManager was available; otherwise created unheld in the constructor and
	 * acquired only around each receive.
	 */
	private WifiManager.MulticastLock mMulticastLock = null;

	public Broadcaster(Context context) {
		this.mContext = context;
		this.mWifiManager = (WifiManager) this.mContext.getSystemService(android.content.Context.WIFI_SERVICE);
		if (null != this.mWifiManager) {
			this.mMulticastLock = this.mWifiManager.createMulticastLock("udp.multicast");
		}
	}

	public boolean open() {
		return this.open(NetworkConst.SOCKET_BROADCASTER_LOCALPORT, NetworkConst.SOCKET_BROADCASTER_REMOTEPORT);
	}

	//打开套接字
	public boolean open(int localPort, int destPort) {
		// 广播客户端数据发送端口
		if (localPort > 0) {
		    // Zero or negative arguments keep the previous value, so open(0, 0) keeps the defaults
		    // or whatever an earlier open set.
		    this.mLocalPort = localPort;
		}

		// 广播客户端数据接收端口
		if (destPort > 0) {
		    this.mDestPort = destPort;
		}

		try {
            // Created unbound so that address reuse can be switched on before bind; Java leaves
            // the effect of enabling it after binding undefined.
            this.mSocket = new DatagramSocket(null);
            this.mSocket.setBroadcast(true);
            this.mSocket.setReuseAddress(true);
            // Binds to the wildcard address on mLocalPort; if any step throws, the half-built
            // socket is closed and false is returned.
            this.mSocket.bind(new InetSocketAddress(this.mLocalPort));
        } catch (SocketException e) {
            MyLog.e(TAG, "Create MulticastSocket Failed. ", e);
            if (this.mSocket != null) {
                this.mSocket.close();
            }
            return false;
        }

		return true;
	}

	//关闭套接字
	public boolean close() {
		// Calling this again, or before a socket exists, does nothing, and it always returns true.
		if (this.mSocket != null && !this.mSocket.isClosed()) {
			this.mSocket.close();
		}
		return true;
	}

	//发送数据
	public boolean sendPacket(byte[] sendBuf) {
		try {
		    // A payload longer than 2040 bytes makes parseMsgByte throw IndexOutOfBoundsException,
		    // which neither catch below handles.
		    byte[] newSendBuf = parseMsgByte(sendBuf);
		    // Recomputed on each send, so a change in Wi-Fi or hotspot state affects the next
		    // packet.
		    InetAddress broadcastAddress = getBroadcastAddress(this.mContext);
            DatagramPacket packet = new DatagramPacket(newSendBuf, newSendBuf.length);
            packet.setAddress(broadcastAddress);
            packet.setPort(mDestPort);

            this.mSocket.send(packet);
		} catch (UnknownHostException e) {
		    MyLog.e(TAG, "MulticastSocket Send Failed. ", e);
			return false;
		} catch (IOException e) {
            MyLog.e(TAG, "MulticastSocket Send Failed. ", e);
			return false;
		}

		return true;
	}

    public boolean sendPacket(byte[] sendBuf, String hostIp) {
        try {
            byte[] newSendBuf = parseMsgByte(sendBuf);
            InetAddress dstAddress = null;

            // A non-empty hostIp is resolved, which may block on a DNS lookup when it is a host
            // name; null or empty falls back to the broadcast address.
            if(hostIp != null && !hostIp.isEmpty())
                dstAddress = InetAddress.getByName(hostIp);
            else
                dstAddress = getBroadcastAddress(this.mContext);

            DatagramPacket packet = new DatagramPacket(newSendBuf, newSendBuf.length);
            packet.setAddress(dstAddress);
            packet.setPort(mDestPort);

            this.mSocket.send(packet);
        } catch (UnknownHostException e) {
            MyLog.e(TAG, "MulticastSocket Send Failed. ", e);
            return false;
        } catch (IOException e) {
            MyLog.e(TAG, "MulticastSocket Send Failed. ", e);
            return false;
        }

        return true;
    }

	//接收数据
	public boolean recvPacket(byte[] recvBuf) {
        // receive blocks until a datagram arrives and drops any bytes beyond recvBuf.length; only
        // a boolean reaches the caller, so the sender and the real length are not available here.
        DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);
        try {
            this.mMulticastLock.acquire();
            this.mSocket.receive(packet);
            // Released on both the success and the failure path so that a failed receive does not
            // leave the lock held.
            this.mMulticastLock.release();
        } catch (IOException e) {
            this.mMulticastLock.release();
            MyLog.e(TAG, "MulticastSocket Receive Failed. ", e);
            return false;
        }
        return true;
	}

    /**
     * Same as recvPacket, but returns the packet so the caller can read getLength and getAddress;
     * returns null on failure.
     */
    public DatagramPacket recvPacket2(byte[] recvBuf) {
        DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);
        try {
            this.mMulticastLock.acquire();
            this.mSocket.receive(packet);
            this.mMulticastLock.release();
        } catch (IOException e) {
            this.mMulticastLock.release();
            MyLog.e(TAG, "MulticastSocket Receive Failed. ", e);
            return null;
        }
        return packet;
    }

	//获取WIFI的广播地址
	public static InetAddress getBroadcastAddress(Context context) throws UnknownHostException {

	    // 如果是创建热点的情况返回如下，否则返回广播地址
	    if(isWifiApEnabled(context))
	        return InetAddress.getByName("192.168.43.255");

	    WifiManager wifiManager = (WifiManager) context
	            .getSystemService(android.content.Context.WIFI_SERVICE);
	    DhcpInfo dhcp = wifiManager.getDhcpInfo();
	    // With no DHCP data or with Wi-Fi off, the all-ones limited broadcast is used, which
	    // reaches the local link only.
	    if(dhcp == null || !wifiManager.isWifiEnabled()){
	        return InetAddress.getByName("255.255.255.255");
	    }
	    // DhcpInfo ints keep the first octet in the low byte, and the loop below writes the low
	    // byte to quads[0]. With a netmask int of 0x00FFFFFF, ~netmask is 0xFF000000, so quads[3]
	    // becomes 255 and the other three octets come from the device address.
	    int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
	    byte[] quads = new byte[4];
	    for (int k = 0; k < 4; k++)
	        quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);

	    return InetAddress.getByAddress(quads);
	}
	/**
	 * Reads hotspot state through reflection; any reflection failure is logged and reported as
	 * false, which sends getBroadcastAddress down the DHCP path.
	 */
	protected static Boolean isWifiApEnabled(Context context)
    {
        try
        {
            WifiManager mng = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // 通过反射调用isWifiApEnabled获取热点状态
            Method method = mng.getClass().getMethod("isWifiApEnabled");

            return (Boolean) method.invoke(mng);
        }
        catch (NoSuchMethodException exc)
        {
            MyLog.e(TAG, "Get isWifiApEnabled Failed. ", exc);
        }
        catch (IllegalAccessException exc)
        {
            MyLog.e(TAG, "Get isWifiApEnabled Failed. ", exc);
        }
        catch (IllegalArgumentException exc)
        {
            MyLog.e(TAG, "Get isWifiApEnabled Failed. ", exc);
        }
        catch (InvocationTargetException exc)
        {
            MyLog.e(TAG, "Get isWifiApEnabled Failed. ", exc);
        }

        return false;
    }

    /**
     * Frame layout: the payload length as decimal ASCII digits, space-padded to 8 bytes, then the
     * payload from offset 8, then zeros up to 2048 bytes. A 5-byte payload gives '5' plus seven
     * spaces, the payload in bytes 8 to 12 and zeros from 13 to 2047.
     */
    private byte[] parseMsgByte(byte[] sendBuf) {
        byte[] packLen = String.valueOf(sendBuf.length).getBytes();
        byte[] sendLen = new byte[] { ' ', ' ', ' ', ' ', ' ', ' ', ' ',
                ' ' };
        byte[] newSendBuf = new byte[NetworkConst.SEND_UDP_PACKAGE_SIZE];
        System.arraycopy(packLen, 0, sendLen, 0, packLen.length);
        System.arraycopy(sendLen, 0, newSendBuf, 0, 8);
        System.arraycopy(sendBuf, 0, newSendBuf, 8, sendBuf.length);
        return newSendBuf;
    }
}
