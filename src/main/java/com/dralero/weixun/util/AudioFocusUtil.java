/*
 * Lazily created singleton that requests and abandons transient audio focus for media playback.
 * The constructor fetches the AudioManager from the application context. onCreate builds a
 * listener that takes no action, plus media attributes on API 21 and later and an
 * AudioFocusRequest on API 26 and later. requestAudioFocus and abandonAudioFocus then use that
 * request, or on older APIs the listener with STREAM_MUSIC.
 */
package com.dralero.weixun.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.dralero.weixun.crash.CrashApplication;

public class AudioFocusUtil {

    private AudioManager mAudioManager;

    private static AudioFocusUtil mAudioFocusUtil;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the singleton, so the
     * first getInstance call needs a looper thread; on API 26 and later, focus callbacks are
     * delivered there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    private AudioAttributes mAttribute;

    private AudioManager.OnAudioFocusChangeListener mListener;
    private AudioFocusRequest mFocusRequest;

    private AudioFocusUtil() {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) CrashApplication.getContext()
                    .getSystemService(Context.AUDIO_SERVICE);
        }
        onCreate();
    }

    public static AudioFocusUtil getInstance(Context context) {
        if (mAudioFocusUtil == null) {
            mAudioFocusUtil = new AudioFocusUtil();
        }
        return mAudioFocusUtil;
    }


    protected void onCreate() {
        mAudioManager = (AudioManager) CrashApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        mListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {

            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mAttribute = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Delayed gain is accepted, so on API 26 and later the system may grant focus
            // afterward, through the listener.
            mFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setWillPauseWhenDucked(true)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(mListener, mHandler)
                    .setAudioAttributes(mAttribute)
                    .build();
        }
    }


    public void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mAudioManager.requestAudioFocus(mFocusRequest);
        } else {
            mAudioManager.requestAudioFocus(mListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    public void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Abandoning passes the same request object that requesting used, or below API 26 the
            // same listener.
            mAudioManager.abandonAudioFocusRequest(mFocusRequest);
        } else {
            mAudioManager.abandonAudioFocus(mListener);
        }
    }
}
