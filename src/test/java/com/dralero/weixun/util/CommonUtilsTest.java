/*
 * Checks that CommonUtils.isHardwareDecodeSupported depends on the codec list holding a hardware
 * AVC decoder.
 */
package com.dralero.weixun.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The device checks in CommonUtils. */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {
    /**
     * Builds a 1920×1080 AVC codec with flexible YUV420 color; hardware true marks it
     * hardware-accelerated and false marks it software-only.
     */
    private static MediaCodecInfo avc(String name, boolean encoder, boolean hardware) {
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setIsHardwareAccelerated(hardware).setIsSoftwareOnly(!hardware)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .setIsEncoder(encoder).build())
                .build();
    }

    @Test
    public void onlyAHardwareAvcDecoderMeansHardwareDecoding() {
        // A software decoder plus a hardware encoder must give false, because the hardware encoder
        // does not count.
        ShadowMediaCodecList.addCodec(avc("c2.android.avc.decoder", false, false));
        ShadowMediaCodecList.addCodec(avc("c2.vendor.avc.encoder", true, true));
        assertFalse(CommonUtils.isHardwareDecodeSupported());
        // Clears the codec list so that only the hardware decoder added next is present.
        ShadowMediaCodecList.reset();
        ShadowMediaCodecList.addCodec(avc("c2.vendor.avc.decoder", false, true));
        assertTrue(CommonUtils.isHardwareDecodeSupported());
    }
}
