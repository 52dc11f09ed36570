/*
 * Process-wide holder that turns a service binding into a direct RemoteInputListenerService
 * reference. Binding happens outside this class. The ServiceConnection returned by
 * getServiceConnection must be the one used for the bind so that onServiceConnected can unwrap the
 * binder and store the service.
 */
package com.dralero.weixun.remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dralero.weixun.log.MyLog;

public class RemoteInputListenerServiceMgr {
    private static final String TAG = RemoteInputListenerServiceMgr.class.getCanonicalName();

    private Context mContext = null;
    private static RemoteInputListenerServiceMgr mInstance = null;
    private RemoteInputListenerService mRemoteInputListenerService = null;

    private RemoteInputListenerServiceMgr(Context context) {
        mContext = context;
    }

    /**
     * The first call fixes the stored context; the context passed to later calls is ignored.
     */
    public static RemoteInputListenerServiceMgr getInstance(Context context) {
        if(mInstance == null) {
            mInstance = new RemoteInputListenerServiceMgr(context);
        }
        return mInstance;
    }

    private ServiceConnection m_serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Disconnection only logs, so the previously stored service reference is kept.
            MyLog.e(TAG, "ServiceDisConnected, ComponentName["+name.toString()+"]");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MyLog.e(TAG, "ServiceConnected, ComponentName[" + name.toString() + "]");
            // The cast assumes the bound service returns RemoteInputListenerBinder, as
            // RemoteInputListenerService.onBind does.
            RemoteInputListenerService.RemoteInputListenerBinder binder = (RemoteInputListenerService.RemoteInputListenerBinder)service;
            mRemoteInputListenerService = binder.getService();
        }
    };

    public ServiceConnection getServiceConnection() {
        return m_serviceConnection;
    }

    /**
     * Returns null until onServiceConnected has run.
     */
    public RemoteInputListenerService getRemoteInputListenerService() {
        return mRemoteInputListenerService;
    }

}
