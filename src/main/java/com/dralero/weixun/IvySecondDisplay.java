/*
 * Shows a SecondDisplayView on an external Display as a Presentation owned by the main activity.
 * The constructor works out the display's physical size in millimetres from its pixel metrics.
 * onCreate inflates the layout and resolves the view. Key events, desktop view binding, window
 * size and the pointer icon all go to that view, and fall back to defaults while it is still null.
 */
package com.dralero.weixun;

import android.app.Activity;
import android.app.Presentation;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;
import android.view.Display;
import android.view.KeyEvent;
import android.view.PointerIcon;

import com.dralero.weixun.bean.GlobalSetting;
import com.dralero.weixun.component.DesktopView;
import com.dralero.weixun.component.SecondDisplayView;
import com.dralero.weixun.log.MyLog;

public class IvySecondDisplay extends Presentation
{
	public static final String TAG = "CSecondDisplay";

	private IvyMainAvtivity m_Activity = null;

    private GlobalSetting m_bGlobalSetting=null;
    private SizeF m_PhysicalSize = null;

	private SecondDisplayView m_SecondView = null;

	/**
	 * 构造函数
	 * @param context       上下文
	 * @param display       哪个显示设备
	 */
	public IvySecondDisplay(Activity context, Display display) { 
		super(context, display, 0);
		// The owning Activity must be IvyMainAvtivity; any other type fails this cast with
		// ClassCastException.
		m_Activity = (IvyMainAvtivity)context;

		// 初始化物理区域大小，并转换为毫米
		final DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		Log.e("CommonUtils", String.format("sec screan sz(%d %d) dpi sz (%f %f) \r\n", metrics.widthPixels, metrics.heightPixels, metrics.xdpi, metrics.ydpi));
		float xdpi = metrics.xdpi;
		float ydpi = metrics.ydpi;
		float scrWidth = metrics.widthPixels;
		// 物理大小（英寸）
		double widthPhysic = scrWidth / xdpi;
		// Inches are pixels divided by dpi and are then multiplied by 25.4. For example, 1920
		// pixels at 160 dpi gives 12 inches, or 304.8 mm.
		double heightPhysic = metrics.heightPixels / ydpi;
		// 大小（毫米）
		m_PhysicalSize = new SizeF((float) widthPhysic * 25.4F, (float) heightPhysic * 25.4F);
    }

	/**
	 * 加载布局并初始化界面
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ivyseconddisplay);

		// Lookup has to follow setContentView; before onCreate the field stays null, and every
		// delegating method falls back.
		m_SecondView = (SecondDisplayView) findViewById(R.id.secondDisplayView); 
        m_bGlobalSetting=GlobalSetting.getInstance(m_Activity);
	}

	@Override
	protected void onStart() {
		super.onStart();
		MyLog.e(TAG, "onResume...");
	}

	/**
	 * 按键监听
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Once the view exists, its return value decides whether the key is consumed, and super is
		// not called.
		if (m_SecondView != null) {
			return m_SecondView.onKeyUp(keyCode, event);
		}
		
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * 按键按下监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)   
	{
		Log.e(TAG, "second display key down --- \r\n");
		if (m_SecondView != null) {
			return m_SecondView.onKeyDown(keyCode, event);
		}

		//（back）键，直接消费掉
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void dismiss() {
		Log.e(TAG, "dismiss ------- \r\n");
		super.dismiss();
	}

	@Override
	public void onStop() {
		Log.e(TAG, "on stop --- ");
		super.onStop();
	}

	public void ReleaseDesktopView(DesktopView desktopView)
	{
		Log.e(TAG, "ReleaseDesktopView ----- \r\n");

		if (m_SecondView != null)
			m_SecondView.ReleaseDesktopView(desktopView);
	}

	public void ShowDesktopView(DesktopView desktopView)
	{
		Log.e(TAG, "ShowDesktopView ----- \r\n");

		if (m_SecondView != null)
		{
			m_SecondView.SetDesktopView(desktopView);
		}
	}

	public void onSaveInstanceState(Bundle outState)
	{
	}

	public void onViewStateRestored(Bundle savedInstanceState)
	{
	}

	public Size GetWindowSize()
	{
		if (m_SecondView != null)
		{
			// Before the view has been laid out, both dimensions are 0; before onCreate, the
			// result is null.
			return new Size(m_SecondView.getWidth(), m_SecondView.getHeight());
		}
		else return null;
	}

	public SizeF GetPhysicalSize()
	{
		return m_PhysicalSize;
	}

	public void setPointerBitmap(Bitmap picture,int x_hot,int y_hot) {
		if(m_SecondView!=null){
			// PointerIcon.create needs API level 24, so on older devices the call has no effect.
			// The hot spot must lie inside the bitmap, or create throws IllegalArgumentException.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
				m_SecondView.setPointerIcon(PointerIcon.create(picture,x_hot,y_hot));
			}
		}
	}
}
