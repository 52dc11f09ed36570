/*
 * Hosts a DesktopView surface for one remote desktop or remote-app session, built from the
 * WeiXunProperties and MyHandler passed to the two-argument constructor. onCreateView inflates the
 * layout once and wires the statistics overlay. onResume starts the client through startIvyClient
 * and, while not yet connected, calls connectLoading. That method polls the native display status
 * on a background thread and posts OPERATION_CONNECT_HANDLER_V2 messages to the handler. The
 * activity then calls ConnectSucess or Disconnect and forwards key, touch and cursor operations,
 * which mostly pass through to m_DesktopView while it is non-null. m_DesktopView, m_Handler,
 * m_StatusArray and m_isFirst are shared between the UI thread and the polling thread, and
 * Disconnect nulling them is what ends the poll loop.
 */
package com.dralero.weixun;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralero.weixun.bean.GlobalSetting;
import com.dralero.weixun.bean.RemoteAppInfo;
import com.dralero.weixun.common.ConstDefined;
import com.dralero.weixun.common.DesktopDisplay;
import com.dralero.weixun.common.IvyStatusMsg;
import com.dralero.weixun.common.KeyBoardUtils;
import com.dralero.weixun.common.KeyboardTools;
import com.dralero.weixun.common.OperationTips;
import com.dralero.weixun.common.WeiXunProperties;
import com.dralero.weixun.component.CursorPointer;
import com.dralero.weixun.component.DesktopView;
import com.dralero.weixun.crash.CrashApplication;
import com.dralero.weixun.handler.MyHandler;
import com.dralero.weixun.log.MyLog;
import com.dralero.weixun.nativemethod.PlatformInterface;
import com.dralero.weixun.util.CommonUtils;

public class DesktopViewFragment extends Fragment {
	private final static String TAG = DesktopViewFragment.class.getCanonicalName();   
	/**
	 * Bundle keys used by onSaveInstanceState to store m_Params and m_Handler, and by
	 * onViewStateRestored to read them back.
	 */
	private final String PARAMS_KEY = "params_key";
	private final String HANDLE_KEY = "handle_key";
	private WeiXunProperties m_Params = null;		
	private DesktopView m_DesktopView = null;  
	private String m_curTitle = null;
	private String m_curDesktopId = null;
	private LinearLayout m_LoginLoadingBar = null;
	private TextView m_LoadingText = null;
	/**
	 * Filled by getCurDisplayStatus: index 0 is the display status and index 1 the error code,
	 * matching how they are copied into IvyStatusMsg. It is reused on every poll, so the final
	 * message carries whatever the last poll wrote.
	 */
	private int m_StatusArray [] = new int[2];
	private MyHandler m_Handler = null;
	private IvyMainAvtivity m_Activity = null;  
	private View m_rootView = null;
	private OperationTips mOperationTips = null;
	private GlobalSetting m_bGlobalSetting = null;
	/**
	 * True until the poll loop sees DISPLAY_CONNECT_SUCCESS; it goes back to true on STOP,
	 * CONNECT_END or CONNECT_FAILED. onResume calls resolutionChangeNotify only while this is
	 * false.
	 */
	private boolean m_isFirst = true;
	private boolean mIsRemoteApp = false;
	/**
	 * Set by ConnectSucess and cleared by Disconnect; while true, onResume skips the watermark
	 * download and the loading overlay.
	 */
	private boolean mIsConnectedSuccess = false;
	/**
	 * Target of closeCurRemoteApp; it changes only through setCurRemoteAppInfo.
	 */
	private RemoteAppInfo mCurRemoteAppInfo = null;//当前窗口
	private LinearLayout mRatelayout;
	private TextView mShowRateTv;
	private TextView mShowServerRate;
	private TextView mCompressedSize;
	private TextView mUnCompressSize;
	private TextView mProtocolName;
	SurfaceView surfaceView;
	private TextView mShowFPSTv;


	/**
	 * Sets nothing, so m_Params and m_Handler stay null until onViewStateRestored can fill them
	 * from the Bundle; m_Activity is only ever assigned by the two-argument constructor.
	 */
	public DesktopViewFragment() {
		super();
	}
	public DesktopViewFragment(WeiXunProperties m_params, MyHandler m_handler) { 
		super();  
		m_Params = m_params;
		m_Handler = m_handler;
		if(m_Params.GetContext() != null && m_Params.GetContext() instanceof IvyMainAvtivity){
			m_Activity = (IvyMainAvtivity)m_Params.GetContext();
		} 
		mIsRemoteApp = m_Params.isRemoteApp();  
		if (!((m_Params.getProperties()).isEmpty())) {   
			m_curTitle = m_Params.getProperties().getProperty("title");
			m_curDesktopId = m_Params.getProperties().getProperty("desktopId");
			if(m_curTitle == null || m_curTitle.isEmpty()){
				m_curTitle = ((m_Params.getProperties()).get("ip")).toString();
			} 
		}    
	} 

	@Override  
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		MyLog.e(TAG, "onCreateView");
		// Inflates and looks up the views only on the first call; later calls reuse the same root
		// view and the same child references.
		if (m_rootView == null) { 
			m_rootView = inflater.inflate(R.layout.desktopview_fragment,container,false);      
			mOperationTips = new OperationTips(m_rootView, m_Activity);  
			m_bGlobalSetting = GlobalSetting.getInstance(m_Activity);
			m_DesktopView = (DesktopView)m_rootView.findViewById(R.id.desktop_surface); 
			m_LoginLoadingBar = (LinearLayout)m_rootView.findViewById(R.id.login_loading_bar);
			m_LoadingText = (TextView)m_rootView.findViewById(R.id.loading_text);  
			mRatelayout = m_rootView.findViewById(R.id.ratelayout);
			mShowRateTv = m_rootView.findViewById(R.id.showrate);
			mShowFPSTv = m_rootView.findViewById(R.id.showpfs);
			mShowServerRate = m_rootView.findViewById(R.id.showrateserver);
			mCompressedSize = m_rootView.findViewById(R.id.compresssize);
			mUnCompressSize = m_rootView.findViewById(R.id.uncompresssize);
			mProtocolName = m_rootView.findViewById(R.id.protocolname);
		} 
		// Runs on every call and depends on m_bGlobalSetting and m_rootView having been set by the
		// first call.
		setMarginForPhone();
		// Any exception while setting up the overlay is swallowed, and the root view is still
		// returned.
		try
		{
			// A single setting shows or hides every statistics view together.
			if(m_bGlobalSetting.GetShowFps())
			{
				mRatelayout.setVisibility(View.VISIBLE);
				mShowRateTv.setVisibility(View.VISIBLE);
				mShowFPSTv.setVisibility(View.VISIBLE);
				mShowServerRate.setVisibility(View.VISIBLE);
				mCompressedSize.setVisibility(View.VISIBLE);
				mUnCompressSize.setVisibility(View.VISIBLE);
				mProtocolName.setVisibility(View.VISIBLE);
			}
			else
			{
				mRatelayout.setVisibility(View.GONE);
				mShowRateTv.setVisibility(View.GONE);
				mShowFPSTv.setVisibility(View.GONE);
				mShowServerRate.setVisibility(View.GONE);
				mCompressedSize.setVisibility(View.GONE);
				mUnCompressSize.setVisibility(View.GONE);
				mProtocolName.setVisibility(View.GONE);
			}

			if (getDesktopView() != null){
				// Each callback checks the setting and that the activity still exists and is not
				// finishing, then posts the TextView update through runOnUiThread, because views
				// may only be changed on the UI thread.
				getDesktopView().setShowRateInterface(new DesktopView.ShowRateInterface() {
					int num = 0;
					long totalTime = 0;
					int numpfs = 0;
					long totaTimeFPS = 0;
					@Override
					public void showRate(long time) {
						if (m_bGlobalSetting.GetShowFps()
								&& getActivity() != null
								&& !getActivity().isFinishing()) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mShowRateTv.setText("客户端解码帧：" + time);
									num = 0;
									totalTime = 0;
								}
							});
						}
					}

					@Override
					public void ShowServerInfo(long FrameCount, long UncompressDataSize, long CompressSize, String protocalname) {
						if (m_bGlobalSetting.GetShowFps()
								&& getActivity() != null
								&& !getActivity().isFinishing()) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mShowServerRate.setText("桌面编码帧：" + FrameCount);
									// Integer division by 1024 truncates: a CompressSize of 250000
									// is shown as 244 KB/s.
									mCompressedSize.setText("编码后数据：" + CompressSize / 1024 +"KB/s");
									mUnCompressSize.setText("编码前数据：" + UncompressDataSize / 1024 +"KB/s");
									mProtocolName.setText("协议类型:" + protocalname);
								}
							});
						}
					}

					@Override
					public void showPFS(long time) {
						// The counters are increased here, on the calling thread, and reset to
						// zero by the posted runnable.
						totaTimeFPS += time ;
						numpfs ++;
						if (m_bGlobalSetting.GetShowFps()
								&& getActivity() != null
								&& !getActivity().isFinishing()) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mShowFPSTv.setText("客户端屏幕刷新："+ time);
									numpfs = 0;
									totaTimeFPS = 0;
								}
							});
						}
					}
				});
			}
		}

		catch (Exception ex)
		{

		}
		return m_rootView;
	} 

	@Override  
	public void onResume() {
		super.onResume();
		try {
			// Hides the keyboard and registers this fragment as the activity's current one before
			// focus moves to the desktop view.
			KeyboardTools.hideKeyboard(getActivity());
			if(m_Activity != null) {
				m_Activity.setCurFragment(this);	
			}
			// give the desktop view focus and hide the soft keyboard
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if(m_DesktopView != null ) {
				m_DesktopView.requestFocus();
				imm.hideSoftInputFromWindow(m_DesktopView.getWindowToken(), 0);
			} 
		} catch(Exception ex) {
			ex.printStackTrace();
		}  
		// Hides the reconnect panel on every resume; this is a no-op if the root view does not
		// exist yet.
		ShowReconnectInfo(false,0,0);
		if (m_DesktopView != null) { 
			// The watermark and loading overlay are started only when startIvyClient returns true
			// and no successful connection has been recorded yet.
			if (m_Params != null && m_DesktopView.startIvyClient(m_Params.getWeiXunRunParam()) == true) {
				if(!isConnectedSuccess()) {
					m_DesktopView.downloadWaterMark(m_Params.getWaterMarkPath());
					connectLoading(m_curTitle);
				}
			}
			// Runs only after an earlier poll has seen DISPLAY_CONNECT_SUCCESS.
			if (!m_isFirst) {
				resolutionChangeNotify(); 
			}
		}  
		super.onResume();
	}



	/**
	 * Restores only fields that are still null, which is the case when the fragment was recreated
	 * through the no-argument constructor.
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if(savedInstanceState != null) {
			if(m_Params == null ){
				m_Params = (WeiXunProperties) savedInstanceState.getSerializable(PARAMS_KEY);
			}
			if(m_Handler == null) {
				m_Handler = (MyHandler)savedInstanceState.getSerializable(HANDLE_KEY);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(outState != null) {
			outState.putSerializable(PARAMS_KEY,m_Params);
			outState.putSerializable(HANDLE_KEY,m_Handler);
		}
	}

	@Override 
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Becoming visible makes this fragment the activity's current one, the same as onResume
		// does.
		if(m_Activity != null && isVisibleToUser) {
			m_Activity.setCurFragment(this);		
		}
	}
	

	/**
	 * Shows the overlay above the surface, with text built from either the "application" or the
	 * "desktop" word and the given title, and then starts the status-polling thread.
	 */
	public void connectLoading(String desktopTitle) {
		m_LoginLoadingBar.setVisibility(View.VISIBLE);
		m_LoginLoadingBar.bringToFront();
		String loadingText = null;
		if(mIsRemoteApp) {
			loadingText = m_Activity.getString(R.string.connecting_desktop_tip, 
					m_Activity.getString(R.string.application_str),desktopTitle);
		} else {
			loadingText = m_Activity.getString(R.string.connecting_desktop_tip,
					m_Activity.getString(R.string.desktop_str),desktopTitle);
		}
		m_LoadingText.setText(loadingText);
		// poll the display status until the connection settles or times out
		new Thread(
				new Runnable() {

					// lastTime is fixed when the runnable is created, which is the start of the
					// 30-second window; curTime is refreshed on each pass.
					long lastTime = System.currentTimeMillis();
					long curTime = System.currentTimeMillis();
					@Override
					public void run() {
						// Disconnect setting m_DesktopView to null is what ends this loop.
						while(m_DesktopView != null) {
							try {
								boolean result = m_DesktopView.getCurDisplayStatus(m_StatusArray);
								System.out.println(m_StatusArray[0]+"--------status.m_Status ");
								System.out.println(m_StatusArray[1]+"--------status.m_Error");
								// A failed read, or status and error both 0, waits one second and
								// retries. This path skips the 30-second check below, so a status
								// that stays 0/0 keeps the loop running.
								if (result == false ||
										(m_StatusArray[0] == 0 && m_StatusArray[1] == 0)) {
									Log.e(TAG,"getCurDisplayStatus error ----- " + "\r\n");
									Thread.sleep(1000);
									continue;
								}  
								// DISPLAY_START does not break, so the handler receives one
								// message per second for as long as the status stays START. The
								// handler is read once into a local, so a concurrent Disconnect
								// cannot null it between the check and the send.
								if (m_StatusArray[0] == DesktopDisplay.DISPLAY_START) { // DISPLAY_START
									Log.e(TAG,"getCurDisplayStatus DesktopDisplay.DISPLAY_START ------ "); 
									Message  msg = Message.obtain();
									IvyStatusMsg  status = new IvyStatusMsg();
									status.m_Activity = m_Activity; 
									status.m_Status = m_StatusArray[0];
									status.m_Error = m_StatusArray[1];
									status.m_IvyView = m_DesktopView;
									msg.arg1 = ConstDefined.OPERATION_CONNECT_HANDLER_V2;
									msg.obj = status;
									MyHandler handler = m_Handler;
									if (handler != null) {
										handler.sendMessage(msg);
									}
								} else if(m_StatusArray[0] == DesktopDisplay.DISPLAY_STOP) { // DISPLAY_STOP
									Log.e(TAG,"getCurDisplayStatus DesktopDisplay.DISPLAY_STOP ------ ");
									m_isFirst = true;
									break;
								} else if(m_StatusArray[0] == DesktopDisplay.DISPLAY_CONNECT_SUCCESS) { // DISPLAY_CONNECT_SUCCESS
									Log.e("TAG","getCurDisplayStatus DesktopDisplay.DISPLAY_CONNECT_SUCCESS ------ ");
									m_isFirst = false;
									break;
								} else if (m_StatusArray[0] == DesktopDisplay.DISPLAY_CONNECT_END) { // DISPLAY_CONNECT_END
									Log.e("TAG","getCurDisplayStatus DesktopDisplay.DISPLAY_CONNECT_END ------ ");
									m_isFirst = true;
									break;
								}else if(m_StatusArray[0] == DesktopDisplay.DISPLAY_CONNECT_FAILED) { // DISPLAY_CONNECT_FAILED
									Log.e("TAG","getCurDisplayStatus DesktopDisplay.DISPLAY_CONNECT_FAILED ------ ");
									m_isFirst = true;
									break;
								} 
								// After 30 s the loop exits only if the status is neither START
								// nor CONNECTING. For example, at 31 s with CONNECTING it keeps
								// polling, while any other nonzero, non-terminal status leaves the
								// loop.
								curTime = System.currentTimeMillis();
								if(curTime - lastTime > 30 *1000 && DesktopDisplay.DISPLAY_START != m_StatusArray[0] &&
										DesktopDisplay.DISPLAY_CONNECTING != m_StatusArray[0]) {
									break;
								}  
								Thread.sleep(1000);
							} catch(InterruptedException ex) {}
						}
						 
						// After the loop, one last message carries the final status and error,
						// unless Disconnect has already cleared the view or the handler.
						if(m_DesktopView != null && m_Handler != null) {
							Message  msg = Message.obtain();
							IvyStatusMsg  status = new IvyStatusMsg();
							status.m_Activity = m_Activity;
							status.m_Status = m_StatusArray[0];
							status.m_Error = m_StatusArray[1];
							status.m_IvyView = m_DesktopView;
							msg.arg1 = ConstDefined.OPERATION_CONNECT_HANDLER_V2;
							Log.e(TAG,String.format("send OPERATION_CONNECT_HANDLER_V2 status %d error %d \r\n", 
									m_StatusArray[0], m_StatusArray[1]));
							msg.obj = status;
							m_Handler.sendMessage(msg);	 
						}
					}      
				}
				).start();  
	}

	/**
	 * A desktop request matches only a non-remote-app fragment with the same ip, the same desktop
	 * id (ignoring case) and the same title. A remote-app request matches on ip and desktop id
	 * alone, so different apps on one desktop count as the same. Any exception, such as m_Params
	 * being null after Disconnect, yields false.
	 */
	public boolean CheckSame(WeiXunProperties properties) { 
		try {
			if (properties.isRemoteApp() != true) {
				Log.e(TAG,String.format("check desktop m_Params.isRemoteApp() %b --- \r\n", 
						m_Params.isRemoteApp()));
				Log.e(TAG,String.format("ip %s params ip %s \r\n", 
						m_Params.getIp(), properties.getIp()));
				Log.e(TAG,String.format("desktopid  %s params desktopid %s \r\n", 
						m_Params.getDesktopId(), properties.getDesktopId()));
				Log.e(TAG,String.format("title %s params title %s \r\n", 
						m_Params.getTitle(), properties.getTitle())); 
				if(!m_Params.isRemoteApp() && 
						properties.getIp().equals(m_Params.getIp()) &&
						properties.getDesktopId().equalsIgnoreCase(m_Params.getDesktopId()) &&
						properties.getTitle().equals(m_Params.getTitle())) {
					Log.e(TAG, "find org desktop ---- " +"\r\n");
					return true;
				} 
			} else {
				if(m_Params.isRemoteApp() && 
						properties.getIp().equals(m_Params.getIp()) &&
						properties.getDesktopId().equalsIgnoreCase(m_Params.getDesktopId())){ 
					return true;
				}
			}
		} catch (Exception ex) { 
		}
		return false;
	}

	/**
	 * Compares by reference, not by equals.
	 */
	public boolean CheckDesktopView(DesktopView desktopView) {
		if (desktopView == m_DesktopView) {
			return true; 
		}
		return false;
	}

	/**
	 * Operation tips are shown once: after showing them, the view's flag is cleared so that later
	 * successes skip them. This happens only while the loading bar exists.
	 */
	public void ConnectSucess() {
		mIsConnectedSuccess = true;
		if(m_LoginLoadingBar != null) {
			m_LoginLoadingBar.setVisibility(View.GONE);
			if (mOperationTips != null && m_bGlobalSetting.getShowOperationTips()
					&& m_DesktopView != null && m_DesktopView.getIsShowOperationTips()) { 
				mOperationTips.initOperationTips(); 
				m_DesktopView.setIsShowOperationTips(false);
			} 

		}
	}
	 
	/**
	 * Hides the overlay, drops the parameters and handler, then disconnects and drops the view,
	 * which ends the poll loop and turns the forwarding methods into no-ops, and finally drops the
	 * activity.
	 */
	public void Disconnect() {
		if( m_LoginLoadingBar != null) {
			m_LoginLoadingBar.setVisibility(View.GONE);
		}
		m_Params = null;
		m_Handler = null; 
		if( m_DesktopView != null) {
			m_DesktopView.disconnect();
			m_DesktopView = null;
		}
		m_Activity = null;
		mIsConnectedSuccess = false;
	}

	public void closeCurRemoteApp() {
		closeRemoteApp(mCurRemoteAppInfo);
	}

	/**
	 * Needs a window id and a live view, and passes the view's native instance handle along with
	 * that id.
	 */
	public void closeRemoteApp(RemoteAppInfo remoteAppInfo) {
		if(remoteAppInfo != null && remoteAppInfo.getWindowsId() != null 
				&& m_DesktopView != null){
			PlatformInterface.closeRemoteApp(
					m_DesktopView.getIvyInstance(),remoteAppInfo.getWindowsId()); 
		} 
	} 

	public void KeyUp(int keyCode, KeyEvent msg) {
		if(m_DesktopView != null) {
			m_DesktopView.onKeyUp(keyCode, msg);
		}  
	} 

	public void KeyDown(int keyCode, KeyEvent msg) {
		if(m_DesktopView != null) {
			m_DesktopView.onKeyDown(keyCode, msg);
		} 
	} 
	public void Send3Key(){  
		if(m_DesktopView != null) {
			m_DesktopView.send3Keys();
		} 
	}  

	//虚拟键盘事件的处理
	public void virtualKeyboardKeyUp(int keyCode, KeyBoardUtils keyBoardUtils) {
		if(m_DesktopView != null) {
			m_DesktopView.virtualKeyboardKeyUp(keyCode,keyBoardUtils);
		}
	}

	public void virtualKeyboardKeyDown(int keyCode, KeyBoardUtils keyBoardUtils) {
		if(m_DesktopView != null) {
			m_DesktopView.virtualKeyboardKeyDown(keyCode, keyBoardUtils);
		}
	}

	/**
	 * Only v, event and m_handlerModel are forwarded; a and b are not passed on.
	 */
	public void desktopViewMoveHandler(View v,float a, float b,
			MotionEvent event,boolean m_handlerModel) {
		if(m_DesktopView != null) {
			m_DesktopView.desktopViewMoveHandler(v,event,m_handlerModel);
		}
	}

	/**
	 * Returns null when the properties were empty at construction.
	 */
	public String GetDesktopTitle() {
		if (m_curTitle != null) {
			return m_curTitle;
		}
		return null;
	}

	/**
	 * Returns the view's bitmap copy, or null when there is no view or no copy.
	 */
	public Bitmap GetDesktopImage() {
		if (m_DesktopView != null) {
			Bitmap bitmap = m_DesktopView.getBitmapCopy();
			if (bitmap != null) {
				return bitmap;
			}
		}
		return null;
	} 

	public void switchDesktopViewPointModel(boolean cursorIsShow,int desktopOprateModel) { 
		if (m_DesktopView != null) {
			m_DesktopView.switchDesktopOperateModel(cursorIsShow,desktopOprateModel);
		}
	} 

	public void initOperateModel() {
		if (m_DesktopView != null){
			m_DesktopView.initOperateModel();
		}
	}
	public void setM_operationModel(int m_operationModel) { 
		if (m_DesktopView != null) {
			m_DesktopView.setM_operationModel(m_operationModel);
		}
	}

	/**
	 * Returns 2 when no view is attached.
	 */
	public int getCurDesktopOperateModel() {
		if (m_DesktopView != null) {
			return m_DesktopView.getM_operationModel();
		}
		return 2;
	} 

	public void moveDesktopView(boolean isScreenUp, boolean isRightAndLeft) {
		if (m_DesktopView != null) {
			m_DesktopView.moveDesktopView(isScreenUp,isRightAndLeft);
		}
	}

	public void moveDesktopView(int width, int height,
			boolean isScreenUp, boolean isRightAndLeft,
			boolean isVirtualKeyboardShow) {
		if (m_DesktopView != null) {
			m_DesktopView.moveDesktopView(width,height, isScreenUp, isRightAndLeft, isVirtualKeyboardShow);
		}
	}  

	/**
	 * Has no null guard, so it may only be called while a DesktopView is attached.
	 */
	public int getCurDesktopViewHeight() {
		return m_DesktopView.getDesktopViewHeight();
	}

	public CursorPointer getCursorPointer() {
		if (m_DesktopView != null) {
			return m_DesktopView.getM_cursorPointer(); 
		}
		return null;
	} 

	public void setPointerBitmap(Bitmap bitmap,int pointerImageHeight,int pointerImageWidth) {
		if (m_DesktopView != null) {
			m_DesktopView.setPointerBitmap(bitmap,pointerImageHeight, pointerImageWidth);
		}
	} 

	public void resetCursorPointer(boolean isVirtualKeyModel,int desktopOperateModel) { 
		if (m_DesktopView != null) {
			m_DesktopView.resetCursorPointer(isVirtualKeyModel,desktopOperateModel);
		}
	} 
	
	/**
	 * Returns a neutral scale of 1.0 when there is no view.
	 */
	public float getScale() {
		if (m_DesktopView != null) {
			return m_DesktopView.getScale(); 
		}
		return 1.0f;
	} 

	public void resolutionChangeNotify() {  
		if (m_DesktopView != null) {
			m_DesktopView.resulotionChangeNotify(); 
		} 
	} 

	/**
	 * Returns null when there is no view, so callers get three states: true, false or unknown.
	 */
	public Boolean isIMEDirectSupport() {
		if(m_DesktopView != null) {
			return m_DesktopView.isIMEDirectSupport();
		} 
		return null;
	}

	public DesktopView getDesktopView() {
		return m_DesktopView;
	}
	 
	public void setCursorFocus(boolean hasFocus, int width, int height) {
		if(m_DesktopView != null ){
			m_DesktopView.setCursorFocus(hasFocus, width, height);
		} 
	}
	
	/**
	 * Returns null when there is no view, which is different from a delay of zero.
	 */
	public Integer getNetworkDelayTime() {
		if (m_DesktopView != null) {
			return m_DesktopView.getNetworkDelayTime();
		} 
		return null;
	}
	
	/**
	 * The bar is brought to the front only when it is made visible.
	 */
	public void setLoginLoadingBarVisible(int visible) {
		if(m_LoginLoadingBar != null) {
			m_LoginLoadingBar.setVisibility(visible);
			if(visible == View.VISIBLE) {
				m_LoginLoadingBar.bringToFront();
			}
		}
	}

	public boolean isConnectedSuccess() {
		return mIsConnectedSuccess;
	}  

	/**
	 * True when this fragment is a remote app on the same desktop id (ignoring case) but with a
	 * different title. For example, an existing D1/"Excel" against a new D1/"Word" gives true.
	 * Null properties give false.
	 */
	public boolean checkIsExistOtherRemoteApp(WeiXunProperties properties) {
		if (properties == null) {
			return false;
		}
		if(m_Params.isRemoteApp() && 
				properties.getDesktopId().equalsIgnoreCase(m_Params.getDesktopId()) &&
				!properties.getTitle().equals(m_Params.getTitle())) { 
			return true;
		}  
		return false; 
	}

	public void setIsShowing(boolean isShowing) {
		if (m_DesktopView != null) {
			m_DesktopView.setIsShowing(isShowing); 
		}
	}
	
	public void resetScaleParam() {
		if (m_DesktopView != null) {
			m_DesktopView.resetScaleParam(); 
		}
	}
	
	public void setCurRemoteAppInfo(RemoteAppInfo curRemoteAppInfo) {
		mCurRemoteAppInfo = curRemoteAppInfo;
	}
	
	public RemoteAppInfo getCurRemoteAppInfo() {
		return mCurRemoteAppInfo;
	}
	
	public boolean isRemoteApp() {
		return mIsRemoteApp;
	}

	/**
	 * Returns 0 when there is no view.
	 */
	public long getIvyInstance() {
		if (m_DesktopView != null) {
			return m_DesktopView.getIvyInstance();
		}
		return 0;
	} 

	@Override
	public void onPause() { 
		super.onPause();
		Log.i(TAG, "执行了------onPause");
	} 

	@Override
	public void onDestroy() {
		super.onDestroy(); 
	} 
	
	/**
	 * Looks up the views on each call and returns early before onCreateView has run. The count and
	 * left time are formatted into string resources, and hiding uses INVISIBLE, so the panel keeps
	 * its layout space.
	 */
	public void ShowReconnectInfo(boolean show,int reconnectCount,int lefttime)
	{ 
		if (m_rootView == null) {
			return;
		}
		LinearLayout tips = m_rootView.findViewById(R.id.reconnectinfo);
		if (tips != null)
		{
			if (show)
			{
				TextView lefttimetv = m_rootView.findViewById(R.id.reconnectlefttime);
				TextView reconnectCounttv = m_rootView.findViewById(R.id.reconnectcount);
 
				if (reconnectCounttv != null) {
					String reconnectcountstr = this.getResources().getString(R.string.reconnectcount);
					if (reconnectcountstr != null) {
						String txt = String.format(reconnectcountstr,reconnectCount);
						reconnectCounttv.setText(txt);
						Log.e(TAG, txt);
					}
				}

				if (lefttimetv != null) {
					String lefttimestr = this.getResources().getString(R.string.reconnectlefttime);
					if (lefttimestr != null) {
						String txt = String.format(lefttimestr,lefttime);
						lefttimetv.setText(txt);
						Log.e(TAG, txt);
					}
				}
				tips.setVisibility(View.VISIBLE);
			}
			else {
				tips.setVisibility(View.INVISIBLE);  
			}
		}
	}  
	public void StopRenderThread() {
		if (m_DesktopView != null) {
			m_DesktopView.StopRenderThread();
		}
	}
	/**
	 * On anything that is not a phone, the screen-corner setting is turned off first, so the
	 * margin branch below can only run on a phone with the setting enabled. It then gives
	 * desktopview_layout a 10 dp margin, converted to pixels, on all four sides.
	 */
	public void setMarginForPhone()
	{ 
		//判断当前机型
		//如果是Phone，而且需要设置边距
		if(!CommonUtils.CheckIsPhone(this.getContext())) {   //先判断得到的是否是phone 如果不是则关闭是否需要设置边距的属性
			m_bGlobalSetting.SetScreenCorner(false);
		}
		//手机逻辑
		if(CommonUtils.CheckIsPhone(this.getContext()) && m_bGlobalSetting.isScreenCorner()){
			FrameLayout desktoplayout = (FrameLayout)m_rootView.findViewById(R.id.desktopview_layout);
			FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) desktoplayout.getLayoutParams();
			int pix = CrashApplication.instance().getDisplays().dp2px(10.0f);
			param.leftMargin = pix;
			param.topMargin = pix;
			param.rightMargin = pix;
			param.bottomMargin = pix;
			desktoplayout.setLayoutParams(param);
			Log.i(TAG, "setMarginForPhone--");
		}

	}
}
