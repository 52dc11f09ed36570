/*
 * Listens on a TCP port and decodes each connection's messages into BaseMessageBean objects,
 * updating VirtualInputDeviceMgr state. start binds the server socket and hands doProcHandlerSync
 * to the thread pool; that loop blocks in accept and gives each client its own pool task running
 * OnAcceptRemoteClient. Each client task reads writeUTF strings until the peer closes or a read
 * fails, turns each string back into bytes with ISO-8859-1 and deserializes it, accepting only the
 * classes in MESSAGE_CLASSES. mIsStart is the flag shared by start, stop and the accept loop.
 */
package com.dralero.weixun.network.socket;

import com.dralero.weixun.bean.VirtualInputDevice;
import com.dralero.weixun.crash.CrashApplication;
import com.dralero.weixun.log.MyLog;
import com.dralero.weixun.remote.BaseMessageBean;
import com.dralero.weixun.remote.BasicInfoBean;
import com.dralero.weixun.remote.VirtualInputDeviceMgr;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Socket-Server
 */
public class SocketServer {

    /**
     * Used as the log tag for every MyLog call in this class.
     */
    private static String TAG = SocketServer.class.getCanonicalName();

    // The classes a message may hold: the envelope, its body and the boxed time stamp
    private static final List<String> MESSAGE_CLASSES = Arrays.asList(BaseMessageBean.class.getName(),
            BasicInfoBean.class.getName(), Long.class.getName(), Number.class.getName());

    // 默认Socket监听端口号
    private int mPort = NetworkConst.SOCKET_SERVER_LOCALPORT;

    // Socket服务器对象
    private ServerSocket mServerSocket = null;

    // 是否开启Socket服务标志<br>
    // true：已开启，false：未开启。
    private boolean mIsStart = false;

    // 全局Socket线程池
    private ExecutorService mThreadPool = null;

    /**
     * 构造函数
     */
    public SocketServer() {
        // The application's pool is preferred; a private cached pool is created only when that
        // returns null.
        mThreadPool = CrashApplication.getThreadPool();
        if (mThreadPool == null) {
            mThreadPool = Executors.newCachedThreadPool();
        }
    }

    /**
     * 构造函数
     *
     * @param port Socket服务监听端口号
     */
    public SocketServer(int port) {
        this();
        // Unlike SocketClient, any value is stored, including 0 or a negative number.
        mPort = port;
    }

    /**
     * 开启Socket服务监听
     */
    public boolean start() {
        try {
            // An address built from a port alone binds on all local interfaces.
            InetSocketAddress inetSocketAddress = new InetSocketAddress(mPort);
            mServerSocket = new ServerSocket();
            mServerSocket.bind(inetSocketAddress);
            // Set only after bind succeeds, so a port already in use leaves it false.
            mIsStart = true;
        } catch (IOException e) {
            MyLog.e(TAG, "Start ServerSocket Failed. ", e);
            mIsStart = false;
        }

        // The accept loop is started only when binding worked.
        if (mIsStart) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    doProcHandlerSync();
                }
            };

            // If the pool cannot take the loop, stop() resets mIsStart, so start returns false
            // even though bind succeeded.
            if (mThreadPool != null && !mThreadPool.isShutdown()) {
                mThreadPool.execute(runnable);
            } else {
                // 如果没有ThreadPool就停止ServerSocket
                stop();
            }
        }

        // True means the socket is bound and the accept loop has been queued.
        return mIsStart;
    }

    /**
     * 结束Socket服务监听
     */
    public void stop() {
        // Any ServerSocket close failure is only logged.
        try {
            // 未开启时无需停止
            if (!mIsStart) {
                // Makes stop() before start(), or a second stop(), a no-op.
                return;
            }
            // Cleared before closing so that the accept loop, woken by the close, sees false and
            // exits instead of calling accept again.
            mIsStart = false;

            // Closing makes a thread blocked in accept throw, and that exception is caught in
            // doProcHandlerSync.
            if (mServerSocket != null && !mServerSocket.isClosed()) {
                mServerSocket.close();
            }

            // The next start() creates and binds a new ServerSocket.
            mServerSocket = null;
        } catch (IOException e) {
            MyLog.e(TAG, "Close ServerSocket Exception.", e);
        }
    }

    /**
     * 循环接收Socket客户端连接
     */
    private void doProcHandlerSync() {
        // Runs on a pool thread until stop() clears mIsStart.
        while (mIsStart) {
            try {
                // 阻塞，接收Client
                final Socket remoteSocketClient = mServerSocket.accept();
                // 接收成功后交给线程池处理
                mThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // 接收Socket-Client
                        OnAcceptRemoteClient(remoteSocketClient);
                    }
                });
            } catch (IOException e) {
                // Includes the exception that the close in stop() causes; the loop condition then
                // ends the loop.
                e.printStackTrace();
            }
        }
    }

    /**
     * 当有新的Client连接进来消息处理
     *
     * @param socket 远端的Socket-Client实例
     */
    private void OnAcceptRemoteClient(Socket socket) {
        // Only the break statements in the catch blocks below end this loop; isEof is never set.
        boolean isEof = false;
        DataInputStream dataInputStream = null;
        // Each pass reads and handles one framed message from this client.
        while (!isEof) {
            try {
                // 接收Client消息
                dataInputStream = new DataInputStream(socket.getInputStream());
                // Reads the 2-byte length and the modified UTF-8 body produced by writeUTF on the
                // client.
                String msg = dataInputStream.readUTF();

                // 反序列化
                boolean desSuccess = false;
                try {
                    // Reverses the client's ISO-8859-1 encoding, giving back the exact bytes of
                    // the serialized object.
                    byte[] bytes = msg.getBytes("ISO-8859-1");
                    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                            // Every class named in the stream is checked, including nested ones;
                            // any name outside MESSAGE_CLASSES throws InvalidClassException, which
                            // the IOException catch below logs before the loop reads the next
                            // message.
                            if (!MESSAGE_CLASSES.contains(desc.getName())) {
                                throw new InvalidClassException(desc.getName(), "Not a message class");
                            }
                            return super.resolveClass(desc);
                        }
                    };
                    // The stream must hold a BaseMessageBean at its top level.
                    BaseMessageBean baseMessageBean = (BaseMessageBean) ois.readObject();
                    ois.close();

                    // 反序列化消息:null，不处理
                    if (baseMessageBean == null) {
                        // A null object is skipped without the log below.
                        continue;
                    }

                    // 获得消息体内容
                    BasicInfoBean basicInfoBean = (BasicInfoBean) baseMessageBean.getObj();

                    // 业务消息
                    if (baseMessageBean.getTimeStamp() != null && baseMessageBean.getMsgType() != null
                            && baseMessageBean.getUuid() != null && !baseMessageBean.getUuid().isEmpty()) {

                        // Only messages with a time stamp, a type and a non-empty uuid reach this
                        // switch; any other type is ignored.
                        switch (baseMessageBean.getMsgType()) {
                            // 查找远程虚拟输入设备响应
                            case "SEARCH_VIRTUAL_INPUT_DEVICE_RESPONSE":
                                // 将搜索到的设备添加到搜索队列
                                VirtualInputDeviceMgr.mSearchVirvalDeviceMap.put(baseMessageBean.getUuid(),
                                        baseMessageBean);

                                // 添加到List
                                if (basicInfoBean != null) {
                                    // Builds a device entry from the body's name and address,
                                    // keyed by the envelope's uuid.
                                    VirtualInputDevice virtualInputDevice = new VirtualInputDevice(
                                            basicInfoBean.getDeviceName(), basicInfoBean.getDeviceAddress(),
                                            baseMessageBean.getUuid());
                                    VirtualInputDeviceMgr.mVirtualDeviceList.add(virtualInputDevice);
                                }
                                break;
                            // 连接虚拟输入设备响应
                            case "CONNECT_VIRTUAL_INPUT_DEVICE_RESPONSE":
                                // 当且仅当Uuid匹配连接状态才是成功的
                                VirtualInputDevice virtualInputDevice = VirtualInputDeviceMgr.mCurVirtualInputDevice;
                                if (virtualInputDevice != null) {
                                    // The comparison ignores case, so "ABC" matches "abc".
                                    if (baseMessageBean.getUuid().equalsIgnoreCase(virtualInputDevice.getUuid())) {
                                        VirtualInputDeviceMgr.mCurVirtualInputDevice
                                                .setState(VirtualInputDevice.STATE_CONNECTED_SUCCESS);
                                        if (basicInfoBean != null) {
                                            VirtualInputDeviceMgr.mCurVirtualInputDevice
                                                    .setDeviceName(basicInfoBean.getDeviceName());
                                            VirtualInputDeviceMgr.mCurVirtualInputDevice
                                                    .setDeviceIp(basicInfoBean.getDeviceAddress());
                                        }
                                    } else {
                                        MyLog.w(TAG,
                                                "Current virtual device doesn't match " +
                                                        "device of connect response message. Invalid connect response message.");
                                    }
                                } else {
                                    MyLog.w(TAG, "Current virtual device is null. Invalid connect response message.");
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // Reached by every non-null decoded message, whether or not its type was
                    // handled.
                    MyLog.i(TAG, String.format("Remote Client IP[%s], Port[%d], Data[%s]",
                            socket.getLocalAddress().getHostAddress(), socket.getLocalPort(),
                            baseMessageBean.toString()));

                    desSuccess = true;
                } catch (ClassNotFoundException e) {
                    MyLog.e(TAG, "Deserialization Failed. ", e);
                } catch (IOException e) {
                    MyLog.e(TAG, "Deserialization Failed. ", e);
                }

                // 判断是否是序列化对象，直接接收的String
                if (!desSuccess) {
                    // A plain writeUTF string that is not a serialized stream, as sent by
                    // sendMsg(String), fails to decode and ends up in this log.
                    MyLog.e(TAG, "Cann't Deserialization, Receive Msg: " + msg);
                }
            } catch (EOFException eof) {
                // Client端已经关闭，关闭连接并结束接收。
                try {
                    // readUTF throws EOFException when the client closes its side, which is the
                    // normal way a connection ends.
                    socket.close();
                    MyLog.e(TAG, "Remote Socket Client has been close.");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            } catch (IOException e) {
                // Any other read failure, e.g. a reset connection, also ends the connection.
                MyLog.e(TAG, "Get Remote Client InputStream Failed. ", e);
                try {
                    socket.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
                // Leaves the loop so the task ends once the socket is closed.
                break;
            }

            // 本次接收结束，继续接收
        }
    }

    // Getter
    public int getPort() {
        // Returns the configured port, which is also used by the next start().
        return mPort;
    }

}
