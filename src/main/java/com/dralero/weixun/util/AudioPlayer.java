/*
 * Plays streamed 16-bit stereo PCM at 48 kHz through one shared AudioTrack, held by a single
 * instance built when the class loads. Callers hand buffers to playAudio, which queues them; a
 * background thread drains the queue and writes to the track, waiting on the class monitor while
 * the queue is empty. The expected order is createAudioTrack, then startPlay, then playAudio
 * calls, and finally destroyAudioTrack to stop the thread and release the track. One lock guards
 * every use of the track, so a write never meets a released one.
 */
package com.dralero.weixun.util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AudioPlayer {

    private static final int SAMPLE_RATE = 48000;

    /**
     * 实例对象
     */
    private static AudioPlayer mInstance = new AudioPlayer();

    private AudioTrack mAudioTrack = null;

    private final Lock mAudioTrackLock = new ReentrantLock();

    private ConcurrentLinkedQueue<byte[]> mAudioQueue = null;

    private Thread mPlayThread = null;

    private volatile boolean mIsPlaying = false;

    private AudioPlayer() {
        mAudioQueue = new ConcurrentLinkedQueue<>();
    }

    public static AudioPlayer getInstance() {
        return mInstance;
    }

    public void createAudioTrack() {
        mAudioTrackLock.lock();
        // The track streams with a 15360-byte buffer, so write blocks until the track has room.
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                15360, AudioTrack.MODE_STREAM);
        mAudioTrack.setPlaybackRate(SAMPLE_RATE);
        mAudioTrackLock.unlock();
    }

    public void startPlay() {
        mAudioTrackLock.lock();
        mAudioQueue.clear();
        mIsPlaying = true;
        // The thread is built once per start/destroy cycle; destroyAudioTrack sets it back to null
        // so the next startPlay creates a fresh one.
        if (mPlayThread == null) {
            createPlayThread();
            mPlayThread.start();
        }
        if (mAudioTrack != null) {
            mAudioTrack.play();
        }
        mAudioTrackLock.unlock();
    }

    public void playAudio(byte[] pcmBuffer) {
        if (pcmBuffer == null || pcmBuffer.length == 0) {
            return;
        }
        // Splits the buffer into its first and second halves and queues them in that order; for an
        // odd length the last byte is dropped, e.g. 7 bytes gives two 3-byte arrays.
        byte[] leftTrack = new byte[pcmBuffer.length / 2];
        byte[] rightTrack = new byte[pcmBuffer.length / 2];

        System.arraycopy(pcmBuffer, 0, leftTrack, 0, pcmBuffer.length / 2);
        System.arraycopy(pcmBuffer, pcmBuffer.length / 2, rightTrack, 0, pcmBuffer.length / 2);

        mAudioQueue.add(leftTrack);
        mAudioQueue.add(rightTrack);

        synchronized (AudioPlayer.class) {
            AudioPlayer.class.notify();
        }
    }


    public void destroyAudioTrack() {
        mIsPlaying = false;
        if (mPlayThread != null) {
            synchronized (AudioPlayer.class) {
                AudioPlayer.class.notify();
            }
            // Wait for the old thread to leave, so that a quick startPlay cannot revive it.
            try {
                mPlayThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mPlayThread = null;
        }
        mAudioTrackLock.lock();
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
        mAudioTrackLock.unlock();
    }


    private void createPlayThread() {
        mPlayThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mIsPlaying) {
                    byte[] audioData = null;
                    // Polls again while more than one entry remains, so a backlog is cut down:
                    // with 4 queued, three polls leave one, the third item is written and the
                    // fourth waits for the next pass.
                    do {
                        audioData = mAudioQueue.poll();
                        //队列积压则丢帧
                    } while (mAudioQueue.size() > 1);

                    if (null == audioData) {
                        synchronized (AudioPlayer.class) {
                            try {
                                // The timeout lets the loop recheck mIsPlaying even when no notify
                                // arrives.
                                AudioPlayer.class.wait(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        continue;
                    }
                    mAudioTrackLock.lock();
                    if (audioData != null && mAudioTrack != null) {
                        mAudioTrack.write(audioData, 0, audioData.length);
                    }
                    mAudioTrackLock.unlock();
                }
            }
        });
    }
}
