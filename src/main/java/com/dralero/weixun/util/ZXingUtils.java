package com.dralero.weixun.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.dralero.weixun.log.MyLog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

public class ZXingUtils {
    private static final String TAG = ZXingUtils.class.getCanonicalName();

    /**
     * Encodes content as a black-on-white QR code of width x height pixels with the logo drawable
     * drawn over its middle fifth. Level H error correction keeps the code readable under the
     * logo. Returns null when the content cannot be encoded.
     */
    public static Bitmap createQRImageWithLogo(String content, int width, int height, Resources res, int logoResId) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.MARGIN, 1);

        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException | IllegalArgumentException e) {
            MyLog.e(TAG, "Create QR code failed.", e);
            return null;
        }

        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        // A Drawable rather than a decoded bitmap, so a vector or XML logo draws as well.
        Drawable logo = res.getDrawable(logoResId, null);
        int logoWidth = width / 5;
        int logoHeight = height / 5;
        int left = (width - logoWidth) / 2;
        int top = (height - logoHeight) / 2;
        logo.setBounds(left, top, left + logoWidth, top + logoHeight);
        logo.draw(new Canvas(bitmap));
        return bitmap;
    }
}
