/*
 * Switches the audio output route through AudioUtils when a wired headset is plugged in or out,
 * when a Bluetooth headset connects or disconnects, or when audio becomes noisy. Each broadcast
 * first refreshes the AudioManager field and calls AudioUtils.getModel before the action is
 * examined.
 */
package com.dralero.weixun.receiver;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import com.dralero.weixun.crash.CrashApplication;
import com.dralero.weixun.util.AudioUtils;

public class HeadsetPlugReceiver extends BroadcastReceiver {
      private static final String TAG = "HeadsetPlugReceiver";
      private AudioManager audioManager ;

      @Override
      public void onReceive(Context context, Intent intent) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            String action = intent.getAction();
            AudioUtils.getModel(context);


            //耳机插入和拔出广播
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                  // The standard plug extra is 0 for unplugged and 1 for plugged, mapping to
                  // speaker and receiver; any other value changes nothing.
                  int state = intent.getIntExtra("state", 0);
                  if (state==0) {
                        AudioUtils.changeToSpeaker(CrashApplication.getContext());
                  } else if(state==1){
                        AudioUtils.changeToReceiver(CrashApplication.getContext());
                  }
            }
            //蓝牙耳机插入和拔出广播
            else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                  // A missing state extra defaults to 0, which is not STATE_CONNECTED, so the
                  // route falls back to the speaker.
                  updateBluetoothIndication(intent.getIntExtra(BluetoothHeadset.EXTRA_STATE,
                          0));
            }
            else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                  // The Handler posts to the looper of the thread running onReceive, and dispose
                  // runs 6000 ms after the broadcast.
                  new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                              AudioUtils.dispose(context,null);
                        }
                  }, 6000);
            }
      }

      /**
       * Any state other than connected, including connecting, routes to the speaker. If this is
       * called before onReceive has set audioManager, it returns without changing the route.
       */
      public void updateBluetoothIndication(int state) {
            if (state == BluetoothHeadset.STATE_CONNECTED) {
                  Log.i(TAG,"BluetoothProfile.STATE_CONNECTED");
                  if (audioManager == null) {
                        return;
                  }
                  AudioUtils.changeToHeadset(CrashApplication.getContext());
            } else {
                  if (audioManager == null) {
                        return;
                  }
                  AudioUtils.changeToSpeaker(CrashApplication.getContext());
            }
      }
}
