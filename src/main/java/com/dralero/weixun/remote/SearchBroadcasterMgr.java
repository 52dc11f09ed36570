/*
 * Wraps a Broadcaster to send UDP packets either as a broadcast or to a single address. It also
 * builds the basic-info message that advertises this device. The Broadcaster is opened in the
 * constructor and the result is kept. Every send returns false when opening failed, so callers
 * create an instance, send, then call close. Payloads are either raw string bytes or
 * Java-serialized objects.
 */
package com.dralero.weixun.remote;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.dralero.weixun.log.MyLog;
import com.dralero.weixun.network.socket.Broadcaster;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

public class SearchBroadcasterMgr {
    private static String TAG = SearchBroadcasterMgr.class.getCanonicalName();

    /**
     * Set only once, from the result of Broadcaster.open() in the constructor.
     */
    private boolean mIsOpen = false;
    private Broadcaster mBroadcaster = null;
    private Context mContext = null;

    public SearchBroadcasterMgr(Context context) {
        this.mContext = context;
        mBroadcaster = new Broadcaster(context);
        mIsOpen = mBroadcaster.open();
    }

    /**
     * Sends to the given address when it is non-empty. A null or empty address sends through the
     * address-less sendPacket overload instead.
     */
    public boolean sendMsg(String msg, String address) {
        if(mIsOpen && msg != null) {
            // String.getBytes() without a charset uses the platform default encoding.
            byte[] buffer = msg.getBytes();
            if(address == null || address.isEmpty()) {
                return mBroadcaster.sendPacket(buffer);
            } else {
                return mBroadcaster.sendPacket(buffer, address);
            }
        }
        return false;
    }

    /**
     * Serializes the object with Java serialization into a byte array and sends that array. The
     * same null/empty address rule as the string overload decides between the two sendPacket
     * overloads.
     */
    public boolean sendMsg(Serializable beanObj, String address) {
        if(mIsOpen && beanObj != null) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeObject(beanObj);
                oos.flush();
                oos.close();
                if(address == null || address.isEmpty()) {
                    return mBroadcaster.sendPacket(bos.toByteArray());
                } else {
                    return mBroadcaster.sendPacket(bos.toByteArray(), address);
                }
            } catch (IOException e) {
                // A serialization failure is logged and ends in the false return below rather than
                // propagating.
                MyLog.e(TAG, "Send Msg Failed, Message: " + beanObj.toString(), e);
            }
        }

        return false;
    }

    public boolean isOpen() {
        return mIsOpen;
    }

    public boolean close() {
        return mBroadcaster.close();
    }

    /**
     * Returns null when no usable local IPv4 address is found, and callers pass that null straight
     * to sendMsg. The device name falls back to the address when Build.DEVICE is null or empty.
     * The bean is wrapped in a BaseMessageBean stamped with the current time, the id from
     * getAndroidUuid and the given message type.
     */
    public Serializable getBasicInfoSerializable(int port, String msgType) {
        String deviceAddress = getLocalIpV4Address();
        if(deviceAddress != null && !deviceAddress.isEmpty()) {
            BasicInfoBean basicInfoBean = new BasicInfoBean();
            basicInfoBean.setDeviceAddress(deviceAddress);
            String deviceName = Build.DEVICE;
            if (deviceName == null || deviceName.isEmpty()) {
                deviceName = deviceAddress;
            }
            basicInfoBean.setDeviceName(deviceName);
            basicInfoBean.setPort(port);

            BaseMessageBean baseMessageBean = new BaseMessageBean();
            baseMessageBean.setObj(basicInfoBean);
            baseMessageBean.setTimeStamp(System.currentTimeMillis());
            baseMessageBean.setUuid(getAndroidUuid());
            baseMessageBean.setMsgType(msgType);

            return baseMessageBean;
        }
        return null;
    }

    /**
     * Returns the first IPv4 address that is neither loopback nor link-local, in interface order.
     * Any exception gives null.
     */
    public String getLocalIpV4Address() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                        if (!addr.isLinkLocalAddress()) {
                            return addr.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, "Get Local Ip Address Failed. ", e);
        } catch (Exception ex) {
            Log.e(TAG, "Get Local Ip Address Failed. ", ex);
        }
        return null;
    }

    /**
     * Concatenates the ANDROID_ID setting with Build.SERIAL; a null from either part becomes the
     * text "null" in the result.
     */
    private String getAndroidUuid() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID) +
                   Build.SERIAL;
    }
}
