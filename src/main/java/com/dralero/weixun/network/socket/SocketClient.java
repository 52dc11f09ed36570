/*
 * Opens a TCP connection to a server address and port and writes messages on it, either as a
 * length-prefixed string or as a serialized object turned into such a string. Callers first call
 * one of the startSocketClient methods, then a send method; the string and object sends run as
 * tasks on a shared thread pool, while the byte-array send runs on the calling thread. The sends
 * and the stop logic all share the mSocket and mDataOutputStream fields. The "Once" variants call
 * stopSocketClient after writing, so each start serves one of them. IOnCompleteInterface is told
 * when connecting fails and how the byte-array send ends.
 */
package com.dralero.weixun.network.socket;

import com.dralero.weixun.crash.CrashApplication;
import com.dralero.weixun.log.MyLog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;

/**
 * Socket-Client
 */
public class SocketClient {

    // Socket初始化失败
    public static final int CODE_SOCKET_INIT_FAILED = -1;

    // Socket发送消息失败
    public static final int CODE_SOCKET_SEND_MSG_FAILED = -2;

    private static String TAG = SocketClient.class.getCanonicalName();

    // 默认端口号
    private int mPort = NetworkConst.SOCKET_SERVER_LOCALPORT;

    // 默认Server-Socket-IpAddr
    private String mServerIpAddr = "127.0.0.1";

    // 全局Socket线程池
    private ExecutorService mThreadPool = null;

    // 当前SocketClient的Socket实例
    private Socket mSocket = null;

    // 发送Socket数据流
    private DataOutputStream mDataOutputStream = null;

    // 接收Socket数据流
    private DataInputStream mDataInputStream = null;

    // Channel完毕接口
    private IOnCompleteInterface mOnCompleteInterface = null;

    /**
     * Channel完毕接口
     */
    public static interface IOnCompleteInterface {
        /**
         * Receives CODE_SOCKET_INIT_FAILED from either startSocketClient method and
         * CODE_SOCKET_SEND_MSG_FAILED only from sendMsgOnce(byte[]); the pool-based sends never
         * call it.
         */
        void onSendFailed(int code);

        /**
         * Called only by sendMsgOnce(byte[]), after the socket has already been closed.
         */
        void onSendSuccess();
    }

    /**
     * 构造函数
     */
    public SocketClient() {
        // 获取Socket线程池
        mThreadPool = CrashApplication.getExecutorService();
    }

    /**
     * 构造函数
     */
    public SocketClient(int port, String serverIpAddr, IOnCompleteInterface onCompleteInterface) {
        // Chains to the default constructor so the thread pool is fetched before the fields are
        // overridden.
        this();

        // 仅在端口号有效时覆盖默认值
        if (port > 0) {
            // Zero or negative keeps NetworkConst.SOCKET_SERVER_LOCALPORT.
            mPort = port;
        }
        // 仅在地址非空时覆盖默认值
        if (serverIpAddr != null && !serverIpAddr.isEmpty()) {
            // Null or "" keeps the loopback default.
            mServerIpAddr = serverIpAddr;
        }
        // May be null; every call site checks it before use.
        mOnCompleteInterface = onCompleteInterface;
    }

    /**
     * 启动Socket客户端
     *
     * @return 是否连接成功
     */
    public boolean startSocketClient() {
        boolean isStarted = false;
        try {
            // This constructor resolves the host and connects in one blocking step with no connect
            // timeout.
            mSocket = new Socket(mServerIpAddr, mPort);
            // After a constructor that returned normally this is true, so failures show up as the
            // exceptions below.
            if (mSocket.isConnected()) {
                isStarted = true;
                MyLog.i(TAG, "Start Socket Client Success. ");
            }
        } catch (UnknownHostException e) {
            MyLog.e(TAG, "Start Socket Client Failed. ", e);
        } catch (IOException e) {
            MyLog.e(TAG, "Start Socket Client Failed. ", e);
        }

        // Failure is reported twice: through the false return and through the callback.
        if (!isStarted) {
            if (mOnCompleteInterface != null) {
                mOnCompleteInterface.onSendFailed(CODE_SOCKET_INIT_FAILED);
            }
        }

        return isStarted;
    }

    /**
     * 启动Socket客户端
     *
     * @param timeout 连接超时时间
     * @return 是否连接成功
     */
    public boolean startSocketClient(int timeout) {
        boolean isStarted = false;
        try {
            // Creating an unconnected socket first is what allows a timeout to be passed to
            // connect.
            mSocket = new Socket();
            InetSocketAddress inetSocketAddress = new InetSocketAddress(mServerIpAddr, mPort);
            // The timeout is in milliseconds and 0 waits without limit; a timeout raises
            // SocketTimeoutException, which the IOException catch below handles.
            mSocket.connect(inetSocketAddress, timeout);
            if (mSocket.isConnected()) {
                isStarted = true;
                MyLog.i(TAG, "Start Socket Client Success. ");
            }
        } catch (UnknownHostException e) {
            MyLog.e(TAG, "Start Socket Client Failed. ", e);
        } catch (IOException e) {
            MyLog.e(TAG, "Start Socket Client Failed. ", e);
        }

        if (!isStarted) {
            if (mOnCompleteInterface != null) {
                mOnCompleteInterface.onSendFailed(CODE_SOCKET_INIT_FAILED);
            }
        }

        return isStarted;
    }

    /**
     * 停止Socket客户端
     */
    public void stopSocketClient() {
        // Streams are closed before the socket that they wrap.
        closeInputStream();
        closeOutputStream();

        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                MyLog.e(TAG, "Stop Socket Client Failed. ", e);
            }
        }

        // Cleared even if close threw, so getSocket returns null after any stop.
        mSocket = null;
    }

    /**
     * 关闭Socket发送流
     */
    public void closeOutputStream() {
        if (mDataOutputStream != null) {
            try {
                mDataOutputStream.close();
                // Cleared only when close succeeds; after a failed close the field keeps the old
                // stream.
                mDataOutputStream = null;
            } catch (IOException e) {
                MyLog.e(TAG, "Close Socket DataOutputStream Failed. ", e);
            }
        }
    }

    /**
     * 关闭Socket接收流
     */
    public void closeInputStream() {
        if (mDataInputStream != null) {
            try {
                mDataInputStream.close();
                // Same rule as closeOutputStream: the field is reset only on a successful close.
                mDataInputStream = null;
            } catch (IOException e) {
                MyLog.e(TAG, "Close Socket DataInputStream Failed. ", e);
            }
        }
    }

    /**
     * 向服务器发送消息
     *
     * @param msg 发送的消息
     */
    public void sendMsg(final String msg) {
        try {
            // Fetches the pool again if it was null, for example when none was available at
            // construction.
            if (mThreadPool == null) {
                mThreadPool = CrashApplication.getExecutorService();
            }
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // A fresh wrapper is built on each send around the same socket stream;
                        // DataOutputStream keeps no buffer of its own, so replacing it drops
                        // nothing.
                        mDataOutputStream = new DataOutputStream(mSocket.getOutputStream());
                        // writeUTF sends a 2-byte length followed by modified UTF-8, which the
                        // server reads back with readUTF; for example "hi" goes out as 00 02 68
                        // 69.
                        mDataOutputStream.writeUTF(msg);
                        mDataOutputStream.flush();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // When the pool is null or shut down the message is dropped and only logged.
            if (mThreadPool != null && !mThreadPool.isShutdown()) {
                mThreadPool.execute(runnable);
            } else {
                MyLog.e(TAG, "Socket Client Send Msg Failed. ThreadPool[" + mThreadPool + "] is null or is shutdown");
            }
        } catch (Exception e) {
            MyLog.e(TAG, "Socket Client Send Msg Failed.", e);
        }
    }

    /**
     * 向服务器发送消息<br>
     * 发送完成后停止Socket客户端。
     *
     * @param msg 发送的消息
     */
    public void sendMsgOnce(final String msg) {
        try {
            if (mThreadPool == null) {
                mThreadPool = CrashApplication.getExecutorService();
            }
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        mDataOutputStream = new DataOutputStream(mSocket.getOutputStream());
                        mDataOutputStream.writeUTF(msg);
                        mDataOutputStream.flush();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs in the same task after the write, whether or not the write succeeded,
                    // so the connection ends after this single message.
                    stopSocketClient();
                }
            };
            if (mThreadPool != null && !mThreadPool.isShutdown()) {
                mThreadPool.execute(runnable);
            } else {
                MyLog.e(TAG, "Socket Client Send Msg Failed. ThreadPool[" + mThreadPool + "] is null or is shutdown");
            }
        } catch (Exception e) {
            MyLog.e(TAG, "Socket Client Send Msg Failed.", e);
        }
    }

    /**
     * 向服务器发送消息<br>
     * 发送的对象需要继承{@link Serializable}接口，序列化成String之后对String进行发送
     *
     * @param msgSerializable 发送的消息，需要继承{@link Serializable}接口
     */
    public void sendMsg(final Serializable msgSerializable) {

        try {
            if (mThreadPool == null) {
                mThreadPool = CrashApplication.getExecutorService();
            }
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // 序列化获得数据流
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // The object is written to memory first so its bytes can be carried in a
                        // writeUTF string.
                        ObjectOutputStream oos = new ObjectOutputStream(bos);
                        oos.writeObject(msgSerializable);
                        // ISO-8859-1 maps each byte 0–255 to the char with that same value, so the
                        // server recovers the bytes with getBytes("ISO-8859-1"); for example byte
                        // 0xAC becomes U+00AC, which writeUTF sends as C2 AC and readUTF turns
                        // back into U+00AC.
                        String msg = bos.toString("ISO-8859-1");
                        oos.flush();
                        oos.close();
                        bos.close();

                        // From here on the send matches sendMsg(String): a length-prefixed
                        // writeUTF of the encoded string.
                        mDataOutputStream = new DataOutputStream(mSocket.getOutputStream());
                        mDataOutputStream.writeUTF(msg);
                        mDataOutputStream.flush();

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            if (mThreadPool != null && !mThreadPool.isShutdown()) {
                mThreadPool.execute(runnable);
            } else {
                MyLog.e(TAG, "Socket Client Send Msg Failed. ThreadPool[" + mThreadPool + "] is null or is shutdown");
            }
        } catch (Exception e) {
            MyLog.e(TAG, "Socket Client Send Msg Failed.", e);
        }
    }

    /**
     * 向服务器发送消息<br>
     * 发送的对象需要继承{@link Serializable}接口，序列化成String之后对String进行发送<br>
     * 发送完成后停止Socket客户端。
     *
     * @param msgSerializable 发送的消息，需要继承{@link Serializable}接口
     */
    public void sendMsgOnce(final Serializable msgSerializable) {

        try {
            if (mThreadPool == null) {
                mThreadPool = CrashApplication.getExecutorService();
            }
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // 序列化获得数据流
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // Same encoding as sendMsg(Serializable), so the server's deserializing
                        // reader accepts it.
                        ObjectOutputStream oos = new ObjectOutputStream(bos);
                        oos.writeObject(msgSerializable);
                        String msg = bos.toString("ISO-8859-1");
                        oos.flush();
                        oos.close();
                        bos.close();

                        mDataOutputStream = new DataOutputStream(mSocket.getOutputStream());
                        mDataOutputStream.writeUTF(msg);
                        mDataOutputStream.flush();

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Closes streams and socket after the single object, as in
                    // sendMsgOnce(String).
                    stopSocketClient();
                }
            };
            if (mThreadPool != null && !mThreadPool.isShutdown()) {
                mThreadPool.execute(runnable);
            } else {
                MyLog.e(TAG, "Socket Client Send Msg Failed. ThreadPool[" + mThreadPool + "] is null or is shutdown");
            }
        } catch (Exception e) {
            MyLog.e(TAG, "Socket Client Send Msg Failed.", e);
        }
    }

    /**
     * 向服务器发送消息<br>
     * 在当前线程同步发送，发送完成后停止Socket客户端。
     *
     * @param data 发送的数据
     */
    public void sendMsgOnce(byte[] data) {
        // Stays true only if both the write and the flush finish without throwing.
        boolean isOk = true;
        try {
            // Runs on the caller's thread and writes the bytes as they are, with no length prefix,
            // unlike the writeUTF sends.
            mDataOutputStream = new DataOutputStream(mSocket.getOutputStream());
            mDataOutputStream.write(data);
            mDataOutputStream.flush();

        } catch (UnsupportedEncodingException e) {
            isOk = false;
            e.printStackTrace();
        } catch (IOException e) {
            isOk = false;
            e.printStackTrace();
        } catch (Exception e) {
            isOk = false;
            e.printStackTrace();
        }

        // The socket is closed before the callback runs, on success and on failure alike.
        stopSocketClient();

        // Socket数据发送后同步调用
        if (mOnCompleteInterface != null) {
            // Exactly one of the two callbacks fires, chosen by isOk.
            if (isOk) {
                mOnCompleteInterface.onSendSuccess();
            } else {
                mOnCompleteInterface.onSendFailed(CODE_SOCKET_SEND_MSG_FAILED);
            }
        }
    }

    /**
     * Returns null before any start and after stopSocketClient.
     */
    public Socket getSocket() {
        return mSocket;
    }
}
