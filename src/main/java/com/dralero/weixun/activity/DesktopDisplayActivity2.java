/*
 * Shows a remote desktop session with a draggable toolbar laid over it. onCreate binds the views,
 * reads the "params" string list from the launching intent, sizes the toolbar from the real screen
 * metrics and registers the activity in CrashApplication.activityMap. On each onResume the
 * DesktopView is asked to start its client with those params; if that returns true, a loading bar
 * appears and a polling thread reports connection status through the MyHandler. Toolbar buttons
 * act on ACTION_DOWN, and dragging the drag button slides it inside the toolbar or, past the
 * toolbar's edges, moves the whole toolbar by changing its start margin.
 */
package com.dralero.weixun.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralero.weixun.R;
import com.dralero.weixun.common.ConstDefined;
import com.dralero.weixun.common.DesktopDisplay;
import com.dralero.weixun.common.KeyBoardUtils;
import com.dralero.weixun.component.DesktopView;
import com.dralero.weixun.crash.CrashApplication;
import com.dralero.weixun.handler.MyHandler;
import com.dralero.weixun.nativemethod.PlatformInterface;
import com.dralero.weixun.util.DisplayUtil;

import java.util.List;

/**
 * 
* @ClassName: DesktopDisplayActivity2
* @Description: 显示桌面时的Activity
*
 */
public class DesktopDisplayActivity2 extends Activity implements OnClickListener, OnTouchListener {

	/**
	 * The same canonical name is also the key used for this activity in
	 * CrashApplication.activityMap.
	 */
	private static final String TAG = DesktopDisplayActivity2.class.getCanonicalName();
	
	/**
	 * Label size in dp, converted in initTipBarView and applied as sp to the three toolbar labels.
	 */
	private static int DEFAULT_SIZE = 6;
	
	// 桌面view
	private DesktopView desktopView = null;
	// 提示控件的layout
	private LinearLayout tipViewLayout = null;	
	/**
	 * Toolbar FrameLayout params, shared by initTipBarView, dragBtnClick and drag moves; its
	 * width, height and start margin are changed in place and then reapplied with setLayoutParams.
	 */
	private FrameLayout.LayoutParams layoutParams = null;
	// 标题栏的layout
	private LinearLayout titleLayout = null;
	// 当前右边远程桌面layout
	private FrameLayout curDesktopLayout = null;
	// 三键layout
	private FrameLayout threeKeyLayout = null;
	// 断开连接的layout
	private FrameLayout disconnectLayout = null;
	// 弹出键盘的layout
	private FrameLayout keyboardLayout = null;
	// 三键的文本
	private TextView threeKeyText = null;
	// 断开连接的文本
	private TextView disconnectText = null;
	// 键盘的文本
	private TextView keyboardText = null;	
	// 拖拽的按钮
	private ImageView dragImgBtn = null;
	// 当前右边远程桌面文本
	private TextView m_CurRemoteDesktopTxt = null;
	
	/**
	 * Used as the toolbar title text and inserted into the connecting and success messages.
	 */
	private String m_curTitle = null;
	private String m_curDesktopId = null;
	
	/**
	 * Full display size, filled once in initTipBarView; every toolbar size and every drag limit is
	 * derived from it.
	 */
	private DisplayMetrics metrics = null;
	
	private WindowManager wm = null;
	
	private ViewGroup.LayoutParams imgBtnParams = null;
	
	// 拖拽的按钮的layout
	private LinearLayout imgBtnLayout = null;
	// 拖拽的按钮的layout的参数
	private LinearLayout.LayoutParams imgBtnLayoutParam = null;
	
	// 用于标记是否按下了拖动按钮（按下时移动事件才允许移动拖动按钮和工具栏）
	private boolean isKeyDown = false;
	// 按钮的上一次x坐标
	private int lastX = 0;
	// 拖拽的按钮的位置
	private int[] imgBtnLocation = new int[2];
	// 工具栏的位置
	private int[] tipViewLocation = new int[2];
	// 拖拽按钮的位置的标志值，0为默认，3为左边，5为右边
	private int btnGravity = 0;
	
	// 启动的参数
	private List<String> m_StartParams = null;
	// 等待的进度条
	private LinearLayout mLoginLoadingBar = null;
	// 进度条上显示的文字
	private TextView mLoadingText = null;
	
	// 线程与主线程交互的handler
	private MyHandler handler = new MyHandler(this);
	
	// 用于存放桌面状态的int数组
	private int[] statusArray = new int[2];
	
	// 键盘输入法
	private KeyBoardUtils m_KeyBoardUtils = null;

	/**
	 * setContentView must run before any findViewById, and the params must be read here because
	 * onResume passes them to startIvyClient.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "DesktopDisplayActivity onCreate");				
		setContentView(R.layout.desktop_activity);
				
		desktopView = (DesktopView) findViewById(R.id.desktop_surface);
		
		mLoginLoadingBar = (LinearLayout)findViewById(R.id.login_loading_bar);		
		mLoadingText = (TextView)findViewById(R.id.loading_text);
		
		wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		
		// May be null when the intent has no "params" extra; it is passed on unchanged.
		m_StartParams = getIntent().getStringArrayListExtra("params");
		
		m_KeyBoardUtils = new KeyBoardUtils(this);
		
		initTipBarView();
		
		// Registered under the canonical class name. finishActivity and onDestroy remove the same key.
		CrashApplication.activityMap.put(DesktopDisplayActivity2.class.getCanonicalName(), DesktopDisplayActivity2.this);
	}
	
	@Override
	protected void onResume() {
		Log.e(TAG, "onResume...");		
		if(desktopView != null)
		{
			// Called on every resume, not only the first, and the loading bar is shown only when
			// this returns true.
			if(desktopView.startIvyClient(m_StartParams))
			{
				connectLoading();
			}
		}
		super.onResume();
	}
	
	/**
	 * 
	* @Title: initTipBarView
	* @Description: 初始化提示工具栏布局
	* @return void
	 */
	private void initTipBarView() {
		titleLayout = (LinearLayout)findViewById(R.id.title_layout);
		curDesktopLayout = (FrameLayout)findViewById(R.id.cur_remote_desktop_btn);
		threeKeyLayout = (FrameLayout)findViewById(R.id.three_key_btn);
		disconnectLayout = (FrameLayout)findViewById(R.id.disconnect_btn);
		keyboardLayout = (FrameLayout)findViewById(R.id.keyboard_btn);
		
		threeKeyText = (TextView)findViewById(R.id.three_key_txt);
		disconnectText = (TextView)findViewById(R.id.disconnect_txt);
		keyboardText = (TextView)findViewById(R.id.keyboard_txt);
		
		m_CurRemoteDesktopTxt = (TextView)findViewById(R.id.cur_remote_desktop_txt);
		m_CurRemoteDesktopTxt.setText(m_curTitle);
		m_CurRemoteDesktopTxt.setTag(m_curDesktopId);
		
		tipViewLayout = (LinearLayout)findViewById(R.id.tip_view_layout);
		layoutParams = (FrameLayout.LayoutParams)tipViewLayout.getLayoutParams();
		
		metrics = new DisplayMetrics();
		// getRealMetrics reports the whole physical display, including areas taken by system bars.
		getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		if (null == metrics) {
			this.metrics = new DisplayMetrics();
	        Display display = wm.getDefaultDisplay();
	        display.getRealMetrics(metrics);
		}
		
		// Converts DEFAULT_SIZE through DisplayUtil.dip2px and then px2sp; the same result is
		// applied to all three labels.
		int textSize = DisplayUtil.px2sp(this, 
                DisplayUtil.dip2px(this, DEFAULT_SIZE));
        threeKeyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize); 
        disconnectText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize); 
        keyboardText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize); 
		
		// Integer division happens first: a width of 1080 gives 1080/18=60, times 3 = 180; a width
		// of 1000 gives 55*3 = 165.
		layoutParams.width = metrics.widthPixels / 18 * 3;
		
		// A visible title bar gets 10% of the height (1920 gives 192); a hidden one gets 7/400
		// (1920*7/400 = 33). An INVISIBLE title leaves the height unchanged.
		if (titleLayout.getVisibility() == LinearLayout.VISIBLE) {
			layoutParams.height = metrics.heightPixels * 10 / 100;
		} else if (titleLayout.getVisibility() == LinearLayout.GONE) {
			layoutParams.height = metrics.heightPixels * 7 / 400;
		}
		Log.e(TAG, "Density: " + metrics.density + "; ScaledDensity: " + metrics.scaledDensity);
		tipViewLayout.setLayoutParams(layoutParams);
		
		dragImgBtn = (ImageView)findViewById(R.id.title_drag_btn);
		imgBtnParams = dragImgBtn.getLayoutParams();
		// The drag button is one fifteenth of the screen width, for example 1080/15 = 72 px.
		imgBtnParams.width = metrics.widthPixels / 15;
		dragImgBtn.setLayoutParams(imgBtnParams);
		
		imgBtnLayout = (LinearLayout)findViewById(R.id.title_drag_btn_layout);
		imgBtnLayoutParam = (LinearLayout.LayoutParams)imgBtnLayout.getLayoutParams();		
		
		// onTouch returns false for this button, so the touch is not consumed and the click
		// listener still fires on a tap to toggle the title bar.
		dragImgBtn.setOnClickListener(this);
		dragImgBtn.setOnTouchListener(this);
		
		// onTouch returns true for these four views, consuming the event, and each acts on
		// ACTION_DOWN.
		curDesktopLayout.setOnTouchListener(this);
		threeKeyLayout.setOnTouchListener(this);
		disconnectLayout.setOnTouchListener(this);
		keyboardLayout.setOnTouchListener(this);
		
		// Moves the toolbar to the end of its parent's child order so it draws above the desktop
		// surface.
		tipViewLayout.bringToFront();
		
		tipViewLayout.getRootView().setBackgroundResource(R.color.transparent);
	}
	
	/**
	 * 等待虚拟桌面界面
	 */
	private void connectLoading(){
		// The message is formatted with the desktop label and the current title.
		mLoginLoadingBar.setVisibility(View.VISIBLE);
		mLoadingText.setText(String.format(getString(R.string.connecting_desktop_tip), getString(R.string.desktop_str), m_curTitle));
	    // Background poller: asks the desktop view for its status once a second until it reaches a
	    // final state or the view becomes null. It sends an OPERATION_CONNECT_HANDLER message while the status
	    // is DISPLAY_START, and once more on exit.
	    new Thread(new Runnable(){
	    	// Fixed when the thread is created, so the 30-second limit counts from the start of
	    	// polling.
	    	long lastTime = System.currentTimeMillis();
			long curTime = System.currentTimeMillis();
			@Override
			public void run() {
				while (desktopView != null) {
					try {
						// statusArray is filled by the view and the same array object, not a copy,
						// is sent as msg.obj, so the handler sees whatever was written last.
						if (desktopView.getCurDisplayStatus(statusArray)) {
							if (statusArray[0] == DesktopDisplay.DISPLAY_START) {
								Message msg = Message.obtain();
								msg.arg1 = ConstDefined.OPERATION_CONNECT_HANDLER;
								msg.obj = statusArray;
								handler.sendMessage(msg);								
							} else if (statusArray[0] == DesktopDisplay.DISPLAY_STOP || statusArray[0] == DesktopDisplay.DISPLAY_CONNECT_SUCCESS ||
									statusArray[0] == DesktopDisplay.DISPLAY_CONNECT_END || statusArray[0] == DesktopDisplay.DISPLAY_CONNECT_FAILED)
							{
								break;
							}
							curTime = System.currentTimeMillis();
							// 1000*30 is 30000 ms. After that, any status other than
							// DISPLAY_CONNECTING ends the loop, while DISPLAY_CONNECTING keeps it
							// polling with no limit. When getCurDisplayStatus returns false, this
							// check is skipped.
							if ((curTime - lastTime) > (1000*30) && statusArray[0] != DesktopDisplay.DISPLAY_CONNECTING)
							{
								break;
							}
							Thread.sleep(1000);
						} else {
							Thread.sleep(1000);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Carries the last status read, so the handler learns which state ended the
				// polling.
				Message msg = Message.obtain();
				msg.arg1 = ConstDefined.OPERATION_CONNECT_HANDLER;
				msg.obj = statusArray;
				handler.sendMessage(msg);
			}
	    }).start();
	}
	
	/**
	 * Screen positions are only valid after layout, so they are cached here and refreshed on each
	 * focus change.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		imgBtnLayout.getLocationOnScreen(imgBtnLocation);
		tipViewLayout.getLocationOnScreen(tipViewLocation);
	}
	
	/**
	 * Returns false only for the drag button, so its click handling still runs, and true for every
	 * other view.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean ret = false;
		
		int viewId = v.getId();
		// Button actions fire on press, not on release, so sliding off the button afterwards does
		// not cancel them.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			switch (viewId) {
			case R.id.cur_remote_desktop_btn:  // 当前右边远程桌面
				curRemoteDesktopBtnClick(v);
				break;
			case R.id.three_key_btn:  // 三键
				threeKeyBtnClick(v);
				break;
			case R.id.keyboard_btn:   // 弹出键盘
				showOrHideKeyboard(v);
				break;
			case R.id.disconnect_btn:   // 断开连接
				disconnectBtnClick(v);
				break;
			default:
				break;
			}
		}
		
		if (viewId == R.id.title_drag_btn)
		{		
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				isKeyDown = false;
				// Refreshes the cached positions once the drag ends.
				imgBtnLayout.getLocationOnScreen(imgBtnLocation);
				tipViewLayout.getLocationOnScreen(tipViewLocation);
			}
			else if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				isKeyDown = true;
				// Uses raw screen coordinates, so the offsets are unaffected by the button moving
				// under the finger.
				lastX = (int) event.getRawX();
			}
			else if(event.getAction() == MotionEvent.ACTION_MOVE)
			{
				// Ignores moves that follow no press on this button.
				if(!isKeyDown)
				{
					return ret;
				}
				
				int nowX = (int) event.getRawX();
				imgBtnLayout.getLocationOnScreen(imgBtnLocation);
				tipViewLayout.getLocationOnScreen(tipViewLocation);
				
				int offsetX = nowX - lastX;
				
				// Predicts the button's new left edge. The three branches below handle a button
				// pushed past the toolbar's left edge, past its right edge, or still inside it.
				imgBtnLocation[0] += offsetX;
				// 左边界
				if (imgBtnLocation[0] <= tipViewLocation[0]) {
					// Already pinned left: the whole toolbar moves by the full offset. The margin
					// is floored at (toolbarWidth - screenWidth)/2, for example (180-1080)/2 =
					// -450.
					if (btnGravity == Gravity.LEFT) {
						int gap = layoutParams.getMarginStart() + offsetX;
						if (gap <= (tipViewLayout.getWidth() - metrics.widthPixels) / 2) {
							gap = (tipViewLayout.getWidth() - metrics.widthPixels) / 2;
						}
						layoutParams.setMarginStart(gap);
						tipViewLayout.setLayoutParams(layoutParams);
					} else {
						// First crossing of the left edge: the margin moves only by the overshoot
						// beyond the toolbar's edge, and the button is pinned left so later moves
						// use the full offset.
						int gap = layoutParams.getMarginStart() + 
								(imgBtnLocation[0] - tipViewLocation[0]);
						
						if (gap <= (tipViewLayout.getWidth() - metrics.widthPixels) / 2) {
							gap = (tipViewLayout.getWidth() - metrics.widthPixels) / 2;
						}
						
						btnGravity = Gravity.LEFT;
						imgBtnLayout.setGravity(Gravity.LEFT);
						layoutParams.setMarginStart(gap);
						tipViewLayout.setLayoutParams(layoutParams);
					}
				}  // 右边界
				else if ((imgBtnLocation[0] + imgBtnLayout.getWidth()) >= (tipViewLocation[0] + tipViewLayout.getWidth())) {
					// Already pinned right: the toolbar moves by the full offset, and the margin
					// is capped at (screenWidth - toolbarWidth)/2, for example +450.
					if (btnGravity == Gravity.RIGHT) {
						int gap = layoutParams.getMarginStart() + offsetX;
						if (gap >= (metrics.widthPixels - tipViewLayout.getWidth()) / 2) {
							gap = (metrics.widthPixels - tipViewLayout.getWidth()) / 2;
						}
						layoutParams.setMarginStart(gap);
						tipViewLayout.setLayoutParams(layoutParams);
					} else {
						// First crossing of the right edge: the margin moves by how far the
						// button's right edge passes the toolbar's right edge.
						int gap = layoutParams.getMarginStart() +
								(imgBtnLocation[0] + imgBtnLayout.getWidth()) - (tipViewLocation[0] + tipViewLayout.getWidth());
						if (gap >= (metrics.widthPixels - tipViewLayout.getWidth()) / 2) {
							gap = (metrics.widthPixels - tipViewLayout.getWidth()) / 2;
						}
						btnGravity = Gravity.RIGHT;
						imgBtnLayout.setGravity(Gravity.RIGHT);
						layoutParams.setMarginStart(gap);
						tipViewLayout.setLayoutParams(layoutParams);
					}
				} else {
					// Neither LEFT nor RIGHT, so the next edge crossing takes the first-crossing
					// branch again.
					btnGravity = -1;
					
					int gap = imgBtnLayoutParam.getMarginStart() + offsetX;
					
					if (gap <= (imgBtnLayout.getWidth() - tipViewLayout.getWidth())/2) {
						gap = (imgBtnLayout.getWidth() - tipViewLayout.getWidth()) / 2;
					} else if (gap >= (tipViewLayout.getWidth() - imgBtnLayout.getWidth())/2) {
						gap = (tipViewLayout.getWidth() - imgBtnLayout.getWidth()) / 2;
					}
					imgBtnLayoutParam.setMarginStart(imgBtnLayoutParam.getMarginStart() + offsetX);
					imgBtnLayout.setLayoutParams(imgBtnLayoutParam);
				}
				
				// Resets the reference so that the next offset measures only the newest movement.
				lastX = (int) event.getRawX();
			}
		}
		else 
		{	
			// Button touches are consumed here after their ACTION_DOWN action.
			ret = true;
		}
		return ret;
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.title_drag_btn:
			dragBtnClick(v);
			break;			
		default:
			break;
		}
	}
	
	/**
	 * 拖拽按钮点击事件，点击时标题栏的隐藏与显示
	 * @param v
	 */
	private void dragBtnClick(View v) {
		// Toggles the title bar. Shown, the toolbar is 7% of the height (1920 gives 134); hidden,
		// it is 7/400 (33). INVISIBLE matches neither branch.
		int visible = titleLayout.getVisibility();
		if (visible == LinearLayout.GONE) {	
			layoutParams.height = metrics.heightPixels * 7 / 100;
			tipViewLayout.setLayoutParams(layoutParams);
			titleLayout.setVisibility(LinearLayout.VISIBLE);
			dragImgBtn.setImageResource(R.drawable.tip_button_top_selector);
		} else if (visible == LinearLayout.VISIBLE) {
			layoutParams.height = metrics.heightPixels * 7 / 400;
			tipViewLayout.setLayoutParams(layoutParams);
			titleLayout.setVisibility(LinearLayout.GONE);
			dragImgBtn.setImageResource(R.drawable.tip_button_selector);
		}
	}
	
	/**
	 * 
	* @Title: curRemoteDesktopBtnClick
	* @Description: 点击当前虚拟桌面的响应事件
	* @param v
	* @return void
	 */
	private void curRemoteDesktopBtnClick(View v) {
		
	}
	
	/**
	 * 三键的响应事件
	 * @param v
	 */
	private void threeKeyBtnClick(View v) {
		// Does nothing while no desktop view is bound.
		if (desktopView != null) {
			desktopView.send3Keys();
		}
	}
	
	/**
	 * 
	* @Title: disconnectBtnClick
	* @Description: 点击断开连接的响应事件
	* @param v
	* @return void
	 */
	public void disconnectBtnClick(View v) {
		// A failed disconnect is only logged and the activity still finishes; with no desktop
		// view, nothing happens.
		if (desktopView != null) {
			boolean res = desktopView.disconnect();
			if(!res)
			{
				Log.e(TAG, "Desktop disconnect failed.");
			}
			finishActivity();
		}
	}
	
	/**
	 * 
	* @Title: showOrHideKeyboard
	* @Description: 显示或隐藏键盘的响应事件
	* @param v
	* @return void
	 */
	public void showOrHideKeyboard(View v) {
		
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Clears the static flag when the activity is destroyed, whichever path closed it.
		PlatformInterface.isRunIvyClient = false;
		CrashApplication.activityMap.remove(DesktopDisplayActivity2.class.getCanonicalName(), this);
		super.onDestroy();
	}	

	/**
	 * The bitmap is recycled right after onUpdateCursor returns, so it cannot be used afterwards.
	 */
	public void finishActivity() {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pointer_arrow);
		PlatformInterface.onUpdateCursor(bitmap, 
				11, 14, 22, 28);
		bitmap.recycle();
		finish();
		// onDestroy removes it too, for an activity closed another way.
		CrashApplication.activityMap.remove(
				DesktopDisplayActivity2.class.getCanonicalName());
	}
	
	/**
	 * These public getters hand the desktop view and the loading widgets to code outside this
	 * class.
	 */
	public DesktopView getDesktopView() {
		return desktopView;
	}
	
	public LinearLayout getmLoginLoadingBar() {
		return mLoginLoadingBar;
	}
	
	public TextView getmLoadingText() {
		return mLoadingText;
	}
	
	/**
	 * 虚拟机连接server成功回调
	 */
	public void ConnectStart(){
		mLoadingText.setText(String.format(getString(R.string.connect_success_desktop_tip), m_curTitle));
	}	
		
}
