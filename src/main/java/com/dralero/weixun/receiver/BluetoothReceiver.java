/*
 * Reacts to Bluetooth and audio broadcasts by logging their extras and steering Bluetooth SCO
 * audio through BluetoothUtil. Each intent is checked against four independent action tests. An
 * SCO update reporting connected turns SCO routing on and records the state in BluetoothUtil. A
 * headset profile reaching the connected state asks BluetoothUtil to open SCO, which in turn
 * produces the SCO update handled here. An ACL connection hands the device to
 * BtUtil.isAudioDevice, and the becoming-noisy action only logs.
 */
package com.dralero.weixun.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.dralero.weixun.crash.CrashApplication;
import com.dralero.weixun.util.BluetoothUtil;
import com.dralero.weixun.util.BtUtil;

public class BluetoothReceiver extends BroadcastReceiver {
    private static String TAG = "WEIXUN-BluetoothReceiver";

    //蓝牙耳机连接广播的ACTION
    private static final String ACTION_BT_HEADSET_STATE_CHANGED = "android.bluetooth.headset.action.STATE_CHANGED";
    private static final String ACTION_BT_HEADSET_FORCE_ON      = "android.bluetooth.headset.action.FORCE_ON";
    private static final String ACTION_BT_HEADSET_FORCE_OFF     = "android.bluetooth.headset.action.FORCE_OFF";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // The AudioManager comes from the application context held by CrashApplication, not from
        // the broadcast's context.
        AudioManager am = (AudioManager) CrashApplication.getContext().getSystemService(Context.AUDIO_SERVICE);

        // Both SCO extras are read for every intent and default to -1, so any other action logs
        // "stateT -1 stateP=-1".
        int scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
        int prevScoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);

        // The adapter state defaults to Integer.MIN_VALUE, so the log shows that value for intents
        // without this extra.
        int adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
        Log.i(TAG, "BLUETOOTH state--------=" + adapterState);
        Log.i(TAG, "BLUETOOTH action=" + action);
        Log.i(TAG, "BLUETOOTH stateT " + scoState + " stateP=" + prevScoState);

        //判断蓝牙SCO音频状态
        if ("android.media.ACTION_SCO_AUDIO_STATE_UPDATED".equals(action)) {
            //连接上蓝牙耳机状态
            int scoAudioState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            Log.i(TAG, "BLUETOOTH registerReceiver=" + scoAudioState);
            // Only when connected is SCO routing turned on and the state recorded.
            if (AudioManager.SCO_AUDIO_STATE_CONNECTED == scoAudioState) {
                am.setBluetoothScoOn(true);
                BluetoothUtil.getInstance(context).setBluetoothState(true);
            }
        }
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            BtUtil.isAudioDevice(device);
        }
        if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            // The default 0 equals BluetoothProfile.STATE_DISCONNECTED, so an intent missing this
            // extra falls through to the disconnect branch.
            int connectionState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
            Log.i(TAG, "连接耳机状态----" + connectionState);
            if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "链接蓝牙耳机");
                // SCO is opened once the headset profile reports connected; the connecting state
                // below only logs.
                BluetoothUtil.getInstance(CrashApplication.getContext()).openSco(null);
            } else if (connectionState == BluetoothProfile.STATE_CONNECTING) {
                Log.i(TAG, "链接蓝牙耳机中------");
            } else {
                Log.i(TAG, "断开连接耳机");
            }

        }
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            Log.i(TAG, "输出设备中断,重置为外放 播放");
            Log.e("SimpleAudioManager", "任何耳机");
        }
    }


}
