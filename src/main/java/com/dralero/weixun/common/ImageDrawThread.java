package com.dralero.weixun.common;

import android.view.SurfaceHolder;

/**
 * Thread that locks the canvas of the given holder when run.
 */
public class ImageDrawThread  extends  Thread {
    private SurfaceHolder holder;

    public ImageDrawThread(SurfaceHolder holder){
        this.holder = holder;
    }

    @Override
    public void run(){
        holder.lockCanvas();
    }

}
