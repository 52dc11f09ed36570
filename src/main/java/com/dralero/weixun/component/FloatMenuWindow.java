/*
 * Runs a draggable floating button in the host activity that fans out a row of sub-menu buttons
 * along an arc and forwards their taps to the main activity. The constructor looks up the views,
 * fills the sub-menu list through updateFlotMenuWindows and attaches the touch listener. onTouch
 * uses the touch slop to tell a tap from a drag: after a drag it snaps the button to the nearer
 * side, and after a tap it opens or closes the menu. showOpenAnim and showCloseAnim share the arc
 * geometry, detach the listeners while they run and reattach them when the last button's animation
 * ends, which is also when mIsMenuOpen changes. mFloatSide, mOriX/mOriY and mIsMenuOpen are shared
 * by the touch handling, the animations and the resize handling.
 */
package com.dralero.weixun.component;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.BounceInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dralero.weixun.DesktopViewFragment;
import com.dralero.weixun.IvyDesktopList;
import com.dralero.weixun.IvyMainAvtivity;
import com.dralero.weixun.R;
import com.dralero.weixun.WebviewFragment;
import com.dralero.weixun.activity.SettingActivity;
import com.dralero.weixun.bean.GlobalSetting;
import com.dralero.weixun.common.ConstDefined;
import com.dralero.weixun.common.KeyBoardUtils;
import com.dralero.weixun.handler.MyHandler;
import com.dralero.weixun.log.MyLog;
import com.dralero.weixun.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the touch listener of the main button layout and the click listener of the sub-menu
 * buttons, so both kinds of input arrive at this one object.
 */
public class FloatMenuWindow implements View.OnTouchListener, View.OnClickListener {

    private static final String TAG = FloatMenuWindow.class.getCanonicalName();

    /**
     * Must be an Activity, because initComponent casts it to look up every view; openSubMenu,
     * onClick and setNetworkDelayTimeText also cast it to IvyMainAvtivity.
     */
    private Context mCtx = null;

    private TextView mNetworkDelayTimeTxt = null;

    private FrameLayout mFloatMainBtnLayout = null;
    private ImageView mFloatMainBtn = null;
    private ImageView mFloatMainPageBtn = null;
    private ImageView mFloatDisconnectBtn = null;
    private ImageView mFloatSettingBtn = null;
    private ImageView mFloatKeyboardBtn = null;
    private ImageView mFloatKeyboardSwitchBtn = null;
    private ImageView mFloatOperateModeBtn = null;
    private ImageView mFloatSwitchDesktopBtn = null;

    private FrameLayout mFloatMenuBtnLayout = null;

    /**
     * Given in dp and converted by dip2px, so 80 dp becomes 160 px at density 2.0.
     */
    private static final int RADIUS = 80;//按钮距离中心位置的距离

    /**
     * Changes only in the end callback of the last button's animation, so it still reads false
     * while the open animation runs.
     */
    private boolean mIsMenuOpen = false;

    /**
     * Order in this list decides the position on the arc: index 0 sits at the start angle and each
     * later index lies one step further round.
     */
    private List<ImageView> mSubMenuBtnList = null;

    /**
     * Mirrors the arc horizontally: the x offset is mFloatSide * (-1) * cos(angle), and cos is
     * never negative for angles from 90 to -90, so with 1 the buttons fan out to the left of the
     * main button and with -1 to the right.
     */
    private int mFloatSide = 1;//1是右边，-1是左边

    /**
     * Set only after a move passes the touch slop; on up or cancel it separates a drag from a tap.
     */
    private boolean mIsMoving = false;
    /**
     * Lets move events act only after a down event has been seen.
     */
    private boolean mIsPressed = false;

    /**
     * View-local coordinates taken from event.getX/getY at the down event.
     */
    private float mTouchDownX = 0;
    private float mTouchDownY = 0;

    /**
     * Alpha of the idle main button; USING_ALPHA is used while it is pressed.
     */
    private static final float ORI_ALPHA = 0.35f;
    private static final float USING_ALPHA = 0.7f;

    /**
     * Makes the first touch-down record the layout's position as the origin;
     * getFloatMainBtnOriLocation can overwrite that origin later.
     */
    private boolean mIsFirst = true;
    /**
     * Used as raw pixels in drag clamping, adjustPosition and resize handling, and as dp passed
     * through dip2px in edge snapping.
     */
    private static final int ORI_MARGIN_RIGHT = 10;
    private static final int ANIMATION_DURATION_TIME = 250;
    /**
     * Origin of the main layout; the animations express its current position as an offset from
     * this origin and use that offset as the sub-buttons' translation base.
     */
    private float mOriX = 0;
    private float mOriY = 0;

    private float mBeforeLocationX = 0;
    private float mBeforeLocationY = 0;

    /**
     * Stays null unless the context is IvyMainAvtivity; every use checks for null first.
     */
    private IvyDesktopList mDesktopList = null;

    /**
     * Makes the first VISIBLE call of setSubMenuBtnVisibility request a layout for the
     * sub-buttons, once.
     */
    private boolean mIsFirstShowMenu = true;
    /**
     * Chooses the layout: true gives a 180 degree arc starting at 90 with seven buttons, false
     * gives the box-mode angles with four buttons.
     */
    private boolean mIsIphone = false;
    /**
     * Used only when mIsIphone is false: four buttons at 120 / 3 = 40 degrees apart give angles
     * 60, 20, -20 and -60.
     */
    private int mBoxModeMenuTotalAngle = 120;
    /**
     * Makes the box-mode arc run from 60 down to -60, symmetric about the horizontal.
     */
    private int mBoxModeMenuStartAngle = 60;

    /**
     * The list and mIsIphone are set before initComponent because updateFlotMenuWindows clears the
     * list and reads the flag when it picks the buttons.
     */
    public FloatMenuWindow(Context pCtx) {
        mCtx = pCtx;
        mIsMenuOpen = false;
        mSubMenuBtnList = new ArrayList<>();
        mFloatSide = 1;
        mIsMoving = false;
        mIsPressed = false;
        mIsIphone = CommonUtils.CheckIsPhone(mCtx.getApplicationContext());
        initComponent();
    }

    /**
     * 初始化组件
     */
    private void initComponent() {
        // The desktop list is fetched only when the host is the main activity; otherwise the field
        // stays null.
        if (mCtx instanceof IvyMainAvtivity) {
            mDesktopList = ((IvyMainAvtivity) mCtx).getIvyDesktopList();
        }
        mNetworkDelayTimeTxt = (TextView) ((Activity) mCtx).findViewById(R.id.network_deley_time_txt);
        mFloatMainBtnLayout = (FrameLayout) ((Activity) mCtx).findViewById(R.id.float_main_btn_layout);
        mFloatMainBtn = (ImageView) ((Activity) mCtx).findViewById(R.id.float_main_btn);
        
        mFloatMainPageBtn = (ImageView)((Activity) mCtx).findViewById(R.id.float_main_page_btn);
        mFloatDisconnectBtn = (ImageView)((Activity) mCtx).findViewById(R.id.float_disconnect_btn);
        mFloatSettingBtn = (ImageView)((Activity) mCtx).findViewById(R.id.float_setting_btn);
        mFloatKeyboardSwitchBtn = (ImageView)((Activity) mCtx).findViewById(R.id.float_keyborad_switch_btn);
        mFloatKeyboardBtn = (ImageView)((Activity) mCtx).findViewById(R.id.float_keyborad_btn);
        mFloatOperateModeBtn = (ImageView)((Activity) mCtx).findViewById(R.id.float_point_mode_btn);
        mFloatSwitchDesktopBtn = (ImageView)((Activity) mCtx).findViewById(R.id.float_switch_desktop_btn);
        
        mFloatMenuBtnLayout = (FrameLayout) ((Activity) mCtx).findViewById(R.id.float_btn_layout);

        // Type 0 builds the full menu for the current device kind.
        updateFlotMenuWindows(0);
        // A null listener clears the listeners, so nothing is attached here; clicks are attached
        // only when an open or close animation ends.
        setSubMenuBtnsClickListener(null);
        // The constructor has just cleared the flag, so this always hides the sub-buttons at
        // start.
        if (!mIsMenuOpen) {
            setSubMenuBtnVisibility(View.GONE);
        }

        // From here on, touches on the main button go to onTouch; the animations remove and
        // restore this listener around each run.
        mFloatMainBtnLayout.setOnTouchListener(this);
        bringToFront();

        // Sets the idle alpha on the main and sub buttons; the open animation later fades each
        // sub-button from 0 to 1.
        setViewAlpha(ORI_ALPHA);
    }

    /**
     * open menu
     */
    public void openSubMenu() {
        // On a web-view fragment a tap toggles the desktop list instead of fanning out the menu;
        // any exception, such as a failed cast, is swallowed and nothing opens.
        try {
            if (((IvyMainAvtivity) mCtx).getCurFragment() instanceof WebviewFragment) {
                if (mDesktopList != null) {
                    // Passes true when the list is not visible, so each call toggles it.
                    mDesktopList.Show(mDesktopList.getVisibility() != View.VISIBLE);
                }
            } else {
                showOpenAnim(RADIUS);
            }
        }catch (Exception e) {
        }
    }

    /** close submenu */
    public void closeSubMenu() {
        // The main button goes back to idle alpha before the buttons animate in; onClick and
        // setFloatMenuWindowVisible both close the menu through this method.
        mFloatMainBtn.setAlpha(ORI_ALPHA);
        showCloseAnim(RADIUS);
    }

    /**
     * menu open animation
     * @param radius
     */
    private void showOpenAnim(final int radius) {

        // A phone spreads the buttons over a half circle; box mode uses mBoxModeMenuTotalAngle.
        int curBoxTotalAngle = 180;

        if( !mIsIphone) {
            curBoxTotalAngle = mBoxModeMenuTotalAngle;
        }

        // Buttons are first moved to the main layout's position and made visible; the animators
        // then set their translation on every frame.
        setSubMenuBtnPointXY();
        setSubMenuBtnVisibility(View.VISIBLE);

        //取消主按钮的点击事件，防止意外情况
        mFloatMainBtnLayout.setOnTouchListener(null);

        // Sub-buttons ignore taps until the last open animation ends.
        setSubMenuBtnsClickListener(null);

        float floatMainBtnLayoutX = 0.0f;
        // On the right the offset is X minus origin; on the left its sign flips. Example: origin X
        // 1000, a layout at 1000 on the right gives 0, and one at 10 on the left gives -1010.
        if (mFloatSide == 1) {
            floatMainBtnLayoutX = mFloatMainBtnLayout.getX() - mOriX;
        }
        else {
            floatMainBtnLayoutX = -mOriX - mFloatMainBtnLayout.getX();
        }

        // Y uses the same offset on both sides, since the arc is mirrored only horizontally.
        final float floatMainBtnLayoutY = mFloatMainBtnLayout.getY() - mOriY;

        // Spreads the total angle over size - 1 gaps so the first and last buttons sit at the ends
        // of the arc; size 1 avoids dividing by zero. Example: seven phone buttons give 180 / 6 =
        // 30, so the angles are 90, 60, 30, 0, -30, -60, -90. Integer division drops any remainder.
        int calAngle = curBoxTotalAngle / (mSubMenuBtnList.size() == 1 ? 1 : mSubMenuBtnList.size() - 1);

        for (int i = 0; i < mSubMenuBtnList.size(); i++) {
            // 所有child的初始位置都在FloatAct_Btn左上角
            final int index = i + 1;

            // Phones start at 90 degrees (straight up); box mode starts at 60, and each later
            // button sits calAngle degrees lower.
            int angle = 90;
            if (!mIsIphone) {
                angle = mBoxModeMenuStartAngle;
            }

            // 弧度=弧长/半径 角度=弧长/半径*（180/Pi）
            double targetX = mFloatSide * (-1) * Math.cos((angle - i * calAngle) * Math.PI / 180) * dip2px(radius) + floatMainBtnLayoutX;
            // Negated sine because screen Y grows downward, so positive angles place buttons
            // above. Example on a phone with 160 px radius: i = 0 (90 degrees) lands 160 px
            // straight up, and i = 3 (0 degrees) lands 160 px to the side given by mFloatSide.
            double targetY = (-1) * Math.sin((angle - i * calAngle) * Math.PI / 180) * dip2px(radius) + floatMainBtnLayoutY;

            // 从四分之一路程处开始移动到目标位置
            ObjectAnimator animator_x = ObjectAnimator.ofFloat(mSubMenuBtnList.get(i), "translationX",
                    (float) ((targetX - floatMainBtnLayoutX) * 0.25 + floatMainBtnLayoutX),
                    (float) targetX);

            // Both axes start a quarter of the way from the base to the target: a target 160 px
            // above the base starts 40 px above it.
            ObjectAnimator animator_y = ObjectAnimator.ofFloat(mSubMenuBtnList.get(i), "translationY",
                    (float) ((targetY - floatMainBtnLayoutY) * 0.25 + floatMainBtnLayoutY),
                    (float) targetY);
            // 设置动画
            ObjectAnimator animator_scale_rotate = ObjectAnimator.ofFloat(mSubMenuBtnList.get(i), "rotation", 0.0f, 360.0f);

            // 设置动画
            ObjectAnimator animator_alpha = ObjectAnimator.ofFloat(mSubMenuBtnList.get(i), "alpha", 0f, 1f).setDuration(1000);

            // The set's setDuration call below applies 250 ms to every child animation, the alpha
            // fade included.
            AnimatorSet set = new AnimatorSet();
            set.playTogether(animator_x, animator_y, animator_scale_rotate, animator_alpha);
            set.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // 最后一个动画执行完成后，恢复主按钮和子菜单的事件监听
                    if (index == mSubMenuBtnList.size()) {


                        // All sets start in one loop with the same duration, so the last one is
                        // the last to end; touch, clicks and the open flag are restored only
                        // there.
                        mFloatMainBtnLayout.setOnTouchListener(FloatMenuWindow.this);
                        setSubMenuBtnsClickListener(FloatMenuWindow.this);
                        mIsMenuOpen = true;
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });
            set.setDuration(ANIMATION_DURATION_TIME);
            set.start();
        }
        // The main button spins 0 to 90 degrees with a bounce over 300 ms, apart from the
        // sub-button listeners.
        ObjectAnimator animator = ObjectAnimator.ofFloat(mFloatMainBtn, "rotation", 0f, 90f).setDuration(300);
        animator.setInterpolator(new BounceInterpolator());
        animator.start();
    }

    /** close animation */
    private void showCloseAnim(final int radius) {

        int boxTotalAngle = 180;
        if( !mIsIphone) {
            boxTotalAngle = mBoxModeMenuTotalAngle;
        }

        // Both listeners stay off until the last close animation ends.
        mFloatMainBtnLayout.setOnTouchListener(null);
        setSubMenuBtnsClickListener(null);

        float floatMainBtnLayoutX = 0.0f;
        if (mFloatSide == 1) {
            floatMainBtnLayoutX = mFloatMainBtnLayout.getX() - mOriX;
        }
        else {
            floatMainBtnLayoutX = -mOriX - mFloatMainBtnLayout.getX();
        }

        float floatMainBtnLayoutY = mFloatMainBtnLayout.getY() - mOriY;
        
        int calAngle = boxTotalAngle / (mSubMenuBtnList.size() == 1 ? 1 : mSubMenuBtnList.size() - 1);

        // Start angle is the same for every button, so it is set once outside the loop.
        int angle = 90;
        if (!mIsIphone) {
            angle = mBoxModeMenuStartAngle;
        }

        for (int i = 0; i < mSubMenuBtnList.size(); i++) {
            // 所有child的初始位置都在FloatActionButton左上角
            final int index = i + 1;

            // 弧度=弧长/半径 角度=弧长/半径*（180/Pi）
            double startX = mFloatSide * (-1) * Math.cos((angle - i * calAngle) * Math.PI / 180) * dip2px(radius) + floatMainBtnLayoutX;
            double startY = (-1) * Math.sin((angle - i * calAngle) * Math.PI / 180) * dip2px(radius) + floatMainBtnLayoutY;

            // 收回到四分之一路程处
            ObjectAnimator animator_x = ObjectAnimator.ofFloat(mSubMenuBtnList.get(i), "translationX",
                    (float) startX,
                    (float) ((startX - floatMainBtnLayoutX) * 0.25 + floatMainBtnLayoutX));

            // Buttons stop a quarter of the way in rather than at the base; they are set GONE once
            // the last animation ends.
            ObjectAnimator animator_y =
                    ObjectAnimator.ofFloat(mSubMenuBtnList.get(i), "translationY",
                            (float) startY,
                            (float) ((startY - floatMainBtnLayoutY) * 0.25 + floatMainBtnLayoutY));
            // 设置动画
            ObjectAnimator animator_scale_rotate = ObjectAnimator.ofFloat(mSubMenuBtnList.get(i), "rotation", 0.0f, 180.0f);

            // 设置动画
            ObjectAnimator animator_alpha = ObjectAnimator.ofFloat(mSubMenuBtnList.get(i), "alpha", 1f, 0f).setDuration(1000);

            AnimatorSet set = new AnimatorSet();
            set.playTogether(animator_x, animator_y, animator_scale_rotate, animator_alpha);
            set.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // 最后一个动画执行完成后，恢复事件监听并隐藏子菜单
                    if (index == mSubMenuBtnList.size()) {
                        mFloatMainBtnLayout.setOnTouchListener(FloatMenuWindow.this);
                        setSubMenuBtnsClickListener(FloatMenuWindow.this);
                        // GONE hides the buttons between uses, so the next open must reposition
                        // them through setSubMenuBtnPointXY before it shows them.
                        setSubMenuBtnVisibility(View.GONE);

                        mIsMenuOpen = false;
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
            set.setDuration(ANIMATION_DURATION_TIME);
            set.start();
        }
        // The close spin runs from 0 to 180 degrees over 300 ms with a bounce.
        ObjectAnimator animator = ObjectAnimator.ofFloat(mFloatMainBtn, "rotation", 0f, 180f).setDuration(300);
        animator.setInterpolator(new BounceInterpolator());
        animator.start();
    }

    /**
     * dp转换为px
     */
    private int dip2px(int dpValue) {
        final float scale = mCtx.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 设置所有子菜单状态
     * @param visibility
     */
    private void setSubMenuBtnVisibility(int visibility) {
        for (int i = 0; i < mSubMenuBtnList.size(); i++) {
            mSubMenuBtnList.get(i).setVisibility(visibility);
        }

        if (visibility == View.VISIBLE) {
            // Runs once per instance, on the first time the menu is shown.
            if (mIsFirstShowMenu) {
                mIsFirstShowMenu = false;

                forceRequestLayout();
            }
        }
    }

    /**
     * 所有子菜单布局更新
     */
    public void forceRequestLayout() {
        for (int i = 0; i < mSubMenuBtnList.size(); i++) {
            mSubMenuBtnList.get(i).requestLayout();
        }
    }

    /**
     * 设置子菜单的坐标
     */
    private void setSubMenuBtnPointXY(){
        float pntX = mFloatMainBtnLayout.getX();
        float pntY = mFloatMainBtnLayout.getY();
        for (int i = 0; i < mSubMenuBtnList.size(); i++) {
            mSubMenuBtnList.get(i).setX(pntX);
            mSubMenuBtnList.get(i).setY(pntY);
        }

        mFloatMenuBtnLayout.requestLayout();
    }

    /**
     * Returns false for every event and leaves it to the view's own handling; only the main
     * layout's events are acted on.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        if(view.getId() == R.id.float_main_btn_layout){


            final View btn = view;
            float pntX;
            int leftTranslationX;
            float relativeX, relativeY;
            // Screen size comes from the root view, so clamping and snapping work in root-view
            // pixels.
            final int screenHeight = view.getRootView().getHeight();
            final int screenWidth = view.getRootView().getWidth();
            int action = event.getAction();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    //按钮透明度改变
                    mFloatMainBtn.setAlpha(USING_ALPHA);
                    //按下后，恢复为未移动状态
                    mIsMoving = false;

                    mIsPressed = true;

                    // Records the origin on the first touch only, unless
                    // getFloatMainBtnOriLocation has already reset it.
                    if (mIsFirst) {
                        // 初始位置
                        mOriX = view.getX();
                        mOriY = view.getY();
                        mIsFirst = false;
                    }

                    // Stored in view coordinates; as the view follows the finger, later move
                    // events compare against this same local point.
                    mTouchDownX = event.getX();
                    mTouchDownY = event.getY();

                    break;
                case MotionEvent.ACTION_MOVE:
                    // A move is ignored while the menu is open or when no down event came first.
                    if (!mIsPressed || mIsMenuOpen) {
                        return false;
                    }

                    float moveX = event.getX();
                    float moveY = event.getY();

                    // Down minus current, so a finger moving left or up gives a positive offset,
                    // and the view moves by its negative.
                    float offsetX = mTouchDownX - moveX;
                    float offsetY = mTouchDownY - moveY;

                    // 滑动一定距离才移动
                    if (Math.sqrt(offsetX * offsetX + offsetY * offsetY) < ViewConfiguration.get(mCtx).getScaledTouchSlop()) {
                        return false;
                    }

                    // 计算移动的距离
                    relativeX = view.getX() - offsetX;// 修改偏移按钮的位置
                    relativeY = view.getY() - offsetY;// 修改偏移按钮的位置
                    // 计算按钮应该在的位置 (是否超越边界)
                    int[] location = new int[2];
                    // The decor view's screen position; location[1] lowers the bottom limit by the
                    // window's top offset, and stays 0 if the call throws.
                    try {
                        ((Activity) mCtx).getWindow().getDecorView().getLocationOnScreen(location);
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                    // Set only after the slop check passes, so a tap with a little jitter still
                    // counts as a tap.
                    mIsMoving = true;

                    // A negative coordinate snaps to the margin, not to 0. Right limit example:
                    // screen 1080, view 100 gives X 1080 - 100 - 10 = 970.
                    if (relativeX < 0) {
                        relativeX = ORI_MARGIN_RIGHT;
                    } else if ((relativeX + view.getWidth()) >= (screenWidth - ORI_MARGIN_RIGHT)) {
                        relativeX = (screenWidth - view.getWidth())- ORI_MARGIN_RIGHT;
                    }
                    if (relativeY < 0) {
                        relativeY = ORI_MARGIN_RIGHT;
                    } else if ((relativeY + view.getHeight()) > (screenHeight - ORI_MARGIN_RIGHT - location[1])) {
                        relativeY = screenHeight - view.getHeight() - ORI_MARGIN_RIGHT - location[1];
                    }
                    // 移动
                    view.setY(relativeY);
                    view.setX(relativeX);

                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // 点击事件
                    if (!mIsMoving) {
                        if (action == MotionEvent.ACTION_CANCEL) {
                            // A cancelled press is no tap; a closed menu's button turns back.
                            if (!mIsMenuOpen) {
                                mFloatMainBtn.setAlpha(ORI_ALPHA);
                            }
                        } else if (!mIsMenuOpen) {
                            // The 100 ms delay outlasts adjustPosition's 50 ms nudge, so
                            // openSubMenu reads the nudged position.
                            adjustPosition();
                            btn.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // 打开
                                    openSubMenu();
                                }
                            }, 100);
                        } else {
                            closeSubMenu();
                        }
                    } else {
                        mFloatMainBtn.setAlpha(ORI_ALPHA);
                        // 左右吸附
                        if ((view.getX() + (view.getWidth() / 2)) >= (screenWidth / 2)) {
                            mFloatSide = 1;//在右边
                            // translationX is animated to 0, the layout's own position; pntX is
                            // current X minus the right resting X. Example: screen 1080, margin 20
                            // px, width 100 gives a resting X of 960, so X 700 starts at -260.
                            pntX = view.getX() - (screenWidth - dip2px(ORI_MARGIN_RIGHT) - view.getWidth());
                            ObjectAnimator animator = ObjectAnimator
                                    .ofFloat(view, "translationX", pntX, 0f)
                                    .setDuration(500);
                            animator.start();
                        } else {
                            //向左吸附
                            mFloatSide = -1;//在左边
                            pntX = view.getX() - (screenWidth - dip2px(ORI_MARGIN_RIGHT) - view.getWidth());
                            // Target translation is the left margin minus the right resting X:
                            // with the numbers above, 20 - 960 = -940, which puts the view at X
                            // 20.
                            leftTranslationX = dip2px(ORI_MARGIN_RIGHT) - (screenWidth - dip2px(ORI_MARGIN_RIGHT) - view.getWidth());
                            ObjectAnimator
                                    .ofFloat(view, "translationX", pntX, (float) leftTranslationX)
                                    .setDuration(500)
                                    .start();
                        }
                    }
                    // Reset on every up or cancel so the next gesture begins as a tap.
                    mIsMoving = false;//恢复成未移动的初始状态
                    mIsPressed = false;
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * 调整按钮位置，防止其超出上下边界
     */
    private void adjustPosition(){
        float moveY = 0;
        final float mainBtnY = mFloatMainBtnLayout.getY();
        final int subMenuRadius = dip2px(RADIUS);
        final int screenHeight = mFloatMainBtnLayout.getRootView().getHeight();
        final int screenWidth = mFloatMainBtnLayout.getRootView().getWidth();
        if ((mainBtnY - subMenuRadius) < ORI_MARGIN_RIGHT) {
            // 当view最上方时，防止子view从view底部出来的时候超出上边界------移动view至下面
            moveY = ORI_MARGIN_RIGHT - (mainBtnY - subMenuRadius);
        } else if ((mainBtnY + subMenuRadius + mFloatMainBtnLayout.getHeight()) > (screenHeight - ORI_MARGIN_RIGHT)) {
            // 当view最下方时，防止子view从view底部出来的时候超出下边界-----移动view至上面
            moveY = (screenHeight - ORI_MARGIN_RIGHT)
                    - (mainBtnY + subMenuRadius + mFloatMainBtnLayout.getHeight());
        }

        // 移动
        if (moveY != 0) {
            // The start value is Y minus the vertically centred top, (screenHeight - height) / 2,
            // which equals the current translation when the layout's own top is centred; the
            // animation adds moveY over 50 ms.
            ObjectAnimator.ofFloat(mFloatMainBtnLayout, "translationY",
                    mFloatMainBtnLayout.getY()  - (screenHeight - mFloatMainBtnLayout.getHeight()) / 2.0f,
                    mFloatMainBtnLayout.getY() - (screenHeight - mFloatMainBtnLayout.getHeight()) / 2.0f + moveY)
                    .setDuration(50)
                    .start();
        }
    }

    @Override
    public void onClick(View view) {

        Log.e(TAG, "float window onclick ------ \r\n");

        if(mCtx instanceof IvyMainAvtivity) {
            if (mCtx != null) {
                final IvyMainAvtivity iMainAct = (IvyMainAvtivity)mCtx;
                int viewId = view.getId();
                if(viewId == R.id.float_main_btn_layout) {
                    if (iMainAct.getCurFragment() instanceof WebviewFragment) {
                        showDeskList();
                    } else {
                        openSubMenu();
                    }
                }else if (viewId == R.id.float_main_page_btn){
                    iMainAct.OnHomeClick();
                }else if (viewId == R.id.float_disconnect_btn) {

                    Log.i(TAG, "20240304-------1111111");

                    KeyBoardUtils keyboardUtils = iMainAct.getM_KeyboardUtils();
                    // When the keyboard is up it is hidden first and the disconnect runs 300 ms
                    // later; otherwise the disconnect runs at once.
                    if (keyboardUtils != null && keyboardUtils.isShowKeyboard()) {

                        Log.i(TAG, "20240304-------2222222");

                        iMainAct.showOrHideKeyboard(false, false);
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                Log.i(TAG, "20240304-------333333");

                                iMainAct.OnDisconnectClick();
                            }
                        }, 300);
                    }
                    else {

                        Log.i(TAG, "20240304-------444444444");

                        iMainAct.OnDisconnectClick();
                    }
                }else if(viewId == R.id.float_setting_btn){
                    // Hides an open keyboard, and for a desktop fragment marks it as not showing
                    // and adds a source extra, before starting the settings screen with request
                    // code 1.
                    KeyBoardUtils keyboardUtils = iMainAct.getM_KeyboardUtils();
                    if (keyboardUtils != null && keyboardUtils.isShowKeyboard()) {
                        iMainAct.showOrHideKeyboard(false, false);
                    }

                    Intent intent = new Intent(mCtx, SettingActivity.class);
                    if (iMainAct.getCurFragment() instanceof DesktopViewFragment) {
                        intent.putExtra("source", "source_desktop");

                        DesktopViewFragment desktopViewFragment = (DesktopViewFragment)iMainAct.getCurFragment();
                        desktopViewFragment.setIsShowing(false);
                    }

                    ((Activity)mCtx).startActivityForResult(intent, 1);

                }else if(viewId == R.id.float_keyborad_switch_btn){
                    KeyBoardUtils keyboardUtils = iMainAct.getM_KeyboardUtils();
                    if (keyboardUtils != null) {

                        // Toggles between system and custom keyboard types; any other type is left
                        // unchanged and no toast is shown.
                        final GlobalSetting globalSetting = iMainAct.getGlobalSetting();

                        // 键盘类型：1 系统键盘，2 自定义键盘
                        if (keyboardUtils.isShowKeyboard()) {

                            // With the keyboard up it is hidden, the type is switched 500 ms
                            // later, and the keyboard is shown again in the new type.
                            iMainAct.showOrHideKeyboard(false, true);
                            view.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    if (globalSetting.getKeyboardType() == ConstDefined.KEYBOARD_TYPE_SYSTEM) {
                                        globalSetting.setKeyboardType(ConstDefined.KEYBOARD_TYPE_CUSTOM);
                                    }else if (globalSetting.getKeyboardType() == ConstDefined.KEYBOARD_TYPE_CUSTOM) {
                                        globalSetting.setKeyboardType(ConstDefined.KEYBOARD_TYPE_SYSTEM);
                                    }

                                    iMainAct.showOrHideKeyboard(true, true);

                                    if (globalSetting.getKeyboardType() == ConstDefined.KEYBOARD_TYPE_SYSTEM) {
                                        Toast.makeText(mCtx, "已切换至系统键盘", Toast.LENGTH_SHORT).show();
                                    }else if (globalSetting.getKeyboardType() == ConstDefined.KEYBOARD_TYPE_CUSTOM) {
                                        Toast.makeText(mCtx, "已切换至自定义键盘", Toast.LENGTH_SHORT).show();
                                    }

                                }
                            }, 500);
                        }
                        else {
                            // With the keyboard down only the stored type is switched; the
                            // keyboard stays hidden.
                            if (globalSetting.getKeyboardType() == ConstDefined.KEYBOARD_TYPE_SYSTEM) {
                                globalSetting.setKeyboardType(ConstDefined.KEYBOARD_TYPE_CUSTOM);
                            }else if (globalSetting.getKeyboardType() == ConstDefined.KEYBOARD_TYPE_CUSTOM) {
                                globalSetting.setKeyboardType(ConstDefined.KEYBOARD_TYPE_SYSTEM);
                            }

                            if (globalSetting.getKeyboardType() == ConstDefined.KEYBOARD_TYPE_SYSTEM) {
                                Toast.makeText(mCtx, "已切换至系统键盘", Toast.LENGTH_SHORT).show();
                            }else if (globalSetting.getKeyboardType() == ConstDefined.KEYBOARD_TYPE_CUSTOM) {
                                Toast.makeText(mCtx, "已切换至自定义键盘", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }else if(viewId == R.id.float_keyborad_btn){
                    KeyBoardUtils keyboardUtils = iMainAct.getM_KeyboardUtils();
                    if (keyboardUtils != null) {
                        // Shows the keyboard when it is hidden and hides it when it is shown.
                        iMainAct.showOrHideKeyboard(!keyboardUtils.isShowKeyboard(), true);
                    }
                }else if(viewId == R.id.float_point_mode_btn) {
                    iMainAct.onModelSwitchClick();
                }else if(viewId == R.id.float_switch_desktop_btn){
                    showDeskList();
                }

                closeSubMenu();
            }
        }
    }

    /**
     * 显示右边桌面列表
     */
    private void showDeskList(){
        // Toggles the desktop list: shows it when not visible, hides it otherwise.
        if (mDesktopList != null) {
            mDesktopList.Show(mDesktopList.getVisibility() != View.VISIBLE);
        }
    }

    /**
     * 悬浮菜单显示
     * @param visible
     */
    public void setFloatMenuWindowVisible(int visible){
        mFloatMenuBtnLayout.setVisibility(visible);
        mFloatMenuBtnLayout.invalidate();

        mFloatMainBtnLayout.setVisibility(visible);
        mFloatMainBtnLayout.invalidate();

        if (visible == View.GONE || visible == View.INVISIBLE) {
            if (mIsMenuOpen) {
                closeSubMenu();
            }
            else {
                setSubMenuBtnVisibility(visible);
            }

            if (mDesktopList != null) {
                mDesktopList.Show(false);
            }
        }
    }

    /**
     * Raises the menu layout above its siblings so the floating buttons draw on top.
     */
    public void bringToFront(){
        mFloatMenuBtnLayout.bringToFront();
        mFloatMenuBtnLayout.invalidate();
    }

    /**
     * 切换当前桌面模式图片
     * @param desktopInst
     */
    public void switchPointerModelIcon(DesktopViewFragment desktopInst){
        // Pointer mode shows float_touch and touch mode float_mouse; any other mode, or a null
        // fragment, leaves the icon unchanged.
        if (desktopInst != null) {
            int curModel = desktopInst.getCurDesktopOperateModel();
            // 2 触控模式，1 鼠标模式
            if (curModel == CursorPointer.MODEL_POINTER) {
                mFloatOperateModeBtn.setImageResource(R.drawable.float_touch);
            } else if (curModel == CursorPointer.MODEL_TOUCH) {
                mFloatOperateModeBtn.setImageResource(R.drawable.float_mouse);
            }
        }
    }

    /**
     * Maps true to VISIBLE and false to GONE, so hiding through here removes the layouts from
     * layout.
     */
    public void isShowFloatWindowMenu(boolean isShow){
        Log.i(TAG, "执行了----" + isShow);

        if(isShow){
            setFloatMenuWindowVisible(View.VISIBLE);
        }else{
            setFloatMenuWindowVisible(View.GONE);
        }
    }

    /**
     * Applies one alpha to the main button and to every button in the current list.
     */
    private void setViewAlpha(float alphaValue) {
        mFloatMainBtn.setAlpha(alphaValue);

        for(ImageView view : mSubMenuBtnList) {
            view.setAlpha(alphaValue);
        }
    }

    /**
     * Any touch to the right of the list's width hides it, whatever the action type; x is compared
     * with the width alone, as if the list started at x 0.
     */
    public void dispatchTouchEventHandle(MotionEvent event){
        if(mDesktopList != null){
            if(mDesktopList.getVisibility()==View.VISIBLE){
                final int deskListWidth = mDesktopList.getWidth();
                final int x = (int) event.getX();
                final int y = (int) event.getY();
                if (x > deskListWidth) {
                    mDesktopList.Show(false);
                }
            }
        }
    }

    public View getFloatMenuWindowRootView(){
        return mFloatMenuBtnLayout;
    }

    /**
     * A null listener clears the buttons' listeners, so taps do nothing while the menu animates.
     */
    private void setSubMenuBtnsClickListener(View.OnClickListener listener) {
        // Null list entries are skipped, and a null list makes this do nothing.
        if (mSubMenuBtnList != null) {
            for(ImageView view : mSubMenuBtnList) {
                if (view != null) {
                    view.setOnClickListener(listener);
                }
            }
        }
    }

    /**
     * 设置网络延时
     * @param pDelayTime
     */
    public void setNetworkDelayTimeText(final Integer pDelayTime) {
        // A web-view fragment shows a fixed green label; otherwise the delay is formatted. A null
        // delay leaves the label empty, which clears the text. Any exception is swallowed.
        try {
            if (((IvyMainAvtivity) mCtx).getCurFragment() instanceof WebviewFragment) {
                mNetworkDelayTimeTxt.setTextColor(mCtx.getResources().getColor(R.color.green));
                mNetworkDelayTimeTxt.setText("桌面");
            } else if (mNetworkDelayTimeTxt != null) {
                // 如果当前不是桌面模块，就更改显示网络延时
                String delayStrLabel = "";
                if (pDelayTime != null) {

                    int delayTime = (pDelayTime == null) ? -1 : pDelayTime;
                    // Negative keeps the current text, 0 shows "<1ms", 1 to 9999 show the number,
                    // and above 9999 shows "9999ms". Example: 120 gives "120ms".
                    if (delayTime < 0) {
                        delayStrLabel  = mNetworkDelayTimeTxt.getText().toString().trim();
                    }else if (delayTime < 1 && delayTime >= 0) {
                        delayStrLabel  = "<1" + "ms";
                    }else if (delayTime >= 1 && delayTime <= 9999) {
                        delayStrLabel  = delayTime + "ms";
                    }else if (delayTime > 9999) {
                        delayStrLabel  = "9999ms";
                    }

                    // 0 to 80 ms is green, 81 to 200 yellow, above 200 red; a negative delay keeps
                    // the current colour.
                    if (delayTime >= 0 && delayTime <= 80) {
                        mNetworkDelayTimeTxt.setTextColor(mCtx.getResources().getColor(R.color.green));
                    }else if (delayTime > 80 && delayTime <= 200) {
                        mNetworkDelayTimeTxt.setTextColor(mCtx.getResources().getColor(R.color.yellow));
                    }else if (delayTime > 200) {
                        mNetworkDelayTimeTxt.setTextColor(mCtx.getResources().getColor(R.color.red));
                    }
                }

                mNetworkDelayTimeTxt.setText(delayStrLabel);
            }
        }catch(Exception e){
        }
    }

    /**
     * Repositions the main button after a resize: X goes to the current side's edge and Y is
     * clamped within the margins. Errors are logged and the position is left as it was.
     */
    public void windowSizeChangeNotify(final int pScreenWidth, final int pScreenHeight, final MyHandler pHandler) {
        try {
            MyLog.e(TAG, String.format("窗口大小发生变化，Width[%d], Height[%d]", pScreenWidth, pScreenHeight));


            // The position is computed on the calling (main) thread, where the views are measured
            // and read, and the result is applied to the view through the main-thread handler.
            Thread positionThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final int screenWidth = pScreenWidth;
                        final int screenHeight = pScreenHeight;
                        final int[] widthAndHeight = getFloatMainBtnLayoutWidthAndHeigth();

                        float nowX = mFloatMainBtnLayout.getX();
                        float nowY = mFloatMainBtnLayout.getY();
                        // A position of 0,0 means the layout has not been placed, so a right-edge,
                        // vertically centred default is used. Example: 1080 x 1920 with a 100 x
                        // 100 button gives X 970, Y 910.
                        if (nowX == 0 && nowY == 0) {
                            nowX = screenWidth - ORI_MARGIN_RIGHT - widthAndHeight[0];
                            nowY = (screenHeight - widthAndHeight[1]) / 2;
                        }

                        final View decorView = ((Activity)mCtx).getWindow().getDecorView();
                        int[] location = new int[2];

                        decorView.getLocationOnScreen(location);

                        // X depends only on mFloatSide, 10 on the left and screenWidth - 10 -
                        // width on the right, so the default above matters only for Y.
                        if (mFloatSide == -1) {
                            nowX = ORI_MARGIN_RIGHT;
                            mFloatSide = -1;
                        } else if (mFloatSide == 1) {
                            nowX = screenWidth - ORI_MARGIN_RIGHT - widthAndHeight[0];
                            mFloatSide = 1;
                        }

                        // Clamps Y between the margin and the bottom limit less the window's top
                        // offset, the same limit onTouch uses.
                        if (nowY < ORI_MARGIN_RIGHT) {
                            nowY = ORI_MARGIN_RIGHT;
                        } else if (nowY > (screenHeight - ORI_MARGIN_RIGHT - widthAndHeight[1] - location[1])) {
                            nowY = screenHeight - ORI_MARGIN_RIGHT - widthAndHeight[1] - location[1];
                        }

                        final float finalNowX = nowX;
                        final float finalNowY = nowY;

                        // The new position is posted to the main looper and applied on a later
                        // pass of its queue.
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run(){
                                mFloatMainBtnLayout.setX(finalNowX);
                                mFloatMainBtnLayout.setY(finalNowY);
                            }
                        });
                    } catch (Exception e1) {
                        MyLog.e(TAG, "windowSizeChangeNotify..." + e1);
                    }
                }
            });

            positionThread.run();
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    public int[] getFloatMainBtnLayoutWidthAndHeigth(){
        // A zero width or height means no layout pass yet, so the view is measured unconstrained;
        // either way the last measured size is returned.
        if (mFloatMainBtnLayout.getHeight() == 0 || mFloatMainBtnLayout.getWidth() == 0) {
            int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            mFloatMainBtnLayout.measure(w, h);
        }

        int[] res = new int[2];
        res[0] = mFloatMainBtnLayout.getMeasuredWidth();
        res[1] = mFloatMainBtnLayout.getMeasuredHeight();

        return res;
    }

    public void setBeforeMoveLocation(){
        // Records the layout's current position in mBeforeLocationX/Y.
        mBeforeLocationX = mFloatMainBtnLayout.getX();
        mBeforeLocationY = mFloatMainBtnLayout.getY();
    }

    /**
     * Resets the origin to the right edge, vertically centred, for the given screen size; the
     * decor and root sizes only go into the log. Example: 1080 x 1920 with a 100 x 100 layout
     * gives mOriX 970, mOriY 910.
     */
    public void getFloatMainBtnOriLocation(int pScreenWidth, int pScreenHeight) {
        try {
            final View decorView = ((Activity)mCtx).getWindow().getDecorView();
            final int windowWidth = decorView.getWidth();
            final int windowHeight = decorView.getHeight();
            final int rootViewWidth = mFloatMainBtnLayout.getRootView().getWidth();
            final int rootViewHeight = mFloatMainBtnLayout.getRootView().getHeight();

            final int screenWidth = pScreenWidth;
            final int screenHeight = pScreenHeight;
            mOriX = screenWidth - ORI_MARGIN_RIGHT - mFloatMainBtnLayout.getWidth();
            mOriY = (screenHeight - mFloatMainBtnLayout.getHeight()) / 2;

            MyLog.i(TAG, String.format("重置主悬浮窗初始位置, Width[%d], Height[%d], mOriX[%f], mOriY[%f], viewWidth[%d], viewHeight[%d], rootViewWidth[%d], rootViewHeight[%d], newWidth[%d], newHeight[%d]", windowWidth, windowHeight, mOriX, mOriY, mFloatMainBtnLayout.getWidth(), mFloatMainBtnLayout.getHeight(), rootViewWidth, rootViewHeight, pScreenWidth, pScreenHeight));

        }catch (Exception e) {
            MyLog.e(TAG, "Get FloatMainBtn location error.", e);
        }
    }

    public boolean getIsMenuOpen() {
        return mIsMenuOpen;
    }

    public void updateFlotMenuWindows(int type){
        // Clears and refills the list, so its count and order set the arc: main page, disconnect
        // and settings, then on phones the keyboard switch, keyboard and mode buttons, and last
        // the desktop switch.
        mSubMenuBtnList.clear();

        // Type 0 yields seven buttons on a phone and four otherwise; any other type leaves only the
        // desktop-switch button, which then sits alone at the start angle.
        if(type == 0){
            mSubMenuBtnList.add(mFloatMainPageBtn);
            mSubMenuBtnList.add(mFloatDisconnectBtn);
            mSubMenuBtnList.add(mFloatSettingBtn);

            if (mIsIphone) {
                mSubMenuBtnList.add(mFloatKeyboardSwitchBtn);
                mSubMenuBtnList.add(mFloatKeyboardBtn);
                mSubMenuBtnList.add(mFloatOperateModeBtn);
            }
            else {
                // Buttons left out of the list are set GONE here, because later visibility changes
                // touch only listed buttons.
                mFloatKeyboardSwitchBtn.setVisibility(View.GONE);
                mFloatKeyboardBtn.setVisibility(View.GONE);
                mFloatOperateModeBtn.setVisibility(View.GONE);
            }

            mSubMenuBtnList.add(mFloatSwitchDesktopBtn);
        } else {
            mFloatDisconnectBtn.setVisibility(View.GONE);
            mFloatMainPageBtn.setVisibility(View.GONE);

            mFloatKeyboardSwitchBtn.setVisibility(View.GONE);
            mFloatKeyboardBtn.setVisibility(View.GONE);
            mFloatOperateModeBtn.setVisibility(View.GONE);

            mFloatSwitchDesktopBtn.setVisibility(View.GONE);
            // The desktop-switch button is set GONE, then added, so it reappears when the menu
            // opens.
            mSubMenuBtnList.add(mFloatSwitchDesktopBtn);
        }

        mFloatMenuBtnLayout.invalidate();
    }

}
