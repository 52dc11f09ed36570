/*
 * Holds one device's name, IP, UUID and an int connection state that the setters change freely.
 * The three-argument constructor always starts the state at STATE_INIT, while the four-argument
 * one takes any int the caller passes.
 */
package com.dralero.weixun.bean;

/**
 * 虚拟输入设备类（电子桌面旧版本）。
 */
public class VirtualInputDevice {
    /**
     * State codes: negative values mark disconnected or failed, 0 is the initial state and 1 to 3
     * mark connecting, reconnecting and connected. setState accepts any int, including values
     * outside these.
     */
    public static final int STATE_DISCONNECTED = -1;      // 断开。
    public static final int STATE_INIT = 0;               // 初始。
    public static final int STATE_CONNECTING = 1;         // 连接中。
    public static final int STATE_RECONNECTING = 2;        // 重连中。
    public static final int STATE_CONNECTED_SUCCESS = 3; // 连接成功。

    public static final int STATE_CONNECTED_FAILED = -2; // 连接失败。

    private String mDeviceName = null;  // 设备名称。
    private String mDeviceIp = null;    // 设备 IP。
    /**
     * Starts at STATE_INIT (0), so an instance built with the no-argument constructor reports the
     * initial state.
     */
    private int mState = STATE_INIT;               // 连接状态。
    private String mUuid = null;  // 设备 UUID。

    public VirtualInputDevice() {
        super();
    }

    public VirtualInputDevice(String deviceName, String ip, int state, String uuid) {
        super();
        this.mDeviceName = deviceName;
        this.mDeviceIp = ip;
        this.mState = state;
        this.mUuid = uuid;
    }

    public VirtualInputDevice(String deviceName, String ip, String uuid) {
        super();
        this.mDeviceName = deviceName;
        this.mDeviceIp = ip;
        this.mState = STATE_INIT;
        this.mUuid = uuid;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        this.mDeviceName = deviceName;
    }

    public String getDeviceIp() {
        return mDeviceIp;
    }

    public void setDeviceIp(String deviceIp) {
        this.mDeviceIp = deviceIp;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        this.mState = state;
    }

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String uuid) {
        this.mUuid = uuid;
    }

    /**
     * Prints each field with its raw name. The state appears as its int code, for example 3 rather
     * than the name STATE_CONNECTED_SUCCESS.
     */
    @Override
    public String toString() {
        return "VirtualInputDevice [mDeviceName=" + mDeviceName + ", mDeviceIp=" + mDeviceIp + ", mState=" + mState
                + ", mUuid=" + mUuid + "]";
    }

}
