package com.dralero.weixun.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dralero.weixun.log.MyLog;

/**
 * The watermark image tiled over an activity's whole content. The overlay takes no touches or
 * focus, so input goes on to the views beneath. Only one activity shows it at a time.
 */
public class Watermark {
    private static final String TAG = Watermark.class.getCanonicalName();

    private static Watermark mInstance;

    private WatermarkView mWatermarkView;

    private Watermark() {
    }

    public static synchronized Watermark getInstance() {
        if (mInstance == null) {
            mInstance = new Watermark();
        }
        return mInstance;
    }

    /**
     * Main thread only. A second show on the same activity swaps the bitmap in place.
     */
    public void show(Activity activity, Bitmap bitmap) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (mWatermarkView == null || mWatermarkView.getParent() != content) {
            removeView();
            mWatermarkView = new WatermarkView(activity);
            content.addView(mWatermarkView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mWatermarkView.setBitmap(bitmap);
        // Views added later to the content would otherwise cover the watermark.
        mWatermarkView.bringToFront();
        MyLog.i(TAG, "Watermark shown on " + activity.getClass().getSimpleName());
    }

    public void hide(Activity activity) {
        if (mWatermarkView != null && mWatermarkView.getContext() == activity) {
            removeView();
            MyLog.i(TAG, "Watermark hidden on " + activity.getClass().getSimpleName());
        }
    }

    private void removeView() {
        if (mWatermarkView != null) {
            ViewGroup parent = (ViewGroup) mWatermarkView.getParent();
            if (parent != null) {
                parent.removeView(mWatermarkView);
            }
            mWatermarkView = null;
        }
    }

    private static class WatermarkView extends View {
        private final Paint mPaint = new Paint();
        private Bitmap mBitmap;

        WatermarkView(Context context) {
            super(context);
            setClickable(false);
            setFocusable(false);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void setBitmap(Bitmap bitmap) {
            mBitmap = bitmap;
            mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // DesktopView recycles the bitmap before its hide message arrives.
            if (mBitmap == null || mBitmap.isRecycled()) {
                return;
            }
            canvas.drawPaint(mPaint);
        }
    }
}
