package com.dralero.weixun.util;

import android.content.Context;
import android.media.AudioManager;

import com.dralero.weixun.log.MyLog;

/**
 * Routes audio output to the speaker, the receiver (a wired headset when one is plugged in) or a
 * Bluetooth headset.
 */
public class AudioUtils {
    private static final String TAG = "WEIXUN-AudioUtils";

    private static AudioManager getAudioManager(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Returns the current audio mode (AudioManager.MODE_*).
     */
    public static int getModel(Context context) {
        int mode = getAudioManager(context).getMode();
        MyLog.i(TAG, "audio mode=" + mode);
        return mode;
    }

    public static void changeToSpeaker(Context context) {
        MyLog.i(TAG, "changeToSpeaker");
        AudioManager audioManager = getAudioManager(context);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);
    }

    public static void changeToReceiver(Context context) {
        MyLog.i(TAG, "changeToReceiver");
        AudioManager audioManager = getAudioManager(context);
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    public static void changeToHeadset(Context context) {
        MyLog.i(TAG, "changeToHeadset");
        AudioManager audioManager = getAudioManager(context);
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * Puts the audio mode and speakerphone back to normal and gives up the audio focus held for
     * listener (null: focus requested without a listener).
     */
    public static void dispose(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        MyLog.i(TAG, "dispose");
        AudioManager audioManager = getAudioManager(context);
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.abandonAudioFocus(listener);
    }
}
