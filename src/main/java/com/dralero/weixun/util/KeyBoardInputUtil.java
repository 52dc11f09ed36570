/*
 * Keeps an activity's content view sized to the area the soft keyboard leaves visible.
 * assistActivity registers a global-layout listener on the first child of android.R.id.content.
 * Each layout pass compares the visible window height with the previous one and resizes that child
 * on a change. The content view must already be set, because its first child and FrameLayout
 * params are read at construction.
 */
package com.dralero.weixun.util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.dralero.weixun.crash.CrashApplication;

public class KeyBoardInputUtil {

    public static void assistActivity(Activity activity) {
        // The instance isn't stored; the listener it registers keeps it reachable as long as the
        // view tree lives.
        new KeyBoardInputUtil(activity);
    }
    private View mChildOfContent;
    /**
     * Starts at 0, so the first layout pass always resizes.
     */
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;
    Activity activity;

    private KeyBoardInputUtil(Activity activity) {
        this.activity = activity;
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        // A gap of more than a quarter of the root height counts as the keyboard being open. For
        // example, with a 2400 px root and a 1400 px visible frame, the gap of 1000 exceeds 600,
        // so the height becomes 1400 plus the status bar.
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                // keyboard probably just became visible
                frameLayoutParams.height = usableHeightSansKeyboard - heightDifference + getStatusBarHeight();
            } else {
                // keyboard probably just became hidden
                frameLayoutParams.height = usableHeightSansKeyboard - getNavigationBarHeight();
            }
            // setBottom moves the edge at once, and requestLayout then applies the new params on
            // the next pass.
            mChildOfContent.setBottom(frameLayoutParams.height);
            mChildOfContent.requestLayout();

            usableHeightPrevious = usableHeightNow;
        }

    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);// 全屏模式下，直接返回r.bottom，r.top其实是0
    }

    public int getStatusBarHeight() {
        Resources resources = CrashApplication.getContext().getResources();
        int resourceId = resources.getIdentifier("status_bar_height",
                "dimen", "android");
        // A missing framework dimen gives resource id 0 and therefore height 0.
        if (resourceId > 0) {
            return CrashApplication.getContext().getResources().getDimensionPixelSize(resourceId);
        }

        return 0;
    }

    public int getNavigationBarHeight() {
        //定义使用getRealMetrics()的方法获取手机的屏幕高宽数值（用于两个数值的比较）
        DisplayMetrics metricsReal = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metricsReal);
        //获取手机的屏幕高度的物理数值
        int heightReal = metricsReal.heightPixels;
        //定义按照是否含有Navigation Bar的高度
        int navBarHeight = 0;
        if (isNavigationBarExist()) {
            Resources resources = activity.getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                navBarHeight = resources.getDimensionPixelSize(resourceId);
            }
        }
        if(navBarHeight > 0){
            // Any amount by which the reported screen height plus the bar exceeds the real height
            // comes off the bar; on every manufacturer but the one named below, the status bar is
            // added to that excess first. For example, real 2400, screen height 2232 and a 168 px
            // bar give no excess, but with an 80 px status bar the bar shrinks to 88.
            int heightDiff = CrashApplication.instance().getDisplays().getScreenHeight()+ navBarHeight - heightReal;
            if(!"SAMSUNG".equalsIgnoreCase(Build.MANUFACTURER)) {
                heightDiff += getStatusBarHeight();
            }
            if(heightDiff>0){
                navBarHeight -= heightDiff;
            }
        }
        return navBarHeight;
    }

    //检查手机是否拥有NavigationBar
    public boolean isNavigationBarExist() {
        //定义ViewGroup类型的变量引用这个activity的根视图
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        if (decorView != null) {
            for (int i = 0; i < decorView.getChildCount(); i++) {
                decorView.getChildAt(i).getContext().getPackageName();
                // Matches a direct decor child whose id resource name is navigationBarBackground.
                // Views with NO_ID are skipped before the name lookup, which would fail for them.
                if (decorView.getChildAt(i).getId() != View.NO_ID && "navigationBarBackground".equals(activity.getResources().getResourceEntryName(decorView.getChildAt(i).getId()))) {
                    return true;
                }
            }
        }
        return false;
    }
}
