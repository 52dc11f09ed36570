/*
 * Parses a received UDP buffer into a magic number, a length and a payload, or holds those three
 * values as given. The byte constructor reads the first two 4-byte fields as big-endian ints
 * through parseByteArrayToInt. It copies the payload only when the length field passes its bounds
 * check. The setters and the three-argument constructor store values as given and do not check
 * that mDataLength matches mData.
 */
package com.dralero.weixun.bean;

import com.dralero.weixun.log.MyLog;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * UPD通信上所传的数据包类型(网络发送和接收该包)。
 *
 */
public class UdpDataPackage {
    private final String TAG = UdpDataPackage.class.getCanonicalName();

    private int mMagicNumber = 0; // 魔法数。用于验证协议。
    private int mDataLength = 0; // 标识中间数据长度。
    private byte[] mData = null;

    public UdpDataPackage() {
        super();
    }

    public UdpDataPackage(int magicNumber, int dataLength, byte[] data) {
        super();
        this.mMagicNumber = magicNumber;
        this.mDataLength = dataLength;
        this.mData = data;
    }

    /**
     * A null buffer or one shorter than 8 bytes leaves the magic number and length at 0 and mData
     * null.
     */
    public UdpDataPackage(byte[] srcData) {
        super();

        if (null != srcData && srcData.length >= 8) {
            // 解析出数据。
            byte[] bMagicNumber = new byte[4];
            byte[] bDataLength = new byte[4];

            System.arraycopy(srcData, 0, bMagicNumber, 0, bMagicNumber.length);
            System.arraycopy(srcData, 4, bDataLength, 0, bDataLength.length);
            mMagicNumber = parseByteArrayToInt(bMagicNumber);
            mDataLength = parseByteArrayToInt(bDataLength);
            // The length counts the 8 header bytes too. For a 20-byte buffer whose length field is
            // 20, mData gets bytes 8 to 19, which is 12 bytes. A length of 8 or less, or one
            // larger than the buffer, leaves mData null while mDataLength still keeps the parsed
            // value.
            if (mDataLength > 8 && mDataLength <= srcData.length) {
                mData = new byte[mDataLength - 8];
                System.arraycopy(srcData, 8, mData, 0, mData.length);
            }
        }
    }

    public int getMagicNumber() {
        return mMagicNumber;
    }

    public void setMagicNumber(int magicNumber) {
        this.mMagicNumber = magicNumber;
    }

    public int getDataLength() {
        return mDataLength;
    }

    public void setDataLength(int dataLength) {
        this.mDataLength = dataLength;
    }

    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] data) {
        this.mData = data;
    }

    /**
     * DataInputStream.readInt reads the first four bytes big-endian. A null array or an
     * IOException, which is logged, yields 0, the same result as a real zero field.
     */
    private int parseByteArrayToInt(byte[] bytes) {
        int value = 0;
        DataInputStream dis = null;

        if (null != bytes) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                dis = new DataInputStream(bais);
                value = dis.readInt();
                dis.close();

            } catch (IOException e) {
                MyLog.e(TAG, "Parse byte array to int failed! ", e);
            }
        }

        return value;
    }
}
