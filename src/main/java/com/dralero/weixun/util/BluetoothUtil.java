package com.dralero.weixun.util;

import android.content.Context;
import android.media.AudioManager;

import com.dralero.weixun.log.MyLog;

/**
 * Opens and closes the Bluetooth SCO audio link. The link comes up asynchronously:
 * BluetoothReceiver sees ACTION_SCO_AUDIO_STATE_UPDATED and reports it through setBluetoothState.
 */
public class BluetoothUtil {
    private static final String TAG = "WEIXUN-BluetoothUtil";

    private static BluetoothUtil mInstance;

    private AudioManager mAudioManager;
    private boolean mIsScoConnected = false;
    // Run once when the SCO link is reported connected.
    private Runnable mOnScoConnected = null;

    private BluetoothUtil(Context context) {
        mAudioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public static synchronized BluetoothUtil getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BluetoothUtil(context);
        }
        return mInstance;
    }

    /**
     * onConnected may be null. It runs at once when the link is already up.
     */
    public void openSco(Runnable onConnected) {
        MyLog.i(TAG, "openSco, connected=" + mIsScoConnected);
        if (mIsScoConnected) {
            if (onConnected != null) {
                onConnected.run();
            }
            return;
        }
        mOnScoConnected = onConnected;
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        mAudioManager.startBluetoothSco();
    }

    public void closeSco() {
        MyLog.i(TAG, "closeSco");
        mOnScoConnected = null;
        mAudioManager.setBluetoothScoOn(false);
        mAudioManager.stopBluetoothSco();
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        mIsScoConnected = false;
    }

    public void setBluetoothState(boolean connected) {
        MyLog.i(TAG, "setBluetoothState " + connected);
        mIsScoConnected = connected;
        if (connected && mOnScoConnected != null) {
            Runnable onConnected = mOnScoConnected;
            mOnScoConnected = null;
            onConnected.run();
        }
    }
}
