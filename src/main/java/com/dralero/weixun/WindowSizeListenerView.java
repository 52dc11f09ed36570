/*
 * ImageView subclass that acts as a size probe: each time its size changes, it forwards the new
 * width and height to its context when that context is an IvyMainAvtivity.
 */
package com.dralero.weixun;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dralero.weixun.log.MyLog;

public class WindowSizeListenerView extends ImageView
{
	public WindowSizeListenerView(Context context) {
		super(context);
	}
	public WindowSizeListenerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public WindowSizeListenerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	// Reports the new size to the hosting IvyMainAvtivity
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		MyLog.e("Window Size Listener", "Size Change");
		Context context = this.getContext();
		// A context of any other type, such as a wrapper around the activity, is ignored and
		// nothing is reported.
		if (context != null && (context instanceof IvyMainAvtivity)) {
			MyLog.e("Window Size Listener", "IvyMainAvtivity is parent");
			IvyMainAvtivity activity = (IvyMainAvtivity)context;
			MyLog.e("Window Size Listener", String.format("new size %d %d", w, h));
			activity.SizeChange(w, h);
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}
}
