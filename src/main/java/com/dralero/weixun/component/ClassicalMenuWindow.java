/*
 * Wires the classic-mode side control bar (home, disconnect, mode switch) and the title items
 * found in the hosting activity's layout, and keeps them in step with the desktop list. The
 * constructor looks the views up once. onTouch paints a pressed background, and onClick forwards
 * the action to IvyMainAvtivity and then collapses the title menu. showMenu shows or hides the
 * list and bar together and refreshes the mode icon on show, while dispatchTouchEventHandle closes
 * the open menu for touches on the open desktop area. The context must be an Activity; calls
 * specific to IvyMainAvtivity are skipped for other activities.
 */
package com.dralero.weixun.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralero.weixun.DesktopViewFragment;
import com.dralero.weixun.IvyDesktopList;
import com.dralero.weixun.IvyMainAvtivity;
import com.dralero.weixun.R;
import com.dralero.weixun.TitleItems;
import com.dralero.weixun.common.ConstDefined;
import com.dralero.weixun.handler.MyHandler;

/**
 * 经典菜单窗口
 */
public class ClassicalMenuWindow implements View.OnTouchListener, View.OnClickListener {

    private static final String TAG = ClassicalMenuWindow.class.getCanonicalName();
    private TitleItems mTitleItems = null;
    private IvyDesktopList mDesktopList = null;
    private View mRightControl = null;
    private ImageView mHomeBtn = null;
    private TextView mHomeBtnTxt = null;
    private ImageView mDisconnectBtn = null;
    private TextView mDisconnectBtnTxt = null;
    private ImageView mModelSwitchBtn = null;
    private TextView mModeSwitchBtnTxt = null;
    private Context mCtx = null;

    /**
     * With a null context no views are looked up, so the fields stay null and the null-guarded
     * methods do nothing; isMenuShow then returns false.
     */
    public ClassicalMenuWindow(Context context) {
        mCtx = context;
        if (mCtx == null) {
            return;
        }
        initComponent();
    }

    /**
     * 初始化界面控件
     */
    private void initComponent() {
        // The cast assumes the context is an Activity; any other Context throws ClassCastException
        // here.
        Activity activity = (Activity) mCtx;
        mTitleItems = (TitleItems) activity.findViewById(R.id.titleItems1);
        mRightControl = activity.findViewById(R.id.rightcontrol);
        // mDesktopList stays null outside IvyMainAvtivity, so showMenu skips the list and the
        // touch handler treats its width as 0.
        if (activity instanceof IvyMainAvtivity) {
            mDesktopList = ((IvyMainAvtivity) activity).getIvyDesktopList();
        }
        // Buttons are wired only when the bar exists in the layout; the text views are looked up
        // so the touch highlight can colour each label together with its icon.
        if(mRightControl != null){
            mHomeBtn = (ImageView) mRightControl.findViewById(R.id.home);
            mHomeBtnTxt = (TextView) mRightControl.findViewById(R.id.home_text_view);
            mDisconnectBtn = (ImageView) mRightControl.findViewById(R.id.disconnect);
            mDisconnectBtnTxt = (TextView) mRightControl.findViewById(R.id.dis_text_view);
            mModelSwitchBtn = (ImageView) mRightControl.findViewById(R.id.model_switch);
            mModeSwitchBtnTxt = (TextView) mRightControl.findViewById(R.id.model_text);
            // The bar starts hidden, so isMenuShow is false until showMenu(true); bringToFront
            // keeps it drawn above its sibling views.
            mRightControl.setVisibility(View.GONE);
            mRightControl.bringToFront();
            // Each button gets both listeners: touch for the pressed highlight, click for the
            // action.
            mHomeBtn.setOnTouchListener(this);
            mDisconnectBtn.setOnTouchListener(this);
            mModelSwitchBtn.setOnTouchListener(this);
            mHomeBtn.setOnClickListener(this);
            mDisconnectBtn.setOnClickListener(this);
            mModelSwitchBtn.setOnClickListener(this);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event){
        int id = v.getId();
        switch (id){
            case R.id.home:
                rightControlBtnTouch(v, event, mHomeBtnTxt);
                break;
            case R.id.disconnect:
                rightControlBtnTouch(v, event, mDisconnectBtnTxt);
                break;
            case R.id.model_switch:
                rightControlBtnTouch(v, event, mModeSwitchBtnTxt);
                break;
        }
        // Returning false leaves the event unconsumed, so the view's own handling still runs and
        // onClick fires after the release.
        return false;
    }

    @Override
    public void onClick(View v){
        int id = v.getId();
        switch (id){
            case R.id.home:
                onHomeBtnClick();
                break;
            case R.id.disconnect:
                onDisconnectBtnClick();
                break;
            case R.id.model_switch:
                onModelSwitchBtnClick();
                break;
        }
    }

    /**
     * 右边系统键栏的按钮触摸
     * @param view
     * @param event
     * @param textView
     */
    private void rightControlBtnTouch(View view, MotionEvent event, TextView textView) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Down paints icon and label with the pressed colour and up restores transparency;
                // any other action leaves the colour as it is.
                view.setBackgroundColor(mCtx.getResources().getColor(R.color.controlbackground));
                if (textView != null) {
                    textView.setBackgroundColor(mCtx.getResources().getColor(R.color.controlbackground));
                }
                break;
            case MotionEvent.ACTION_UP:
                view.setBackgroundColor(Color.TRANSPARENT);
                if (textView != null) {
                    textView.setBackgroundColor(Color.TRANSPARENT);
                }
                break;
        }
    }

    /**
     * 经典模式菜单，点击Home
     */
    private void onHomeBtnClick() {
        if (mCtx != null) {
            if (mCtx instanceof IvyMainAvtivity) {
                IvyMainAvtivity activity = (IvyMainAvtivity) mCtx;
                // Home and disconnect also turn zoom off before collapsing the title menu; the
                // mode switch leaves zoom unchanged.
                activity.OnHomeClick();
                activity.showZoom(false);
            }
        }
        // The title menu is collapsed even when the context is not IvyMainAvtivity.
        if (mTitleItems != null) {
            mTitleItems.ShowMenu(false);
        }
    }

    /**
     * 经典模式菜单，点击断开按钮
     */
    private void onDisconnectBtnClick() {
        if (mCtx != null) {
            if (mCtx instanceof IvyMainAvtivity) {
                IvyMainAvtivity activity = (IvyMainAvtivity) mCtx;
                activity.OnDisconnectClick();
                activity.showZoom(false);
            }
        }
        if (mTitleItems != null) {
            mTitleItems.ShowMenu(false);
        }
    }

    /**
     * 经典模式菜单，点击切换操作模式
     */
    private void onModelSwitchBtnClick() {
        if (mCtx != null) {
            if (mCtx instanceof IvyMainAvtivity) {
                IvyMainAvtivity activity = (IvyMainAvtivity)mCtx;
                activity.onModelSwitchClick();
            }
        }
        if (mTitleItems != null) {
            mTitleItems.ShowMenu(false);
        }
    }

    /**
     * 显示/隐藏菜单
     *
     * @param bShow
     */
    public void showMenu(boolean bShow) {
        // List and bar are toggled together, so isMenuShow, which reads only the bar, reflects
        // both.
        if (mDesktopList != null) {
            mDesktopList.Show(bShow);
        }
        if (mRightControl != null) {
            mRightControl.setVisibility(bShow ?  View.VISIBLE : View.GONE);
            // The icon is refreshed only when showing, since the operating mode may have changed
            // while the bar was hidden.
            if(mCtx != null && mCtx instanceof IvyMainAvtivity && bShow){
                IvyMainAvtivity activity = (IvyMainAvtivity)mCtx;
                DesktopViewFragment fragment = activity.getDesktopViewFragment();
                if(fragment != null){
                    switchPointerModelIcon(fragment);
                }
            }
        }
    }

    /**
     * 根据操作模式切换模式图片
     * @param desktopViewFragment
     */
    public void switchPointerModelIcon(DesktopViewFragment desktopViewFragment) {
        if(desktopViewFragment != null){
            int mode = desktopViewFragment.getCurDesktopOperateModel();
            // The button shows the mode it switches to: pointer mode shows the finger and touch
            // label, touch mode shows the mouse and pointer label. Any other mode value leaves
            // icon and label unchanged.
            if (mode == CursorPointer.MODEL_POINTER) {
                mModelSwitchBtn.setImageResource(R.drawable.finger);
                mModeSwitchBtnTxt.setText(R.string.touch_model);
            } else if (mode == CursorPointer.MODEL_TOUCH) {
                mModelSwitchBtn.setImageResource(R.drawable.mouse);
                mModeSwitchBtnTxt.setText(R.string.pointer_model);
            }
        }
    }

    /**
     * 经典模式菜单触摸事件处理
     *
     * @param event
     */
    public void dispatchTouchEventHandle(MotionEvent event) {
        if (mTitleItems != null) {
            // 菜单展开
            if (isMenuShow()) {
                // The menu closes only for touches strictly between the desktop list's width and
                // the bar's left edge (an activity without the list counts it as 0 wide), outside the
                // title area. Example: list width 200, bar left
                // 1000, title spanning 400–800 with height 60. A touch at (500,30) keeps the menu,
                // (500,300) closes it, and (100,300) over the list is ignored.
                int controlLayoutRX = mRightControl.getLeft();
                int desktopViewListWidth = mDesktopList != null ? mDesktopList.getWidth() : 0;
                int titleLeftX = mTitleItems.getLeft();
                int titleRightX = mTitleItems.getRight();
                int titleHeight = mTitleItems.getHeight();
                int x = (int) event.getX();
                int y = (int) event.getY();
                if ((x > desktopViewListWidth) && (x < controlLayoutRX)) {
                    // 点击落在顶部导航内时不收起菜单
                    if ((x > titleLeftX) && (x < titleRightX) && (y < titleHeight)) {
                    } else {
                        showMenu(false);
                    }
                }
            }
        }
    }

    /**
     * 通知界面尺寸变化，调整菜单位置
     *
     * @param handler
     */
    public void notifySizeChange(MyHandler handler) {
        if (mTitleItems != null) {
            // The title items are handed to the handler under OPERATION_LAYOUT_TITLEITEMS, with
            // the view itself in obj, and are then also adjusted directly.
            Message message = Message.obtain();
            message.arg1 = ConstDefined.OPERATION_LAYOUT_TITLEITEMS;
            message.obj = mTitleItems;
            handler.sendMessage(message);
            mTitleItems.AdjustTitle();
        }
    }

    /**
     * 是否显示顶部导航,true 显示，false隐藏
     *
     * @param bShow
     * @return void
     */
    public void showTitleItems(boolean bShow) {
        if (mTitleItems != null) {
            mTitleItems.Show(bShow);
        }
    }

    /**
     * 是否显示菜单栏，true 显示，false隐藏
     * @return boolean
     */
    public boolean isMenuShow() {
        // Also false when the bar is absent from the layout.
        return mRightControl != null && mRightControl.getVisibility() == View.VISIBLE;
    }

    /**
     * 是否显示控件
     *
     * @param bShow
     * @return void
     */
    public void isShowClassicalMenuWindow(boolean bShow) {
        // Showing only brings back the title items and leaves the side menu closed. Hiding
        // collapses the menu first, so the bar and list do not stay open without the title.
        if (bShow) {
            showTitleItems(true);
        } else {
            showMenu(false);
            showTitleItems(false);
        }
    }
}
