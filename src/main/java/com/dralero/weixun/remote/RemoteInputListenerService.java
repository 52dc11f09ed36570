/*
 * Bound service that starts a SocketServer on creation and sends UDP search or connect packets
 * advertising that server's port. Clients reach the service through the binder returned from
 * onBind. Both send methods queue one task on the application's shared thread pool. Each task
 * builds its own SearchBroadcasterMgr, sends one serialized basic-info message and closes it.
 * onDestroy stops the socket server; the pool is shared and is left running.
 */
package com.dralero.weixun.remote;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.dralero.weixun.crash.CrashApplication;
import com.dralero.weixun.log.MyLog;
import com.dralero.weixun.network.socket.SocketServer;

import java.util.concurrent.ExecutorService;

public class RemoteInputListenerService extends Service {

    /**
     * Gives bound clients in the same process a direct reference to this service instance.
     */
    public class RemoteInputListenerBinder extends Binder {
        public RemoteInputListenerService getService() {
            return RemoteInputListenerService.this;
        }
    }

    private RemoteInputListenerBinder mRemoteInputListenerBinder = null;
    private static String TAG = RemoteInputListenerBinder.class.getCanonicalName();
    private SocketServer mSocketServer = null;
    private ExecutorService mThreadPool = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // The pool belongs to CrashApplication, which is why a shutdown pool is checked for before
        // each submit.
        mThreadPool = CrashApplication.getThreadPool();

        mRemoteInputListenerBinder = new RemoteInputListenerBinder();

        // The server is started here so that mSocketServer.getPort() is available to the packet
        // tasks.
        mSocketServer = new SocketServer();
        mSocketServer.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends a search message with a null address, so SearchBroadcasterMgr broadcasts it rather
     * than targeting a host. If the pool is null or shut down, the packet is silently not sent.
     */
    public void sendSearchUDPBroadcasterPkg() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                SearchBroadcasterMgr searchBroadcasterMgr = new SearchBroadcasterMgr(RemoteInputListenerService.this);
                // When no local IPv4 address exists, getBasicInfoSerializable returns null, and
                // the Serializable overload of sendMsg then sends nothing and returns false.
                searchBroadcasterMgr.sendMsg(
                        searchBroadcasterMgr.getBasicInfoSerializable(mSocketServer.getPort(),
                                "SEARCH_VIRTUAL_INPUT_DEVICE"), null);
                searchBroadcasterMgr.close();
            }
        };

        if(mThreadPool != null && !mThreadPool.isShutdown()) {
            mThreadPool.execute(task);
            MyLog.i(TAG, "Send UDP Broadcaster Package Success.");
        }
    }

    /**
     * Returns true once the task is queued, not once the packet is sent; the result of sendMsg
     * inside the task is discarded.
     */
    public boolean sendConnectUDPBroadcasterPkg(final String ipAddr) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                SearchBroadcasterMgr searchBroadcasterMgr = new SearchBroadcasterMgr(RemoteInputListenerService.this);
                searchBroadcasterMgr.sendMsg(
                        searchBroadcasterMgr.getBasicInfoSerializable(mSocketServer.getPort(),
                                "CONNECT_VIRTUAL_INPUT_DEVICE"), ipAddr);
                searchBroadcasterMgr.close();
            }
        };

        if(mThreadPool != null && !mThreadPool.isShutdown()) {
            mThreadPool.execute(task);
            MyLog.i(TAG, "Send UDP Connect Broadcaster Package Success.");
            return true;
        }

        return false;
    }

    @Override
    public void onDestroy() {
        if(mSocketServer != null) {
            mSocketServer.stop();
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mRemoteInputListenerBinder;
    }
}
