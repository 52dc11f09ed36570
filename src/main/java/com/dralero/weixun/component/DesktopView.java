/*
 * Shows a remote desktop on a SurfaceView and turns local touch, mouse, stylus, hover and key
 * input into remote events sent through a native session handle. A Timer task polls the handle
 * every 15 ms and copies new frames into a shared bitmap. A draw thread started in surfaceCreated
 * paints that bitmap through mScaleMatrix, which carries pinch zoom, panning and any
 * fixed-resolution stretch. Input handlers map view points back through the same matrix before
 * sending. Resizes are debounced and applied on a single-thread executor that also carries wheel
 * events; startIvyClient starts the session and disconnect tears it down.
 */
package com.dralero.weixun.component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;

import com.dralero.weixun.AppManager;
import com.dralero.weixun.IvyMainAvtivity;
import com.dralero.weixun.R;
import com.dralero.weixun.bean.GlobalSetting;
import com.dralero.weixun.common.ConstDefined;
import com.dralero.weixun.common.DesktopDisplay;
import com.dralero.weixun.common.IvyStatusMsg;
import com.dralero.weixun.common.KeyBoardUtils;
import com.dralero.weixun.common.KeyboardEvent;
import com.dralero.weixun.common.MouseEvent;
import com.dralero.weixun.common.ShowWatermask;
import com.dralero.weixun.crash.CrashApplication;
import com.dralero.weixun.handler.MyHandler;
import com.dralero.weixun.log.MyLog;
import com.dralero.weixun.nativemethod.PlatformInterface;
import com.dralero.weixun.util.CommonUtils;
import com.dralero.weixun.util.DownloadUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 桌面显示控件类，类似于Android自带的VideoView类
 */
public class DesktopView extends SurfaceView implements View.OnHoverListener,ScaleGestureDetector.OnScaleGestureListener,View.OnTouchListener,SurfaceHolder.Callback {
	
	private static final String TAG = DesktopView.class.getCanonicalName();
	private Context m_Context = null;
	/**
	 * Y axis value stored by onTouch and OnSecondViewTouch on each down and up. A move compares
	 * against it, not against the previous move, to pick the wheel direction.
	 */
	float scrollY = 0;
	/**
	 * Holds -1 until a touch move or a scroll event sets a direction; scrollEventHandle sends
	 * nothing while it is -1.
	 */
	int wheelType = (-1);
	/**
	 * Frame buffer that the poll timer fills through the native copy and the draw thread paints.
	 * It is replaced on each applied resize and recycled in disconnect, and those paths hold
	 * m_DesktopImageLock around every access.
	 */
	private Bitmap m_DesktopImage = null;
	private final Lock m_DesktopImageLock = new ReentrantLock();
	private Timer m_UpdataTimer = null;
	/**
	 * Period in milliseconds of both the frame poll timer and the draw loop; the loop sleeps
	 * whatever part of it a frame did not use.
	 */
	private static final long DRAWIMAGE_UPDATE_TIME = 15;
	private static final long IVYINSTANCE_STATUS_UPDATA_TIME = 15;
	private Paint m_Paint = null;
	/**
	 * Applied to the canvas before each draw so the scaled bitmap is drawn with anti-aliasing and
	 * bitmap filtering.
	 */
	private PaintFlagsDrawFilter m_PaintFlagsDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
	/**
	 * Last touch or hover point in view pixels. The back key and long press send their mouse
	 * events here in touch mode, and a pinch start releases the left button here.
	 */
	private int curX = 0;
	private int curY = 0;
	/**
	 * Set after a new frame bitmap is created so the next native copy is made with the force flag;
	 * a successful copy clears it.
	 */
	private boolean m_bForceUpdate = false;
	private final Lock m_IvyInstanceLock = new ReentrantLock();
	/**
	 * Native session handle, where 0 means none. It is volatile because disconnect zeroes it on
	 * one thread while timer threads read it.
	 */
	private volatile long m_IvyInstance = 0;
	private List<String> m_StartParams = null;
	/**
	 * These flags record which button presses are currently held on the remote side; most release
	 * paths check the matching flag before sending a release.
	 */
	private boolean m_bLeftButtonDown = false;
	private boolean m_bRightButtonDown = false;
	private boolean m_bMiddleButtonDown = false;
	private boolean m_bBackButtonDown = false;
	private boolean m_bForwardButtonDown = false;
	private boolean m_bFingerDown = false;
	private boolean m_bFingerReleased = false;
	private boolean m_bFingerLongPress = false;

	/**
	 * Set when a long press has sent a right click. Until the next down it stops touch moves from
	 * starting a left drag and stops the finger lift from adding a tap.
	 */
	private boolean m_isTriggerRightEvent = false;

	/**
	 * Handle手指长时间停留
	 */
	private Runnable m_bFingerLongPressRunnable = null;

	/**
	 * SurfaceView 的宽高发生变化时的执行体
	 */
	private Runnable m_bViewSizeChangeNotifyRunnable = null;

	private Runnable m_bLeftClickRunnable = null;

	/**
	 * Target size of the remote monitor. onSizeChanged sets it from the view, clamped to at least
	 * 800 by 600, and the resize task replaces it with a fixed resolution when one is chosen. The
	 * task also rounds it up to even numbers before the native resize.
	 */
	private int m_newImgWidth = 0;
	private int m_newImgHeight = 0;
	/**
	 * Status query output shared by the poll timer and isIMEDirectSupport: index 0 is the display
	 * status and index 1 the error code sent with the disconnect message.
	 */
	private int[] statusArray=new int[2];
	private KeyboardEvent m_KeyboardEvent = null;

	ShowRateInterface showRateInterface;

	/**
	 * Set from CommonUtils.CheckIsPhone; the long-press runnable is built only when it is true.
	 */
	private boolean m_bIsIphoneOrPad;

	private IvyMainAvtivity m_IvyMainActivity = null;
	/**
	 * Lowest zoom onScale allows, measured relative to the base scale; SCALE_MAX is the highest.
	 */
	private float m_InitScale = 1.0f;
	private final static float SCALE_MAX = 4.0f;
	/**
	 * Scratch copy of mScaleMatrix's values. getScale, the point conversions, getMatrixRectF and
	 * moveDesktopView refill it before each read.
	 */
	private final float[] m_MatrixValues = new float[9];
	private ScaleGestureDetector m_ScaleGestureDetector = null;
	/**
	 * mScaleMatrix maps bitmap pixels to view pixels and is changed by zoom, pan and resize.
	 * mDrawnMatrix is the copy the draw thread last painted with; the thread compares the two to
	 * tell whether an idle frame may be skipped.
	 */
	private final Matrix mScaleMatrix = new Matrix();
	private final Matrix mDrawnMatrix = new Matrix();
	/**
	 * Previous averaged pointer position and pointer count. A change in count re-anchors the
	 * position, so adding or lifting a finger does not register as a jump.
	 */
	private int m_LastPointerCount = 0;
	private float m_LastX = 0;
	private float m_LastY = 0;
	/**
	 * Per-finger positions from the previous two-finger move, used to measure each finger's own
	 * vertical travel.
	 */
	private float mFirstLastX = 0;
	private float mFirstLastY = 0;
	private float mSecondLastX = 0;
	private float mSecondLastY = 0;
	/**
	 * True once a single-finger move passes the touch slop; the long-press runnable does nothing
	 * while it is set.
	 */
	private boolean isCanDrag = false;
	/**
	 * Which axes checkMatrixBounds may correct. The drag handlers clear an axis when the image is
	 * smaller than the view along it.
	 */
	private boolean isCheckLeftAndRight = false;
	private boolean isCheckTopAndBottom = false;
	private int mTouchSlop = 0;
	/**
	 * Accumulated vertical shift for the soft keyboard, usually minus the keyboard height while it
	 * shows. checkMatrixBounds lets the image bottom rise by this much, and the cursor overlay
	 * uses it for its lower bound.
	 */
	private float m_offsetY = 0;
	/**
	 * In MODEL_TOUCH a finger acts directly at its own point; in MODEL_POINTER it moves an
	 * on-screen cursor by its travel, like a trackpad.
	 */
	private int m_operationModel = CursorPointer.MODEL_TOUCH; //desktop is 1,point is 2
	/**
	 * 光标组件
	 */
	private CursorPointer m_cursorPointer = null;
	/**
	 * 光标组件父布局
	 */
	private FrameLayout m_pointerParentLayout = null;
	
	
	private GlobalSetting m_bGlobalSetting = null;
	
	/**
	 * Minimum travel in pixels for a two-finger wheel step at the slow, medium and quick speed
	 * settings. GESTURE_SCROLL_VALID_MINI_TIME is the 15 ms window that turns that distance into a
	 * speed limit.
	 */
	private final static int GESTURE_SCROLL_VALID_MINI_DISTANCE_SLOW = 9;
	private final static int GESTURE_SCROLL_VALID_MINI_DISTANCE_MEDIUM = 6;
	private final static int GESTURE_SCROLL_VALID_MINI_DISTANCE_QUICK = 3;
	private final static int GESTURE_SCROLL_VALID_MINI_TIME = 15;
	
	/**
	 * Base scale set by the resize task: view size divided by remote size for a fixed resolution,
	 * and 1 otherwise. Zoom is measured relative to it, and the pinch focus point is divided by
	 * it.
	 */
	private float m_oriScaleX = 0;
	private float m_oriScaleY = 0;
	private float m_scaleFocusPointX = 0;
	private float m_scaleFocusPointY = 0;
	
	/**
	 * Set when a pointer-mode touch moves 4 px or more, which stops the finger lift from queueing
	 * a click.
	 */
	private boolean m_isPointerMoved = false;

	/**
	 * Single thread that runs resize tasks and wheel events in the order they are queued, off the
	 * UI thread.
	 */
	private ExecutorService m_executorService = null;
	
	private boolean mIsShowOperationTips = true;

	/*
	 * 多指手势滑动屏幕距离阈值
	 */
	private int m_bGestureScrollDistanceLimit = GESTURE_SCROLL_VALID_MINI_DISTANCE_MEDIUM;

	/*
	 * 多指手势滑动屏幕速度阈值
	 */
	private double m_bGestureScrollSpeedLimit = 0;

	/*
	 * 多指手势滑动屏幕速度小于阈值时不执行最大时间间隔计数
	 */
	private int m_bNoExecuteMaxCount = 8;
	
	/*
	 * 上一次多指手势滑动事件的发生时间
	 */
	private long mLastGestureScrollerTime = 0;
	
	/*
	 * 上次执行多指手势时的滑动距离
	 */
	private float mLastMoveDistance = 0;

	/*
	 * 多指手势第一根手指的滑动距离
	 */
	private float mLastFirstFingerDistance = 0;

	/*
	 * 多指手势第二根手指的滑动距离
	 */
	private float mLastSecondFingerDistance = 0;
	
	/*
	 * 多指手势不执行事件计数
	 */
	private int mNoExecuteCount = 0;
	
	/*
	 * 放大图片时，正在用两根手指移动
	 */
	private boolean mIsDraging = false;

	/**
	 * Cached answer, null until isIMEDirectSupport queries it after the connection succeeds.
	 */
	private Boolean mIsIMEDirectSupport = null;//服务端是否支持直接字符输入
	
	/**
	 * Text focus point set by setCursorFocus. moveDesktopView multiplies it by the matrix scale to
	 * keep it visible above the soft keyboard.
	 */
	private boolean m_isHaveCursorFocus = false;
	private int m_cursorFocusX = 0;
	private int m_cursorFocusY = 0;

	/**
	 * Latest value from the delay timer; null before the first read and after disconnect.
	 */
	private Integer m_networkDelayTime = null;	//当前的网络情况
	private Timer m_networkDelayTimer = null;
	private SurfaceHolder mSurfaceHolder = null;
	/**
	 * Time of the last plain finger or stylus down; touchEventHandle ignores small moves within
	 * 500 ms of it.
	 */
	private long mPointTouchTime = 0;//触屏发送的时间
	private boolean mIsShowing = true;
	private Thread mDrawDisplayThread = null;
	private boolean mIsStart = false;
	private final Lock mLoadingLock = new ReentrantLock();
	private Bitmap m_OrgWatermark = null;
	/**
	 * Start of the current reconnect attempt in milliseconds, or -1 when not reconnecting; the
	 * poll uses it to count down the timeout.
	 */
	private long m_lReconnectingStartTime = -1;
	/* 长按图标显示*/
	private int m_nLongPressBitmapIndex = 0;

	/**
	 * Where the second display sits in the remote desktop's coordinates. GetSecondViewOffset sets
	 * it in startIvyClient, and it is added to second-view touch and hover points.
	 */
	private PointF m_SecondViewOffset = new PointF(0.0f, 0.0f);
	/**
	 * This counts consecutive polls that brought no new frame, capped at 60. At 60 the draw thread
	 * stops redrawing until a frame arrives or the zoom or pan changes.
	 */
	private int m_sleepNum = 0;
	int rateTimes = 0;
	/**
	 * Twelve animation frames decoded from assets by doloadingBitmaps and recycled in
	 * onDetachedFromWindow.
	 */
	List<Bitmap> loadingBitmaps = new ArrayList<>();
	/**
	 * Top-left position computed by drawLoadingBitmap.
	 */
	int sx = 0;
	int sy = 0;
	/**
	 * Each constructor stores the context before init, because init reads m_Context for settings,
	 * the keyboard map and the activity reference.
	 */
	public DesktopView(Context context) {
		super(context);
		m_Context = context;
		
		init();
	}
	
	public DesktopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_Context = context;
		
		init();
	}
	
	public DesktopView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_Context = context;
		
		init();
	}

	/**
	 * Runs from every constructor. It sets up the surface callback, paint, gesture limits and the
	 * three runnables, then creates the native handle and loads the loading-animation frames.
	 */
	public void init() {
		m_bIsIphoneOrPad = CommonUtils.CheckIsPhone(m_Context);
		setFocusable(true);
		setFocusableInTouchMode(true);

		// Registering this view as the holder callback makes surfaceCreated start the draw thread.
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
		//初始化执行server的线程池
		m_executorService = Executors.newSingleThreadExecutor();
		m_bGlobalSetting = GlobalSetting.getInstance(m_Context);
		// Reflection-based override that raises the view configuration's drawing cache limit to
		// 1920 by 1080 at 4 bytes a pixel.
		setMaximumDrawingCacheSize(1920, 1080);

		m_Paint = new Paint();
		m_Paint.setFilterBitmap(true);
		m_Paint.setAntiAlias(true);
		
		// Gesture speed setting 1, 2 or 3 chooses the travel threshold and how many skipped moves
		// force one wheel step. Any other value keeps the medium threshold and the initial count
		// of 8.
		switch (m_bGlobalSetting.getGestureScrollSpeed()) {
		case 1:
			m_bGestureScrollDistanceLimit = GESTURE_SCROLL_VALID_MINI_DISTANCE_SLOW;
			m_bNoExecuteMaxCount = 10;
			break;
		case 2:
			m_bGestureScrollDistanceLimit = GESTURE_SCROLL_VALID_MINI_DISTANCE_MEDIUM;
			m_bNoExecuteMaxCount = 8;
			break;
		case 3:
			m_bGestureScrollDistanceLimit = GESTURE_SCROLL_VALID_MINI_DISTANCE_QUICK;
			m_bNoExecuteMaxCount = 6;
			break;
		default:
			m_bGestureScrollDistanceLimit = GESTURE_SCROLL_VALID_MINI_DISTANCE_MEDIUM;
			break;
		}
		
		// Speed threshold in pixels per millisecond: 3 / 15 = 0.2 for the quick setting and 9 / 15
		// = 0.6 for slow.
		m_bGestureScrollSpeedLimit = m_bGestureScrollDistanceLimit *1.0 / GESTURE_SCROLL_VALID_MINI_TIME;
		
		// API 24 and up can show a custom mouse pointer; its hotspot is 10, 10 pixels into the
		// image.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			setPointerBitmap(decodeResource(getResources(), R.drawable.pointer_original), 10, 10);
		}

		if(m_bIsIphoneOrPad) {
			//Handle手指长时间停留
			m_bFingerLongPressRunnable = new Runnable() {
				// Posted on each finger down after the long-press timeout. It sends a right click
				// only if the finger has neither started a drag nor lifted.
				@Override
				public void run() {
					if(!isCanDrag && !m_bFingerReleased) {
						longClick(true);
					}
				}
			};
		}

		//SurfaceView 的宽高发生变化时的执行体
		m_bViewSizeChangeNotifyRunnable = new Runnable() {
			// Posted by onSizeChanged after 1.5 s. On the UI thread it refreshes the cursor
			// overlay and hides the zoom control, then queues the real resize on the executor.
			@Override
			public void run() {
				Log.e(TAG, "view size change --- \r\n");
				// Resize work is skipped while the app is in the background.
				if(CrashApplication.isBackground()) {
					return ;
				}

				try {
					if(m_IvyMainActivity != null && m_operationModel == CursorPointer.MODEL_POINTER) {
						//重置光标点位置
						resetCursorPointer(m_IvyMainActivity.isKeyboardShow(), getRealHeight() - m_IvyMainActivity.getM_KeyboardUtils().getKeyboardHeight());
					}
					if(m_IvyMainActivity != null) {
						m_IvyMainActivity.showZoom(false);
					}

				}catch (Exception e) {
					e.printStackTrace();
				}

				//在线程池中执行分辨率变更
    			final Runnable changeSizeTask = new Runnable() {
					// Builds the new matrix and remote size, resizes the native monitor, then
					// replaces the frame bitmap at the new size.
					public synchronized void run() {
						MyLog.e(TAG, "Size Change Notify.");
						// The display resolution setting is a 1-based index into the resolution
						// list; a value past the end means match the device.
						DesktopDisplay.Resolution finalResolution = DesktopDisplay.Resolution.RESOLUTION_MATCH_DEVICE;
						if(m_bGlobalSetting.getDisplayResolutionModel() > DesktopDisplay.mDisplayResolutionList.size()) {
							finalResolution = DesktopDisplay.Resolution.RESOLUTION_MATCH_DEVICE;
						}
						else {
							finalResolution = DesktopDisplay.mDisplayResolutionList.get(m_bGlobalSetting.getDisplayResolutionModel() - 1);
						}
						
						boolean needChangeImage = false;
						// For a fixed resolution the matrix is rebuilt so the remote-size bitmap
						// is stretched to fill the view. After the reset the scale is 1 and both
						// translations are 0, so the result is just the stretch: a 1600 by 900
						// view with a 1280 by 720 resolution gives 1.25 on each axis.
						if(finalResolution != DesktopDisplay.Resolution.RESOLUTION_MATCH_DEVICE) {
							m_scaleFocusPointX = 0;
							m_scaleFocusPointY = 0;
							m_oriScaleX = 1.0f;
							m_oriScaleY = 1.0f;
							mScaleMatrix.reset();
							mScaleMatrix.getValues(m_MatrixValues);

							
							float scale = m_MatrixValues[Matrix.MSCALE_X] / m_oriScaleX;
							float oldTranslationX = m_MatrixValues[Matrix.MTRANS_X];
							float oldTranslationY = m_MatrixValues[Matrix.MTRANS_Y];
							
							mScaleMatrix.reset();
							m_oriScaleX = (float)m_newImgWidth / finalResolution.getWidth();
							m_oriScaleY = (float)m_newImgHeight / finalResolution.getHeight();
							mScaleMatrix.postScale(m_oriScaleX * scale, m_oriScaleY, m_scaleFocusPointX, m_scaleFocusPointY);
							mScaleMatrix.postTranslate(oldTranslationX, oldTranslationY);
							
							// From here on the native monitor and the frame bitmap take the
							// resolution's size, not the view's.
							m_newImgWidth = finalResolution.getWidth();
							m_newImgHeight = finalResolution.getHeight();
						}
						else {
                            // Matching the device gives an identity matrix and base scale 1, and
                            // the bitmap keeps the view size from onSizeChanged.
                            resetScaleParam();
						}
						
						// ChangeMonitorSize runs while the image lock is held, so no frame copy
						// can run while the native side changes size. The image lock is taken
						// first, in the frame poll's order.
						m_DesktopImageLock.lock();
						m_IvyInstanceLock.lock();
						if (m_IvyInstance != 0) {
							// Odd sizes are rounded up by one before the native resize, so 1081
							// becomes 1082.
							if (m_newImgWidth % 2 != 0) {
								m_newImgWidth += 1;
							}
							if (m_newImgHeight % 2 != 0) {
								m_newImgHeight += 1;
							}

							if(m_IvyInstance != 0) {
								PlatformInterface.ChangeMonitorSize(m_IvyInstance, m_newImgWidth, m_newImgHeight);
								needChangeImage = true;
							}
						}

						m_IvyInstanceLock.unlock();
						m_DesktopImageLock.unlock();

						// The old bitmap is recycled and a new one made only after the native side
						// took the resize. m_bForceUpdate makes the next poll copy with the force
						// flag.
						if(needChangeImage) {
							m_DesktopImageLock.lock();
							if (m_DesktopImage != null) {
								m_DesktopImage.recycle();
								m_DesktopImage = null;
							}
							m_DesktopImage = CreateBitmap(m_newImgWidth, m_newImgHeight);
							m_bForceUpdate = true;
							m_DesktopImageLock.unlock();
						}
					}
				};

				if(m_executorService != null) {
					Log.e(TAG, "m_executorService run change size \r\n");
					m_executorService.execute(changeSizeTask);
				}
			}
		};

		//单指轻点事件
		m_bLeftClickRunnable = new Runnable() {
			// Posted 300 ms after a pointer-mode tap. It releases any left press still marked,
			// then presses. If the finger has lifted again it also releases, giving a click;
			// otherwise the press stays held, so tap-and-hold becomes a drag.
			@Override
			public void run() {
				int nLocX = (int) convertPointX(m_cursorPointer.getCurX()) + getCurMagin();
				int nLocY = (int) convertPointY(m_cursorPointer.getCurY());
				if(m_bLeftButtonDown || m_bFingerDown) {
					inputMouseHandler(nLocX, nLocY, MouseEvent.XCS_INPUT_MOUSE_LEFT_RELEASE);
				}
				inputMouseHandler(nLocX, nLocY, MouseEvent.XCS_INPUT_MOUSE_LEFT_PRESS);
				if(m_bFingerReleased) {
					inputMouseHandler(nLocX, nLocY, MouseEvent.XCS_INPUT_MOUSE_LEFT_RELEASE);
				}
			}
		};

		// Activity reference used for the handler, keyboard state, zoom control and second-display
		// queries.
		if(m_Context instanceof IvyMainAvtivity) {
			m_IvyMainActivity = (IvyMainAvtivity)m_Context;
		}

		m_KeyboardEvent = KeyboardEvent.getInstance();
		//初始化虚拟键盘映射字典
		m_KeyboardEvent.initVirtualKeyboard(m_Context);
		
		// Pinch detector that onTouch feeds only with multi-pointer events.
		m_ScaleGestureDetector = new ScaleGestureDetector(m_Context, this);
		mTouchSlop = ViewConfiguration.get(m_Context).getScaledTouchSlop();
		setMinimumHeight(600);
		setMinimumWidth(800);


		setFocusableInTouchMode(true);

		m_DesktopImageLock.lock();
		if(m_DesktopImage != null) {
			m_DesktopImage.recycle();
			m_DesktopImage = null;
		}
		m_DesktopImageLock.unlock();

		// The native handle is created here and retried once. If both attempts return 0, init
		// returns before loading the animation frames.
		m_IvyInstance = PlatformInterface.createIvyInstance();
		setOnTouchListener(this);
		setOnHoverListener(this);

        
        if(m_IvyInstance == 0) {
			m_IvyInstance = PlatformInterface.createIvyInstance();
        	if(m_IvyInstance == 0) {
        		return ;
        	}
        }

		doloadingBitmaps();
	}

	//初始化光标组件
	private void initCursorPoint() {
		// The overlay is created once and placed in this view's parent, which must be a
		// FrameLayout for the cast.
		m_cursorPointer = new CursorPointer(m_Context, this);
		m_pointerParentLayout = (FrameLayout)this.getParent();
	}
	
	//移除光标
	private void removeCursorPoint() {
		// Removes the overlay when both it and its parent exist; the overlay object is kept for
		// reuse.
		if(m_pointerParentLayout != null && m_cursorPointer != null) {
			m_pointerParentLayout.removeView(m_cursorPointer);
		}
	}
	
	//添加光标
	private void addCursorPoint(boolean isKeyboardShow, int keyboardHeight) {
		// Adds the overlay at this view's current size and resets its point using the full view
		// height, or the height passed in while the keyboard shows. Callers in this class pass
		// view height minus keyboard height.
		if(m_pointerParentLayout != null) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(this.getWidth(), this.getHeight());
			m_pointerParentLayout.addView(m_cursorPointer, params);
			m_cursorPointer.setIsLayout(true);
			if(!isKeyboardShow) {
				m_cursorPointer.resetPointXY(getRealWidth(), getRealHeight());
			}
			else {
				m_cursorPointer.resetPointXY(getRealWidth(), keyboardHeight);
			}
			
			MyLog.e(TAG, "Add Cursor Pointer.");
		}
	}
	
	/**
	 * Starts the frame poll, which runs again 15 ms after each run ends. Each run reads the
	 * connection status. When connected it copies a frame; when stopped, failed or ended it either
	 * shows reconnect progress or stops both timers and posts a disconnect message.
	 */
	private Timer StartNewUpdataTimer() {
		MyLog.e(TAG, "StartNewUpdataTimer--------------.");
        Timer newUpTimer = new Timer();
    	newUpTimer.schedule(new TimerTask() {
    		long endTimePFS = System.currentTimeMillis();
    		int updateNum = 0;

			@Override
			public synchronized void run() {
				long endTimeTmp = System.currentTimeMillis();
				boolean bUpdated = false;
				// Reset to -1 so a failed status query leaves no stale status for this run or for
				// isIMEDirectSupport.
				statusArray[0]=-1;
				statusArray[1]=-1;
				if(!getCurDisplayStatus(statusArray) || statusArray[0] == DesktopDisplay.DISPLAY_CONNECT_END
						|| statusArray[0] == DesktopDisplay.DISPLAY_CONNECT_FAILED
						|| statusArray[0] == DesktopDisplay.DISPLAY_STOP) {
					// While the native side reconnects, the overlay shows the remaining time and
					// attempt count, and frames are still copied. The 200 ms sleep slows this loop
					// to about one run every 215 ms.
					if(IsReconnecting()) {
						if(m_lReconnectingStartTime == -1) {
							m_lReconnectingStartTime = System.currentTimeMillis();
						}

						// This local array shadows the field, so the copy's frame info does not
						// overwrite the status read above.
						int[] statusArray=new int[4];
						m_DesktopImageLock.lock();
						int nReconnectCount = PlatformInterface.GetReconnectCount(m_IvyInstance);
						int nTimeoutSeconds = PlatformInterface.GetReconnectTimeout(m_IvyInstance);
						// The native timeout less elapsed time, treated as milliseconds, clamped
						// at 0 and shown in whole seconds: 30000 less 12500 gives 17500, shown as
						// 17.
						nTimeoutSeconds -= (System.currentTimeMillis() - m_lReconnectingStartTime);
						if(nTimeoutSeconds < 0)
							nTimeoutSeconds = 0;
						int nLeftTimeSeconds = nTimeoutSeconds/1000;
						ShowReconnectInfo(true, nLeftTimeSeconds, nReconnectCount);

						if(m_DesktopImage != null) {
							m_IvyInstanceLock.lock();
							PlatformInterface.getSurfaceBitmap(m_IvyInstance,m_DesktopImage,m_DesktopImage.getWidth(),m_DesktopImage.getHeight(),
									Bitmap.Config.ARGB_8888, m_bForceUpdate, statusArray,0);
							m_IvyInstanceLock.unlock();
						}
						m_DesktopImageLock.unlock();
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							throw new RuntimeException(e);
						}
					}else{
						// Not reconnecting: the poll cancels its own timer and the delay timer,
						// then hands status and error to the activity's handler, so no later poll
						// runs.
						if(m_UpdataTimer != null) {
							try {
								m_UpdataTimer.cancel();
								m_UpdataTimer = null;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						if(m_networkDelayTimer != null) {
							try {
								m_networkDelayTimer.cancel();
								m_networkDelayTimer = null;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						
						Log.e(TAG, "send disconnect to handler \r\n");
						
						Message msg = Message.obtain();
						if(m_Context instanceof IvyMainAvtivity) {
							MyHandler handler = ((IvyMainAvtivity)m_Context).GetHandler();
							if(handler != null) {
								IvyStatusMsg statusMsg = new IvyStatusMsg();
								statusMsg.m_Activity = (IvyMainAvtivity)m_Context;
								statusMsg.m_IvyView = DesktopView.this;
								statusMsg.m_Error = statusArray[1];
								statusMsg.m_Status = statusArray[0];
								msg.obj = statusMsg;
								msg.arg1 = ConstDefined.OPERATION_DISCONNECT_HANDLER_V2;
								handler.sendMessage(msg);
							}
						}
					}
				} else {
					// The reconnect overlay is cleared once, on the first connected poll after a
					// reconnect.
					if(m_IvyInstance != 0 && statusArray[0] == DesktopDisplay.DISPLAY_CONNECT_SUCCESS) {
						if(m_lReconnectingStartTime != -1) {
							m_lReconnectingStartTime = -1;
							ShowReconnectInfo(false, 0, 0);
						}
						// dis receives the copy's frame info and is not read afterwards.
						int[] dis = new int[4];
						m_DesktopImageLock.lock();
						if(m_DesktopImage != null) {
							m_IvyInstanceLock.lock();
							bUpdated = PlatformInterface.getSurfaceBitmap(m_IvyInstance,m_DesktopImage,m_DesktopImage.getWidth(),m_DesktopImage.getHeight(),
									Bitmap.Config.ARGB_8888, m_bForceUpdate, dis,0);
							m_IvyInstanceLock.unlock();
						}
						m_DesktopImageLock.unlock();
					}

					// updateNum counts frames copied in the current second. A copied frame resets
					// the idle counter and the force flag; a poll that brings nothing counts up
					// toward the cap.
					if (bUpdated) {
						updateNum++;
						m_bForceUpdate = false;
						m_sleepNum = 0;
					} else {
						if (m_sleepNum < 60)
							m_sleepNum++;
						else
							m_sleepNum = 60;
					}

					// Once a second, with the FPS display on, reports frames copied and server
					// encoding details. Array indexes 0, 2 and 1 go to the bitrate, fps and
					// latency arguments.
					if(m_bGlobalSetting.GetShowFps() && (endTimeTmp - endTimePFS) > 1000) {
						int[] serverEncodeInfo = new int[3];
						PlatformInterface.GetServerEncodeInfo(m_IvyInstance, serverEncodeInfo);
						String encodeName = PlatformInterface.GetProtocolName(m_IvyInstance);
						endTimePFS = System.currentTimeMillis();
						callShowRate(updateNum);
						callShowServerInfo(serverEncodeInfo[0], serverEncodeInfo[2], serverEncodeInfo[1], encodeName);
						updateNum = 0;
					}

				}
			}
		}, 0, DRAWIMAGE_UPDATE_TIME);
        return newUpTimer;
	}

	/**
	 * Posts the reconnect overlay state to the activity's handler, with status and error sent as
	 * 0.
	 */
	private void ShowReconnectInfo(boolean showReconnect, int leftTimeSeconds, int reconnectCount) {
		if(m_Context instanceof IvyMainAvtivity) {
			MyHandler handler = ((IvyMainAvtivity)m_Context).GetHandler();
			if(handler != null) {
				Message msg = Message.obtain();
				IvyStatusMsg statusMsg = new IvyStatusMsg();
				statusMsg.m_Activity = (IvyMainAvtivity) m_Context;
				statusMsg.m_IvyView = DesktopView.this;
				statusMsg.m_Error = 0;
				statusMsg.m_Status = 0;
				statusMsg.m_ShowReconnectInfo = showReconnect;
				statusMsg.m_ReconnectCount = reconnectCount;
				statusMsg.m_ReconnectingLeftTime = leftTimeSeconds;
				msg.obj = statusMsg;
				msg.arg1 = ConstDefined.OPERATION_SHOW_RECONNECTING_INFO;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Tells the activity this view is shown; onDetachedFromWindow tells it the view is released.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Log.e(TAG, "DesktopView onAttachedToWindow.");
		if(m_IvyMainActivity != null) {
			m_IvyMainActivity.NotityShowDesktopView(this);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Log.e(TAG, "DesktopSurfaceView onDetachedFromWindow.");
		if(m_IvyMainActivity != null) {
			m_IvyMainActivity.NotityReleaseDesktopView(this);
		}
		// Detaching recycles the animation frames; any error here is ignored.
		try {
			if (loadingBitmaps.size()>0){
				for (int i = 0; i < loadingBitmaps.size(); i++) {
					Bitmap bm = loadingBitmaps.get(i);
					if (bm!=null && !bm.isRecycled()){
						bm.recycle();
					}
				}
			}
		}catch (Exception e){
		}
	}

	/**
	 * Gaining focus cancels both timers and starts new ones; losing focus leaves them running.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if(hasWindowFocus) {
			if(m_UpdataTimer != null) {
				m_UpdataTimer.cancel();
				m_UpdataTimer = null;
			}
			m_UpdataTimer = StartNewUpdataTimer();
			if(m_networkDelayTimer != null) {
				m_networkDelayTimer.cancel();
				m_networkDelayTimer = null;
			}
			m_networkDelayTimer = startNetworkDelayTimer();

			try {
				if(m_IvyMainActivity != null && m_operationModel == CursorPointer.MODEL_POINTER) {
					//重置光标点位置
					resetCursorPointer(m_IvyMainActivity.isKeyboardShow(), getRealHeight() - m_IvyMainActivity.getM_KeyboardUtils().getKeyboardHeight());
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * The back key becomes a remote right-button press at the current pointer, volume keys go to
     * the system, and other keys send the lock-key state and then a scan-code key down. Every key
     * is first recorded as held, so isContainFilterKeyCode can swallow input.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key and value are both the key code. onKeyUp removes the entry, so the map holds the
		// keys currently down.
		m_DiscardShortKey.put(keyCode,event.getKeyCode());
		if (isContainFilterKeyCode()) {
			Log.e(TAG, "按键被捕获");
			return true;
		}
    	
    	// DPAD center is sent as Enter.
    	keyCode = getStarndardKeycode(keyCode);
        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
        	return super.onKeyDown(keyCode, event);
        } else if(keyCode == KeyEvent.KEYCODE_BACK) {
    		//鼠标右键
			int nLocX = 0;
			int nLocY = 0;
			// Pointer mode uses the overlay cursor's position and touch mode the last touch point;
			// both are mapped through the zoom matrix.
			if(m_operationModel == CursorPointer.MODEL_POINTER) {
				nLocX = (int) convertPointX(m_cursorPointer.getCurX()) + getCurMagin();
				nLocY = (int) convertPointY(m_cursorPointer.getCurY());
			}
			else if(m_operationModel == CursorPointer.MODEL_TOUCH){
				nLocX = (int) convertPointX(curX) + getCurMagin();
				nLocY = (int) convertPointY(curY);
			}

			m_IvyInstanceLock.lock();
			if (m_IvyInstance != 0) {
				m_bRightButtonDown = true;
				PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY, MouseEvent.XCS_INPUT_MOUSE_RIGHT_PRESS);
			}

			m_IvyInstanceLock.unlock();

        	return true;
        } else {
            m_IvyInstanceLock.lock();
            if (m_IvyInstance != 0) {
                // 如果是大写键以及小键盘的数字键直接发送toogle按键
            	if(m_KeyboardEvent.isToogleKey(keyCode, event)) {
            		// Caps, Num and Scroll lock presses send only the new lock state, with no key
            		// down.
            		PlatformInterface.inputKeyboardEventForLockKey(m_IvyInstance, 
            				m_KeyboardEvent.getCapsLockState(), m_KeyboardEvent.getNumLockState(), 
            				m_KeyboardEvent.getScrollLockState());
            		
            	} else {
            		//将android键值转换为windows键值
            		int androidKeyCode = m_KeyboardEvent.getScanCodeByKeyCode(keyCode);
            		// Scan code and extended-key flag come from the keyboard map built in init.
            		// The lock state is sent before every key so remote toggles follow the local
            		// ones.
            		boolean isExtensionKey = m_KeyboardEvent.getKeyCodeExtension(keyCode);
            		
            		PlatformInterface.inputKeyboardEventForLockKey(m_IvyInstance, 
            				m_KeyboardEvent.getCapsLockState(), m_KeyboardEvent.getNumLockState(), 
            				m_KeyboardEvent.getScrollLockState());
            		PlatformInterface.inputKeyboardEvent(m_IvyInstance, KeyboardEvent.XCS_INPUT_KEY_DOWN, 
            				androidKeyCode, isExtensionKey);
            	}
            	
            }
            
            m_IvyInstanceLock.unlock();
            return true;
        }
    }
/**
 * Keys currently held, keyed by key code; filled on down and emptied on up.
 */
private HashMap<Integer, Integer> m_DiscardShortKey = new HashMap<>();
	/**
	 * Mirrors onKeyDown. The back key releases the remote right button only if onKeyDown pressed
	 * it, and lock keys send nothing on release.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		m_DiscardShortKey.put(keyCode,event.getKeyCode());
		if (isContainFilterKeyCode()) {
			// The entry is removed even when the event is swallowed, so the held set does not keep
			// the key.
			m_DiscardShortKey.remove(keyCode);
			System.out.println("按键被捕获");
			return true;//不处理此事件，拦截掉
		}
		m_DiscardShortKey.remove(keyCode);
		MyLog.i(TAG, "keyCode: " + keyCode + " Up...");
		System.out.println("执行了----onKeyUpkeyCode: " + keyCode + " Up...");
		keyCode = getStarndardKeycode(keyCode);
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    return super.onKeyUp(keyCode, event);
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    //鼠标右键
                    int nLocX = 0;
                    int nLocY = 0;
                    if (m_operationModel == CursorPointer.MODEL_POINTER) {
                        nLocX = (int) convertPointX(m_cursorPointer.getCurX()) + getCurMagin();
                        nLocY = (int) convertPointY(m_cursorPointer.getCurY());
                    } else if (m_operationModel == CursorPointer.MODEL_TOUCH) {
                        nLocX = (int) convertPointX(curX) + getCurMagin();
                        nLocY = (int) convertPointY(curY);
                    }

                    m_IvyInstanceLock.lock();
                    if (m_IvyInstance != 0) {
                        if (m_bRightButtonDown) {
                            m_bRightButtonDown = false;
                            PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY, MouseEvent.XCS_INPUT_MOUSE_RIGHT_RELEASE);
                        }
                    }
                    m_IvyInstanceLock.unlock();

                    return true;
                } else {
                    m_IvyInstanceLock.lock();
                    if (m_IvyInstance != 0) {
                        // 如果是大写键以及小键盘的数字键，抬起时不发送
                        if (m_KeyboardEvent.isToogleKey(keyCode, event)) {
                            // This early return must unlock first, since the shared unlock below
                            // is skipped.
                            m_IvyInstanceLock.unlock();
                            return true;
                        } else {
                            //将android键值转换为windows键值
                            int androidKeyCode = m_KeyboardEvent.getScanCodeByKeyCode(keyCode);
                            boolean isExtensionKey = m_KeyboardEvent.getKeyCodeExtension(keyCode);

                            PlatformInterface.inputKeyboardEvent(m_IvyInstance, KeyboardEvent.XCS_INPUT_KEY_UP,
                                    androidKeyCode, isExtensionKey);
                        }

                    }

                    m_IvyInstanceLock.unlock();
                    return true;
                }
	}

    	/**
    	 * Sends a key down for an on-screen keyboard key. Its code is mapped to a standard Android
    	 * key code and then to a scan code; unmapped keys or a missing handle send nothing.
    	 */
    	public void virtualKeyboardKeyDown(int androidKeyCode, KeyBoardUtils keyBoardUtils) {
		if (keyBoardUtils == null) return;
		//获取android应用层keycode
		Integer standardKeyCode = m_KeyboardEvent.getAndroidKeyCode(androidKeyCode);
		if (standardKeyCode != null && m_IvyInstance != 0) {
			int keyCode = m_KeyboardEvent.getScanCodeByKeyCode(standardKeyCode);
			boolean isExtendedKeycode = m_KeyboardEvent.getKeyCodeExtension(standardKeyCode);

			m_IvyInstanceLock.lock();
			PlatformInterface.inputKeyboardEvent(m_IvyInstance, KeyboardEvent.XCS_INPUT_KEY_DOWN,
					keyCode, isExtendedKeycode);
			m_IvyInstanceLock.unlock();
		}
	}
	

        /**
         * Key-up counterpart. It checks the handle again under the lock because disconnect may
         * have zeroed it since the first check.
         */
        public void virtualKeyboardKeyUp(int androidKeyCode, KeyBoardUtils keyBoardUtils ) {
		//获取按键的标准keycode
		Integer standardKeyCode = m_KeyboardEvent.getAndroidKeyCode(androidKeyCode);
		if(standardKeyCode == null || m_IvyInstance == 0) {
			return ;
		}

		int keyCode = m_KeyboardEvent.getScanCodeByKeyCode(standardKeyCode);
		boolean isExtendedKeycode = m_KeyboardEvent.getKeyCodeExtension(standardKeyCode);

		m_IvyInstanceLock.lock();
		if(m_IvyInstance != 0) {
			PlatformInterface.inputKeyboardEvent(m_IvyInstance, KeyboardEvent.XCS_INPUT_KEY_UP,
					keyCode, isExtendedKeycode);
		}
		m_IvyInstanceLock.unlock();
	}

    /**
     * Mouse wheel from the second display. ACTION_SCROLL has no break, so it falls into the MOVE
     * case and sends one wheel step at the raw second-view point. A pointer MOVE on its own sends
     * whatever direction wheelType last held.
     */
    public void OnSecondViewGenericMotion(MotionEvent event) {
		if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
			//获取当前事件触发的X、Y坐标
			int nLocX = (int) event.getX();
			int nLocY = (int) event.getY();

			switch (event.getAction()) {
				case MotionEvent.ACTION_SCROLL:
					float vscroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
					if( vscroll < 0 ){
						wheelType = MouseEvent.XCS_INPUT_MOUSE_WHEEL_NEGATIVE;
					}else{
						wheelType = MouseEvent.XCS_INPUT_MOUSE_WHEEL_POSITIVE;
					}
				case MotionEvent.ACTION_MOVE:
					System.out.println("执行了----》onGenericMotionEvent action == "+wheelType);
					scrollEventHandle(nLocX, nLocY, wheelType);
					break;
				default:
					break;
			}
		}

	}

    /**
     * Same wheel handling for this view; the event is still passed to the superclass afterwards.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
		if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
			//获取当前事件触发的X、Y坐标
			int nLocX = (int) event.getX();
			int nLocY = (int) event.getY();

			switch (event.getAction()) {
				case MotionEvent.ACTION_SCROLL:
					float vscroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
					if( vscroll < 0 ){
						wheelType = MouseEvent.XCS_INPUT_MOUSE_WHEEL_NEGATIVE;
					}else{
						wheelType = MouseEvent.XCS_INPUT_MOUSE_WHEEL_POSITIVE;
					}
				case MotionEvent.ACTION_MOVE:
					System.out.println("执行了----》onGenericMotionEvent action == "+wheelType);
					scrollEventHandle(nLocX, nLocY, wheelType);
					break;
				default:
					break;
			}
		}
    	return super.onGenericMotionEvent(event);
    }

	//第二显示区域偏移量
	private PointF GetSecondViewOffset() {
		// Reads a system property whose values "0" to "3" place the second display right of, left
		// of, below or above the main one. With a 1920-wide main view "0" gives (1920, 0), and "1"
		// with a 1280-wide second view gives (-1280, 0). Other values give (0, 0).
		PointF offset = null;
		String secondViewOffsetType = CommonUtils.getProp("persist.ctg.clouddesk.presentation_pointer_in_out");
		int type = -1;
		switch (secondViewOffsetType) {
			case "0":
				type = 0;
				break;
			case "1":
				type = 1;
				break;
			case "2":
				type = 2;
				break;
			case "3":
				type = 3;
				break;
		}
		switch(type) {
			case 0:
				offset = new PointF(getDesktopViewWidth(), 0);
				break;
			case 1:
				if(m_IvyMainActivity.HasSecondView()) {
					Size secondViewSize = m_IvyMainActivity.GetSecondViewSize();
					offset = new PointF(-secondViewSize.getWidth(), 0);
				}
				else {
					offset = new PointF(0, 0);
				}
				break;
			case 2:
				offset = new PointF(0, getDesktopViewHeight());
				break;
			case 3:
				if(m_IvyMainActivity.HasSecondView()) {
					Size secondViewSize = m_IvyMainActivity.GetSecondViewSize();
					offset = new PointF(0, -secondViewSize.getHeight());
				}
				else {
					offset = new PointF(0, 0);
				}
				break;
			default:
				offset = new PointF(0, 0);
				break;
		}

		return offset;
	}

    /**
     * Hover on the second display: the point is shifted by that display's offset and sent as a
     * move without the zoom matrix.
     */
    public void onSecondViewHover(MotionEvent event) {
		float viewOffsetX = m_SecondViewOffset.x;
		float viewOffsetY = m_SecondViewOffset.y;
		int toolType = event.getToolType(0);
		int buttonState = event.getButtonState();
		int actionMask = event.getActionMasked();
		int action = event.getAction();
		curX = (int)(event.getX());
		curY = (int)(event.getY());
		curX += viewOffsetX;
		curY += viewOffsetY;
		Log.e(TAG, String.format("onSecondViewHover pt %d %d \r\n", curX, curY));

		inputMouseHandler(curX, curY, MouseEvent.XCS_INPUT_MOUSE_MOVE);
		return ;
	}


	/**
	 * ACTION_CANCEL is consumed here so it never reaches the touch handlers. When a second display
	 * exists, events go straight to onTouch, which always returns true, so the superclass never
	 * sees them.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(ev.getAction() == MotionEvent.ACTION_CANCEL) {
			return true;
		}
		if(m_IvyMainActivity.HasSecondView()) {
			if(onTouch(null, ev)) {
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Feeds multi-finger events to the pinch detector and every event to the mode handler, always
	 * consuming it.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The field wheelType records the vertical direction for wheel use: 5 for up and 4 for down.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
				scrollY = event.getAxisValue(MotionEvent.AXIS_Y);
				break;
			case MotionEvent.ACTION_MOVE:
				if (event.getAxisValue(MotionEvent.AXIS_Y) - scrollY < 0) {
					wheelType = MouseEvent.XCS_INPUT_MOUSE_WHEEL_NEGATIVE;
				} else {
					wheelType = MouseEvent.XCS_INPUT_MOUSE_WHEEL_POSITIVE;
				}
				break;
		}
		int toolType = event.getToolType(0);
		int buttonState = event.getButtonState();
		int actionMask = event.getActionMasked();
		int action = event.getAction();

		// Events whose tool type is unknown skip touch handling and go to the wheel logic.
		if (toolType == MotionEvent.TOOL_TYPE_UNKNOWN) {
			onGenericMotionEvent(event);
			return true;
		}

		// Only multi-finger events reach the pinch detector, so a single finger cannot start a
		// scale.
		if (event.getPointerCount() > 1) {
			//多指事件给手势识别器
			m_ScaleGestureDetector.onTouchEvent(event);
		}
		handleTouchEvent(v, 0, 0, event);
		return true;
	}

	/**
	 * Mouse hover sends a remote move: at the hover point in touch mode, at the overlay cursor in
	 * pointer mode, or at the hover point if no overlay exists yet.
	 */
	@Override
    public boolean onHover(View v, MotionEvent event) {

    	int toolType = event.getToolType(0);
    	int buttonState = event.getButtonState();
    	int actionMask = event.getActionMasked();
    	int action = event.getAction();
    	curX = (int)(event.getX());
    	curY = (int)(event.getY());
		
		int nLocX = 0;
		int nLocY = 0;
		
		if(m_operationModel == CursorPointer.MODEL_TOUCH) {
			nLocX = (int) convertPointX(curX) + getCurMagin();
			nLocY = (int) convertPointY(curY);
		}
		else if(m_operationModel == CursorPointer.MODEL_POINTER) {
			if(m_cursorPointer != null) {
				nLocX = (int) convertPointX(m_cursorPointer.getCurX()) + getCurMagin();
				nLocY = (int) convertPointY(m_cursorPointer.getCurY());
			}
			else {
				nLocX = (int) convertPointX(curX) + getCurMagin();
				nLocY = (int) convertPointY(curY);
			}
			
		}
		
		inputMouseHandler(nLocX, nLocY, MouseEvent.XCS_INPUT_MOUSE_MOVE);
		
		return true;
     }

	/**
	 * Sends a mouse event under the handle lock. Left press and release also set or clear both the
	 * button flag and the finger flag, so later release checks see one left state.
	 */
	private void inputMouseHandler(final int nLocX, final int nLocY, final int operator) {
		m_IvyInstanceLock.lock();
		if(m_IvyInstance != 0) {
			if(operator == MouseEvent.XCS_INPUT_MOUSE_LEFT_PRESS) {
				m_bLeftButtonDown = true;
				m_bFingerDown = true;
			}
			else if(operator == MouseEvent.XCS_INPUT_MOUSE_LEFT_RELEASE) {
				m_bLeftButtonDown = false;
				m_bFingerDown = false;
			}

			PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY, operator);
		}
		m_IvyInstanceLock.unlock();
	}

	/**
	 * Returns a copy of the current frame, made under the image lock so it cannot be recycled
	 * mid-copy, or null when no frame exists.
	 */
	public Bitmap getBitmapCopy() {
		Bitmap bmp = null;
		m_DesktopImageLock.lock();
		if(m_DesktopImage != null) {
			bmp = Bitmap.createBitmap(m_DesktopImage);
		}
		m_DesktopImageLock.unlock();
		
		return bmp;
	}

	/**
	 * Stops the draw thread, waiting up to 1 s, then disconnects and releases the native handle,
	 * cancels both timers and frees the frame and watermark bitmaps. The thread is stopped first
	 * so it no longer paints a bitmap that is about to be recycled.
	 */
	public boolean disconnect() {
		Log.e(TAG, "desktop view diconnect ---- \r\n");
		if(mDrawDisplayThread != null) {
			mIsStart = false;
			mDrawDisplayThread.interrupt();
			try {
				mDrawDisplayThread.join(1000);
			} catch (InterruptedException e1) {
				Log.e(TAG, "Stop draw display thread fail \r\n");
				e1.printStackTrace();
				throw new RuntimeException(e1);
			}
			mDrawDisplayThread = null;
		}

		boolean bReturn = false;
		m_IvyInstanceLock.lock();
		if(m_IvyInstance != 0) {
			bReturn = PlatformInterface.disconnect(m_IvyInstance);
			PlatformInterface.releaseIvyInstance(m_IvyInstance);
			// Zeroing the handle under the lock makes later handlers skip their native calls.
			m_IvyInstance = 0;
		}
		m_IvyInstanceLock.unlock();
		
		if(m_UpdataTimer != null) {
			m_UpdataTimer.cancel();
			m_UpdataTimer = null;
		}

		if(m_networkDelayTimer != null) {
			m_networkDelayTimer.cancel();
			m_networkDelayTimer = null;
			m_networkDelayTime = null;
		}
		
		m_DesktopImageLock.lock();
		if(m_DesktopImage != null) {
			m_DesktopImage.recycle();
			m_DesktopImage = null;
		}
		m_DesktopImageLock.unlock();
		
		if(m_OrgWatermark != null) {
			m_OrgWatermark.recycle();
			m_OrgWatermark = null;
		}
		
		// m_OrgWatermark is null at this point, so this clears the watermark overlay.
		ShowWatermask(m_OrgWatermark);

		return bReturn;
	}

	/**
	 * Sends Ctrl+Alt+Delete as three key downs then three key ups, all under one hold of the lock
	 * so no other input interleaves.
	 */
	public void send3Keys() {
		m_IvyInstanceLock.lock();
		if(m_IvyInstance != 0) {
	    	KeyboardEvent keyE = KeyboardEvent.getInstance();
			int keyCode = keyE.getScanCodeByKeyCode(KeyEvent.KEYCODE_CTRL_LEFT);
			boolean isExtendedKeycode = keyE.getKeyCodeExtension(KeyEvent.KEYCODE_CTRL_LEFT);
			PlatformInterface.inputKeyboardEvent(m_IvyInstance, KeyboardEvent.XCS_INPUT_KEY_DOWN, 
					keyCode, isExtendedKeycode);
	    	
			keyCode = keyE.getScanCodeByKeyCode(KeyEvent.KEYCODE_ALT_LEFT);
			isExtendedKeycode = keyE.getKeyCodeExtension(KeyEvent.KEYCODE_ALT_LEFT);
			PlatformInterface.inputKeyboardEvent(m_IvyInstance, KeyboardEvent.XCS_INPUT_KEY_DOWN, 
					keyCode, isExtendedKeycode);
	    	
			keyCode = keyE.getScanCodeByKeyCode(KeyEvent.KEYCODE_FORWARD_DEL);
			isExtendedKeycode = keyE.getKeyCodeExtension(KeyEvent.KEYCODE_FORWARD_DEL);
			PlatformInterface.inputKeyboardEvent(m_IvyInstance, KeyboardEvent.XCS_INPUT_KEY_DOWN, 
					keyCode, isExtendedKeycode);


			keyCode = keyE.getScanCodeByKeyCode(KeyEvent.KEYCODE_CTRL_LEFT);
			isExtendedKeycode = keyE.getKeyCodeExtension(KeyEvent.KEYCODE_CTRL_LEFT);
			PlatformInterface.inputKeyboardEvent(m_IvyInstance, KeyboardEvent.XCS_INPUT_KEY_UP, 
					keyCode, isExtendedKeycode);
	    	
			keyCode = keyE.getScanCodeByKeyCode(KeyEvent.KEYCODE_ALT_LEFT);
			isExtendedKeycode = keyE.getKeyCodeExtension(KeyEvent.KEYCODE_ALT_LEFT);
			PlatformInterface.inputKeyboardEvent(m_IvyInstance, KeyboardEvent.XCS_INPUT_KEY_UP, 
					keyCode, isExtendedKeycode);
	    	
			keyCode = keyE.getScanCodeByKeyCode(KeyEvent.KEYCODE_FORWARD_DEL);
			isExtendedKeycode = keyE.getKeyCodeExtension(KeyEvent.KEYCODE_FORWARD_DEL);
			PlatformInterface.inputKeyboardEvent(m_IvyInstance, KeyboardEvent.XCS_INPUT_KEY_UP, 
					keyCode, isExtendedKeycode);
		}
		m_IvyInstanceLock.unlock();
	}

	/**
	 * Reads the handle under its lock, so a call made while disconnect holds the lock waits until
	 * the handle has been released and zeroed.
	 */
	public long getIvyInstance() {
		long IvyInstance = 0;
		m_IvyInstanceLock.lock();
		IvyInstance = m_IvyInstance;
		m_IvyInstanceLock.unlock();
		return IvyInstance;
	}
	
	/**
	 * Debounces view resizes: each call cancels the pending notify runnable and reposts it 1.5 s
	 * later, so a burst of resizes leads to one native resize. Nothing happens, not even the
	 * superclass call, while the app is in the background or the view is hidden.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if(CrashApplication.isBackground()) {
			return ;
		}
		if(mIsShowing) {
			MyLog.e(TAG, "size change new w:" + w + " h:" + h + "; old w:" + oldw + " h:" + oldh);
			removeCallbacks(m_bViewSizeChangeNotifyRunnable);
			m_newImgWidth = w;
			m_newImgHeight = h;

			// The drawing cache limit is raised when it is below 1920 × 1080 × 4 = 8,294,400 bytes
			// or below this size at 4 bytes a pixel. Each new dimension is at least 1920 or 1080.
			ViewConfiguration vc = ViewConfiguration.get(m_Context);
			if(vc.getScaledMaximumDrawingCacheSize() < 1920 * 1080 * 4
					|| vc.getScaledMaximumDrawingCacheSize() < w * h * 4) {
				setMaximumDrawingCacheSize(w > 1920 ? w : 1920, h > 1080 ? h : 1080);
			}
			// The remote monitor is at least 800 by 600, so a 720 by 1280 view asks for 800 by
			// 1280.
			if (m_newImgWidth < 800) {
				m_newImgWidth = 800;
			}
			if(m_newImgHeight < 600) {
				m_newImgHeight = 600;
				m_newImgHeight = 600;
			}
			postDelayed(m_bViewSizeChangeNotifyRunnable, 1500);
			super.onSizeChanged(w, h, oldw, oldh);
		}
	}

	/**
	 * Only logs the new bounds.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        MyLog.e(TAG, String.format(Locale.CHINA, "OnLayout rect(%d %d %d %d)", left, top, right, bottom));
	}

	/**
	 * Chooses the remote monitor size, defers the session start to the next pre-draw, and starts
	 * the frame poll and network delay timers. Returns true in every case.
	 */
	public boolean startIvyClient(List<String> stringArray) {
		MyLog.e(TAG, "start --- \r\n");
		m_StartParams = stringArray;
		final DesktopDisplay.Resolution finalResolution;
		if(m_bGlobalSetting.getDisplayResolutionModel() > DesktopDisplay.mDisplayResolutionList.size()) {
			finalResolution = DesktopDisplay.Resolution.RESOLUTION_MATCH_DEVICE;
		}
		else {
			finalResolution = DesktopDisplay.mDisplayResolutionList.get(m_bGlobalSetting.getDisplayResolutionModel() - 1);
		}

		int finalWidth = 0;
		int finalHeight = 0;
		// Matching the device uses the display's real size rounded up to even: 1081 becomes (1081
		// + 1) / 2 × 2 = 1082, and 1080 stays 1080. Without a window manager or with zero metrics
		// the size stays 800 by 600.
		if(finalResolution == DesktopDisplay.Resolution.RESOLUTION_MATCH_DEVICE) {
			finalWidth = 800;
			finalHeight = 600;
			WindowManager systemService = (WindowManager) m_Context.getSystemService(Context.WINDOW_SERVICE);
			if(systemService != null) {
				DisplayMetrics displayMetrics = new DisplayMetrics();
				systemService.getDefaultDisplay().getRealMetrics(displayMetrics);
				if(displayMetrics.widthPixels != 0) {
					int width = displayMetrics.widthPixels;
					width = (width + 1) / 2 * 2;
					finalWidth = width;
				}

				if(displayMetrics.heightPixels != 0) {
					int height = displayMetrics.heightPixels;
					height = (height + 1) / 2 * 2;
					finalHeight = height;
				}
			}
		}
		else {
			finalWidth = finalResolution.getWidth();
			finalHeight  = finalResolution.getHeight();
		}

		// The lock covers only registering the listener; the listener later calls the native layer
		// without it.
		m_IvyInstanceLock.lock();
		final int finalWidth1 = finalWidth;
		final int finalHeight1 = finalHeight;
		if(m_IvyInstance != 0) {
			final ViewTreeObserver viewTreeObserver = getViewTreeObserver();
			// Runs once, at the first draw after layout. It declares monitor 0, plus monitor 1
			// when a second display is present, then starts the native client with the saved
			// parameters and removes itself.
			viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					SizeF mainScreenSize = CommonUtils.GetMainScreenPhysicalSize(getContext());
					// Physical screen size is passed only when matching the device; a fixed
					// resolution sends 0.
					if (finalResolution == DesktopDisplay.Resolution.RESOLUTION_MATCH_DEVICE) {
						PlatformInterface.SetMonitorInfo(m_IvyInstance, 0, finalWidth1, finalHeight1,
								(int) mainScreenSize.getWidth(), (int) mainScreenSize.getHeight(), 0,0);
					}
					else {
						PlatformInterface.SetMonitorInfo(m_IvyInstance, 0, finalWidth1, finalHeight1,
								0.0f, 0.0f, 0, 0);
					}
					if(m_IvyMainActivity != null && m_IvyMainActivity.HasSecondView()) {
						Log.e(TAG, "has second view --- \r\n");
						Size secondViewSize = m_IvyMainActivity.GetSecondViewSize();
						SizeF phycialSize = m_IvyMainActivity.GetSecondViewPhycalSize();
						if(secondViewSize != null && phycialSize != null) {
							m_SecondViewOffset = GetSecondViewOffset();
							PlatformInterface.SetMonitorInfo(m_IvyInstance, 1, secondViewSize.getWidth(), 
									secondViewSize.getHeight(), phycialSize.getWidth(), phycialSize.getHeight(),
									(int)(m_SecondViewOffset.x), (int)(m_SecondViewOffset.y));
						}
					}
					PlatformInterface.ivyClientRun(m_IvyInstance,m_StartParams.size(),m_StartParams.toArray(new String[m_StartParams.size()]));
					getViewTreeObserver().removeOnPreDrawListener(this);
					return true;
				}
			});
		}
		m_IvyInstanceLock.unlock();
        if(m_UpdataTimer != null) {
        	m_UpdataTimer.cancel();
        	m_UpdataTimer = null;
        }
		m_UpdataTimer = StartNewUpdataTimer();

		if(m_networkDelayTimer != null) {
			m_networkDelayTimer.cancel();
			m_networkDelayTimer = null;
		}
		m_networkDelayTimer = startNetworkDelayTimer();
		return true;
	}
	
	/**
	 * False without a handle; otherwise the native side is asked under the lock.
	 */
	public boolean IsReconnecting() {
		boolean bReconnecting = false;
		m_IvyInstanceLock.lock();
		if(m_IvyInstance != 0) {
			bReconnecting = PlatformInterface.IsReconnecting(m_IvyInstance);
		}
		m_IvyInstanceLock.unlock();
		
		return bReconnecting;
	}

	/**
	 * Fills statusArray from the native side. Without a handle it returns false and leaves the
	 * array untouched.
	 */
	public boolean getCurDisplayStatus(int[] statusArray) {
		boolean bOK = false;
		m_IvyInstanceLock.lock();
		if(m_IvyInstance != 0) {
			bOK = PlatformInterface.getCurDisplayStatus(m_IvyInstance,statusArray);
		}
		m_IvyInstanceLock.unlock();

		return bOK;
	}

	/**
	 * Returns a same-size copy drawn with saturation 0, or null for a null input.
	 */
	private Bitmap toGrayscale(Bitmap bmpOriginal)
    {       
        Bitmap bmpGrayscale = null; 
        if(bmpOriginal != null) {
	        int width, height;
	        height = bmpOriginal.getHeight();
	        width = bmpOriginal.getWidth();    

	        bmpGrayscale = Bitmap.createBitmap(width, height, bmpOriginal.getConfig());
	        Canvas c = new Canvas(bmpGrayscale);
	        Paint paint = new Paint();
	        ColorMatrix cm = new ColorMatrix();
	        cm.setSaturation(0);
	        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
	        paint.setColorFilter(f);
	        c.drawBitmap(bmpOriginal, 0, 0, paint);
        }
        return bmpGrayscale;  
    }
	
	/**
	 * ARGB_8888 bitmap marked as having no alpha, matching the config passed to the native copy.
	 */
	private Bitmap CreateBitmap(int width, int height) {
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setHasAlpha(false);
		return bitmap;
	}
	
	
	 /**
     * 缩放的范围控制
     */
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// Pinch zoom. Span changes under 4 px are ignored, as is any pinch while no frame exists.
		// The factor is clamped so the zoom stays between m_InitScale and 4: at 3.5 a factor of
		// 1.3 would give 4.55, so it becomes 4 / 3.5 ≈ 1.14.
		final float scale = getScale();
		float scaleFactor = detector.getScaleFactor();
		//两指间距变化过小时不做缩放
		if ((Math.abs(detector.getCurrentSpan() - detector.getPreviousSpan()) < 4) ||
				(Math.abs(detector.getCurrentSpanX() - detector.getPreviousSpanX()) < 4 &&
		         Math.abs(detector.getCurrentSpanY() - detector.getPreviousSpanY()) < 4)){
			return true;
		}
		
		if(m_DesktopImage == null) {
			return true;
		}
		
		removeCallbacks(m_bFingerLongPressRunnable);
		
		// A pinch ends any left press the first finger began; the release goes to the last touch
		// point.
		if(m_bFingerDown || m_bLeftButtonDown) {
			m_bFingerDown = false;
			m_bLeftButtonDown = false;
			int nLocX = (int) convertPointX(curX) + getCurMagin();
			int nLocY = (int) convertPointY(curY);
			PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY, MouseEvent.XCS_INPUT_MOUSE_LEFT_RELEASE);
		}
		
		 // Zooms in only while below 4 and out only while above the minimum. The focus point is
		 // divided by the base scale before scaling.
		 if (scale < 4.0f && scaleFactor > 1.0f || scale > m_InitScale && scaleFactor < 1.0f) {
             if (scaleFactor * scale < m_InitScale) {
                 scaleFactor = m_InitScale / scale;
             }
             if (scaleFactor * scale > SCALE_MAX) {
                 scaleFactor = SCALE_MAX / scale;
             }
             //缩放
            m_scaleFocusPointX = detector.getFocusX() / m_oriScaleX;
            m_scaleFocusPointY = detector.getFocusY() / m_oriScaleY;
            mScaleMatrix.postScale(scaleFactor, scaleFactor, m_scaleFocusPointX ,
            		m_scaleFocusPointY);
            checkBorderAndCenterWhenScale();

           
            // The zoom control shows in touch mode when zoomed past 1, or at scale 1 while the
            // keyboard is up; otherwise it hides.
            if(m_IvyMainActivity != null) {
            	if (getScale() > 1){
            		if(m_operationModel == CursorPointer.MODEL_TOUCH) {
            			m_IvyMainActivity.showZoom(true);
            		}
            	} else {
            		if(m_operationModel == CursorPointer.MODEL_TOUCH && m_IvyMainActivity.isKeyboardShow()) {
            			m_IvyMainActivity.showZoom(true);
            		}
            		else {
            			m_IvyMainActivity.showZoom(false);
            		}
            	}
            }
        } else if(m_IvyMainActivity != null && getScale() <= 1 && !m_IvyMainActivity.isKeyboardShow()) {
        	m_IvyMainActivity.showZoom(false);
        }
        
        if(m_cursorPointer != null) {
        	m_cursorPointer.invalidate();
        }
		
        return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// While a pinch is in progress, gestureScrollHandler sends no wheel events.
		mIsDraging = true;
		return true;
	}

	
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		mIsDraging = false;
	}

	/**
	 * Second-display touch. It uses the same direction tracking and generic-motion fallback as
	 * onTouch, but has no pinch detector and passes the display offset on.
	 */
	public void OnSecondViewTouch(MotionEvent event) {
		float viewOffsetX = m_SecondViewOffset.x;
		float viewOffsetY = m_SecondViewOffset.y;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
				scrollY = event.getAxisValue(MotionEvent.AXIS_Y);
				break;
			case MotionEvent.ACTION_MOVE:
				if (event.getAxisValue(MotionEvent.AXIS_Y) - scrollY < 0) {
					wheelType = MouseEvent.XCS_INPUT_MOUSE_WHEEL_NEGATIVE;
				} else {
					wheelType = MouseEvent.XCS_INPUT_MOUSE_WHEEL_POSITIVE;
				}
				break;
		}
		int toolType = event.getToolType(0);
		int buttonState = event.getButtonState();
		int actionMask = event.getActionMasked();
		int action = event.getAction();

		if (toolType == MotionEvent.TOOL_TYPE_UNKNOWN) {
			onGenericMotionEvent(event);
			return ;
		}
		handleTouchEvent(this, viewOffsetX, viewOffsetY, event);
	}

	/**
	 * Touch mode runs pan and long-press handling, then forwards the touch as mouse events.
	 * Pointer mode treats the finger as a trackpad for the overlay cursor.
	 */
	private void handleTouchEvent(View v, float viewOffsetX, float viewOffsetY, MotionEvent event) {
		if (m_operationModel == CursorPointer.MODEL_TOUCH) {
			desktopViewMoveHandler(v, event, false);
			touchEventHandle(viewOffsetX, viewOffsetY, event);
		} else if (m_operationModel == CursorPointer.MODEL_POINTER) {
			pointModelGesturesHandler(v, event);
		}
}

	/**
     * 显示虚拟键盘
     */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// 如果不增加此标识,则属于全屏模式或者属于extractEditText显示方式,
		// 会导致InputConnection的UpdateExtractedText也被触发
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        // Together with onCheckIsTextEditor returning true, this lets the soft keyboard attach to
        // this view through the custom input connection.
        return new CustomInputConnection(this, false);
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}

	/**
	 * Pulls a panned image back so no gap shows on the axes the check flags enable. The bottom
	 * limit is view height plus m_offsetY, so with a 1000 px view and a -400 offset the bottom may
	 * rise to 600. When both the top and bottom tests fire, the bottom correction wins because it
	 * is assigned last.
	 */
	private void checkMatrixBounds() {
		RectF rect = getMatrixRectF();
		float deltaX = 0;
		float deltaY = 0;
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		if(rect.top > 0 && isCheckTopAndBottom) {
			deltaY = -rect.top;
		}
		if(rect.bottom < viewHeight + m_offsetY && isCheckTopAndBottom) {
			deltaY = viewHeight + m_offsetY - rect.bottom;
		}
		if(rect.left > 0 && isCheckLeftAndRight) {
			deltaX = -rect.left;
		}
		if(rect.right < viewWidth && isCheckLeftAndRight) {
			deltaX = viewWidth - rect.right;
		}
		
		
		mScaleMatrix.postTranslate(deltaX, deltaY);
	}
	
	/**
	 * 判断移动距离是否达到拖动阈值
	 */
	private boolean isCanDrag(float dx, float dy){
		// Straight-line distance compared with the system touch slop; a move of (6, 8) is 10 px.
		return Math.sqrt(dx * dx + dy * dy) >= mTouchSlop;
	}

	public float GetOriScaleX() {
		return m_oriScaleX;
	}

	public float GetOriScaleY() {
		return m_oriScaleY;
	}

	/**
	 * Zoom relative to the base scale: a matrix scale of 2.5 over a base of 1.25 reads as 2.
	 * m_oriScaleX starts at 0, so until a resize task or resetScaleParam sets it the result is
	 * infinite; surfaceCreated checks for that.
	 */
	public final float getScale(){
		mScaleMatrix.getValues(m_MatrixValues);
		return  m_MatrixValues[Matrix.MSCALE_X] / m_oriScaleX;
	}
	
    /**
     * After a pinch, closes gaps at the edges when the image is larger than the view, and centres
     * it along any axis where it is smaller. While the keyboard shows, the image bottom may sit a
     * keyboard height above the view bottom.
     */
    private void checkBorderAndCenterWhenScale()
    {
        float deltaX = 0;
        float deltaY = 0;

        RectF rect = getMatrixRectF();

        int width = getWidth();
        int height = getHeight();

        //当宽、高大于屏幕的时候
        if (rect.width() >= width)
        {
            if (rect.left > 0)
            {
                deltaX = -rect.left;
            }
            if (rect.right < width)
            {
                deltaX = width - rect.right;
            }
        }

        if (rect.height() >= height)
        {
            if (rect.top > 0)
            {
                deltaY = -rect.top;
            }
            try {
                if(m_IvyMainActivity.isKeyboardShow()) {
                    if(rect.bottom + m_IvyMainActivity.getM_KeyboardUtils().getKeyboardHeight() < height) {
                        deltaY = height -(rect.bottom + m_IvyMainActivity.getM_KeyboardUtils().getKeyboardHeight());
                    }
                }
                else {
                    if (rect.bottom < height)
                    {
                        deltaY = height - rect.bottom;
                    }
                }
            }catch (Exception e) {
				e.printStackTrace();
			}
        }

        //如果宽、高小于屏幕，则居中
        if (rect.width() < width)
        {
            // Centring example: a 1000 px view with the image at 100..700 gives 500 − 700 + 300 =
            // 100, which moves it to 200..800.
            deltaX = width * 0.5f-rect.right + 0.5f * rect.width();
        }

        if (rect.height() < height)
        {
            deltaY = height * 0.5f - rect.bottom + 0.5f * rect.height();
        }

        mScaleMatrix.postTranslate(deltaX, deltaY);
    }

    /**
     * 根据当前图片的Matrix获得图片的范围
     *
     * @return
     */
    private RectF getMatrixRectF()
    {
        // Builds the image bounds from the matrix's x scale over the base scale plus its
        // translation, applied to a view-sized rectangle. The rectangle stays empty while no frame
        // exists.
        Matrix matrix = new Matrix();

        mScaleMatrix.getValues(m_MatrixValues);
        float scaleX = m_MatrixValues[Matrix.MSCALE_X] / m_oriScaleX;
        float translationX = m_MatrixValues[Matrix.MTRANS_X];
        float translationY = m_MatrixValues[Matrix.MTRANS_Y];
        matrix.postScale(scaleX, scaleX, 0, 0);
        matrix.postTranslate(translationX, translationY);

        RectF rect = new RectF();
        if(m_DesktopImage != null) {
        	rect.set(0, 0, getWidth(), getHeight());
        	matrix.mapRect(rect);
        }
        return rect;
    }


	/**
	 * 桌面跟随软键盘移动
	 */
	public void moveDesktopView(boolean isShow, boolean isCancelFocusChange) {
    	// With the keyboard showing, the focus-aware move runs only when a text focus is known,
    	// and otherwise only the offset changes. Hiding always takes the focus-aware path to move
    	// back.
    	if(isShow) {
    		if(m_isHaveCursorFocus) {
    			moveDesktopView(m_cursorFocusX, m_cursorFocusY, true, true, isCancelFocusChange);
    		}
    		else {
    			moveDesktopView(m_cursorFocusX, m_cursorFocusY, true, false, isCancelFocusChange);
    		}
    	}
    	else {
			moveDesktopView(m_cursorFocusX, m_cursorFocusY, false, true, isCancelFocusChange);
    	}
	}

	/**
	 * 根据是否有焦点 进行移动
	 * @param cursorFocusX 焦点X坐标
	 * @param cursorFocusY 焦点Y坐标
	 * @param isShow 键盘是否显示
	 * @param hasCursorFocus 是否有光标焦点
	 * @param isCancelFocusChange
	 */
	public void moveDesktopView(int cursorFocusX,int cursorFocusY,boolean isShow, boolean hasCursorFocus, boolean isCancelFocusChange) {
		// Pans the image when the keyboard shows so the text focus stays visible, and back when it
		// hides. Focus coordinates are mapped to the screen with the matrix scale and translation.
		// Horizontally the focus is kept 200 px from each edge; vertically, between a fifth and
		// two thirds of the height left above the keyboard.
		KeyBoardUtils keyBoardUtils = m_IvyMainActivity.getM_KeyboardUtils();
		int keyboardHeight = keyBoardUtils.getKeyboardHeight();
		int keyboardDisappearfHeight = getRealHeight() - keyboardHeight;
		mScaleMatrix.getValues(m_MatrixValues);
		getDesktopViewWidth();

		//横向移动
		float translateX = 0;
		//纵向移动
		float translateY = 0;

		/**
		 * 预留高度
		 */
		int marginHeight = 0;

		int leftMarginWidth = 200;

		MyLog.e(TAG,"桌面移动，键盘高度： "+keyboardHeight+"; isShow: "+isShow);
		if(hasCursorFocus) {

			if(isShow) {
				//预留高度
				marginHeight = keyboardDisappearfHeight/5;

				// With a 2000 px view and an 800 px keyboard, the visible height is 1200 and the
				// top margin 240. The focus is moved up once it is below 800.
				float transX = 0.0f;
				float transY = 0.0f;
				float focusScreenX = cursorFocusX * m_MatrixValues[Matrix.MSCALE_X] - Math.abs(m_MatrixValues[Matrix.MTRANS_X]);
				float focusScreenY = cursorFocusY * m_MatrixValues[Matrix.MSCALE_Y] - Math.abs(m_MatrixValues[Matrix.MTRANS_Y]);

				// Four horizontal cases: focus off the left edge, within 200 px of it, within 200
				// px of the right edge, or off the right edge. The first two shift the image right
				// and the last two shift it left.
				if (focusScreenX < 0f) {

					//向右平移
					if ((m_oriScaleX * cursorFocusX) <= 0 || (m_oriScaleX * cursorFocusX <= leftMarginWidth)) {
						transX = Math.abs(m_MatrixValues[Matrix.MTRANS_X]);
					} else {
						float maxLeftTranslateX = Math.abs(focusScreenX) + leftMarginWidth;
						transX = maxLeftTranslateX;
					}
					MyLog.e(TAG, "1111----向右平移： " + transX);
				} else if (focusScreenX <= leftMarginWidth) {
					//向右平移
					transX = leftMarginWidth - focusScreenX;
					if (transX > Math.abs(m_MatrixValues[Matrix.MTRANS_X])) {
						transX = Math.abs(m_MatrixValues[Matrix.MTRANS_X]);
					}
					MyLog.e(TAG, "2222----向右平移： " + transX);
				} else if (focusScreenX <= getDesktopViewWidth() && (focusScreenX + leftMarginWidth) >= getDesktopViewWidth()) {
					//向左平移
					transX = getDesktopViewWidth() - focusScreenX - leftMarginWidth;
					float maxRightTranslateX = m_MatrixValues[Matrix.MSCALE_X] * getDesktopViewWidth() / m_oriScaleX - getDesktopViewWidth() - Math.abs(m_MatrixValues[Matrix.MTRANS_X]);
					if (Math.abs(transX) > maxRightTranslateX) {
						transX = -maxRightTranslateX;
					}
					MyLog.e(TAG, "3333----向左平移： " + transX);
				} else if (focusScreenX > getDesktopViewWidth()) {
					//向左平移
					if ((m_oriScaleX * cursorFocusX) >= getDesktopViewWidth()) {
						float maxRightTranslateX = m_MatrixValues[Matrix.MSCALE_X] * getDesktopViewWidth() / m_oriScaleX - getDesktopViewWidth() - Math.abs(m_MatrixValues[Matrix.MTRANS_X]);
						transX = -maxRightTranslateX;
					} else if ((getDesktopViewWidth() - m_oriScaleX * cursorFocusX) <= leftMarginWidth) {
						transX = getDesktopViewWidth() - focusScreenX - (getDesktopViewWidth() - m_oriScaleX * cursorFocusX);
					} else {
						transX = getDesktopViewWidth() - focusScreenX - leftMarginWidth;
					}
					MyLog.e(TAG, "4444----向左平移： " + transX);
				}
				MyLog.e(TAG, "KeyboardHeight: " + keyboardHeight);
				// Vertically, a focus above the top shifts the image down. A focus within the
				// margin shifts it down by the shortfall, but no more than the current offset. A
				// focus below two thirds shifts it up by the lesser of the remaining zoomed height
				// plus the keyboard and the distance to the margin.
				if (focusScreenY < 0) {
					//向下平移
					if ((m_oriScaleY * cursorFocusY) <= 0 || (m_oriScaleY * cursorFocusY) <= marginHeight) {
						transY = Math.abs(m_MatrixValues[Matrix.MTRANS_Y]);
					} else {
						float maxDownTranslateY = Math.abs(focusScreenY) + marginHeight;
						transY = maxDownTranslateY;
					}
				} else if (focusScreenY <= marginHeight) {
					//向下平移
					transY = marginHeight - focusScreenY;
					if (transY > Math.abs(m_MatrixValues[Matrix.MTRANS_Y])) {
						transY = Math.abs(m_MatrixValues[Matrix.MTRANS_Y]);
					}
				} else if (focusScreenY > (keyboardDisappearfHeight - keyboardDisappearfHeight / 3)) {
					//向上平移
					float maxUpTranslateY = getDesktopViewHeight() * m_MatrixValues[Matrix.MSCALE_Y] / m_oriScaleY - getDesktopViewHeight() - Math.abs(m_MatrixValues[Matrix.MTRANS_Y]);

					//    移动距离调整
					if ((maxUpTranslateY + keyboardHeight) <= (focusScreenY - marginHeight)) {
						transY = 0 - (maxUpTranslateY + keyboardHeight);
					} else {
						transY = 0 - (focusScreenY - marginHeight);
					}

					//未缩放或键盘高度为0时，关闭缩放显示
					if ((m_IvyMainActivity != null && getScale() == 1) || keyboardHeight == 0) {
						m_IvyMainActivity.showZoom(false);
					}
				}
				// m_offsetY drops by the keyboard height here unless the call cancels a focus
				// change; on hide it grows back only when the call does cancel one.
				if (!isCancelFocusChange) {
					m_offsetY -= keyboardHeight;
				}

				translateX = transX;
				translateY = transY;
			}else {
				// On hide, the bitmap row at the old keyboard top is found. If the image below it
				// is shorter on screen than the keyboard, the image moves down by the difference.
				float keyboardY = convertPointY(keyboardDisappearfHeight);
				//键盘消失，只考虑向上的移动
				float descY = (m_newImgHeight - keyboardY) * m_MatrixValues[Matrix.MSCALE_Y];

				if(descY <= keyboardHeight) {
					translateY = keyboardHeight - descY;
				}
				if(isCancelFocusChange) {
					m_offsetY += keyboardHeight;
				}
				//未缩放或键盘高度为0时，关闭缩放显示
				if ((m_IvyMainActivity != null && getScale() == 1) ||  keyboardHeight==0) {
					m_IvyMainActivity.showZoom(false);
				}

			}
		}
		else
		{
			// Without a known focus only the keyboard offset changes; the image does not move.
			if(isShow) {
				m_offsetY -= keyboardHeight;
			}
			else {
				m_offsetY += keyboardHeight;
			}
		}
		
		mScaleMatrix.postTranslate(translateX, translateY);
	}

	//长按触发右键点击事件
	private void longClick(boolean isTrigerRight) {

		// With true, it ends any finger left press, sends a full right click at once, and marks it
		// so the finger's lift adds no left click. With false, it clears the long-press flag and
		// releases a held right button.
		Log.e(TAG, "triger long click --- \r\n");
		//鼠标右键
		int nLocX = 0;
		int nLocY = 0;
		if(m_operationModel == CursorPointer.MODEL_POINTER) {
			nLocX = (int) convertPointX(m_cursorPointer.getCurX()) + getCurMagin();
			nLocY = (int) convertPointY(m_cursorPointer.getCurY());
		}
		else if(m_operationModel == CursorPointer.MODEL_TOUCH){
			nLocX = (int) convertPointX(curX) + getCurMagin();
			nLocY = (int) convertPointY(curY);
		}

		m_IvyInstanceLock.lock();
		if(m_IvyInstance != 0) {
			if(isTrigerRight) {
				if(m_bFingerDown) {
					m_bFingerDown = false;
					PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
							MouseEvent.XCS_INPUT_MOUSE_LEFT_RELEASE);
				}

				m_bRightButtonDown = true;
				m_isTriggerRightEvent = true;
				PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
						MouseEvent.XCS_INPUT_MOUSE_RIGHT_PRESS);
                PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
                        MouseEvent.XCS_INPUT_MOUSE_RIGHT_RELEASE);

				m_bRightButtonDown = false;
			}
			else {
				m_bFingerLongPress = false;
				if(m_bRightButtonDown) {
					m_bRightButtonDown = false;
					PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
							MouseEvent.XCS_INPUT_MOUSE_RIGHT_RELEASE);
				}
			}
		}

		m_IvyInstanceLock.unlock();
	}

	/**
	 * Uses the activity's drag-button state as permission to pan.
	 */
	public void desktopViewMoveHandler(View v, MotionEvent event, boolean isShouldDelayFinger) {
		desktopViewMoveHandler(v, event, isShouldDelayFinger, m_IvyMainActivity != null ? m_IvyMainActivity.getM_isDragImgBtnPress() : false);
	}

	/**
	 * Touch-mode pan and long-press tracking. Points are averaged over all fingers, and two-finger
	 * moves go to wheel scrolling. A single finger pans only after the touch slop and only when
	 * canMoveView is true. When isShouldDelayFinger is true the long-press timer is neither
	 * started nor stopped.
	 */
	public void desktopViewMoveHandler(View v, MotionEvent event, boolean isShouldDelayFinger, boolean canMoveView) {
		final int pointerCount = event.getPointerCount();
		// 得到多个触摸点的x与y均值
		float x = 0;
		float y = 0;

		for (int i = 0; i < pointerCount; i++) {
			x += event.getX(i);

			y += event.getY(i);
		}


		x = x / pointerCount;
		y = y / pointerCount;


		if (pointerCount != m_LastPointerCount) {
			isCanDrag = false;
			m_LastX = x;
			m_LastY = y;

		}

		// A second finger cancels the pending long press.
		if(pointerCount > 1) {
			if(m_bFingerLongPress) {
				longClick(false);
			} else {
				removeCallbacks(m_bFingerLongPressRunnable);
			}
		}

		m_LastPointerCount = pointerCount;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				m_isTriggerRightEvent = false;
				if(!isShouldDelayFinger) {
					m_bFingerReleased = false;
					removeCallbacks(m_bFingerLongPressRunnable);
					postDelayed(m_bFingerLongPressRunnable, ViewConfiguration.getLongPressTimeout());
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if(pointerCount == 2) {
					gestureScrollHandler(x, y, event);
					break;
				}
				float dx = x - m_LastX;
				float dy = y - m_LastY;
				//判断是否是拖动行为 判断是否可以拖动
				if (!isCanDrag) {
					isCanDrag = isCanDrag(dx, dy);
				}

				//可以拖动
				if (isCanDrag && canMoveView) {
					KeyBoardUtils keyBoardUtils = m_IvyMainActivity.getM_KeyboardUtils();
					int keyboardHeight = 0;
					getRealHeight();
					if (keyBoardUtils.isShowKeyboard()) {
						keyboardHeight = keyBoardUtils.getKeyboardHeight();
					}

					removeCallbacks(m_bFingerLongPressRunnable);

					RectF rect = getMatrixRectF();
					if (m_DesktopImage != null) {
						// Both axes start enabled for the bounds check. An axis is cleared where
						// the image is smaller than the view, with the vertical test subtracting
						// the keyboard height.
						isCheckLeftAndRight = isCheckTopAndBottom = true;
						//如果宽度小于屏幕宽度，则禁止左右移动
						if (rect.width() < getWidth())
						{
							dx = 0;
							isCheckLeftAndRight = false;
						}

						Log.i("", "获取高度：rectF.height() = "+rect.height());
						Log.i("", "获取高度：getHeight() = "+getHeight());
						Log.i("", "获取高度：keyboardHeight  = "+keyboardHeight);

						if (rect.height() < getHeight() - keyboardHeight)
						{
							dy = 0;
							isCheckTopAndBottom = false;
						}
						Log.e(TAG, "dx " + dx + " dy " + dy);
						mScaleMatrix.postTranslate(dx, dy);
						checkMatrixBounds();
					}
					m_LastX = x;
					m_LastY = y;
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				m_LastPointerCount = 0;
				if(!isShouldDelayFinger) {
					m_bFingerReleased = true;
					if(m_bFingerLongPress) {
						longClick(false);
					}

					removeCallbacks(m_bFingerLongPressRunnable);
				}
				break;
		}

	}

	//光标模式下的触屏手势处理
	public void pointModelGesturesHandler(View v, MotionEvent event) {
		// Pointer mode: one finger moves the overlay cursor by its own travel, two fingers scroll,
		// and three or more are ignored. A tap without movement clicks after 300 ms, and when the
		// cursor reaches an edge the image pans the other way.
		final int pointerCount = event.getPointerCount();

		if (pointerCount > 1) {
			removeCallbacks(m_bFingerLongPressRunnable);
		}

		// 得到多个触摸点的x与y均值
		float x = 0;
		float y = 0;


		if(pointerCount > 1 && pointerCount != 2) {
			return ;
		}

		for (int i = 0; i < pointerCount; i++) {
			x += event.getX(i);
			y += event.getY(i);
		}
		x = x / pointerCount;
		y = y / pointerCount;
        if (pointerCount != m_LastPointerCount) {

            m_LastX = x;
            m_LastY = y;
        }
		m_LastPointerCount = pointerCount;

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				m_isPointerMoved = false;
				m_isTriggerRightEvent = false;
                m_LastX = x;
                m_LastY = y;
				m_bFingerReleased = false;
				removeCallbacks(m_bFingerLongPressRunnable);
				postDelayed(m_bFingerLongPressRunnable, ViewConfiguration.getLongPressTimeout());
				break;
			case MotionEvent.ACTION_MOVE:
				if(pointerCount == 2) {
					gestureScrollHandler(x, y, event);
					break;
				}
				if(!m_bFingerLongPress) {
	                float dx = x - m_LastX;
	                float dy = y - m_LastY;

					// Travel of 4 px or more counts as movement; it cancels the long press and
					// rules out the tap click.
					if(Math.sqrt(dx * dx + dy * dy) >= 4.0) {
						removeCallbacks(m_bFingerLongPressRunnable);
						m_isPointerMoved = true;
						isCanDrag = true;
					} else {
						isCanDrag = false;
					}

					RectF rect = getMatrixRectF();

					m_cursorPointer.movePoint((int)dx, (int)dy, getDesktopViewWidth(), getDesktopViewHeight() + (int)m_offsetY, (int)m_offsetY, rect, getScale());
					inputMouseHandler((int) convertPointX(m_cursorPointer.getCurX()) + getCurMagin(),
							(int) convertPointY(m_cursorPointer.getCurY()), MouseEvent.XCS_INPUT_MOUSE_MOVE);

					isCheckLeftAndRight = isCheckTopAndBottom = true;
					// When the cursor hits an edge, the image moves against the finger to reveal
					// more of the zoomed desktop, then is clamped.
					if(m_cursorPointer.getM_isLeftOrRightBounds() || m_cursorPointer.getM_isTopOrBottomBounds()) {
						mScaleMatrix.postTranslate(-1 * dx, -1 * dy);
						checkMatrixBounds();
					}
				}
                m_LastX = x;
                m_LastY = y;
                break;
			case MotionEvent.ACTION_POINTER_UP:
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				m_bFingerReleased = true;
				// A tap that did not move, holds no left press and sent no right click queues the
				// delayed click; otherwise a held left press is released now.
				if(!m_isPointerMoved && !m_bLeftButtonDown && !m_bFingerDown && !m_isTriggerRightEvent) {
					postDelayed(m_bLeftClickRunnable, 300);
				}
				else if (m_bLeftButtonDown || m_bFingerDown) {
					inputMouseHandler((int) convertPointX(m_cursorPointer.getCurX()) + getCurMagin(),
							(int) convertPointY(m_cursorPointer.getCurY()), MouseEvent.XCS_INPUT_MOUSE_LEFT_RELEASE);
				}
				if(m_bFingerLongPress) {
					longClick(false);
				}
				removeCallbacks(m_bFingerLongPressRunnable);
				break;
			default:
				break;
		}
	}

	/**
	 * Turns two-finger vertical moves into wheel steps; it must be called with two pointers. Both
	 * fingers must travel the same way, the average must drift under 2 px sideways, and no pinch
	 * may be running. Short moves carry their distance forward until the sum reaches threshold −
	 * 1. Above the speed limit one step is sent, or two at three times the limit.
	 */
	private void gestureScrollHandler(float x, float y, MotionEvent event) {
		final long currTime = System.currentTimeMillis();
		final long durationMills = currTime - mLastGestureScrollerTime;
		//多指在屏幕上垂直滑动时的滑动距离
		final float currMoveDistance = Math.abs(y - m_LastY);
		//多指在屏幕上垂直移动的速度
		double scrollSpeed = currMoveDistance / (durationMills == 0 ? 1 : durationMills);

		int nLocX = 0;
		int nLocY = 0;
		int executeWheelType = -1;
		int executeTimes = 0;
		
		if(Math.abs(x - m_LastX) < 2 && !mIsDraging) {
			//第一根手指在屏幕上的移动距离
			final float firstFingerDistance = Math.abs(event.getY(0) - mFirstLastY);
			//第二根手指在屏幕上的移动距离
			final float secondFingerDistance = Math.abs(event.getY(1) - mSecondLastY);
			//两根手指在移动的方向
			final float multMoveDir = (event.getY(0) - mFirstLastY) * (event.getY(1) - mSecondLastY);
			
			// With the medium setting the threshold is 6 px and the speed limit 0.4 px/ms, so 15
			// px in 10 ms (1.5 px/ms) sends two steps. Moves of 2, 2 and 2 px pass the distance
			// test on the third, as 2 + 4 reaches 5.
			if((currMoveDistance > m_bGestureScrollDistanceLimit || currMoveDistance + mLastMoveDistance >= m_bGestureScrollDistanceLimit - 1) && 
					(firstFingerDistance > m_bGestureScrollDistanceLimit || firstFingerDistance + mLastFirstFingerDistance >= m_bGestureScrollDistanceLimit - 1)
					&& (secondFingerDistance > m_bGestureScrollDistanceLimit || secondFingerDistance + mLastSecondFingerDistance >= m_bGestureScrollDistanceLimit - 1) && multMoveDir >= 0.0f) {
				/*
				 * 两根手指在垂直屏幕滑动时的移动方向一致，并且在移动时当前移动距离大于执行阈值，则执行滚动滚轮操作
				 */
				if(scrollSpeed > m_bGestureScrollSpeedLimit) {
					//快速滑动时执行两次
					executeTimes = scrollSpeed >= m_bGestureScrollSpeedLimit * 3f ? 2 : 1;
					//手指向下滑动
					if(y > m_LastY) {
						// Fingers moving down send wheel type 4 and fingers moving up send type 5,
						// the same codes onTouch stores in the field wheelType.
						executeWheelType = MouseEvent.XCS_INPUT_MOUSE_WHEEL_POSITIVE;
					}
					//手指向上滑动
					else if(y < m_LastY) {
						executeWheelType = MouseEvent.XCS_INPUT_MOUSE_WHEEL_NEGATIVE;
					}
				}
			}
			
			// Moves that send nothing are counted. Reaching m_bNoExecuteMaxCount resets the count
			// and sends one step in the move's direction, so slow scrolling still moves.
			if(executeTimes == 0) {
				mNoExecuteCount++;
			}
			else {
				mNoExecuteCount = 0;
			}
			
			//如果不执行的次数多次时
			if(mNoExecuteCount == m_bNoExecuteMaxCount) {
				mNoExecuteCount = 0;
				//向下滑屏
				if(y > m_LastY) {
					executeWheelType = MouseEvent.XCS_INPUT_MOUSE_WHEEL_POSITIVE;
					executeTimes = 1;
				}
				//向上滑屏
				else if(y < m_LastY) {
					executeWheelType = MouseEvent.XCS_INPUT_MOUSE_WHEEL_NEGATIVE;
					executeTimes = 1;
				}
			}
			
			if(executeWheelType != -1) {
				
				for(int i = 0; i < executeTimes; i++) {					
					nLocX = (int)x;
					nLocY = (int)y;
					scrollEventHandle(nLocX, nLocY, executeWheelType);
					
				}
				
			}
			
			// Carry-over rule: a sum below threshold − 1 keeps growing; otherwise it restarts from
			// this move's distance.
			if(currMoveDistance + mLastMoveDistance < m_bGestureScrollDistanceLimit - 1) {
				mLastMoveDistance += currMoveDistance;
			}
			else {
				mLastMoveDistance = currMoveDistance;
			}
			
			if(firstFingerDistance + mLastFirstFingerDistance < m_bGestureScrollDistanceLimit - 1) {
				mLastFirstFingerDistance += firstFingerDistance;
			}
			else {
				mLastFirstFingerDistance = firstFingerDistance;
			}
			
			if(secondFingerDistance + mLastSecondFingerDistance < m_bGestureScrollDistanceLimit - 1) {
				mLastSecondFingerDistance += secondFingerDistance;
			}
			else {
				mLastSecondFingerDistance = secondFingerDistance;
			}

		}
		

		// Positions and time are saved on every call, even when nothing was sent, so the next
		// speed uses only the latest interval.
		m_LastX = x;
		m_LastY = y;
		mFirstLastX = event.getX(0);
		mFirstLastY = event.getY(0);
		mSecondLastX = event.getX(1);
		mSecondLastY = event.getY(1);
		mLastGestureScrollerTime = System.currentTimeMillis();
	}

	/**
	 * Maps a view x to bitmap x as (x + |tx|) / scale: with scale 2 and tx −300, view x 100 maps
	 * to 200.
	 */
	private float convertPointX(float curX) {
		mScaleMatrix.getValues(m_MatrixValues);
		return (curX + Math.abs(m_MatrixValues[Matrix.MTRANS_X])) / m_MatrixValues[Matrix.MSCALE_X];
	}
	
	private float convertPointY(float curY) {
		mScaleMatrix.getValues(m_MatrixValues);
		return (curY + Math.abs(m_MatrixValues[Matrix.MTRANS_Y])) / m_MatrixValues[Matrix.MSCALE_Y];
	}
	
	// 桌面区域中可以移动的区域高度
	public int getDesktopViewHeight() {
		// Both movable-area sizes are simply the view's measured size.
		return getRealHeight();
	}

	public int getDesktopViewWidth() {
		return getRealWidth();
	}
	
	/**
	 * Applies the operation mode from settings. Entering pointer mode builds the overlay once and
	 * adds it; touch mode removes it.
	 */
	public void initOperateModel() {
		if(m_IvyMainActivity != null && m_bGlobalSetting != null) {
			if(m_bGlobalSetting.getPointerOperationModel() == CursorPointer.MODEL_POINTER) {
				if(m_operationModel != CursorPointer.MODEL_POINTER) {
					m_operationModel = m_bGlobalSetting.getPointerOperationModel();
					if(m_cursorPointer == null) {
						initCursorPoint();
					}
					
					addCursorPoint(m_IvyMainActivity.isKeyboardShow(), getDesktopViewHeight() - m_IvyMainActivity.getM_KeyboardUtils().getKeyboardHeight());
				}
			}
			else if(m_bGlobalSetting.getPointerOperationModel() == CursorPointer.MODEL_TOUCH) {
				m_operationModel = m_bGlobalSetting.getPointerOperationModel();
				removeCursorPoint();
			}
		}
		
	}
	//在光标模式和桌面操作模式间切换
	public void switchDesktopOperateModel(boolean isShowKeyboard , int keyboardHeight) {
		// Toggles between the two modes, adding or removing the cursor overlay to match.
		if(m_operationModel == CursorPointer.MODEL_POINTER) {
			removeCursorPoint();
			m_operationModel = CursorPointer.MODEL_TOUCH;
		}
		else if(m_operationModel == CursorPointer.MODEL_TOUCH){
			if(m_cursorPointer == null) {
				initCursorPoint();
			}
			addCursorPoint(isShowKeyboard, keyboardHeight);
			m_operationModel = CursorPointer.MODEL_POINTER;
		}
	}
	
	public int getM_operationModel() {
		return m_operationModel;
	}

	public void setM_operationModel(int m_operationModel) {
		this.m_operationModel = m_operationModel;
	}

	public CursorPointer getM_cursorPointer() {
		return m_cursorPointer;
	}

	/**
	 * 设置鼠标指针为自定义的bitmap
	 * @param bitmap
	 * @param hotSpotX
	 * @param hotSpotY
	 */
	public void setPointerBitmap(Bitmap bitmap, int hotSpotX, int hotSpotY) {
    	// Pointer icons exist only from API 24.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			setPointerIcon(PointerIcon.create(bitmap, hotSpotX, hotSpotY));
    	}
	}
	
	/**
	 * Opens the resource to learn its density, then decodes with that as the target density, so
	 * the image is not rescaled to the screen density.
	 */
	private Bitmap decodeResource(Resources resources, int id) {
		TypedValue typedValue = new TypedValue();
		resources.openRawResource(id, typedValue);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inTargetDensity = typedValue.density;
		return BitmapFactory.decodeResource(resources, id, opts); 
		}
	
	/**
	 * Writes width × height × 4 bytes into the private drawing-cache field of the shared
	 * ViewConfiguration by reflection. On failure the limit stays as it was and the error is
	 * printed.
	 */
	private void setMaximumDrawingCacheSize(int width, int height) {  
        try {  
           //利用反射设置ViewConfiguration的mMaximumDrawingCacheSize值  
	       Class<?> clazz = null;  
	       clazz = Class.forName("android.view.ViewConfiguration");  
	       Field[] declaredFields = clazz.getDeclaredFields();  
	       for (Field field : declaredFields) {  
		        if (field.getName().equals("mMaximumDrawingCacheSize")) {  
			        field.setAccessible(true);  
			        field.set(ViewConfiguration.get(getContext()), width * height * 4);
			        break;  
	            }  
	        }  
        } catch (IllegalArgumentException e) {  
        	e.printStackTrace();  
        } catch (ClassNotFoundException e) {  
            e.printStackTrace();  
        } catch (IllegalAccessException e) {  
            e.printStackTrace();  
        }  
    }

	/**
	 * 通过PlatformInterface接口，在线程池中发送鼠标事件（如滚轮事件）
	 * @param nLocX 相对于远程桌面的X坐标
	 * @param nLocY 相对于远程桌面的Y坐标
	 * @param type 鼠标事件类型，-1时不发送
	 */
	private void scrollEventHandle(final int nLocX, final int nLocY, final int type){
		//为避免不必要的等待，采用Executor控制提交的任务执行
		Runnable r = new Runnable() {

			@Override
			public void run() {
				m_IvyInstanceLock.lock();
				if(m_IvyInstance != 0 && type != -1) {
					PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY, type);
				}
				m_IvyInstanceLock.unlock();
			}
		};

		// Queued on the single executor so the caller never waits for the handle lock and wheel
		// steps keep their order.
		m_executorService.execute(r);
	}

	//重置光标
	public void resetCursorPointer(boolean isShowKeyboard , int keyboardHeight) {
		// Rebuilds the overlay at the current size by removing and re-adding it, creating it first
		// if needed.
		Log.e(TAG, "show keyboard " + isShowKeyboard);
		if(m_cursorPointer == null) {
			initCursorPoint();
		}
		removeCursorPoint();
		addCursorPoint(isShowKeyboard, keyboardHeight);
	}

	/**
	 * Before the first layout the view is measured unconstrained; otherwise the last measured
	 * width is returned.
	 */
	public int getRealWidth() {
        if (this.getWidth() == 0) {
            this.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        }
        return this.getMeasuredWidth();
    }

	public int getRealHeight() {
		if (this.getHeight() == 0) {
			this.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		}
		return this.getMeasuredHeight();
	}

	public void setIsShowOperationTips(boolean isShowOperationTips) {
		this.mIsShowOperationTips = isShowOperationTips;
	}

	public boolean getIsShowOperationTips() {
		return this.mIsShowOperationTips;
	}

	/*
	 *  分辨率改变，通知更新分辨率，其实是将服务器获取的图片进行重新拉伸
	 */
	public void resulotionChangeNotify() {
		// Compares the resolution setting with the current remote size. If they differ, a fixed
		// resolution first resets the zoom, then onSizeChanged is called with the current size to
		// queue the usual debounced resize.
		int dispalyIndex = m_bGlobalSetting.getDisplayResolutionModel();
		int totalSize = DesktopDisplay.mDisplayResolutionList.size();
		DesktopDisplay.Resolution finalResolution = null;
		boolean notify = false;
		if(dispalyIndex > totalSize) {
			finalResolution = DesktopDisplay.Resolution.RESOLUTION_MATCH_DEVICE;
		}
		else {
			finalResolution = DesktopDisplay.mDisplayResolutionList.get(m_bGlobalSetting.getDisplayResolutionModel() - 1);
		}


		if(finalResolution != DesktopDisplay.Resolution.RESOLUTION_MATCH_DEVICE) {
			if(m_newImgWidth != finalResolution.getWidth() || m_newImgHeight != finalResolution.getHeight()) {
				notify = true;
				resetScaleParam();
			}
		}
		else {
			if(m_newImgWidth != getWidth() || m_newImgHeight != getHeight()) {
				notify = true;
			}
		}

		if(notify) {
			onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		}

	}

	/**
	 * 重置缩放所需要的参数
	 */
	public void resetScaleParam() {
		// Back to an identity matrix and base scale 1, which makes getScale read 1.
		m_scaleFocusPointX = 0;
		m_scaleFocusPointY = 0;
		m_oriScaleX = 1.0f;
		m_oriScaleY = 1.0f;
		mScaleMatrix.reset();
	}

	/**
	 * Asks the native side once the status array shows a successful connection and caches the
	 * answer; before that it returns null.
	 */
	public Boolean isIMEDirectSupport() {
		if(mIsIMEDirectSupport == null) {

			if(statusArray[0] == DesktopDisplay.DISPLAY_CONNECT_SUCCESS) {
				mIsIMEDirectSupport = PlatformInterface.isSupportCharInput(m_IvyInstance);
				Log.e(TAG, String.format("mIsIMEDirectSupport %b \r\n", mIsIMEDirectSupport));
			}

		}

		return mIsIMEDirectSupport;
	}

	/**
	 * Coordinates are stored only with a focus, so earlier ones remain when focus is lost.
	 */
	public void setCursorFocus(boolean isHaveCursorFocus, int cursorFocusX, int cursorFocusY) {
    	m_isHaveCursorFocus = isHaveCursorFocus;
    	if(m_isHaveCursorFocus) {
			m_cursorFocusX = cursorFocusX;
			m_cursorFocusY = cursorFocusY;
		}
	}

	/**
	 * Reads the network delay every 2 s, starting at once; the read does not take the handle lock.
	 */
	private Timer startNetworkDelayTimer() {
		Timer nTimer = new Timer();
		nTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if(m_IvyInstance != 0){
					m_networkDelayTime = PlatformInterface.getNetworkDelay(m_IvyInstance);
				}

			}
		}, 0, 2000);
		return nTimer;
	}

	public Integer getNetworkDelayTime() {
		return m_networkDelayTime;
	}

	/**
	 * Starts the draw thread, then sets the zoom control for touch mode from the current scale.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mIsStart = true;

		mDrawDisplayThread = new Thread(new Runnable() {
			@Override
			public void run() {
				long startTime = System.currentTimeMillis();
				int updateNum = 0;

				// Each pass draws while holding the holder's monitor, then sleeps the rest of the
				// 15 ms period; a 6 ms frame sleeps 9 ms.
				while (!Thread.interrupted()) {
					long endTime = System.currentTimeMillis();
					long beginTime = System.currentTimeMillis();
					try {
						synchronized (mSurfaceHolder) {
							// mIsStart false ends the loop, and the activities are finished too
							// unless the activity is loading a web view.
							if (!mIsStart) {
								if(!m_IvyMainActivity.isLoadWebview){
									AppManager.getAppManager().finishAllActivity();
								}
								break;
							}

							//长时间没有新的图像时，减少绘制的频率
							if(m_DesktopImage != null && m_sleepNum >= 60 && mDrawnMatrix.equals(mScaleMatrix)) {
								// When the screen has been idle for 60 polls and the zoom and pan
								// are as last drawn, frames are skipped and the loop sleeps for
								// the rest of the 15 ms period.
								long costTime = System.currentTimeMillis() - beginTime;
								if (costTime < DRAWIMAGE_UPDATE_TIME) {
									Thread.sleep(DRAWIMAGE_UPDATE_TIME - costTime);
								}
								continue;
							}

							// An invalid surface skips drawing but keeps the loop alive, which is
							// how the loop waits while no surface exists.
							if(!mSurfaceHolder.getSurface().isValid()) {
								long costTime = System.currentTimeMillis() - beginTime;
								if (costTime < DRAWIMAGE_UPDATE_TIME) {
									Thread.sleep(DRAWIMAGE_UPDATE_TIME - costTime);
								}
								continue;
							}

							Canvas canvas = null;
							// Hardware canvases are used above API 28.
							if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
								canvas = mSurfaceHolder.lockHardwareCanvas();
							}
							else {
								canvas = mSurfaceHolder.lockCanvas();
							}


							if(canvas!=null) {
								m_DesktopImageLock.lock();
								if (m_DesktopImage != null) {
									Rect dstRect = new Rect();
									dstRect.left = 0;
									dstRect.top = 0;
									// The same rectangle is both source and destination, so the
									// bitmap is drawn 1:1, clipped to the smaller of bitmap and
									// view; all scaling and panning come from the matrix.
									dstRect.right = Math.min(m_DesktopImage.getWidth(), getWidth());
									dstRect.bottom = Math.min(m_DesktopImage.getHeight(), getHeight());
									canvas.save();

									canvas.setDrawFilter(m_PaintFlagsDrawFilter);
									// The matrix used for painting is recorded for the idle test.
									mDrawnMatrix.set(mScaleMatrix);
									canvas.setMatrix(mDrawnMatrix);
									canvas.drawBitmap(m_DesktopImage, dstRect, dstRect, m_Paint);
									canvas.restore();
								} else {
									canvas.drawColor(Color.BLACK);
								}
								m_DesktopImageLock.unlock();
								// With the FPS display on, painted frames are counted and reported
								// about once a second.
								if (m_bGlobalSetting.GetShowFps()) {
									updateNum++;
									if ((endTime - startTime) > 1000) {
										startTime = System.currentTimeMillis();

										callShowPFS(updateNum);
										updateNum = 0;
									}
								}

								mSurfaceHolder.unlockCanvasAndPost(canvas);
							}
						}

						long costTime = System.currentTimeMillis() - beginTime;
						if (costTime < DRAWIMAGE_UPDATE_TIME) {
							Thread.sleep(DRAWIMAGE_UPDATE_TIME - costTime);
						}

					} catch (InterruptedException e) {
						// An interrupt or any drawing error ends the loop and, unless a web view
						// is loading, finishes all activities.
						e.printStackTrace();
						Log.e(TAG, "InterruptedException ", e);
						if(!m_IvyMainActivity.isLoadWebview){
							AppManager.getAppManager().finishAllActivity();
						}
						break;
					} catch (Exception e) {
						Log.e(TAG, "Drawing Error", e);
						if(!m_IvyMainActivity.isLoadWebview){
							AppManager.getAppManager().finishAllActivity();
						}
						break;
					}
				}

				Log.e(TAG, "draw loop is over ----- \r\n");
			}
		});
		mDrawDisplayThread.setName("DrawSurfaceThread");
		mDrawDisplayThread.start();

		// Touch mode shows the zoom control when zoomed past 1 and the scale is finite.
		if(m_IvyMainActivity != null) {
			if(m_operationModel == CursorPointer.MODEL_TOUCH) {
				Log.i(TAG, "getScale----="+getScale());
				if (getScale() > 1 && getScale() != Float.POSITIVE_INFINITY){
					m_IvyMainActivity.showZoom(true);
				} else {
					m_IvyMainActivity.showZoom(false);
				}
			}
			else if(m_operationModel == CursorPointer.MODEL_TOUCH) {
				if (m_IvyMainActivity.isKeyboardShow()) {
					m_IvyMainActivity.showZoom(true);
				}
				else {
					m_IvyMainActivity.showZoom(false);
				}
			}
		}

		MyLog.e(TAG,"DWY-----------------SurfaceCreated");
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.e(TAG,"DWY-----------------SurfaceChanged");
	}

	/**
	 * Only logs; the draw thread keeps running and skips passes while the surface is invalid.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.e(TAG,"DWY-----------------SurfaceDestroyed");
	}
	
	/**
	 * Hiding clears the watermark overlay and makes onSizeChanged ignore resizes; showing restores
	 * the downloaded watermark.
	 */
	public void setIsShowing(boolean isShowing) {
		if(isShowing) {
			ShowWatermask(m_OrgWatermark);
		}
		else {
			ShowWatermask(null);
		}
		this.mIsShowing = isShowing;
	}

	/**
	 * Forwards a one-pointer event as remote mouse input. Within 18 px and 500 ms of the last
	 * plain down, the point snaps back, so a move from (100, 100) to (110, 110) after 200 ms (14
	 * px) counts as no move. A finger press is deferred: a tap becomes press and release on lift,
	 * and a move becomes a drag from the previous point.
	 */
	private void touchEventHandle(float viewOffsetX, float viewOffsetY, MotionEvent event) {
		int actionMask = event.getActionMasked();
		int buttonState = event.getButtonState();
		
		int lastX = curX;
		int lastY = curY;
    	curX = (int)(event.getX());
		curY = (int)(event.getY());
		curX += viewOffsetX;
		curY += viewOffsetY;
		
		long nowTime = System.currentTimeMillis();
		
		boolean bIsMoved = true;

		if(Math.sqrt((lastX - curX) * (lastX - curX) + (lastY - curY) * (lastY - curY)) < 18
				&& (nowTime - mPointTouchTime <= 500)) {
			bIsMoved = false;
			curX = lastX;
			curY = lastY;
		}

		if(lastX == curX && lastY == curY) {
			bIsMoved = false;
		}
		
		int nLocX = curX;
		int nLocY = curY;

		// The matrix conversion is skipped only when both offsets are nonzero; this view passes 0,
		// 0 and always converts.
		if(viewOffsetX * viewOffsetY == 0) {
			nLocX = (int)convertPointX(nLocX) + getCurMagin();
		    nLocY = (int)convertPointY(curY);
		}
		
    	m_IvyInstanceLock.lock();

    	if(m_IvyInstance != 0 && event.getPointerCount() == 1) {
	    	switch(actionMask) {
		    	case MotionEvent.ACTION_MOVE: {
		    		if(bIsMoved && !m_isTriggerRightEvent) {
		    			// A stylus held with its primary button drags with the right button,
		    			// releasing any left press first; without the button it drags with the
		    			// left.
		    			if(event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
			    			if((buttonState & MotionEvent.BUTTON_STYLUS_PRIMARY) == MotionEvent.BUTTON_STYLUS_PRIMARY) {
			    				if(!m_bRightButtonDown) {
			    					if(m_bFingerDown) {
			    						m_bFingerDown = false;
										PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
												MouseEvent.XCS_INPUT_MOUSE_LEFT_RELEASE);
			    					}
			    					m_bRightButtonDown = true;
			    					PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
												MouseEvent.XCS_INPUT_MOUSE_RIGHT_PRESS);
			    				}
			    			}
			    			else {
			    				if(m_bRightButtonDown) {
									PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
											MouseEvent.XCS_INPUT_MOUSE_RIGHT_RELEASE);
									m_bRightButtonDown = false;
								}
			    				if(!m_bFingerDown) {
			    					m_bFingerDown = true;
									PlatformInterface.inputMouseEvent(m_IvyInstance, (int)convertPointX(lastX) + getCurMagin(), (int)convertPointY(lastY),
											MouseEvent.XCS_INPUT_MOUSE_LEFT_PRESS);
			    				}
			    			}
			    		}
			    		else {
		    				if(!m_bFingerDown) {
		    					m_bFingerDown = true;
								PlatformInterface.inputMouseEvent(m_IvyInstance, (int)convertPointX(lastX) + getCurMagin(), (int)convertPointY(lastY),
										MouseEvent.XCS_INPUT_MOUSE_LEFT_PRESS);
		    				}
			    		}
			    		PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
										MouseEvent.XCS_INPUT_MOUSE_MOVE);
		    		}
		    		break;
		    	}
		    	// Mouse-button downs send a move and then the press, once per button flag. A plain
		    	// finger or stylus down only records the time and leaves the press to a later move
		    	// or lift.
		    	case MotionEvent.ACTION_DOWN: {
		    		if((buttonState & MotionEvent.BUTTON_PRIMARY) == MotionEvent.BUTTON_PRIMARY) {
		    			if(!m_bLeftButtonDown) {
		    				m_bLeftButtonDown = true;
		    				Log.e(TAG, "send left press \r\n");
							PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
									MouseEvent.XCS_INPUT_MOUSE_MOVE);
							PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
									MouseEvent.XCS_INPUT_MOUSE_LEFT_PRESS);
		    			}
		    		}
		    		else if((buttonState & MotionEvent.BUTTON_SECONDARY) == MotionEvent.BUTTON_SECONDARY) {
		    			if(!m_bRightButtonDown) {
		    				m_bRightButtonDown = true;
							PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
									MouseEvent.XCS_INPUT_MOUSE_MOVE);
							PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
									MouseEvent.XCS_INPUT_MOUSE_RIGHT_PRESS);
		    			}
		    		}
		    		else if((buttonState & MotionEvent.BUTTON_TERTIARY) == MotionEvent.BUTTON_TERTIARY) {
		    			if(!m_bMiddleButtonDown) {
		    				m_bMiddleButtonDown = true;
							PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
									MouseEvent.XCS_INPUT_MOUSE_MOVE);
							PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
									MouseEvent.XCS_INPUT_MOUSE_MIDDLE_PRESS);
		    			}
		    		}
		    		else if((buttonState & MotionEvent.BUTTON_BACK) == MotionEvent.BUTTON_BACK) {
		    			if(!m_bBackButtonDown) {
		    				m_bBackButtonDown = true;
							PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
									MouseEvent.XCS_INPUT_MOUSE_MOVE);
							PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
									MouseEvent.XCS_INPUT_MOUSE_X2_PRESS);
		    			}
		    		}
		    		else if((buttonState & MotionEvent.BUTTON_FORWARD) == MotionEvent.BUTTON_FORWARD) {
		    			if(!m_bForwardButtonDown) {
		    				m_bForwardButtonDown = true;
							PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
									MouseEvent.XCS_INPUT_MOUSE_MOVE);
							PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
									MouseEvent.XCS_INPUT_MOUSE_X1_PRESS);
		    			}
		    		}
		    		else if((event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER || event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS || event.getToolType(0) == MotionEvent.TOOL_TYPE_UNKNOWN)
		    				&& buttonState == 0) {
						mPointTouchTime = System.currentTimeMillis();
		    		}
		    		else if(event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
		    			if((buttonState & MotionEvent.BUTTON_STYLUS_PRIMARY) == MotionEvent.BUTTON_STYLUS_PRIMARY) {
		    				mPointTouchTime = System.currentTimeMillis();
		    			    if(!m_bRightButtonDown) {
		    			    	m_bRightButtonDown = true;
								PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
										MouseEvent.XCS_INPUT_MOUSE_MOVE);
								PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
										MouseEvent.XCS_INPUT_MOUSE_RIGHT_PRESS);
		    			    }
		    			}
		    		}
		    		
		    		break;
		    	}

		    	// A lift sends a move, then releases the first held button that the event no
		    	// longer reports. A plain finger lift that pressed nothing sends a full click,
		    	// unless a long press already right-clicked.
		    	case MotionEvent.ACTION_UP:
		    	case MotionEvent.ACTION_CANCEL: {
					PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
							MouseEvent.XCS_INPUT_MOUSE_MOVE);
		    		if(m_bLeftButtonDown && (buttonState & MotionEvent.BUTTON_PRIMARY) == 0) {
		    			if(m_bLeftButtonDown) {
		    				m_bLeftButtonDown = false;
							PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
									MouseEvent.XCS_INPUT_MOUSE_MOVE);
							PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
									MouseEvent.XCS_INPUT_MOUSE_LEFT_RELEASE);
		    			}
					}
		    		else if(m_bRightButtonDown && (buttonState & MotionEvent.BUTTON_SECONDARY) == 0) {
		    			if(m_bRightButtonDown) {
		    				m_bRightButtonDown = false;
							PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
									MouseEvent.XCS_INPUT_MOUSE_MOVE);
							PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
									MouseEvent.XCS_INPUT_MOUSE_RIGHT_RELEASE);
		    			}
		    		}
		    		else if(m_bMiddleButtonDown && (buttonState & MotionEvent.BUTTON_TERTIARY) == 0) {
		    			if(m_bMiddleButtonDown) {
		    				m_bMiddleButtonDown = false;
							PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
									MouseEvent.XCS_INPUT_MOUSE_MOVE);
							PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
									MouseEvent.XCS_INPUT_MOUSE_MIDDLE_RELEASE);
		    			}
		    		}
		    		else if(m_bBackButtonDown && (buttonState & MotionEvent.BUTTON_BACK) == MotionEvent.BUTTON_BACK) {
		    			if(m_bBackButtonDown) {
		    				m_bBackButtonDown = false;
							PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
									MouseEvent.XCS_INPUT_MOUSE_MOVE);
							PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
									MouseEvent.XCS_INPUT_MOUSE_X2_RELEASE);
		    			}
		    		}
		    		else if(m_bForwardButtonDown && (buttonState & MotionEvent.BUTTON_FORWARD) == MotionEvent.BUTTON_FORWARD) {
		    			if(m_bForwardButtonDown) {
		    				m_bForwardButtonDown = false;
							PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
									MouseEvent.XCS_INPUT_MOUSE_MOVE);
							PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
									MouseEvent.XCS_INPUT_MOUSE_X1_RELEASE);
		    			}
		    		}
		    		else if((event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER || event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS || event.getToolType(0) == MotionEvent.TOOL_TYPE_UNKNOWN)
		    				&& buttonState == 0) {
						if(!m_isTriggerRightEvent && !m_bFingerDown) {
							m_bFingerDown = true;
							PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
									MouseEvent.XCS_INPUT_MOUSE_MOVE);
							PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
									MouseEvent.XCS_INPUT_MOUSE_LEFT_PRESS);
						}
	    			    if(m_bFingerDown) {
	    			    	m_bFingerDown = false;
							PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
									MouseEvent.XCS_INPUT_MOUSE_MOVE);
							PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
									MouseEvent.XCS_INPUT_MOUSE_LEFT_RELEASE);
	    			    }
		    		}
		    		else if(event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
		    			if(m_bRightButtonDown && (buttonState & MotionEvent.BUTTON_STYLUS_PRIMARY) == MotionEvent.BUTTON_STYLUS_PRIMARY) {
		    				m_bRightButtonDown = false;
							PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
									MouseEvent.XCS_INPUT_MOUSE_MOVE);
							PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
									MouseEvent.XCS_INPUT_MOUSE_RIGHT_RELEASE);
		    			}	
		    		}
		    		break;
		    	}
	    	}
    	}
    	else if(event.getPointerCount() > 1) {
    		// A second finger ends any finger left press.
    		if(m_bFingerDown) {
				m_bFingerDown = false;
				PlatformInterface.inputMouseEvent(m_IvyInstance, nLocX, nLocY,
						MouseEvent.XCS_INPUT_MOUSE_LEFT_RELEASE);
			}
    	}
    	m_IvyInstanceLock.unlock();
	}
	
    /**
     * Posts the watermark bitmap, or null to hide it, to the activity's handler.
     */
    void ShowWatermask(Bitmap bitmap) {
		Message msg = Message.obtain();
			if(m_Context instanceof IvyMainAvtivity) {
				MyHandler handler = ((IvyMainAvtivity)m_Context).GetHandler();
				if(handler != null) {
					ShowWatermask showWatermask = new ShowWatermask();
					showWatermask.m_Activity = (IvyMainAvtivity)m_Context;
					showWatermask.m_bitmap = bitmap;
					msg.obj = showWatermask;
					msg.arg1 = ConstDefined.OPERATION_SHOW_WATERMASK;
					handler.sendMessage(msg);
				}
			}
	}

	/**
	 * Downloads on a new thread only when no watermark is loaded yet, and shows it if the download
	 * succeeds.
	 */
	public void downloadWaterMark(final String remoteImgUrl) {
		if(remoteImgUrl != null && !remoteImgUrl.isEmpty() && m_OrgWatermark == null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					m_OrgWatermark = DownloadUtil.downloadImage(remoteImgUrl);
					if(m_OrgWatermark != null) {
						ShowWatermask(m_OrgWatermark);
					}
				}
			}).start();
		}
	}

	/**
	 * Loads twelve numbered frames from assets; any failure stops loading and keeps the frames
	 * already read.
	 */
	void doloadingBitmaps(){
		try {
			loadingBitmaps.clear();
			loadingBitmaps.add(BitmapFactory.decodeStream(m_IvyMainActivity.getAssets().open("finger_1.png")));
			loadingBitmaps.add(BitmapFactory.decodeStream(m_IvyMainActivity.getAssets().open("finger_2.png")));
			loadingBitmaps.add(BitmapFactory.decodeStream(m_IvyMainActivity.getAssets().open("finger_3.png")));
			loadingBitmaps.add(BitmapFactory.decodeStream(m_IvyMainActivity.getAssets().open("finger_4.png")));
			loadingBitmaps.add(BitmapFactory.decodeStream(m_IvyMainActivity.getAssets().open("finger_5.png")));
			loadingBitmaps.add(BitmapFactory.decodeStream(m_IvyMainActivity.getAssets().open("finger_6.png")));
			loadingBitmaps.add(BitmapFactory.decodeStream(m_IvyMainActivity.getAssets().open("finger_7.png")));
			loadingBitmaps.add(BitmapFactory.decodeStream(m_IvyMainActivity.getAssets().open("finger_8.png")));
			loadingBitmaps.add(BitmapFactory.decodeStream(m_IvyMainActivity.getAssets().open("finger_9.png")));
			loadingBitmaps.add(BitmapFactory.decodeStream(m_IvyMainActivity.getAssets().open("finger_10.png")));
			loadingBitmaps.add(BitmapFactory.decodeStream(m_IvyMainActivity.getAssets().open("finger_11.png")));
			loadingBitmaps.add(BitmapFactory.decodeStream(m_IvyMainActivity.getAssets().open("finger_12.png")));

		}catch (Exception e){

		}
	}

	//计算加载图标的绘制位置，保持在桌面边界60像素以内
	void drawLoadingBitmap(int offsetX, int offsetY, int pointX, int pointY) {
		// Sets sx and sy 60 px up and left of the point. Near an edge it then steps them by 20 px
		// until they are 60 px inside: x 30 starts at −30 and ends at 70.
		System.out.println("getDesktopViewWidth = " + getDesktopViewWidth());
		System.out.println("getDesktopViewHeight = " + getDesktopViewHeight());
		sx = pointX - 60;
		sy = pointY - 60;
		if(pointX <= 60) {
			while(sx < 60) {
				sx += 20;
			}
		}
		if(pointX >= getDesktopViewWidth() - 60) {
			while(sx > getDesktopViewWidth() - 60) {
				sx -= 20;
			}
		}
		if(pointY <= 60) {
			while(sy < 60) {
				sy += 20;
			}
		}
		if(pointY >= getDesktopViewHeight() - 60) {
			while(sy > getDesktopViewHeight() - 60) {
				sy -= 20;
			}
		}
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	private int getCurMagin() {
		return 0;
	}

	/**
	 * Maps DPAD center to Enter; other codes pass through unchanged.
	 */
	public int getStarndardKeycode(int keyCode) {
		if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			keyCode = KeyEvent.KEYCODE_ENTER;
		}

		return keyCode;
	}

	//指定机型上过滤返回、Alt、Tab按键
	private boolean isContainFilterKeyCode() {
		// Applies only on one device model, matched by its build model string. It returns true
		// while back, left Alt or Tab is held, which swallows every key event during that time.
		if(("WGR-W09".equals(android.os.Build.MODEL))) {
			return m_DiscardShortKey.containsKey(KeyEvent.KEYCODE_BACK) || m_DiscardShortKey.containsKey(KeyEvent.KEYCODE_ALT_LEFT) || m_DiscardShortKey.containsKey(KeyEvent.KEYCODE_TAB);
		}
		return false;
	}

	/**
	 * Reporting callbacks for frames copied per second, frames painted per second and server
	 * encoding details. They are called from the poll timer and the draw thread, not the UI
	 * thread.
	 */
	public interface ShowRateInterface{
		public void showRate(long count);
		public void showPFS(long count);
		public  void ShowServerInfo(long bitrate, long fps, long latency, String encode);
	}

	public void setShowRateInterface(ShowRateInterface showRateInterface){
		this.showRateInterface = showRateInterface;
	}

	/**
	 * Returns 0 without a handle; the read takes no lock.
	 */
	public int GetSecondViewHeight()
	{
		int height = 0;
		if(m_IvyInstance != 0) {
			height = PlatformInterface.GetIvysecondViewHeight(m_IvyInstance);
		}

		return height;
	}

	public int GetSecondViewWidth()
	{
		int width = 0;
		if(m_IvyInstance != 0) {
			width = PlatformInterface.GetIvysecondViewWidth(m_IvyInstance);
		}

		return width;
	}

	/**
	 * Exposes the handle lock so outside callers can hold it around their own native calls; each
	 * lock must be matched by an unlock.
	 */
	public void LockIvyInstance() {
		m_IvyInstanceLock.lock();
	}

	public void UnlockIvyInstance() {
		m_IvyInstanceLock.unlock();
	}

	/**
	 * Copies the second display, index 1, into the caller's bitmap; a pending force flag also
	 * forces this copy. It takes no lock itself.
	 */
	public boolean GetSecondViewImage(final Bitmap bitmap, boolean force, int[] converInfo) {
		boolean result = false;
		if(m_IvyInstance != 0) {
			result = PlatformInterface.getSurfaceBitmap(m_IvyInstance, bitmap, bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888, force | m_bForceUpdate, converInfo , 1);
		}

		return result;
	}

	/**
	 * Depending on where the loop notices the stop, it may also finish all activities unless a web
	 * view is loading. An interrupt of the waiting thread is rethrown unchecked.
	 */
	public void StopRenderThread() {
		Log.e(TAG, "StopRenderThread ------- \r\n");
		// The holder is synchronized, so a frame in progress finishes before the thread is
		// interrupted. join waits at most 1000 ms, outside the holder that the loop needs to end.
		synchronized(mSurfaceHolder) {
			if (mDrawDisplayThread != null) {
				mIsStart = false;
				mDrawDisplayThread.interrupt();
			}
		}
		if (mDrawDisplayThread != null) {
			try {
				mDrawDisplayThread.join(1000);
			} catch (InterruptedException e1) {
				Log.e(TAG, "Stop draw display thread fail \r\n");
				e1.printStackTrace();
				throw new RuntimeException(e1);
			}
			mDrawDisplayThread = null;
		}
	}

	/**
	 * Forwarders that do nothing when no listener is set.
	 */
	public void callShowRate(long count) {
		if(showRateInterface != null){
			showRateInterface.showRate(count);
		}
	}

	public void callShowPFS(long count) {
		if(showRateInterface != null){
			showRateInterface.showPFS(count);
		}
	}

	public void callShowServerInfo(long bitrate, long fps, long latency, String encode) {
		if(showRateInterface != null){
			showRateInterface.ShowServerInfo(bitrate, fps, latency, encode);
		}
	}
}
