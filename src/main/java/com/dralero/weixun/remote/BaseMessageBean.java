package com.dralero.weixun.remote;

import java.io.Serializable;

/**
 * Envelope of the input-device search protocol, sent with Java serialization over UDP and TCP.
 */
public class BaseMessageBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String msgType;
    private String uuid;
    // Boxed so that a message without a time stamp reads as null.
    private Long timeStamp;
    private Serializable obj;

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public Serializable getObj() {
        return obj;
    }

    public void setObj(Serializable obj) {
        this.obj = obj;
    }

    @Override
    public String toString() {
        return "BaseMessageBean{msgType=" + msgType + ", uuid=" + uuid + ", timeStamp=" + timeStamp
                + ", obj=" + obj + "}";
    }
}
