/*
 * Checks that PCM the engine hands over on its own thread reaches an AudioTrack and stops reaching
 * it once the track is destroyed. A Robolectric listener records every buffer written to any
 * AudioTrack, along with the track, and the test then checks the order of the writes, the track's
 * format and its state.
 */
package com.dralero.weixun.nativemethod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Audio from the engine: PCM handed to PlatformInterface is played on an AudioTrack. */
@RunWith(RobolectricTestRunner.class)
public class EngineAudioTest {
    /**
     * Filled from whichever thread writes to the track and read on the test thread, so
     * copy-on-write lists are used; tracks.get(0) is the track the first write went to.
     */
    private final List<byte[]> written = new CopyOnWriteArrayList<>();
    private final List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        tracks.add(track);
        // Copies each buffer so that if the writer later reuses the same array, what was recorded
        // does not change.
        written.add(data.clone());
    };

    @After
    public void removeListener() {
        // Audio listeners are registered on ShadowAudioTrack as a whole, so without this removal
        // later tests would keep recording here.
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    /** Calls the engine makes, on an engine thread. */
    private static void engine(Runnable calls) throws InterruptedException {
        Thread t = new Thread(calls, "engine");
        t.start();
        // The join gives up after 5 s without throwing, so an engine call that hangs surfaces as a
        // failed assertion rather than a stuck test.
        t.join(5000);
    }

    @Test
    public void enginePcmIsPlayedUntilTheTrackIsDestroyed() throws Exception {
        ShadowAudioTrack.addAudioDataListener(listener);
        byte[] pcm = {1, 2, 3, 4, 5, 6, 7, 8};
        engine(() -> {
            PlatformInterface.createAudioTrack();
            PlatformInterface.playAudio(pcm);
        });
        long end = System.currentTimeMillis() + 5000;
        // The writes may land after the engine thread has finished, so this polls for up to 5 s
        // until two have been seen.
        while (written.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // The 8 bytes are expected as two writes of 4 bytes each, which is one 16-bit stereo frame
        // per write (2 channels × 2 bytes).
        assertArrayEquals(new byte[] {1, 2, 3, 4}, written.get(0));
        assertArrayEquals(new byte[] {5, 6, 7, 8}, written.get(1));
        AudioTrack track = tracks.get(0);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        assertEquals(48000, track.getSampleRate());
        assertEquals(AudioFormat.CHANNEL_OUT_STEREO, track.getChannelConfiguration());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, track.getAudioFormat());

        engine(() -> {
            PlatformInterface.destroyAudioTrack();
            PlatformInterface.playAudio(pcm);
        });
        // Gives a stray write 200 ms to show up; the count must stay at 2, because playAudio after
        // destroyAudioTrack writes nothing.
        Thread.sleep(200);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        assertEquals(2, written.size());
    }
}
