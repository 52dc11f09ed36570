/*
 * Holds one device's name, UUID, state, version, IP, last communication time and a current-device
 * flag, with plain getters and setters. Equality and hashing use the UUID when it is set and fall
 * back to object identity otherwise, so instances with the same UUID match in hash-based
 * collections.
 */
package com.dralero.weixun.bean;

/**
 * 设备信息
 */
public class DeviceBoxInfo {
    /**
     * 设备名称
     */
    private String mName = null;
    /**
     * 设备UUID
     */
    private String mUuid = null;
    /**
     * 设备状态
     */
    private int mState = 0;
    /**
     * 设备版本
     */
    private String mVersion = null;
    /**
     * 设备Ip
     */
    private String mIp = null;
    /**
     * 最后通信时间
     */
    private long mLastCommunicateTime = 0;
    /**
     * 是否为当前设备
     */
    private boolean mIsCurDevice = false;

    /**
     * Leaves every field at its default: null strings, state 0, time 0 and flag false.
     */
    public DeviceBoxInfo() {
    }

    public DeviceBoxInfo(String name, String uuid, int state, String version, String ip, long lastCommunicateTime, boolean isCurDevice) {
        this.mName = name;
        this.mUuid = uuid;
        this.mState = state;
        this.mVersion = version;
        this.mIp = ip;
        this.mLastCommunicateTime = lastCommunicateTime;
        this.mIsCurDevice = isCurDevice;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String uuid) {
        this.mUuid = uuid;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        this.mState = state;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        this.mVersion = version;
    }

    public String getIp() {
        return mIp;
    }

    public void setIp(String ip) {
        this.mIp = ip;
    }

    public long getLastCommunicateTime() {
        return mLastCommunicateTime;
    }

    public void setLastCommunicateTime(long lastCommunicateTime) {
        this.mLastCommunicateTime = lastCommunicateTime;
    }

    public boolean getIsCurDevice() {
        return mIsCurDevice;
    }

    public void setIsCurDevice(boolean isCurDevice) {
        this.mIsCurDevice = isCurDevice;
    }

    @Override
    public boolean equals(Object object) {
        // Two instances with the same non-null UUID are equal even when every other field differs;
        // if this UUID is null, only the same object is equal.
        if (object != null && object instanceof DeviceBoxInfo) {
            DeviceBoxInfo other = (DeviceBoxInfo)object;
            if (mUuid != null && mUuid.equals(other.getUuid())) {
                return  true;
            }
        }
        return super.equals(object);
    }

    @Override
    public int hashCode() {
        // Stays consistent with equals: equal UUIDs give equal hashes, and a null UUID uses the
        // identity hash, which matches the identity fallback in equals.
        return mUuid != null ? mUuid.hashCode() : super.hashCode();
    }

    @Override
    public String toString() {
        // Lists every field in declaration order, with nulls printed as "null".
        return "DeviceBoxInfo [mName=" + mName + ", mUuid=" + mUuid + ", mState=" + mState + ", mVersion=" + mVersion + ", mIp=" + mIp +
                ", mLastCommunicateTime=" + mLastCommunicateTime + ", mIsCurDevice=" + mIsCurDevice + "]";
    }
}
