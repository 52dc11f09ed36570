/*
 * Hosts, in a single fragment slot, either a web page fragment or one of several remote desktop
 * session fragments, and switches between them. m_IvyViewList holds every open session, and
 * m_FragsHistory records the order in which fragments were shown, most recent last;
 * getDesktopViewFragment treats the last history entry as the current desktop, and
 * m_IvyViewListLock guards both lists. Session status messages arrive through HandleIvyStatusMsg
 * and drive connecting and disconnecting. ShowFragment swaps the slot, and setCurFragment then
 * updates the menus, title bar, orientation and network-delay timer. Showing or hiding the
 * keyboard moves the desktop view and relocates the zoom drag button, and a presentation on a
 * second display follows the desktop when multi-monitor settings allow it.
 */
package com.dralero.weixun;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.dralero.weixun.bean.GlobalSetting;
import com.dralero.weixun.bean.RemoteAppInfo;
import com.dralero.weixun.common.ConstDefined;
import com.dralero.weixun.common.DesktopDisplay;
import com.dralero.weixun.common.IvyStatusMsg;
import com.dralero.weixun.common.KeyBoardUtils;
import com.dralero.weixun.common.WeiXunProperties;
import com.dralero.weixun.component.ClassicalMenuWindow;
import com.dralero.weixun.component.CursorPointer;
import com.dralero.weixun.component.DesktopView;
import com.dralero.weixun.component.FloatMenuWindow;
import com.dralero.weixun.component.SoftKeyBoardListener;
import com.dralero.weixun.component.TitleBarView;
import com.dralero.weixun.crash.CrashApplication;
import com.dralero.weixun.handler.MyHandler;
import com.dralero.weixun.log.MyLog;
import com.dralero.weixun.nativemethod.PlatformInterface;
import com.dralero.weixun.receiver.BluetoothReceiver;
import com.dralero.weixun.receiver.HeadsetPlugReceiver;
import com.dralero.weixun.receiver.USBChangeReceiver;
import com.dralero.weixun.util.CommonUtils;
import com.dralero.weixun.util.PresentationsUtil;
import com.dralero.weixun.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Extends the support FragmentActivity but manages fragments only through the framework
 * getFragmentManager, so every fragment placed in the slot is an android.app.Fragment.
 */
public class IvyMainAvtivity extends FragmentActivity {

    /**
     * The canonical class name is also the key under which this activity is put into, and later
     * removed from, CrashApplication.activityMap.
     */
    private static final String TAG = IvyMainAvtivity.class.getCanonicalName();

    /**
     * Built with this activity. It receives the OPERATE_CONNECT_DESKTOP_INIT message from
     * startDesktopFromFile and runs the delayed keyboard moves, the menu resize runnable and the
     * network-delay updates.
     */
    private MyHandler m_Handler = new MyHandler(this);
    /**
     * Stays true unless the intent opened a desktop from a file with params. While it is false, a
     * user disconnect or an ended session finishes all activities instead of falling back to the
     * web page.
     */
    public boolean isLoadWebview = true;

    public MyHandler GetHandler(){
        return m_Handler;
    }

    /**
     * Guards m_IvyViewList and m_FragsHistory. Reentrancy is required: OnHomeClick holds the lock
     * while calling ShowFragment, which locks it again before updating history.
     */
    private final Lock m_IvyViewListLock = new ReentrantLock();
    /**
     * Every open session fragment, whether a full desktop or a remote-app session.
     * GetDesktopView(WeiXunProperties) caps the count at GlobalSetting.MAX_SUPPOR_DESKTOP_NUM.
     */
    private List<DesktopViewFragment> m_IvyViewList = new ArrayList();
    /**
     * A fragment appears at most once, because every add of a fragment is preceded by a remove of
     * the same object. Moving a fragment to the end therefore marks it as the most recently shown.
     */
    private List<Fragment> m_FragsHistory = new ArrayList();
    /**
     * The web fragment found in the layout slot at creation. It is never removed from this field,
     * so OnHomeClick can show it again.
     */
    private WebviewFragment m_WebViewFragment = null;
    private ScrollView mIvyDesktopListScrollView = null;
    private IvyDesktopList mDesktopList = null;
    private KeyBoardUtils m_KeyboardUtils = null;
    private ImageView m_dragImgBtn = null;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP of the drag button; other classes read it
     * through getM_isDragImgBtnPress.
     */
    private boolean m_isDragImgBtnPress = false;
    private GlobalSetting m_bGlobalSetting = null;
    private String m_source = null;
    /**
     * Updated by setCurFragment inside ShowFragment before the replace transaction is committed.
     */
    private Fragment m_curFragment = null;
    private FloatMenuWindow m_floatMenuWindow = null;
    private ClassicalMenuWindow m_classicalMenuWindow = null;
    private SoftKeyBoardListener.OnSoftKeyBoardChangeListener m_onSoftKeyBoardChangeListener = null;
    /**
     * The pending delayed move from showOrHideKeyboard(x, y). It is kept so that a newer request,
     * or the system keyboard hiding, can cancel it through removeCallbacks.
     */
    private Runnable m_moveDesktopRunnable = null;
    /**
     * Runs only while a desktop is current under the float menu theme, and is null otherwise;
     * setCurFragment starts it and cancleUpdateNetworkDelayTimer stops it.
     */
    private Timer m_updateNetworkDelayTimer = null;
    private Context mContext = null;
    private boolean mIsStart = false;
    private TitleBarView mTitleBarView = null;

    // requested orientation: -1 unspecified, 6 sensor landscape, 7 sensor portrait
    private int mPortalPattern = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

    /**
     * Handles relaunch with a new intent: the current session is disconnected first, then the new
     * intent is installed and normalized, and the orientation pattern is recomputed from it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Runs before setIntents resets isLoadWebview, so the previous launch's value decides
        // whether OnDisconnectClick finishes all activities.
        OnDisconnectClick();
        // Must come before setIntents, because startDesktopFromFile reads getIntent() rather than
        // its argument.
        setIntent(intent);
        setIntents(intent);

        Intent curIntent = getIntent();
        if (curIntent != null) {
            // setIntents has just written Landscape=true and Portrait=false into this same intent,
            // so this branch selects SCREEN_ORIENTATION_SENSOR_LANDSCAPE.
            boolean isLandscape_ = curIntent.getBooleanExtra("Landscape", true);
            boolean isPortrait_ = curIntent.getBooleanExtra("Portrait", false);
            if (isLandscape_ && isPortrait_){
                mPortalPattern = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            } else if (isLandscape_){
                mPortalPattern = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            } else if (isPortrait_){
                mPortalPattern = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            }
        } else {
            mPortalPattern = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "IvyMainAvtivity Activity onCreate");
        super.onCreate(savedInstanceState);
        // onDestroy removes this same key.
        CrashApplication.activityMap.put(IvyMainAvtivity.class.getCanonicalName(), this);

        // Paired with unregisterBluetoothReceiver in onDestroy.
        registerBluetoothReceiver();

        Intent intent = getIntent();
        // Runs before setContentView. A file-launched desktop therefore only posts its init
        // message to m_Handler here, rather than touching views.
        setIntents(intent);

        if (intent != null) {
            // The rules are the same as in onNewIntent: both extras true gives UNSPECIFIED, only
            // Landscape gives SENSOR_LANDSCAPE, only Portrait gives SENSOR_PORTRAIT, and neither
            // leaves the field unchanged.
            boolean isLandscape_ = intent.getBooleanExtra("Landscape", true);
            boolean isPortrait_ = intent.getBooleanExtra("Portrait", false);
            if (isLandscape_ && isPortrait_){
                mPortalPattern = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            } else if (isLandscape_){
                mPortalPattern = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            } else if (isPortrait_){
                mPortalPattern = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            }
        } else {
            mPortalPattern = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }

        setFullScreen();
        setContentView(R.layout.ivymain_activity);
        mContext = this;
        // Must be set before setCurFragment and the menu and keyboard calls below, which
        // dereference it without a null check.
        m_bGlobalSetting = GlobalSetting.getInstance(this);

        FragmentManager f = getFragmentManager();
        if (f!=null) {
            // The layout's fragment1 slot is where every fragment swap happens. When it initially
            // holds the web fragment, that fragment becomes current and the first history entry.
            Fragment fragment = f.findFragmentById(R.id.fragment1);
            if (fragment!=null&&fragment instanceof WebviewFragment) {
                setCurFragment(fragment);
                m_WebViewFragment = (WebviewFragment)fragment;
                m_WebViewFragment.SetActivity(this);
                MyLog.e("IvyMainAvtivity","find webview fragment \r\n");
            }
        }

        if (m_WebViewFragment!=null) {
            m_FragsHistory.add(m_WebViewFragment);
        }

        // The keyboard is built with the saved theme and the current configuration orientation.
        m_KeyboardUtils = new KeyBoardUtils(this, m_bGlobalSetting.getCurKeyboardTheme(), this.getResources().getConfiguration().orientation);

        // After each layout pass, the keyboard's right edge is forced to the longer screen side.
        // For example, a 1080x2340 screen gives right = 2340 in either orientation, so the
        // keyboard spans the landscape width.
        m_KeyboardUtils.getM_MainKeyboardView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                DisplayMetrics metricsInMain = m_KeyboardUtils.getM_MainKeyboardView().getResources().getDisplayMetrics();
                if (metricsInMain != null) {
                    m_KeyboardUtils.getM_MainKeyboardView().layout(left,top, metricsInMain.widthPixels >= metricsInMain.heightPixels ? metricsInMain.widthPixels : metricsInMain.heightPixels, bottom);
                }
            }
        });


        m_onSoftKeyBoardChangeListener = new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                MyLog.e(TAG, "键盘弹出");
                // Stores the measured system keyboard height in KeyBoardUtils, which
                // getKeyboardHeight later reports to the desktop and zoom layout code.
                m_KeyboardUtils.setSystemKeyboardHeight(height);
            }

            @Override
            public void keyBoardHide(int height) {
                MyLog.e(TAG,"键盘隐藏");
                // When the system keyboard closes over a desktop, any pending delayed move is
                // cancelled so it cannot push the desktop up afterwards. The desktop is then moved
                // back and the zoom button is re-centred.
                if (getCurFragment() instanceof DesktopViewFragment) {
                    if (m_moveDesktopRunnable != null) {
                        m_Handler.removeCallbacks(m_moveDesktopRunnable);
                    }

                    DesktopViewFragment df = getDesktopViewFragment();
                    if (df != null) {
                        df.moveDesktopView(false, true);
                        layoutZoomBtn(false);
                    }
                }
            }
        };
        SoftKeyBoardListener.setListener(this, m_onSoftKeyBoardChangeListener);

        mTitleBarView = (TitleBarView) findViewById(R.id.ivymain_title_bar);
        mTitleBarView.setTitleContentText(ResourceUtil.getXmlString(R.string.title_name));

        // The desktop list lives inside a scroll view. It starts hidden, and the scroll view is
        // raised so that it draws above the fragment slot when shown.
        mIvyDesktopListScrollView = (ScrollView)findViewById(R.id.ivyDesktopList_scroll_view);
        mDesktopList = (IvyDesktopList)findViewById(R.id.ivyDesktopList1);
        if (mDesktopList != null) {
            mDesktopList.setIvyDesktopListScrollView(mIvyDesktopListScrollView);
            mDesktopList.Show(false);
            mIvyDesktopListScrollView.bringToFront();
        }

        m_floatMenuWindow = new FloatMenuWindow(this);
        m_classicalMenuWindow = new ClassicalMenuWindow(this);


        m_dragImgBtn = (ImageView) findViewById(R.id.dragImgBtn);
        if (m_dragImgBtn != null) {
            // Measured with UNSPECIFIED specs so that getMeasuredHeight is already available to
            // layoutZoomBtn before the first layout pass.
            int w = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            m_dragImgBtn.measure(w, h);
            m_dragImgBtn.bringToFront();

            // ACTION_DOWN only sets the press flag. MOVE and UP forward the raw event to the
            // current desktop's move handler with zero offsets, and the listener returns false so
            // the event is not marked consumed here.
            m_dragImgBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    DesktopViewFragment df = getDesktopViewFragment();
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            m_isDragImgBtnPress = true;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (df != null) {
                                df.desktopViewMoveHandler(v, 0f, 0f, event, true);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            m_isDragImgBtnPress = false;
                            if (df != null) {
                                df.desktopViewMoveHandler(v, 0f, 0f, event, true);
                            }
                            break;
                    }
                    return false;
                }
            });
        }
    }


    /**
     * Created in onResume when both multi-monitor settings are on, and released, hidden and
     * dismissed when they are off or in onDestroy.
     */
    IvySecondDisplay m_SecondDisplay = null;

    /**
     * Builds a presentation only when at least two displays exist and none is already held. Each
     * non-default display constructs a new IvySecondDisplay and the last one assigned wins: with
     * display ids 0, 2 and 3, the shown presentation is on display 3.
     */
    private void CreateSecondDisplay() {
        Log.e(TAG,"create second display in --- \r\n");

        DisplayManager mDisplayManager;
        mDisplayManager = (DisplayManager) getApplicationContext().getSystemService(Context.DISPLAY_SERVICE);

        if (mDisplayManager != null) {
            Display[] presentationDisplays = mDisplayManager.getDisplays();
            Log.e(TAG,"displays count "+presentationDisplays.length);

            if (presentationDisplays.length >= 2 && m_SecondDisplay == null) {
                for (Display display : presentationDisplays) {
                    if (display.getDisplayId() != Display.DEFAULT_DISPLAY) {
                        m_SecondDisplay = new IvySecondDisplay(this, display);
                    }
                }

                // SDK levels O through R use TYPE_APPLICATION_OVERLAY, and levels below O use
                // TYPE_SYSTEM_ALERT. Above R the presentation keeps its own window type. onResume
                // only calls this after checkFloatPermission succeeds.
                if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O
                        && android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R){
                    m_SecondDisplay.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                }else if (android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.R) {
                    m_SecondDisplay.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }
                m_SecondDisplay.setOwnerActivity(this);
                m_SecondDisplay.show();
            }
        }
        Log.e(TAG,"create second display over --- \r\n");
    }

    /**
     * Normalizes the launch intent. It first starts any file-launched desktop, then overwrites
     * server_url from the private ServerInfo.xml preferences (empty if missing), blanks the user
     * name and password, and forces Landscape true and Portrait false. The file check runs first,
     * so it sees the extras as they arrived.
     */
    private void setIntents(Intent intent) {
        // Reads getIntent(), which the caller has already made this intent.
        startDesktopFromFile();

        if (intent != null) {

            final SharedPreferences serverInfoSharedPreferences = this.getSharedPreferences("ServerInfo.xml",
                    Context.MODE_PRIVATE);
            String serverUrl = serverInfoSharedPreferences.getString("server_url", "");
            intent.putExtra("server_url", serverUrl);
            intent.putExtra("server_user_name", "");
            intent.putExtra("server_pwd", "");
            intent.putExtra("Landscape",true);
            intent.putExtra("Portrait",false);

            setIntent(intent);
        }
    }

    /**
     * Only when source equals "ivyFile" (ignoring case) and a serialized WeiXunProperties "params"
     * extra exists does it post OPERATE_CONNECT_DESKTOP_INIT and clear isLoadWebview. Every other
     * case leaves isLoadWebview true, and any exception is swallowed.
     */
    private void startDesktopFromFile() {
        try {
            isLoadWebview = true;
            Intent intent = getIntent();
            if (intent == null)
            {
                return;
            }

            m_source = intent.getStringExtra("source");

            MyLog.e(TAG,"StartDesktopFromFile, Soruce[ "+m_source+"]");

            if (m_source!=null && m_source.equalsIgnoreCase("ivyFile")) {

                WeiXunProperties params = (WeiXunProperties) intent.getSerializableExtra("params");
                if (params!=null) {
                    // The params get this activity as context before the handler processes them.
                    params.setContext(this);
                    Message msg = Message.obtain();
                    msg.obj = params;
                    // The handler dispatches on arg1, and obj carries the connection parameters.
                    msg.arg1 = ConstDefined.OPERATE_CONNECT_DESKTOP_INIT;
                    m_Handler.sendMessage(msg);
                    isLoadWebview = false;
                }
            }
        }
        catch (Exception e){

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PresentationsUtil.getInstance().setScreenPosition();
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (getCurFragment()!=null&&getCurFragment() instanceof DesktopViewFragment) {
                // Under pointer operation model 2, the cursor pointer is reset to the visible
                // height, which is the desktop height minus the keyboard height. For example, 1080
                // - 400 gives 680; with no keyboard showing, the reported keyboard height is
                // subtracted as given.
                if (m_bGlobalSetting.getPointerOperationModel() == 2) {
                    DesktopViewFragment curDf = (DesktopViewFragment)getCurFragment();

                    curDf.resetCursorPointer(isKeyboardShow(),
                            curDf.getCurDesktopViewHeight()
                                    - m_KeyboardUtils.getKeyboardHeight());
                    switchPointerModelIcon(curDf);
                    showZoom(false);
                }
                isShowControlMenu(true);
            }

            // The presentation is created only on non-phone devices with overlay permission.
            // CreateSecondDisplay's own null check stops repeated resumes from stacking
            // presentations.
            if (m_bGlobalSetting.getEnableMultiMonitor() && m_bGlobalSetting.isScreenExtern()){
                if (!CommonUtils.CheckIsPhone(getApplicationContext()))//平板判断
                {
                    if (CommonUtils.checkFloatPermission(getApplicationContext()))//判断权限
                    {
                        CreateSecondDisplay();
                    }
                }
            }
            else{
                if (m_SecondDisplay != null) {
                    m_SecondDisplay.ReleaseDesktopView(null);
                    m_SecondDisplay.hide();
                    m_SecondDisplay.dismiss();
                    m_SecondDisplay = null;
                }
            }
        }
        catch(Exception e){
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterBluetoothReceiver();
        // Desktop fragments are copied out of the history first because DisconnectDesktop removes
        // them from m_FragsHistory. Removing while iterating that list directly would throw
        // ConcurrentModificationException.
        List<DesktopViewFragment> desktopViewFragments = new ArrayList();

        for(Fragment fragment : m_FragsHistory){
            if(fragment instanceof DesktopViewFragment){
                desktopViewFragments.add((DesktopViewFragment)fragment);
            }
        }
        for(Fragment desktopViewFragment : desktopViewFragments){
            DisconnectDesktop((DesktopViewFragment) desktopViewFragment);
        }
        desktopViewFragments.clear();

        // Without cancelling, the Timer thread would keep posting delay updates after the activity
        // is gone.
        cancleUpdateNetworkDelayTimer();
        Log.e(TAG, "CrashApplication.activityMap.remove---1");
        CrashApplication.activityMap.remove(IvyMainAvtivity.class.getCanonicalName());
        if (m_WebViewFragment != null) {
            m_WebViewFragment.desktroyWebView();
        }

        if (m_SecondDisplay != null) {
            m_SecondDisplay.ReleaseDesktopView(null);
            m_SecondDisplay.hide();
            m_SecondDisplay.dismiss();
            m_SecondDisplay = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() != MotionEvent.ACTION_MOVE){
            if (m_bGlobalSetting.getDesktopMenuTheme() == ConstDefined.DESKTOP_MENU_CLASSICAL_THEME){
                if (m_classicalMenuWindow != null){
                    m_classicalMenuWindow.dispatchTouchEventHandle(ev);
                }
            }else if (m_bGlobalSetting.getDesktopMenuTheme() == ConstDefined.DESKTOP_MENU_FLOAT_THEME){
                if (m_floatMenuWindow != null){
                    m_floatMenuWindow.dispatchTouchEventHandle(ev);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode 1 with non-null data marks the current desktop as showing.
        if (data != null && resultCode == 1){
            if (m_curFragment!=null&&m_curFragment instanceof DesktopViewFragment) {
                ((DesktopViewFragment) m_curFragment).setIsShowing(true);
            }
        }
    }

    /**
     * Returns to the web page without closing sessions, which stay in m_IvyViewList and can be
     * shown again. It hides the keyboard, stops the current desktop's render thread, shows the web
     * fragment unless it is already last in history, resets the previous desktop's scale, and
     * releases the second display's view.
     */
    public void OnHomeClick(){
        if (m_KeyboardUtils != null && m_KeyboardUtils.isShowKeyboard()) {
            showOrHideKeyboard(false, false);

            // showOrHideKeyboard(false, ...) moves the desktop back only for the custom keyboard
            // or without direct IME support, so the system keyboard case needs this explicit move.
            if (m_KeyboardUtils.getShowKeyboardType() == ConstDefined.KEYBOARD_TYPE_SYSTEM) {
                DesktopViewFragment df = getDesktopViewFragment();
                if (df != null) {
                    df.moveDesktopView(false, true);
                }
            }
        }

        m_IvyViewListLock.lock();

        // Captured before ShowFragment replaces m_curFragment, so the render stop and the scale
        // reset apply to the desktop being left.
        Fragment prevCurFragment = m_curFragment;
        if(prevCurFragment instanceof DesktopViewFragment){
            ((DesktopViewFragment) prevCurFragment).StopRenderThread();
        }

        if (m_FragsHistory.size()!=0) {
            MyLog.e(TAG,"history size "+m_FragsHistory.size());
            // If the web fragment is already last, nothing is shown. Otherwise the remove-then-add
            // keeps it a single entry at the end.
            if (!(m_FragsHistory.get(m_FragsHistory.size() - 1) instanceof WebviewFragment)) {
                m_FragsHistory.remove(m_WebViewFragment);
                m_FragsHistory.add(m_WebViewFragment);
                MyLog.e("aaa","Show webview fragment \r\n");
                ShowFragment(m_WebViewFragment);
            }
        }

        if(prevCurFragment!=null&&prevCurFragment instanceof DesktopViewFragment)
            ((DesktopViewFragment) prevCurFragment).resetScaleParam();

        m_IvyViewListLock.unlock();

        if (m_SecondDisplay!=null) {
            m_SecondDisplay.ReleaseDesktopView(null);
        }
    }

    /**
     * The current desktop is the last history entry, if that entry is a desktop. A full desktop is
     * disconnected outright, while a remote-app session only closes its current app through
     * closeRemoteApp.
     */
    public void DisconnectCurrentDesktop(){
        DesktopViewFragment df = getDesktopViewFragment();

        // The second display's view is released before the session goes away.
        if (m_SecondDisplay!=null) {
            Log.d(TAG, "OnDisconnectClick ------ 4444444444444444444\r\n");
            m_SecondDisplay.ReleaseDesktopView(null);
        }

        if (df != null) {
            if (!df.isRemoteApp()) {
                DisconnectDesktop(df);
            } else {
                Log.d(TAG
                        , "OnDisconnectClick ------555555555555555555\r\n");
                closeRemoteApp(true, null, df);
            }
        }
    }

    public void OnDisconnectClick(){
        Log.d(TAG, "OnDisconnectClick ------ \r\n");

        this.DisconnectCurrentDesktop();
        // In file-launched mode, disconnecting finishes every activity through AppManager rather
        // than returning to the web page.
        if (isLoadWebview == false) {
            AppManager.getAppManager().finishAllActivity();
        }
    }

    /**
     * Toggles the current desktop's pointer model using the visible height (desktop height minus
     * keyboard height), then updates the menu icon and zoom button. The result is persisted:
     * values 1 and 2 are kept, and any other value is stored as 1 under pointerOperationModel in
     * GlobalSetting.xml.
     */
    public void onModelSwitchClick() {
        DesktopViewFragment df = getDesktopViewFragment();

        MyLog.e(TAG, "onModelSwitchClick");

        if (df != null) {
            df.switchDesktopViewPointModel(isKeyboardShow(),
                    df.getCurDesktopViewHeight() - m_KeyboardUtils.getKeyboardHeight());

            switchPointerModelIcon(df);

            if (df.getCurDesktopOperateModel() == 2){
                showZoom(false);
            }
            else{
                // Under model 1 the zoom button appears only if the keyboard is showing or the
                // desktop is zoomed past scale 1. Otherwise its visibility is left as it was.
                if (df.getCurDesktopOperateModel() == 1){
                    if (isKeyboardShow() || df.getScale() > 1){
                        showZoom(true);
                    }
                }
            }

            if (m_bGlobalSetting != null){
                if (df.getCurDesktopOperateModel() == 2
                        || df.getCurDesktopOperateModel() == 1){
                    m_bGlobalSetting.setPointerOperationModel(
                            df.getCurDesktopOperateModel());
                }else{
                    m_bGlobalSetting.setPointerOperationModel(1);
                }
                SharedPreferences globalSettingSharedPreferences;
                SharedPreferences.Editor ed;
                globalSettingSharedPreferences = this.getSharedPreferences("GlobalSetting.xml", Context.MODE_PRIVATE);
                ed = globalSettingSharedPreferences.edit();
                ed.putInt("pointerOperationModel", m_bGlobalSetting.getPointerOperationModel());
                // commit writes synchronously, so the setting is on disk before the method
                // returns.
                ed.commit();
            }
        }
    }

    /**
     * Forwards to the menu of the active theme. Any other theme value leaves both menus untouched.
     */
    private void switchPointerModelIcon(DesktopViewFragment currentClickedDf){
        Log.e(TAG, "switchPointerModelIcon ------- \r\n");
        if (m_bGlobalSetting.getDesktopMenuTheme() == ConstDefined.DESKTOP_MENU_CLASSICAL_THEME){
            if (m_classicalMenuWindow != null){
                m_classicalMenuWindow.switchPointerModelIcon(currentClickedDf);
            }
        }else if (m_bGlobalSetting.getDesktopMenuTheme() == ConstDefined.DESKTOP_MENU_FLOAT_THEME){
            if (m_floatMenuWindow != null){
                m_floatMenuWindow.switchPointerModelIcon(currentClickedDf);
            }
        }
    }

    /**
     * Linear search under the lock for the session that owns the given native view; returns the
     * first match or null.
     */
    private DesktopViewFragment GetDesktopView(DesktopView view)
    {
        DesktopViewFragment targetDv = null;

        m_IvyViewListLock.lock();

        for (int i = 0; i < m_IvyViewList.size(); i++) {
            DesktopViewFragment dv = m_IvyViewList.get(i);
            if (dv.CheckDesktopView(view)) {
                targetDv = dv;
                break;
            }
        }
        m_IvyViewListLock.unlock();

        return targetDv;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        MyLog.i(TAG, "keyCode: " + keyCode + " Up...");

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyUp(keyCode, event);
        }

        DesktopViewFragment df = getDesktopViewFragment();

        if (df != null) {
            df.KeyUp(keyCode, event);
            return true;
        }else{
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                exit();
                return true;
            }
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        MyLog.i(TAG, "keyCode: " + keyCode + " Down...");

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyDown(keyCode, event);
        }

        DesktopViewFragment df = getDesktopViewFragment();

        if (df != null) {
            df.KeyDown(keyCode, event);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Forwards an on-screen key press, together with the keyboard helper, to the current desktop;
     * it does nothing when no desktop is current.
     */
    public void virtualKeyboardKeyDown(int virtualKeyCode){
        DesktopViewFragment df = getDesktopViewFragment();

        if (df != null) {
            df.virtualKeyboardKeyDown(virtualKeyCode, m_KeyboardUtils);
        }
    }

    /**
     * Forwards to the current desktop's Send3Key when one exists.
     */
    public void Send3key(){
        DesktopViewFragment df = getDesktopViewFragment();

        if (df != null) {
            df.Send3Key();
        }
    }

    public void virtualKeyboardKeyUp(int virtualKeyCode){
        DesktopViewFragment df = getDesktopViewFragment();

        if (df != null) {
            df.virtualKeyboardKeyUp(virtualKeyCode, m_KeyboardUtils);
        }
    }

    /**
     * Creates a session fragment for params, or shows the limit toast and returns null once the
     * count reaches MAX_SUPPOR_DESKTOP_NUM. The lock is released on both return paths.
     */
    private DesktopViewFragment GetDesktopView(WeiXunProperties parmas){

        m_IvyViewListLock.lock();

        if (m_IvyViewList != null && m_IvyViewList.size() >= GlobalSetting.MAX_SUPPOR_DESKTOP_NUM){
            Toast.makeText(this, getString(R.string.desktop_num_tips), Toast.LENGTH_SHORT).show();
            m_IvyViewListLock.unlock();
            return null;
        }

        DesktopViewFragment dv = new DesktopViewFragment(parmas, m_Handler);

        // Full desktops get a side-list entry immediately. Remote-app sessions get their entries
        // per app through addNewRemoteAppToList.
        if(!dv.isRemoteApp()){
            addNewDesktopToList(dv);
        }

        m_IvyViewList.add(dv);

        m_IvyViewListLock.unlock();
        return dv;
    }

    private void addNewDesktopToList(DesktopViewFragment desktopViewFragment) {
        if (desktopViewFragment != null) {
            mDesktopList.AddNewDesktop(desktopViewFragment);
        }
    }

    /**
     * Finds the session by its native instance handle under the lock. The list entry and
     * setCurRemoteAppInfo are applied later through mDesktopList.post, after the lock is released.
     * If no session matches, nothing happens.
     */
    public void addNewRemoteAppToList(long ivyInstance, final RemoteAppInfo remoteApp) {
        m_IvyViewListLock.lock();

        DesktopViewFragment df = null;
        if (m_IvyViewList != null) {
            for (int i = 0; i < m_IvyViewList.size(); i++) {
                if (m_IvyViewList.get(i) != null
                        && m_IvyViewList.get(i).getIvyInstance()== ivyInstance) {
                    df = m_IvyViewList.get(i);
                    break;
                }
            }
        }

        if (df != null) {
            final DesktopViewFragment fdf = df;
            mDesktopList.post(new Runnable() {
                @Override
                public void run() {
                    mDesktopList.AddNewDesktop(fdf, remoteApp);
                    fdf.setCurRemoteAppInfo(remoteApp);
                }
            });

        }

        m_IvyViewListLock.unlock();
    }

    /**
     * Matches the session by native instance, then removes the window's list entry on the list
     * view's thread. If that window was the session's current app, the next app is shown. If none
     * remain, the whole session is disconnected and the slot falls back to the most recent
     * remaining desktop or the web page.
     */
    public void removeRemoteAppToList(final long ivyInstance, final long windowsId) {
        m_IvyViewListLock.lock();

        DesktopViewFragment df = null;
        if (m_IvyViewList != null) {
            for (int i = 0; i < m_IvyViewList.size(); i++) {
                if (m_IvyViewList.get(i) != null
                        && m_IvyViewList.get(i).getIvyInstance()
                        == ivyInstance) {
                    df = m_IvyViewList.get(i);
                    break;
                }
            }
        }

        if (df != null) {
            final DesktopViewFragment fdf = df;
            mDesktopList.post(new Runnable() {
                @Override
                public void run() {

                    RemoteAppItem nextRemoteAppItem = mDesktopList.RemoveDesktop(fdf, windowsId);

                    RemoteAppInfo curClosed
                            = fdf.getCurRemoteAppInfo();
                    if (curClosed != null){
                        // The primitive ids are boxed and compared through Long.equals against the
                        // RemoteAppInfo getters. A window that is not the current app is only
                        // dropped from the list.
                        if (new Long(fdf.getIvyInstance()).equals(curClosed.getIvyInstance())
                                && (new Long(windowsId).equals(curClosed.getWindowsId()))){

                            if (nextRemoteAppItem != null){
                                showRemoteApp(fdf, nextRemoteAppItem);
                                fdf.setCurRemoteAppInfo(
                                        nextRemoteAppItem.getRemoteAppInfo());
                            }else{
                                DisconnectDesktop(fdf);
                                // Called after DisconnectDesktop has removed fdf from history, so
                                // the closed session cannot be chosen again.
                                Fragment fragment = FindLastFragmentInHistoty();
                                if (fragment != null) {
                                    if (fragment instanceof WebviewFragment) {
                                        ShowFragment(fragment);
                                    } else if (fragment instanceof DesktopViewFragment) {
                                        DesktopViewFragment lastFdf
                                                = (DesktopViewFragment)fragment;

                                        if (lastFdf.isRemoteApp()){
                                            showFirstRemoteApp(lastFdf);
                                        }else{
                                            ShowDesktop(lastFdf);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });

        }

        m_IvyViewListLock.unlock();
    }

    /**
     * Shows the session first and then selects its first remote-app entry in the side list.
     */
    public void showFirstRemoteApp(DesktopViewFragment targetDesktopViewFrg) {

        if (targetDesktopViewFrg != null
                && mDesktopList != null){

            ShowDesktop(targetDesktopViewFrg);
            mDesktopList.selectFirstRemoteApp(targetDesktopViewFrg);
        }
    }

    /**
     * A full desktop's entry is removed by fragment, while a remote-app session has its app
     * entries removed through RemoveRemoteByDesktopView.
     */
    private void removeDesktopToList(DesktopViewFragment desktopViewFragment) {
        if (desktopViewFragment != null) {
            if (!desktopViewFragment.isRemoteApp()){
                mDesktopList.RemoveDesktop(desktopViewFragment);
            }
            else{
                mDesktopList.RemoveRemoteByDesktopView(desktopViewFragment);
            }
        }
    }

    private void selectDesktopView(DesktopViewFragment desktopViewFragment) {
        if (desktopViewFragment != null) {
            mDesktopList.SelectView(desktopViewFragment);
        }
    }

    private void selectRemoteAppView(DesktopViewFragment desktopViewFragment,
                                     RemoteAppItem selectedRemoteAppItem) {
        if (desktopViewFragment != null) {
            mDesktopList.SelectView(desktopViewFragment, selectedRemoteAppItem);
        }
    }

    /**
     * Routes on params.isRemoteApp.
     */
    public void createNewIvyClient(WeiXunProperties params) {

        if(!params.isRemoteApp()){
            createNewDesktopIvyClient(params);
        }
        else{
            createNewRemoteAppIvyClient(params);
        }
    }

    /**
     * Reuses a session whose CheckSame matches the params, or creates one, and returns silently
     * when the session limit is reached. If that session already sits in the slot, nothing more
     * happens; otherwise it moves to the end of history and is shown.
     */
    private void createNewDesktopIvyClient(WeiXunProperties params) {
        Log.e(TAG, "createNewDesktopIvyClient ---- \r\n");
        DesktopViewFragment df = getSameDesktopViewFragment(params);

        if(df == null)
            df = GetDesktopView(params);

        if (df == null)
            return;

        FragmentManager f = getFragmentManager();
        if (f!=null) {
            Fragment fragmentTemp = f.findFragmentById(R.id.fragment1);
            if (fragmentTemp!=null&&fragmentTemp instanceof DesktopViewFragment) {
                DesktopViewFragment dfTemp = (DesktopViewFragment)fragmentTemp;
                if (dfTemp == df){
                    df = null;
                }
            }

            if (df != null){
                Log.e(TAG, "show fragment "+df);
                m_IvyViewListLock.lock();
                m_FragsHistory.remove(df);
                m_FragsHistory.add(df);
                m_IvyViewListLock.unlock();

                ShowFragment(df);
            }
        }
    }

    /**
     * Like the desktop path, but when an existing session is reused and is not already in the
     * slot, it asks the native layer to start the new app in that session's instance. The call
     * uses the app, working dir and launch reference, with the loading bar showing the title. If
     * the session is already in the slot, df becomes null and neither the swap nor
     * startNewRemoteApp runs.
     */
    private void createNewRemoteAppIvyClient(WeiXunProperties params){
        DesktopViewFragment df = getSameDesktopViewFragment(params);
        boolean hasSameDesktopViewFragm = true;

        if(df == null) {
            df = GetDesktopView(params);
            hasSameDesktopViewFragm = false;
        }

        if (df == null)
            return;

        FragmentManager f = getFragmentManager();
        if (f!=null) {
            Fragment fragmentTemp = f.findFragmentById(R.id.fragment1);
            if (fragmentTemp!=null&&fragmentTemp instanceof DesktopViewFragment) {
                DesktopViewFragment dfTemp = (DesktopViewFragment)fragmentTemp;
                if (dfTemp == df){
                    df = null;
                }
            }

            if (df != null){
                m_IvyViewListLock.lock();
                m_FragsHistory.remove(df);
                m_FragsHistory.add(df);
                m_IvyViewListLock.unlock();

                ShowFragment(df);
                if (hasSameDesktopViewFragm && df.getDesktopView() != null) {
                    long ivyIns = df.getDesktopView().getIvyInstance();

                    String remoteApp = params.getRemoteApp();
                    String workDir = params.getAppWorkDir();
                    String launchRefer = params.getLaunchReference();

                    df.connectLoading(params.getTitle());
                    int res = PlatformInterface.startNewRemoteApp(
                            ivyIns, remoteApp, workDir, launchRefer);
                    // A non-zero result from startNewRemoteApp hides the loading bar again.
                    if (res != 0) {
                        df.setLoginLoadingBarVisible(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Returns the first session in creation order whose CheckSame accepts the params, or null.
     */
    private DesktopViewFragment getSameDesktopViewFragment(WeiXunProperties params) {
        DesktopViewFragment targetDf = null;
        m_IvyViewListLock.lock();

        for (int i = 0; i < m_IvyViewList.size(); i++) {
            DesktopViewFragment df = m_IvyViewList.get(i);
            if (df.CheckSame(params)) {
                targetDf = df;
                break;
            }
        }

        m_IvyViewListLock.unlock();
        Log.e(TAG, "find desktop fragment "+targetDf);
        return targetDf;
    }

    public void HandleIvyStatusMsg(IvyStatusMsg statusMsg)
    {
        Log.e(TAG, "HandleIvyStatusMsg status = " + statusMsg.m_Status);
        switch (statusMsg.m_Status) {
            case DesktopDisplay.DISPLAY_START: // display started
                Log.e(TAG, "ivy status msg DesktopDisplay.DISPLAY_START");
                break;
            case DesktopDisplay.DISPLAY_CONNECT_SUCCESS: // connected
                Log.e(TAG, String.format("DWY------------DISPLAY_CONNECT_SUCCESS, Error[%d]", statusMsg.m_Error));
                if (statusMsg.m_IvyView != null) {
                    DesktopViewFragment df = GetDesktopView(statusMsg.m_IvyView);
                    if (df != null){
                        df.ConnectSucess();

                        if (getCurFragment() instanceof DesktopViewFragment){
                            m_floatMenuWindow.setFloatMenuWindowVisible(View.VISIBLE);
                        }
                        df.initOperateModel();
                        switchPointerModelIcon(df);
                    }
                }
                MyLog.e("IvyMainActivity","ivy status msg DesktopDisplay.DISPLAY_CONNECT_SUCCESS");
                break;
            case DesktopDisplay.DISPLAY_STOP:
            case DesktopDisplay.DISPLAY_CONNECT_FAILED:
            case DesktopDisplay.DISPLAY_CONNECT_END: // display stopped
                Log.e(TAG, String.format("HandleIvyStatusMsg DISPLAY_STOP , Error[%d]", statusMsg.m_Error));
                // Error 102 is the one case that shows the connect_end_desktop_tip toast before
                // teardown.
                if (statusMsg.m_Error==102) {
                    Toast.makeText(this, getString(R.string.connect_end_desktop_tip), Toast.LENGTH_SHORT).show();
                }
                if (statusMsg.m_IvyView!=null) {
                    DisconnectDesktop(statusMsg.m_IvyView);
                }
                // The finish-all runs even when m_IvyView is null and no session was disconnected.
                if (isLoadWebview == false) {
                    AppManager.getAppManager().finishAllActivity();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Unlike the fragment overload, this one does not hide the zoom button or keyboard. The list
     * bookkeeping happens under the lock, and Disconnect and the slot swap happen after it is
     * released.
     */
    private void DisconnectDesktop(DesktopView desktopView){
        DesktopViewFragment df = GetDesktopView(desktopView);
        if (df != null) {
            m_IvyViewListLock.lock();
            removeDesktopToList(df);
            m_IvyViewList.remove(df);
            m_FragsHistory.remove(df);
            m_IvyViewListLock.unlock();
            df.Disconnect();
            RemoveDesktopViewFragment(df);
        }
    }

    /**
     * Zoom and keyboard are hidden first, while df may still be last in history, because
     * showOrHideKeyboard acts on getDesktopViewFragment. The lists are then updated before
     * Disconnect and RemoveDesktopViewFragment, so the fallback search no longer sees df.
     */
    public void DisconnectDesktop(DesktopViewFragment df) {
        Log.e(TAG, "DisconnectDesktop ivymain 111");
        showZoom(false);
        Log.e(TAG, "DisconnectDesktop ivymain 222");
        showOrHideKeyboard(false, false);
        Log.e(TAG, "DisconnectDesktop ivymain 3333");
        if (df != null) {
            m_IvyViewListLock.lock();

            removeDesktopToList(df);
            m_IvyViewList.remove(df);
            m_FragsHistory.remove(df);
            m_IvyViewListLock.unlock();
            df.Disconnect();
            RemoveDesktopViewFragment(df);
        }
    }

    /**
     * When curRemoteApp is true, the session's current app is closed and remoteApp is ignored;
     * otherwise the given app is closed.
     */
    public void closeRemoteApp(boolean curRemoteApp, RemoteAppInfo remoteApp,
                               DesktopViewFragment desktopViewFragment) {
        if (desktopViewFragment != null) {
            if (curRemoteApp) {
                desktopViewFragment.closeCurRemoteApp();
            } else {
                desktopViewFragment.closeRemoteApp(remoteApp);
            }
        }
    }

    /**
     * Acts only when the removed session is the fragment in the slot. It then shows the latest
     * remaining desktop, or the fallback chosen by FindLastFragmentInHistoty.
     */
    private void RemoveDesktopViewFragment(DesktopViewFragment desktopViewFragment) {
        FragmentManager f = getFragmentManager();
        if (f != null) {
            Fragment curFragment = f.findFragmentById(R.id.fragment1);
            if (curFragment != null && curFragment instanceof DesktopViewFragment) {
                DesktopViewFragment curDfTemp = (DesktopViewFragment) curFragment;
                if (curDfTemp == desktopViewFragment) {
                    Fragment fragment = FindLastFragmentInHistoty();

                    if (fragment != null) {
                        ShowFragment(fragment);
                    } else {
                        MyLog.e("ivymain", "find fragment is null \r\n");
                    }

                }
            }
        }
    }

    // Latest desktop fragment in history; if none, the oldest history entry
    private Fragment FindLastFragmentInHistoty() {
        Fragment lastFragment = null;

        m_IvyViewListLock.lock();

        // For example, history [web, A, B] returns B, [A, web] returns A, and [web] returns web.
        // An empty history is refilled with the web fragment so that later searches find it.
        if (m_FragsHistory.size() != 0) {
            for (int i = m_FragsHistory.size(); i > 0; i--) {
                lastFragment = m_FragsHistory.get(i - 1);
                if (lastFragment instanceof DesktopViewFragment) {
                    break;
                }
            }
        } else {
            lastFragment = m_WebViewFragment;
            m_FragsHistory.add(lastFragment);
        }

        m_IvyViewListLock.unlock();
        return lastFragment;
    }

    /**
     * Same search, but skips removeFragment. For example, [web, A, B] with B excluded returns A,
     * and [web, B] with B excluded returns web.
     */
    private Fragment FindLastFragmentInHistoty(Fragment removeFragment) {
        Fragment lastFragment = null;
        m_IvyViewListLock.lock();
        if (m_FragsHistory.size() != 0) {
            for (int i = m_FragsHistory.size(); i > 0; i--) {
                lastFragment = m_FragsHistory.get(i - 1);
                if (lastFragment instanceof DesktopViewFragment && lastFragment != removeFragment) {
                    break;
                }
            }
        } else {
            lastFragment = m_WebViewFragment;
            m_FragsHistory.add(lastFragment);
        }
        m_IvyViewListLock.unlock();
        return lastFragment;
    }

    /**
     * The classical menu is always told about the resize. With a desktop current, the float menu
     * closes any open submenu, recomputes its main button position for the new size and records
     * its pre-move position. It then gets the full size notification 3000 ms later.
     */
    public void SizeChange(final int newWeidth,final int newHeight){

        if (m_classicalMenuWindow != null) {
            m_classicalMenuWindow.notifySizeChange(m_Handler);
        }

        if (m_floatMenuWindow != null
                && getCurFragment() instanceof DesktopViewFragment){

            if ( m_floatMenuWindow.getIsMenuOpen()){
                m_floatMenuWindow.closeSubMenu();
            }
            m_floatMenuWindow.getFloatMainBtnOriLocation(newWeidth, newHeight);
            m_floatMenuWindow.setBeforeMoveLocation();
            // Each resize posts its own runnable with its own captured size, so several resizes
            // within 3 s deliver several notifications in order.
            m_Handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    m_floatMenuWindow.windowSizeChangeNotify(newWeidth, newHeight, m_Handler);
                }
            }, 3000);
        }

        // Only for the system keyboard while it is hidden, and only when the desktop reports
        // direct IME support as TRUE, is the SoftKeyBoardListener's stored visible height reset
        // for the new size.
        if (getCurFragment() instanceof DesktopViewFragment
                && m_bGlobalSetting.getKeyboardType() == ConstDefined.KEYBOARD_TYPE_SYSTEM
                && !m_KeyboardUtils.isShowKeyboard()){
            DesktopViewFragment df = getDesktopViewFragment();
            if (df != null){
                Boolean isSupport = df.isIMEDirectSupport();
                if (isSupport != null && isSupport == true){
                    SoftKeyBoardListener.resetRootViewVisibleHeight();
                }
            }
        }
    }

    /**
     * The first call only shows the exit toast. isExit is never cleared in this class, so any
     * later call finishes the activity however much later it comes.
     */
    public void exit() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), this.getString(R.string.exit_app), Toast.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }

    public void finishSelfActivity() {
        finish();
    }

    /**
     * Only the classical theme has a menu to show here; the float theme is unaffected.
     */
    public void showMenu(boolean isShow) {
        if (m_bGlobalSetting.getDesktopMenuTheme() == ConstDefined.DESKTOP_MENU_CLASSICAL_THEME){
            if (m_classicalMenuWindow != null){
                m_classicalMenuWindow.showMenu(isShow);
            }
        }
    }

    /**
     * Hides the other theme's menu and shows the active theme's menu, passing isBackToHead
     * through.
     */
    public void isShowControlMenu(boolean isBackToHead) {
        if (m_bGlobalSetting.getDesktopMenuTheme() == ConstDefined.DESKTOP_MENU_CLASSICAL_THEME) {
            if (m_floatMenuWindow != null)
            {
                m_floatMenuWindow.isShowFloatWindowMenu(false);
            }
            if (m_classicalMenuWindow != null){
                m_classicalMenuWindow.isShowClassicalMenuWindow(isBackToHead);
            }
        }else if (m_bGlobalSetting.getDesktopMenuTheme() == ConstDefined.DESKTOP_MENU_FLOAT_THEME){
            if (m_classicalMenuWindow != null){
                m_classicalMenuWindow.isShowClassicalMenuWindow(false);
            }
            if (m_floatMenuWindow != null){
                m_floatMenuWindow.isShowFloatWindowMenu(isBackToHead);
            }
        }
    }


    private boolean isExit = false;

    /**
     * Sets visibility and then re-lays out the button for the current keyboard state.
     */
    public void showZoom(boolean isShow) {
        if (m_dragImgBtn != null) {
            m_dragImgBtn.setVisibility(isShow? View.VISIBLE : View.GONE);
            layoutZoomBtn(isKeyboardShow());
        }
    }

    /**
     * Does nothing unless a current desktop reports non-null IME support, so the keyboard is
     * untouched while the web page is current. When showing, an already-open keyboard moves the
     * desktop at once; otherwise the move waits 500 ms for the keyboard to appear. When hiding,
     * the desktop is moved back only for the custom keyboard or without direct IME support, and
     * keyBoardHide handles the remaining case.
     */
    public void showOrHideKeyboard(boolean isShow, boolean isAnimation) {
        // Read before showKeyboard or hideKeyboard changes it, because it decides between the
        // immediate and the delayed move.
        boolean isCurFrgShowingKbd = m_KeyboardUtils.isShowKeyboard();
        final DesktopViewFragment df = getDesktopViewFragment();

        Boolean isSupportIVY = null;

        if (df != null){
            isSupportIVY = df.isIMEDirectSupport();
        }

        if (isSupportIVY == null){
            return;
        }

        if (isShow) {
            m_KeyboardUtils.showKeyboard(isAnimation, isSupportIVY);

            if (df != null) {
                final boolean finalIsCurFrgShowingKbd = isCurFrgShowingKbd;
                if (isCurFrgShowingKbd == true) {
                    df.moveDesktopView(true, finalIsCurFrgShowingKbd);
                    // Under model 1, the zoom button is shown only once a non-zero keyboard height
                    // is known.
                    if (df.getCurDesktopOperateModel() == 1
                            && m_KeyboardUtils.getKeyboardHeight() != 0) {
                        showZoom(true);
                    }
                }else{
                    m_Handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            df.moveDesktopView(true, finalIsCurFrgShowingKbd);
                            if (df.getCurDesktopOperateModel() == 1
                                    && m_KeyboardUtils.getKeyboardHeight() != 0) {
                                showZoom(true);
                            }
                        }
                    }, 500);
                }
            }
        } else {
            m_KeyboardUtils.hideKeyboard(isAnimation, isSupportIVY);

            if ((m_bGlobalSetting.getKeyboardType() == ConstDefined.KEYBOARD_TYPE_CUSTOM
                    || !isSupportIVY)
                    && df != null) {
                df.moveDesktopView(false, isCurFrgShowingKbd);
            }
        }

        layoutZoomBtn(isShow);
    }

    // 显示键盘，移动屏幕
    public void showOrHideKeyboard(boolean isShow, int x, int y) {
        // Variant that also places the cursor focus at (x, y). The keyboard opens only when
        // auto-show is enabled or it is already open. A pending delayed move is replaced, so rapid
        // taps produce a single move for the last tap.
        final DesktopViewFragment df = getDesktopViewFragment();
        Boolean isSupportIVY = null;

        if (df != null){
            isSupportIVY = df.isIMEDirectSupport();
            // Cursor focus is set even when IME support is unknown and the method returns early.
            df.setCursorFocus(isShow, x, y);
        }

        if (isSupportIVY == null){
            return;
        }

        // 键盘是否已经显示
        final boolean isCurFrgShowingKbd = m_KeyboardUtils.isShowKeyboard();
        if (isShow) {
            if (m_bGlobalSetting.getIsAutoShowKeyboard() || isCurFrgShowingKbd) {
                m_KeyboardUtils.showKeyboard(true, isSupportIVY);
                // 键盘已显示，立刻移动
                if (isCurFrgShowingKbd == true) {
                    MyLog.e(TAG, "----------键盘已显示-----------");
                    if (df != null) {
                        df.moveDesktopView(x, y, isShow, true, isCurFrgShowingKbd);
                        layoutZoomBtn(isShow);
                        if (df.getCurDesktopOperateModel() == 1
                                && m_KeyboardUtils.getKeyboardHeight() != 0) {
                            showZoom(true);
                        }
                    }
                } else {
                    // 键盘未显示，延迟移动
                    MyLog.e(TAG, "----------键盘未显示-----------");
                    if (m_moveDesktopRunnable != null) {
                        m_Handler.removeCallbacks(m_moveDesktopRunnable);
                    }

                    m_moveDesktopRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Cleared first so that keyBoardHide does not try to cancel a runnable
                            // that is already running.
                            m_moveDesktopRunnable = null;
                            if (df != null) {
                                df.moveDesktopView(x, y, isShow, true, isCurFrgShowingKbd);
                                layoutZoomBtn(isShow);
                                if (df.getCurDesktopOperateModel() == 1
                                        && m_KeyboardUtils.getKeyboardHeight() != 0) {
                                    showZoom(true);
                                }
                            }
                        }
                    };
                    m_Handler.postDelayed(m_moveDesktopRunnable, 500);
                }
            }
        } else {
            m_KeyboardUtils.hideKeyboard(true, isSupportIVY);
            if ((m_bGlobalSetting.getKeyboardType() == ConstDefined.KEYBOARD_TYPE_CUSTOM
                    || !isSupportIVY)
                    && df != null) {
                df.moveDesktopView(false, isCurFrgShowingKbd);
            }
            layoutZoomBtn(isShow);
        }
    }

    /**
     * df must be non-null, because it is dereferenced at the end. If df already sits in the slot,
     * only its history position and side-list selection change; otherwise the keyboard is hidden,
     * df is shown, and under model 2 its cursor pointer is reset to the visible height.
     */
    public void ShowDesktop(DesktopViewFragment df) {
        FragmentManager f = getFragmentManager();
        if (f != null) {
            Fragment curFragment = f.findFragmentById(R.id.fragment1);

            DesktopViewFragment targetDf = df;
            if (curFragment != null && curFragment instanceof DesktopViewFragment) {
                DesktopViewFragment curDfTemp = (DesktopViewFragment) curFragment;
                if (curDfTemp == df) {
                    targetDf = null;
                }
            }

            if (targetDf != null){
                // Runs before the history reorder below, while the old desktop is still last, so
                // the hide and move apply to the desktop being left.
                showOrHideKeyboard(false, false);
            }

            m_IvyViewListLock.lock();

            m_FragsHistory.remove(df);
            m_FragsHistory.add(df);

            m_IvyViewListLock.unlock();

            if (targetDf != null){
                ShowFragment(targetDf);
                if (targetDf.getCurDesktopOperateModel() == 2){
                    targetDf.resetCursorPointer(isKeyboardShow(),
                            targetDf.getCurDesktopViewHeight()
                                    - m_KeyboardUtils.getKeyboardHeight());
                    switchPointerModelIcon(targetDf);
                    showZoom(false);
                }
            }
        }

        if (!df.isRemoteApp()) {
            selectDesktopView(df);
        }
    }

    /**
     * Switches the slot only when df is not already the current desktop, then selects the chosen
     * app entry.
     */
    public void showRemoteApp(DesktopViewFragment df, RemoteAppItem selectedRemoteAppItem) {

        if (df != null) {
            DesktopViewFragment curDesktopViewFrg = getDesktopViewFragment();
            if (df != curDesktopViewFrg){
                ShowDesktop(df);
            }
            selectRemoteAppView(df, selectedRemoteAppItem);
        }
    }

    /**
     * Finds the session by native instance and applies the change to the side list on the list
     * view's thread. Nothing happens if no session matches or the list is missing.
     */
    public void updateRemoteAppInfo(long ivyInstance, long windowId, int action, Object obj) {

        if (mDesktopList != null) {
            final DesktopViewFragment df = getDesktopViewFragment(ivyInstance);
            if (df != null){
                mDesktopList.post(new Runnable() {
                    @Override
                    public void run() {
                        mDesktopList.updateRemoteAppInfo(df, windowId, action, obj);
                    }
                });
            }
        }
    }

    /**
     * When the target differs from the slot's fragment, the old desktop's rendering is stopped,
     * the side-list selection is updated, and the slot is replaced with commitAllowingStateLoss.
     * That commit avoids an exception if state has already been saved. Either way, the target ends
     * up last in history.
     */
    void ShowFragment(Fragment targetFragment) {
        Log.e(TAG, "执行了--ShowFragment--"+targetFragment);
        if (targetFragment != null) {
            FragmentManager f = getFragmentManager();
            if (f!=null) {
                Fragment fragmentTemp = f.findFragmentById(R.id.fragment1);

                 Log.e(TAG, "执行了--findFragmentById---- "+fragmentTemp);

                if (fragmentTemp!=null && fragmentTemp!=targetFragment) {
                    // stop rendering the desktop being replaced
                    if (fragmentTemp instanceof DesktopViewFragment){
                        ((DesktopViewFragment) fragmentTemp).StopRenderThread();
                    }
                    if (targetFragment instanceof DesktopViewFragment){
                        DesktopViewFragment df = (DesktopViewFragment) targetFragment;
                        if (!df.isRemoteApp()) {
                            selectDesktopView(df);
                        } else {
                            if (mDesktopList != null) {
                                mDesktopList.selectFirstRemoteApp((DesktopViewFragment) targetFragment);
                            }
                        }
                    }
                    FragmentTransaction fragmentTransaction = f.beginTransaction();
                    if (fragmentTransaction!=null) {

                        if (m_curFragment != null && m_curFragment instanceof WebviewFragment){
                            fragmentTransaction.remove(m_curFragment);
                        }

                        // Called before the commit, so menus, orientation and the title bar switch
                        // at once, and getCurFragment reports the target from here on.
                        setCurFragment(targetFragment);

                        fragmentTransaction.replace(R.id.fragment1, targetFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                    // The web fragment handles key events only while it is the shown fragment.
                    if (m_WebViewFragment!=null){
                        if (targetFragment instanceof WebviewFragment) {
                            m_WebViewFragment.SetHandlekeyevent(true);
                        }
                        else {
                            m_WebViewFragment.SetHandlekeyevent(false);
                        }
                    }
                }
            }
            m_IvyViewListLock.lock();
            m_FragsHistory.remove(targetFragment);
            m_FragsHistory.add(targetFragment);
            m_IvyViewListLock.unlock();

            // Leaving the desktops for a non-desktop fragment frees the second display's view.
            if (!(targetFragment instanceof DesktopViewFragment)) {
                if (m_SecondDisplay != null) {
                    m_SecondDisplay.ReleaseDesktopView(null);
                }
            }
        }
    }

    public boolean getM_isDragImgBtnPress(){
        return m_isDragImgBtnPress;
    }

    /**
     * Returns null unless a current desktop is in pointer model 2.
     */
    public CursorPointer getCursorPointer(){
        CursorPointer curPtr = null;
        DesktopViewFragment df = getDesktopViewFragment();
        if (df != null && df.getCurDesktopOperateModel() == 2){
            curPtr = df.getCursorPointer();
        }
        return curPtr;
    }

    /**
     * m_dragImgBtn must be non-null. With the keyboard up, the bottom margin centres the button in
     * the visible area above the keyboard: keyboard + (desktopH - keyboard) / 2 - buttonH / 2. For
     * example, 400 + (1080 - 400) / 2 - 80 / 2 gives 700, using integer division.
     */
    private void layoutZoomBtn(boolean isShowKeyboard){
        DesktopViewFragment df = getDesktopViewFragment();

        RelativeLayout.LayoutParams zoomLp
                = (RelativeLayout.LayoutParams)m_dragImgBtn.getLayoutParams();
        if (isShowKeyboard){
            zoomLp.removeRule(RelativeLayout.CENTER_IN_PARENT);
            zoomLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            if (df != null ){
                int dfHeight = df.getCurDesktopViewHeight();
                zoomLp.setMargins(0, 0, 0,
                        m_KeyboardUtils.getKeyboardHeight()
                        + (dfHeight - m_KeyboardUtils.getKeyboardHeight())  / 2
                        - m_dragImgBtn.getMeasuredHeight() / 2);

            }else{
                // Without a desktop, the button sits 40 px above the keyboard.
                zoomLp.setMargins(0, 0, 0, m_KeyboardUtils.getKeyboardHeight() + 40);
            }
        }else{
            zoomLp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            zoomLp.addRule(RelativeLayout.CENTER_IN_PARENT);

            zoomLp.setMargins(0, 0, 0, 0);
        }
        m_dragImgBtn.setLayoutParams(zoomLp);
    }

    /**
     * The same pointer image and hotspot go to the current desktop and to the second display, when
     * each exists.
     */
    public void setPointerBitmap(Bitmap ptrBmp, int hotSpotX, int hotSpotY){
        DesktopViewFragment df = getDesktopViewFragment();
        if (df != null){
            df.setPointerBitmap(ptrBmp, hotSpotX, hotSpotY);
        }
        if (m_SecondDisplay!=null){
            m_SecondDisplay.setPointerBitmap(ptrBmp, hotSpotX, hotSpotY);
        }
    }

    /**
     * The current desktop is the last history entry if it is a desktop, and null otherwise. Each
     * call with a non-empty history also refreshes float menu visibility through runOnUiThread.
     * That update runs immediately when called on the UI thread, while the lock is still held, and
     * it does not check the menu theme.
     */
    public DesktopViewFragment getDesktopViewFragment(){
        DesktopViewFragment targetDf = null;
        m_IvyViewListLock.lock();
        if (m_FragsHistory.size() != 0) {
            if (m_FragsHistory.get(m_FragsHistory.size() - 1) instanceof DesktopViewFragment) {
                targetDf = (DesktopViewFragment)(m_FragsHistory.get(m_FragsHistory.size() - 1));
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getCurFragment() instanceof DesktopViewFragment) {
                        m_floatMenuWindow.setFloatMenuWindowVisible(View.VISIBLE);
                        m_floatMenuWindow.updateFlotMenuWindows(0);
                    }else {
                        if (CommonUtils.isShowFloatSwitchDesktopBtn()) {
                            changeFloatWindowState();
                            m_floatMenuWindow.updateFlotMenuWindows(1);
                        } else {
                            m_floatMenuWindow.setFloatMenuWindowVisible(View.GONE);
                            Log.i(TAG,"执行隐藏floatwindow2");
                        }
                    }
                }
            });
        }
        m_IvyViewListLock.unlock();
        return targetDf;
    }

    /**
     * Linear search under the lock by native instance handle; returns null if none matches.
     */
    public DesktopViewFragment getDesktopViewFragment(long ivyInstance){
        DesktopViewFragment targetDf = null;
        m_IvyViewListLock.lock();

        if (m_IvyViewList != null) {
            for (int i = 0; i < m_IvyViewList.size(); i++) {
                if (m_IvyViewList.get(i) != null
                        && m_IvyViewList.get(i).getIvyInstance() == ivyInstance) {
                    targetDf = m_IvyViewList.get(i);
                    break;
                }
            }
        }
        m_IvyViewListLock.unlock();

        return targetDf;
    }
    public KeyBoardUtils getM_KeyboardUtils(){return m_KeyboardUtils;}

    public Fragment getCurFragment() {
        return m_curFragment;
    }

    /**
     * The outgoing desktop is marked not showing and the incoming one is marked showing after the
     * menus are updated. Under the float theme, the web page shows the switch button or hides the
     * menu and stops the delay timer. A desktop shows the menu only once connected, and starts the
     * timer if none is running.
     */
    public void setCurFragment(Fragment curFragment) {
        if (m_curFragment != null && m_curFragment instanceof DesktopViewFragment){
            ((DesktopViewFragment) m_curFragment).setIsShowing(false);
        }
        m_curFragment = curFragment;
        if (m_bGlobalSetting.getDesktopMenuTheme() == ConstDefined.DESKTOP_MENU_CLASSICAL_THEME){
            if (m_classicalMenuWindow != null){
                if (m_curFragment instanceof WebviewFragment){
                    m_classicalMenuWindow.isShowClassicalMenuWindow(false);
                }else if (m_curFragment instanceof DesktopViewFragment){
                    m_classicalMenuWindow.isShowClassicalMenuWindow(true);
                }
            }
        }else if (m_bGlobalSetting.getDesktopMenuTheme() == ConstDefined.DESKTOP_MENU_FLOAT_THEME){
            if (m_floatMenuWindow != null){
                if (m_curFragment instanceof WebviewFragment) {
                    {
                        if (CommonUtils.isShowFloatSwitchDesktopBtn()) {
                            m_floatMenuWindow.updateFlotMenuWindows(1);
                            changeFloatWindowState();
                        } else {
                            m_floatMenuWindow.setFloatMenuWindowVisible(View.GONE);
                            Log.i(TAG,"执行隐藏floatwindow1");
                        }
                    }
                    cancleUpdateNetworkDelayTimer();
                }else if (m_curFragment instanceof DesktopViewFragment) {
                    if (((DesktopViewFragment) m_curFragment).isConnectedSuccess()) {
                        m_floatMenuWindow.setFloatMenuWindowVisible(View.VISIBLE);
                        m_floatMenuWindow.updateFlotMenuWindows(0);
                    }

                    if (m_updateNetworkDelayTimer == null) {
                        m_updateNetworkDelayTimer = startUpdateNetworkDelayTimer();
                    }
                }
            }
        }

        if (m_curFragment instanceof DesktopViewFragment){
            // Desktops force landscape and hide the title bar. Other fragments use UNSPECIFIED on
            // phones and landscape on tablets, show the title bar and hide zoom.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            if (mTitleBarView != null) {
                mTitleBarView.setVisibility(View.GONE);
            }
            ((DesktopViewFragment) m_curFragment).setIsShowing(true);
        }
        else{
            if (CommonUtils.CheckIsPhone(getApplicationContext())) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            if (mTitleBarView != null) {
                mTitleBarView.setVisibility(View.VISIBLE);
            }
            showZoom(false);
        }
    }

    public boolean isKeyboardShow(){
        return (m_KeyboardUtils != null) ? m_KeyboardUtils.isShowKeyboard() : false;
    }

    public boolean isZoomBtnShow(){
        return (m_dragImgBtn != null) ? (m_dragImgBtn.getVisibility()==View.VISIBLE) : false;
    }

    public boolean isMenuShow(){
        return (m_classicalMenuWindow != null) ? m_classicalMenuWindow.isMenuShow() : false;
    }

    public IvyDesktopList getIvyDesktopList() {
        return mDesktopList;
    }

    public GlobalSetting getGlobalSetting() { return m_bGlobalSetting; }

    /**
     * Nulled after cancel so that setCurFragment's null check can start a fresh timer later.
     */
    private void cancleUpdateNetworkDelayTimer() {
        if (m_updateNetworkDelayTimer != null){
            m_updateNetworkDelayTimer.cancel();
            m_updateNetworkDelayTimer = null;
        }
    }

    /**
     * Runs on a new Timer thread with no initial delay and then every 2000 ms. Each tick hops to
     * m_Handler before reading the current desktop's delay and writing it to the float menu.
     */
    private Timer startUpdateNetworkDelayTimer(){
        Timer updateTimer = new Timer();
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                m_Handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (m_floatMenuWindow != null){
                            Fragment curFragment = getCurFragment();
                            if  (curFragment instanceof DesktopViewFragment
                                    && curFragment != null){
                                Integer networkDelayTime
                                        = ((DesktopViewFragment)curFragment).getNetworkDelayTime();
                                m_floatMenuWindow.setNetworkDelayTimeText(networkDelayTime);
                            }
                        }
                    }
                });
            }
        }, 0, 2000);
        return updateTimer;
    }

    /**
     * Hides the navigation and status bars with sticky immersive mode. Any exception is ignored.
     */
    private void setFullScreen(){
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            final View decorView = getWindow().getDecorView();
            final int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            decorView.setSystemUiVisibility(uiOptions);

            decorView.setOnSystemUiVisibilityChangeListener
                    (new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // The flags are reapplied whenever the system clears FULLSCREEN. For
                            // example, a visibility value of 0 ANDs to 0, so the bars are hidden
                            // again.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                                    decorView.setSystemUiVisibility(uiOptions);
                        }
                    });
        }catch (Exception e){
        }
    }

    /**
     * Forwards the reconnect flag, attempt count and remaining time to the session owning the
     * view; unknown views are ignored.
     */
    public void HandleShowReconnectInfo(IvyStatusMsg statusMsg)
    {
        DesktopViewFragment df = GetDesktopView(statusMsg.m_IvyView);
        if (df != null) {

            df.ShowReconnectInfo(statusMsg.m_ShowReconnectInfo, statusMsg.m_ReconnectCount, statusMsg.m_ReconnectingLeftTime);
        }
    }

    /**
     * Forwarded only when a second display exists.
     */
    public void NotityShowDesktopView(DesktopView dv){
        if (m_SecondDisplay!=null) {
            m_SecondDisplay.ShowDesktopView(dv);
        }
    }

    public void NotityReleaseDesktopView(DesktopView dv){
        if (m_SecondDisplay!=null) {
            m_SecondDisplay.ReleaseDesktopView(dv);
        }
    }

    public boolean HasSecondView(){
        return m_SecondDisplay!=null;
    }

    /**
     * Returns null when no second display exists.
     */
    public Size GetSecondViewSize(){
        if (m_SecondDisplay!=null){
            return m_SecondDisplay.GetWindowSize();
        }
        return null;
    }

    public SizeF GetSecondViewPhycalSize(){
        if (m_SecondDisplay!=null){
            return m_SecondDisplay.GetPhysicalSize();
        }
        return null;
    }

    /**
     * Returns the presentation's content root, or null without a second display.
     */
    public ViewGroup GetSecondDisplayViewGroup(){
        if (m_SecondDisplay!=null){
            return (ViewGroup)m_SecondDisplay.findViewById(android.R.id.content);
        }
        return null;
    }

    /**
     * The Bluetooth and headset receivers share one filter, so both receive the same headset,
     * Bluetooth, SCO and becoming-noisy actions. Each group is registered only while its receiver
     * field is null, so repeated calls do not register twice.
     */
    public void registerBluetoothReceiver(){
        if (mBluetoothReceiver == null) {
            mBluetoothReceiver = new BluetoothReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            registerReceiver(mBluetoothReceiver, filter);
            // mHeadsetPlugReceiver is created by its field initializer, so it already exists when
            // onCreate calls this.
            registerReceiver(mHeadsetPlugReceiver, filter);
        }

        if (mUSBChangeReceiver == null) {
            mUSBChangeReceiver = new USBChangeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            // Media mount broadcasts carry file: URIs. A filter without this data scheme would not
            // match them.
            filter.addDataScheme("file");
            registerReceiver(mUSBChangeReceiver, filter);
        }
    }

    private BluetoothReceiver mBluetoothReceiver;
    private USBChangeReceiver mUSBChangeReceiver;
    private HeadsetPlugReceiver mHeadsetPlugReceiver = new HeadsetPlugReceiver();

    /**
     * The headset receiver is unregistered together with the Bluetooth one because they were
     * registered together. Fields are nulled so that registerBluetoothReceiver can register again.
     */
    private void unregisterBluetoothReceiver() {
        if(mBluetoothReceiver != null)
        {
            unregisterReceiver(mBluetoothReceiver);
            unregisterReceiver(mHeadsetPlugReceiver);
            mBluetoothReceiver = null;
        }

        if (mUSBChangeReceiver!=null) {
            unregisterReceiver(mUSBChangeReceiver);
            mUSBChangeReceiver = null;
        }
    }

    /**
     * Passes -1 to the float menu's delay text setter. It is called when a non-desktop fragment is
     * current and the switch button is shown.
     */
    public void changeFloatWindowState() {
        if (m_floatMenuWindow != null) {
            m_floatMenuWindow.setNetworkDelayTimeText(-1);
        }
    }
}
