/*
 * Builds a floating title bar of zoom, menu and keyboard icons that passes taps to the hosting
 * IvyMainAvtivity, can be dragged sideways by any icon, and fades toward partial transparency when
 * left alone. InitView inflates the bar, shrinks its icons on phones, and gives each icon both a
 * click and a touch listener. The touch path, OnTouchEvent, moves the bar's start margin and sets
 * m_TouchMove, which the click handlers read so they can drop the click that ends a drag. Every
 * touch, click or Show(true) restarts the fade timer through initTitleAlphaCallback. AdjustTitle's
 * first call, made once measured sizes exist, centers and hides the bar and records its width,
 * which later calls use for clamping.
 */
package com.dralero.weixun;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dralero.weixun.log.MyLog;

public class TitleItems extends LinearLayout {

    private final String TAG = TitleItems.class.getCanonicalName();

    private ImageView m_ZoomView = null;
    private ImageView m_MenuView = null;
    private ImageView m_KeyboardView = null;

    /**
     * Inflated titlebar_fragment content; the fade changes this view's alpha, not the alpha of the
     * TitleItems container.
     */
    private View m_RootView = null;

    /**
     * m_TouchDownX is in the touched icon's own coordinates; m_bTouchDown limits moves to a
     * gesture that began with ACTION_DOWN; m_TouchMove stays true after a drag until the next
     * click or press clears it.
     */
    private float m_TouchDownX = 0;
    private boolean m_bTouchDown = false;
    private boolean m_TouchMove = false;

    private Context context = null;
    /**
     * Current fade step; the first step comes after m_delayTime (10000 ms) of inactivity, and each
     * later step comes m_intervalTime (500 ms) after the previous one.
     */
    private float m_rootViewAlpha = 1;
    private Runnable rootInvisibleRunnable = null;
    private int m_delayTime = 10000;
    private int m_intervalTime = 500;
    /**
     * Number of icons visible right after inflation, used as the width divisor on phones.
     */
    private int imageViewNum = 0;

    /**
     * Bar width recorded by setHorizontalCenter and reused by AdjustTitle.
     */
    private int m_RootViewWidth;

    public TitleItems(Context context) {
        super(context);
        InitView(context);
    }

    public TitleItems(Context context, AttributeSet attrs) {
        super(context, attrs);
        InitView(context);
    }

    public TitleItems(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        InitView(context);
    }

    void InitView(Context context) {
        this.context = context;
        m_RootView = View.inflate(context, R.layout.titlebar_fragment, null);
        // Half-transparent grey backdrop behind the icons.
        m_RootView.setBackgroundColor(Color.argb(127, 127, 127, 127));

        // Fades the title bar out step by step down to 0.3 alpha
        rootInvisibleRunnable = new Runnable() {
            @Override
            public void run() {
                m_rootViewAlpha = m_rootViewAlpha - 0.1f;
                if (m_rootViewAlpha <= 0.3f) {
                    // m_rootViewAlpha goes back to 1 so the next fade starts from full opacity,
                    // while the view itself stays pinned at 0.3; nothing is reposted, so the chain
                    // ends here.
                    m_rootViewAlpha = 1f;
                    m_RootView.setAlpha(0.3f);
                    removeCallbacks(rootInvisibleRunnable);
                } else {
                    m_RootView.setAlpha(m_rootViewAlpha);
                    postDelayed(rootInvisibleRunnable, m_intervalTime);
                }
            }
        };

        m_ZoomView = (ImageView) m_RootView.findViewById(R.id.zoom_icon);
        m_MenuView = (ImageView) m_RootView.findViewById(R.id.menu_icon);
        m_KeyboardView = (ImageView) m_RootView.findViewById(R.id.keyboard_icon);

        // At least one visible icon is needed for any of the phone-branch divisions below to run,
        // so the divisor there is never zero.
        if (m_ZoomView.getVisibility() == View.VISIBLE)
            imageViewNum++;
        if (m_MenuView.getVisibility() == View.VISIBLE)
            imageViewNum++;
        if (m_KeyboardView.getVisibility() == View.VISIBLE)
            imageViewNum++;

        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE); //判断是否为tv版
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            MyLog.e(TAG, "TV...");
        } else if (((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            MyLog.e(TAG, "Tablet...");
        } else {
            MyLog.e(TAG, "Mobile...");
            // Phones only: each visible icon's width is divided by the visible-icon count and its
            // height by three, so a 90 by 60 icon with three icons visible becomes 30 by 20, and
            // integer division drops any remainder.
            if (m_ZoomView.getVisibility() == View.VISIBLE) {
                ViewGroup.LayoutParams layoutParams = m_ZoomView.getLayoutParams();
                layoutParams.width = layoutParams.width / imageViewNum;
                layoutParams.height = layoutParams.height / 3;
                m_ZoomView.setLayoutParams(layoutParams);
            }

            if (m_MenuView.getVisibility() == View.VISIBLE) {
                ViewGroup.LayoutParams layoutParams = m_MenuView.getLayoutParams();
                layoutParams.width = layoutParams.width / imageViewNum;
                layoutParams.height = layoutParams.height / 3;
                m_MenuView.setLayoutParams(layoutParams);
            }

            if (m_KeyboardView.getVisibility() == View.VISIBLE) {
                ViewGroup.LayoutParams layoutParams = m_KeyboardView.getLayoutParams();
                layoutParams.width = layoutParams.width / imageViewNum;
                layoutParams.height = layoutParams.height / 3;
                m_KeyboardView.setLayoutParams(layoutParams);
            }

            View view1 = m_RootView.findViewById(R.id.view1);
            View view2 = m_RootView.findViewById(R.id.view2);
            // view2 is given view1's LayoutParams object itself, so both views share view1's
            // height divided by three.
            ViewGroup.LayoutParams layoutParams = view1.getLayoutParams();
            layoutParams.height = layoutParams.height / 3;
            view1.setLayoutParams(layoutParams);
            view2.setLayoutParams(layoutParams);
        }

        m_ZoomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fade restarts even when the click is then dropped as the end of a drag.
                initTitleAlphaCallback();
                // A drag sets m_TouchMove, so the click that ends a drag does not toggle the zoom.
                if (m_TouchMove) {
                    m_TouchMove = false;
                    return;
                }
                showZoomBtn();
            }
        });

        m_ZoomView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                initTitleAlphaCallback();
                OnTouchEvent("zoom", view, motionEvent);
                // Returning false leaves the event unconsumed, so the icon's click listener still
                // fires on release.
                return false;
            }
        });

        m_MenuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initTitleAlphaCallback();
                if (m_TouchMove) {
                    m_TouchMove = false;
                    return;
                }
                Context context = getContext();

                // Toggles against the activity's current menu state; hosts of any other type are
                // ignored.
                if (context != null && context instanceof IvyMainAvtivity) {
                    IvyMainAvtivity mainAvtivity = (IvyMainAvtivity) context;
                    ShowMenu(!mainAvtivity.isMenuShow());
                }
            }
        });

        m_MenuView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                initTitleAlphaCallback();
                OnTouchEvent("menu", view, motionEvent);
                return false;
            }
        });

        m_KeyboardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initTitleAlphaCallback();
                // A drag sets m_TouchMove, so the click that ends a drag does not toggle the keyboard.
                if (m_TouchMove) {
                    m_TouchMove = false;
                    return;
                }
                showOrHideKeyboard(true);
            }
        });

        m_KeyboardView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                initTitleAlphaCallback();
                OnTouchEvent("keyboard", view, motionEvent);
                return false;
            }
        });

        addView(m_RootView);
    }

    /**
     * Forwards the requested menu state to the activity, doing nothing when the context is not an
     * IvyMainAvtivity.
     */
    public void ShowMenu(boolean bMenuShow) {
        Context context = getContext();
        if (context != null && context instanceof IvyMainAvtivity) {
            IvyMainAvtivity mainAvtivity = (IvyMainAvtivity) context;
            mainAvtivity.showMenu(bMenuShow);
        }
    }

    /**
     * Toggles the zoom control by asking the activity for its current state and requesting the
     * opposite.
     */
    private void showZoomBtn() {
        Context context = getContext();
        if (context != null && context instanceof IvyMainAvtivity) {
            IvyMainAvtivity mainAvtivity = (IvyMainAvtivity) context;
            mainAvtivity.showZoom(!mainAvtivity.isZoomBtnShow());
        }
    }

    /**
     * Requests the inverse of the keyboard utility's current state and forwards onClick unchanged;
     * the keyboard icon's click handler passes true.
     */
    private void showOrHideKeyboard(boolean onClick) {
        Context context = getContext();
        if (context != null && context instanceof IvyMainAvtivity) {
            IvyMainAvtivity mainAvtivity = (IvyMainAvtivity) context;
            mainAvtivity.showOrHideKeyboard(!mainAvtivity.getM_KeyboardUtils().isShowKeyboard(), onClick);
        }
    }

    //////////////////////////////////////////////////////////// Title Drag Drop
    private void OnTouchEvent(String operation, View view, MotionEvent event) {
        // The visible display frame bounds how far right the bar may be dragged.
        Rect rect = new Rect();
        // Assumes the bar sits in a RelativeLayout; its horizontal position is its start margin.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        getWindowVisibleDisplayFrame(rect);

        float newX = event.getX();
        // 原始的偏移量 <编码单位>
        int intOffsetPre = layoutParams.getMarginStart();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // 按下时记录下按下的位置 <编码单位>
                m_TouchDownX = event.getX();
                m_bTouchDown = true;
                m_TouchMove = false;
                // The touched icon stays highlighted until ACTION_UP or ACTION_CANCEL.
                view.setBackgroundColor(getResources().getColor(R.color.controlbackground));
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (m_bTouchDown) {
                    // 移动的偏移量 <编码单位>
                    float offset = m_TouchDownX - newX;

                    if (Math.abs(offset) < ViewConfiguration.get(context).getScaledTouchSlop()) { // 移动的偏移量 <屏幕像素单位> <小于最小移动值即判定为Click>
                        break;
                    }

                    // m_TouchDownX is not updated, and the icon moves with the bar, so each move
                    // shifts the margin by the finger's drift inside the icon; margin 200 with a
                    // press at 50 and a move to 80 gives offset -30 and a margin of 230.
                    int intNewMargin = intOffsetPre - (int) offset;

                    // Set before clamping, so a drag that is stopped at an edge still suppresses
                    // the click.
                    m_TouchMove = true;

                    // The right edge is clamped first and the left edge second, so a bar wider
                    // than the frame ends at margin 0.
                    if (getWidth() + intNewMargin > rect.width()) {
                        intNewMargin = rect.width() - getWidth();
                    }

                    if (intNewMargin < 0) {
                        intNewMargin = 0;
                    }

                    layoutParams.setMarginStart(intNewMargin);
                    setLayoutParams(layoutParams);
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // m_TouchMove is left untouched here so the click delivered after ACTION_UP can
                // still see it.
                view.setBackgroundColor(Color.TRANSPARENT);
                if (m_bTouchDown) {
                    m_bTouchDown = false;
                }
                break;
            }
        }
    }

    public void InitLayout() {
        // The flag is set first so every later AdjustTitle call takes the clamping path.
        m_InitLayout = true;
        setHorizontalCenter();
        // The bar stays hidden until Show(true) makes it visible.
        setVisibility(View.INVISIBLE);
    }

    public void setHorizontalCenter() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();

        // Assumes the host is an IvyMainAvtivity and that measuring has run; a decor width of 1080
        // and a bar of 600 give a margin of 240.
        int decorViewWidth = ((IvyMainAvtivity) getContext()).getWindow().getDecorView().getMeasuredWidth();

        int rootViewWidth = getMeasuredWidth();

        int intOffsetPre = (decorViewWidth - rootViewWidth) / 2;

        // Recorded here because AdjustTitle later clamps and sizes the bar with this width instead
        // of re-measuring it.
        m_RootViewWidth = getMeasuredWidth();

        // 调整Title偏移量
        if (intOffsetPre < 0) {
            intOffsetPre = 0;
        }
        layoutParams.setMarginStart(intOffsetPre);
        setLayoutParams(layoutParams);
    }

    /**
     * False until the first AdjustTitle call runs InitLayout.
     */
    boolean m_InitLayout = false;

    /**
     * First call centers and hides the bar; later calls keep the current margin but pull the bar
     * back inside the decor width.
     */
    public void AdjustTitle() {
        // adjust start margin
        if (!m_InitLayout) {
            InitLayout();
        } else {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();

            int intOffsetPre = layoutParams.getMarginStart();

            int decorViewWidth = ((IvyMainAvtivity) getContext()).getWindow().getDecorView().getMeasuredWidth();

            // A margin of 700 with width 600 in a 1080-wide decor becomes 480.
            if (intOffsetPre + m_RootViewWidth > decorViewWidth) {
                intOffsetPre = decorViewWidth - m_RootViewWidth;
            }

            if (intOffsetPre < 0) {
                intOffsetPre = 0;
            }

            // The width is pinned to the value recorded at centering.
            layoutParams.width = m_RootViewWidth;
            layoutParams.setMarginStart(intOffsetPre);
            setLayoutParams(layoutParams);
        }
    }

    /**
     * Showing restarts the fade from full opacity; hiding cancels any pending fade step.
     */
    public void Show(boolean bShow) {
        MyLog.e("title", "show title " + bShow);
        if (bShow) {
            initTitleAlphaCallback();
            setVisibility(View.VISIBLE);
        } else {
            removeCallbacks(rootInvisibleRunnable);
            setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Removing first keeps a single fade chain pending, so repeated touches only push the fade
     * further out.
     */
    private void initTitleAlphaCallback() {
        removeCallbacks(rootInvisibleRunnable);
        m_rootViewAlpha = 1;
        m_RootView.setAlpha(1f);
        postDelayed(rootInvisibleRunnable, m_delayTime);
    }
}
