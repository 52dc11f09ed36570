/*
 * Static helpers that judge Bluetooth devices from their class-of-device bits. isAudioDevice looks
 * only at the major class and logs how it decided. doesClassMatch guesses whether a class might
 * support one of the profile ids declared here: it first tests a service bit and then falls back
 * to specific device classes or a major-class bit mask. A true result is only a hint drawn from
 * the advertised class.
 */
package com.dralero.weixun.util;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

/**
 * Utility functions for Bluetooth.
 */
public class BtUtil {
    // Bluetooth profile ids.
    public static final int PROFILE_HEADSET = 0;
    public static final int PROFILE_A2DP = 1;
    public static final int PROFILE_OPP = 2;
    public static final int PROFILE_HID = 3;
    public static final int PROFILE_PANU = 4;
    public static final int PROFILE_NAP = 5;
    public static final int PROFILE_A2DP_SINK = 6;


    //用来判断device是否是音频设备
    public static boolean isAudioDevice(BluetoothDevice device) {

        // A null device or a null class returns false before any class bits are read.
        if (device == null || device.getBluetoothClass() == null) {
            Log.i("TAG", "device == null || device.getBluetoothClass()==null");
            return false;
        }

        BluetoothClass bluetoothClass = device.getBluetoothClass();
        if (bluetoothClass == null) {
            Log.i("TAG", "bluetoothClass == null");
            return false;
        }

        Log.i("TAG", "BluetoothClass registerReceiver " +
                "" +
                "bluetoothClass=" + bluetoothClass.getMajorDeviceClass());
        // Only the major class counts, so any audio/video device, such as headphones or a car kit,
        // returns true whatever its minor class or services.
        if (bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO) {
            return true;
        }


        return false;
    }

    /**
     * Check class bits for possible bluetooth profile support. This is a
     * simple heuristic that tries to guess if a device with the given class
     * bits might support specified profile. It is not accurate for all
     * devices.
     *
     * @return True if this device might support specified profile.
     */
    public static boolean doesClassMatch(BluetoothClass deviceClass, int profile) {
        // Each branch tests a service bit first and then the device class; a profile id outside
        // the constants above reaches the final return false.
        if (profile == PROFILE_A2DP) {
            if (deviceClass.hasService(BluetoothClass.Service.AUDIO)) {
                return true;
            }
            // Without the audio service bit, only these four device classes match; HIFI_AUDIO also
            // matches PROFILE_A2DP_SINK below.
            switch (deviceClass.getDeviceClass()) {
                case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
                case BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES:
                case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
                case BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO:
                    return true;
                default:
                    return false;
            }
        } else if (profile == PROFILE_A2DP_SINK) {
            // The sink case looks for the capture service bit instead of audio, and falls back to
            // set-top boxes, hi-fi audio and VCRs.
            if (deviceClass.hasService(BluetoothClass.Service.CAPTURE)) {
                return true;
            }
            switch (deviceClass.getDeviceClass()) {
                case BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX:
                case BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO:
                case BluetoothClass.Device.AUDIO_VIDEO_VCR:
                    return true;
                default:
                    return false;
            }
        } else if (profile == PROFILE_HEADSET) {
            // All headsets also support headset profile.
            if (deviceClass.hasService(BluetoothClass.Service.AUDIO)) {
                return true;
            }
            // Without the audio service bit, only wearable headsets, handsfree units and car audio
            // match.
            int device = deviceClass.getDeviceClass();
            if (device == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET ||
                    device == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE ||
                    device == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO) {
                return true;
            }
            return false;
        } else if (profile == PROFILE_OPP) {
            if (deviceClass.hasService(BluetoothClass.Service.OBJECT_TRANSFER)) {
                return true;
            }
            // Computers and phones of every listed minor class match even without the object
            // transfer service bit.
            switch (deviceClass.getDeviceClass()) {
                case BluetoothClass.Device.COMPUTER_DESKTOP:
                case BluetoothClass.Device.COMPUTER_LAPTOP:
                case BluetoothClass.Device.COMPUTER_SERVER:
                case BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA:
                case BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA:
                case BluetoothClass.Device.COMPUTER_WEARABLE:
                case BluetoothClass.Device.COMPUTER_UNCATEGORIZED:
                case BluetoothClass.Device.PHONE_CELLULAR:
                case BluetoothClass.Device.PHONE_CORDLESS:
                case BluetoothClass.Device.PHONE_ISDN:
                case BluetoothClass.Device.PHONE_SMART:
                case BluetoothClass.Device.PHONE_MODEM_OR_GATEWAY:
                case BluetoothClass.Device.PHONE_UNCATEGORIZED:
                    return true;
                default:
                    return false;
            }
        } else if (profile == PROFILE_HID) {
            // HID has no service-bit test; it checks that the full device class contains every bit
            // of the peripheral major value, e.g. a keyboard class 0x0540 AND 0x0500 gives 0x0500
            // and matches.
            return ((deviceClass.getDeviceClass() & BluetoothClass.Device.Major.PERIPHERAL) ==
                    BluetoothClass.Device.Major.PERIPHERAL);
        } else if (profile == PROFILE_PANU || profile == PROFILE_NAP) {
            if (deviceClass.hasService(BluetoothClass.Service.NETWORKING)) {
                return true;
            }
            // The same bit-containment test is used with the networking major value (0x0300), e.g.
            // a class of 0x0300 ANDed with it gives 0x0300 and matches.
            if ((deviceClass.getDeviceClass() & BluetoothClass.Device.Major.NETWORKING) ==
                    BluetoothClass.Device.Major.NETWORKING) {
                return true;
            }
            return false;
        }
        // Unknown profiles are not matched.
        return false;
    }

}
