/*
 * Drives the main screen's audio-route receivers with system broadcasts and the engine's SCO
 * calls, then reads back the AudioManager's mode and its speakerphone and SCO flags. Each test
 * starts from a freshly launched main screen and closes it afterwards. A broadcast is always
 * followed by a driver step, so the receiver has run before anything is asserted.
 */
package com.dralero.weixun.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.dralero.weixun.AppDriver;
import com.dralero.weixun.IvyMainAvtivity;
import com.dralero.weixun.Portal;
import com.dralero.weixun.activity.MainActivity;
import com.dralero.weixun.nativemethod.PlatformInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Bluetooth SCO and the headset: the receivers the main screen registers, and the engine's SCO calls. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothHeadsetTest {
    /**
     * The app's own AudioManager, which is the object the receivers change, so the asserts see
     * their effect.
     */
    private final AudioManager audio = (AudioManager) AppDriver.app().getSystemService(Context.AUDIO_SERVICE);
    private AppDriver driver;

    @After
    public void closeActivities() {
        // Closes every activity so the next test's launch starts fresh and the receivers from this
        // one are gone.
        AppDriver.closeAll();
    }

    @Before
    public void startApp() throws Exception {
        // The launch needs a server URL, and the receivers exist only once the activity that
        // follows the main screen is up, waited for for up to 30 s.
        AppDriver.saveServerUrl(Portal.url());
        driver = new AppDriver();
        driver.launch(MainActivity.class, new Intent(AppDriver.app(), MainActivity.class));
        driver.waitFor(IvyMainAvtivity.class, 30000);
    }

    private void broadcast(String action, String extra, int value) {
        AppDriver.app().sendBroadcast(new Intent(action).putExtra(extra, value));
        // Runs the posted work so the receiver has handled the intent before the caller asserts.
        driver.step();
    }

    @Test
    public void headsetSwitchesTheRouteAndBecomingNoisyFreesIt() {
        // A plugged headset (state 1) moves the audio to communication mode with the speaker off,
        // and unplugging (state 0) restores normal mode with the speaker on.
        broadcast(Intent.ACTION_HEADSET_PLUG, "state", 1);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());

        broadcast(Intent.ACTION_HEADSET_PLUG, "state", 0);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());

        // A Bluetooth headset connecting turns the speaker off the same way, and disconnecting
        // turns it back on.
        broadcast(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);
        assertFalse(audio.isSpeakerphoneOn());
        broadcast(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(audio.isSpeakerphoneOn());

        broadcast(AudioManager.ACTION_AUDIO_BECOMING_NOISY, "none", 0);
        // The paused main-looper clock is advanced by hand: at 5900 ms the speaker is still on,
        // and after 100 ms more (6000 ms in all) it is off with the mode normal, so the noisy
        // event acts after 6 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5900));
        assertTrue(audio.isSpeakerphoneOn());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void engineOpensScoWhenA2dpIsOnAndClosesIt() {
        // Without A2DP on, opening SCO leaves the mode normal.
        PlatformInterface.jniCallOpenSco("");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        audio.setBluetoothA2dpOn(true);
        // With A2DP on, the mode switches at once, while isBluetoothScoOn becomes true only after
        // the SCO-connected broadcast.
        PlatformInterface.jniCallOpenSco("");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(PlatformInterface.isRunBluetoothRun);
        broadcast(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED, AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED);
        assertTrue(audio.isBluetoothScoOn());

        // Closing undoes all three: SCO off, mode normal and the run flag cleared.
        PlatformInterface.jniCallCloseSco("");
        assertFalse(audio.isBluetoothScoOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(PlatformInterface.isRunBluetoothRun);
    }
}
