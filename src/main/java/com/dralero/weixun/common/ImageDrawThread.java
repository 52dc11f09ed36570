package com.dralero.weixun.common;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Thread that locks the canvas of the given holder when run, and posts it back.
 */
public class ImageDrawThread  extends  Thread {
    private SurfaceHolder holder;

    public ImageDrawThread(SurfaceHolder holder){
        this.holder = holder;
    }

    @Override
    public void run(){
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            holder.unlockCanvasAndPost(canvas);
        }
    }

}
