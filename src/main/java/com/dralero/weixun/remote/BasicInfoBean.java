/*
 * A plain value holder with no logic of its own: each setter stores its argument unchecked, and
 * toString prints all three fields for logging.
 */
package com.dralero.weixun.remote;

import java.io.Serializable;

/**
 * Body of a search message: the sender's name and address, and the TCP port it listens on.
 */
public class BasicInfoBean implements Serializable {
    /**
     * Fixed at 1 so that both ends of the search protocol resolve the same class version; a field
     * change that breaks serialization needs the other side's class kept in step.
     */
    private static final long serialVersionUID = 1L;

    private String deviceName;
    private String deviceAddress;
    /**
     * A primitive, so it reads 0 when never set, unlike the boxed time stamp in BaseMessageBean.
     */
    private int port;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public String toString() {
        return "BasicInfoBean{deviceName=" + deviceName + ", deviceAddress=" + deviceAddress
                + ", port=" + port + "}";
    }
}
