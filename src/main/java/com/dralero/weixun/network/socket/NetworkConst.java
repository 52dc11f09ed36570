/*
 * Constants shared by the networking code: action codes, UDP port numbers, broadcast message type
 * names and the fixed datagram size used by Broadcaster.
 */
package com.dralero.weixun.network.socket;

public class NetworkConst {
    // 网络数据传输动作
    public static final int ACTION_SEND_BROADCASTER = 1;
    public static final int ACTION_CONNECT_REMOTE_INPUTER = 2;
    public static final int ACTION_DISCONNECT_REMOTE_INPUTER = 3;
    public static final String NETWORK_ACTION_STR = "NETWORK_ACTION";

    // 广播所使用的端口号
    public static final int SOCKET_BROADCASTER_REMOTEPORT = 8999;

    /**
     * Broadcaster binds to this port by default and sends to the remote port above.
     */
    public static final int SOCKET_BROADCASTER_LOCALPORT = 9000;

    public static final int SOCKET_CLIENT_LOCALPORT = 9002;

    public static final int SOCKET_SERVER_LOCALPORT = 9001;

    // 广播消息类型
    public static final String MESSAGE_TYPE_SEARCH = "SEARCH_VIRTUAL_INPUT_DEVICE";
    public static final String MESSAGE_TYPE_SEARCH_RESPONSE = "SEARCH_VIRTUAL_INPUT_DEVICE_RESPONSE";
    public static final String MESSAGE_TYPE_CONNECT = "CONNECT_VIRTUAL_INPUT_DEVICE";
    public static final String MESSAGE_TYPE_CONNECT_RESPONSE = "CONNECT_VIRTUAL_INPUT_DEVICE_RESPONSE";
    public static final String MESSAGE_TYPE_MOTION = "VIRTUAL_MOTION_INPUT";
    public static final String MESSAGE_TYPE_KEYBOARD = "VIRTUAL_KEYBOARD_INPUT";

    /**
     * Every framed datagram has exactly this size: an 8-byte length header plus at most 2040
     * payload bytes.
     */
    public static final int SEND_UDP_PACKAGE_SIZE = 2048;
}
