/*
 * A SurfaceView whose background thread repaints roughly every 30 ms with a frame copied from an
 * attached DesktopView, or with a bundled background bitmap stretched to the view when no frame is
 * available. Key, touch, hover and generic-motion input is forwarded to the attached DesktopView.
 * m_DesktopLocker guards m_DesktopView between the draw thread and UI-thread callers, and
 * SetDesktopView and ReleaseDesktopView swap it under that same lock. surfaceCreated starts the
 * draw thread, and surfaceDestroyed interrupts it and waits for it to end.
 */
package com.dralero.weixun.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.dralero.weixun.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SecondDisplayView extends SurfaceView
	implements View.OnHoverListener ,View.OnTouchListener, SurfaceHolder.Callback{
	private final String TAG = "SecondDisplayView";
	private Bitmap  m_Background = null;
	/**
	 * Sleep between frames in milliseconds, which caps the loop at about 33 frames per second.
	 */
	private static final long DRAWIMAGE_UPDATE_TIME = 30;
	private Thread m_DrawDisplayThread = null;
	private DesktopView m_DesktopView = null;
	private Bitmap m_DesktopImage = null;
	/**
	 * Every read or write of m_DesktopView in this class happens while this lock is held, so the
	 * draw thread never sees the view detached partway through a frame.
	 */
	private final Lock m_DesktopLocker = new ReentrantLock();

	public SecondDisplayView(Context context) {
		super(context);
		init(null, 0);
	}


	public SecondDisplayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}


	public SecondDisplayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	/**
	 * Registers the surface callbacks so the draw thread follows the surface lifetime, makes the
	 * surface transparent, and decodes the fallback background once; an IOException on close is
	 * rethrown unchecked.
	 */
	private void init(AttributeSet attrs, int defStyle) {
		final SurfaceHolder holder = getHolder();
		
		if(null != holder){
			holder.addCallback(this);
			holder.setFormat(PixelFormat.TRANSPARENT);
		}
		
		InputStream fis = getResources().openRawResource(R.drawable.centermbackground);
		if(null != fis){
			m_Background = BitmapFactory.decodeStream(fis);
			
			try{
				fis.close();
			}catch(IOException e){
				throw new RuntimeException(e);
			}
		}

		setOnTouchListener(this);
		setOnHoverListener(this);
	}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		Log.e(TAG, "surface created -- \r\n");
		// Each surface creation starts a new thread, and the holder is captured for the whole life
		// of that thread.
		m_DrawDisplayThread = new Thread(new Runnable(){
			@Override
			public void run() {
				SurfaceDrawThread(holder);
			}
		});
		
		m_DrawDisplayThread.start();
	}
	
	// Redraws the surface periodically until the thread is interrupted
	void SurfaceDrawThread(SurfaceHolder holder){
		while(!Thread.interrupted())
		{
			Canvas canvas = null;
			// Above API 28 a hardware-accelerated canvas is locked; older releases get a software
			// canvas.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
				canvas = holder.lockHardwareCanvas();
			}else{
				canvas = holder.lockCanvas();
			}
			
			// When no desktop frame was drawn, the background is stretched over the whole view,
			// for example an 800x600 bitmap onto a 1920x1080 view.
			if(!DrawDesktopImage(canvas))
			{
				if(null != m_Background){
					Rect src = new Rect();
					src.set(0, 0, m_Background.getWidth(), m_Background.getHeight());
					Rect dst = new Rect();
					dst.set(0, 0, getWidth(), getHeight() );
					
					canvas.drawBitmap(m_Background, src, dst, null);
				}
			}

			
			// Posting after every lock releases the surface so that the next lock call can
			// succeed.
			holder.unlockCanvasAndPost(canvas);
			try {
				Thread.sleep(DRAWIMAGE_UPDATE_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
		}
	}
	
	/**
	 * Runs with m_DesktopLocker held and m_DesktopView non-null, and holds the DesktopView's own
	 * lock around the size query and the copy. A zero area frees the bitmap and returns false;
	 * otherwise a w by h ARGB_8888 bitmap is filled and the result of GetSecondViewImage is
	 * returned.
	 */
	private boolean GetDesktopImage(){
		boolean bFill = false;
		m_DesktopView.LockIvyInstance();
		int w = m_DesktopView.GetSecondViewWidth();
		int h = m_DesktopView.GetSecondViewHeight();
		bFill = true;
		if(w*h == 0)
		{
			if(null != m_DesktopImage)
			{
				m_DesktopImage.recycle();
				m_DesktopImage = null;
			}
			bFill = false;
		}else{
			if(m_DesktopImage == null)
			{
				m_DesktopImage= Bitmap.createBitmap(
						w, h, Bitmap.Config.ARGB_8888);
				// Marks the bitmap opaque so drawing it does not blend with what lies underneath.
				m_DesktopImage.setHasAlpha(false);
			}else{
				// A bitmap whose size no longer matches is recycled before a new one replaces it.
				if( m_DesktopImage.getWidth() != w ||
						m_DesktopImage.getHeight() != h)
				{
					m_DesktopImage.recycle();
					m_DesktopImage = null;
				}
				m_DesktopImage= Bitmap.createBitmap(
						w, h, Bitmap.Config.ARGB_8888);
				m_DesktopImage.setHasAlpha(false);
			}

			int[] extraParams = new int[4];
			bFill = m_DesktopView.GetSecondViewImage(m_DesktopImage, true, extraParams);
		}

		m_DesktopView.UnlockIvyInstance();
		
		return bFill;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e(TAG, "second view key down --- \r\n");
		boolean bHandle = false;
		// Key events go to the attached DesktopView, or to the default SurfaceView handling when
		// none is attached.
		m_DesktopLocker.lock();
		if(null != m_DesktopView)
		{
			bHandle = m_DesktopView.onKeyDown(keyCode, event);
		}else{
			bHandle = super.onKeyDown(keyCode, event);
		}
		m_DesktopLocker.unlock();


		
		return bHandle;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.e(TAG, "second view key up --- \r\n");
		boolean bHandle = false;
		m_DesktopLocker.lock();
		if(null != m_DesktopView)
		{
			bHandle = m_DesktopView.onKeyUp(keyCode, event);
		}else{
			bHandle = super.onKeyUp(keyCode, event);
		}
		m_DesktopLocker.unlock();

		return bHandle;
	}
	


  /**
   * Returns true only when a desktop frame was fetched and drawn. The source rectangle is clipped
   * to the smaller of the bitmap and the view, and the destination fills the view: a 2000x1200
   * frame on a 1920x1080 view copies its top-left 1920x1080 unscaled, while a 1280x720 frame is
   * stretched to fill the view.
   */
  @SuppressLint("WrongThread")
	private boolean DrawDesktopImage(Canvas canvas){
		boolean bDrawDesktopImage = false;
		m_DesktopLocker.lock();
		if(null != m_DesktopView){
			if(GetDesktopImage() && null != m_DesktopImage)
			{
				Rect dst = new Rect();
				dst.left = 0;
				dst.top = 0;
				dst.right = getWidth();
				dst.bottom = getHeight();

				Rect src = new Rect();
				src.left = 0;
				src.top = 0;
				src.right = Math.min(m_DesktopImage.getWidth(), getWidth());
				src.bottom = Math.min(m_DesktopImage.getHeight(), getHeight());
				canvas.drawBitmap(m_DesktopImage, src, dst, null);
				bDrawDesktopImage = true;
			}
		}
		m_DesktopLocker.unlock();
		
		return bDrawDesktopImage;
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.e(TAG, String.format("surface changed %d %d %d \r\n", format, width, height));
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.e(TAG, "surface destoryed ----- \r\n");
		// Interrupts the loop, then waits up to one second for it to finish; after the timeout the
		// field is cleared even if the thread is still running.
		if(null != m_DrawDisplayThread){
			m_DrawDisplayThread.interrupt();
			try {
				m_DrawDisplayThread.join(1000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			m_DrawDisplayThread = null;
		}
	}

	/**
	 * A null argument detaches unconditionally; otherwise only the view currently attached is
	 * detached, so releasing an older view leaves a newer one in place.
	 */
	public void ReleaseDesktopView(DesktopView desktopView) {
		m_DesktopLocker.lock();
		if(desktopView == null)
		{
			m_DesktopView = null;
		}else{
			if(m_DesktopView == desktopView) {
				m_DesktopView = null;
			}
		}
		m_DesktopLocker.unlock();
	}

	public void SetDesktopView(DesktopView desktopView ) {
		m_DesktopLocker.lock();
		Log.e(TAG, "SetDesktopView " + desktopView);
		m_DesktopView = desktopView;
		m_DesktopLocker.unlock();
	}

	@Override
	public boolean onHover(View view, MotionEvent event) {
		boolean ret = false;
		m_DesktopLocker.lock();
		if(null != m_DesktopView) {
			m_DesktopView.onSecondViewHover(event);
			ret = true;
		}
		m_DesktopLocker.unlock();
		return ret;
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		m_DesktopLocker.lock();
		if(null != m_DesktopView){
			m_DesktopView.OnSecondViewGenericMotion(event);
		}
		m_DesktopLocker.unlock();

		// The event also goes to the default handling, and that result is what is returned.
		return super.onGenericMotionEvent(event);
	}
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean ret = false;
		m_DesktopLocker.lock();
		if(null != m_DesktopView) {
			m_DesktopView.OnSecondViewTouch(event);
			ret = true;
		}
		m_DesktopLocker.unlock();
		return ret;
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent event){
		// Cancel events are consumed without being forwarded. Other events are consumed when a
		// DesktopView is attached; otherwise normal dispatch applies.
		if(event.getAction() == MotionEvent.ACTION_CANCEL) return true;
		if(this.onTouch(null, event)) return true;
		
		return super.dispatchTouchEvent(event);
	}
}
