/*
 * Shows a five-page tips pager over a root view, with a row of dot indicators and a skip button
 * whose press saves whether tips should show again and then hides the layout. getInstance keeps
 * one static instance per root view. initOperationTips builds the pages, dots, adapter and
 * listeners the first time; on later calls it only shows the layout again and restarts from page
 * 0. Auto-scrolling uses a one-shot 3-second Timer that posts mAutoScrollRunnable to the UI thread
 * through the root view; the pager listener stops it while the user drags and restarts it when the
 * pager goes idle. Call destory when the host goes away so that no timer is left pending.
 */
package com.dralero.weixun.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dralero.weixun.R;
import com.dralero.weixun.bean.GlobalSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class OperationTips {

    /**
     * Shared across calls, and replaced whenever getInstance is given a different root view.
     */
    private static OperationTips mInstance = null;
    private View mRootView = null;                          // 根view
    private Context mContext = null;                        // 上下文
    private List<View> mPageView = null;                    // viewPager中的View集合
    private ViewGroup mGroup = null;                        // viewPager下方的viewGroup
    private ImageView[] mImageViews = null;                 // 存放下方小图标
    private LinearLayout mOperationTipsLayout = null;       // 播放视图
    private Button mSkipOrFinishBtn = null;                 // 跳过或者完成按钮
    private CheckBox mShowTipsCheckBox = null;              // 是否显示
    private Runnable mAutoScrollRunnable = null;            // 播放
    private ViewPager mViewPager = null;                    // viewPger
    private boolean mIsAutoScroll = true;                   // 是否自动播放
    /**
     * Index of the page last reported by onPageSelected; the auto-scroll runnable steps on from
     * it.
     */
    private int mCurItemIndex = 0;                          // 当前序号
    private TimerTask mAutoScrollTask = null;
    private Timer mAutoScrollTimer = null;
    /**
     * Set only after the whole setup has succeeded, so a setup that throws is run again on the
     * next call.
     */
    private boolean mIsInit = false;
    private GlobalSetting mGlobalSetting = null;

    public OperationTips(View rootView, Context context) {
        mRootView = rootView;
        mContext = context;
    }

    /**
     * Later calls with the same root view return the same instance; a new root view, as from a
     * recreated activity, gets a new instance bound to it and its context.
     */
    public static OperationTips getInstance(View rootView, Context context) {
        if (mInstance == null || mInstance.mRootView != rootView) {
            mInstance = new OperationTips(rootView, context);
        }
        return mInstance;
    }

    public void initOperationTips() {
        if (mRootView != null && mContext != null) {
            // 已经初始化，则重新显示并跳过后面的操作
            if (mIsInit) {
                // Re-show path: the pending scroll is cancelled before jumping to page 0, and then
                // the 3-second wait starts anew.
                stopAutoScroll();
                // 启用viewPager
                setOperationTipsVisible(View.VISIBLE);
                if (mPageView.size() > 0) {
                    mViewPager.setCurrentItem(0, true);
                }
                startAutoScroll();
                return;
            }

            try {
                mGlobalSetting = GlobalSetting.getInstance(mContext);
                mOperationTipsLayout = (LinearLayout) mRootView.findViewById(R.id.operation_tips_layout);
                mSkipOrFinishBtn = (Button) mRootView.findViewById(R.id.skip_finish_btn);
                mShowTipsCheckBox = (CheckBox) mRootView.findViewById(R.id.opt_tips_checkBox);
                setOperationTipsVisible(View.VISIBLE);
                // The checkbox means "don't show again", so its inverse is stored: checked saves
                // false. The value is committed to the GlobalSetting.xml preferences and also set
                // on the GlobalSetting instance; the layout is then hidden, which stops
                // auto-scroll.
                mSkipOrFinishBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences sp = mContext.getSharedPreferences("GlobalSetting.xml", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean("operationTips", !mShowTipsCheckBox.isChecked());
                        editor.commit();
                        mGlobalSetting.setShowOperationTips(!mShowTipsCheckBox.isChecked());
                        setOperationTipsVisible(View.GONE);
                    }
                });

                mViewPager = (ViewPager) mRootView.findViewById(R.id.tips_view_page);
                // Keeps up to two pages on each side of the current one attached to the pager.
                mViewPager.setOffscreenPageLimit(2);
                // The context must be an Activity here; any other context throws
                // ClassCastException, which the catch below prints, leaving the tips
                // uninitialised.
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                // 五个View
                View view01 = inflater.inflate(R.layout.tips_item01, null);
                View view02 = inflater.inflate(R.layout.tips_item02, null);
                View view03 = inflater.inflate(R.layout.tips_item03, null);
                View view04 = inflater.inflate(R.layout.tips_item04, null);
                View view05 = inflater.inflate(R.layout.tips_item05, null);

                mPageView = new ArrayList<View>();
                mPageView.add(view01);
                mPageView.add(view02);
                mPageView.add(view03);
                mPageView.add(view04);
                mPageView.add(view05);

                // 小图标ViewGroup
                mGroup = (ViewGroup) mRootView.findViewById(R.id.tips_view_group);
                // One dot per page, 35 by 35 pixels with 20 pixels of padding on each side; the
                // first dot starts focused to match page 0.
                mImageViews = new ImageView[mPageView.size()];
                for (int i = 0; i < mPageView.size(); i++) {
                    ImageView tempImage = new ImageView(mContext);
                    tempImage.setLayoutParams(new ViewGroup.LayoutParams(35, 35));
                    tempImage.setPadding(20, 0, 20, 0);
                    mImageViews[i] = tempImage;
                    if (i == 0) {
                        // 默认为聚集
                        mImageViews[i].setBackgroundResource(R.drawable.page_indicator_focused);
                    } else {
                        mImageViews[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
                    }
                    mGroup.addView(mImageViews[i]);
                }

                mViewPager.setAdapter(mPagerAdapter);
                mViewPager.setOnPageChangeListener(new GuidePageChangeListener());

                // Wraps around: with five pages it goes from index 4 back to 0, and from any other
                // index to the next one. It runs on the UI thread because it is posted to the root
                // view.
                mAutoScrollRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (mViewPager != null) {
                            if (mPageView.size() > 0) {
                                if (mCurItemIndex == mPageView.size() - 1) {
                                    mViewPager.setCurrentItem(0, true);
                                } else {
                                    mViewPager.setCurrentItem(mCurItemIndex + 1, true);
                                }
                            }
                        }
                    }

                };

                if (mIsAutoScroll) {
                    startAutoScroll();
                }

                mIsInit = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The pages are the prebuilt views themselves, so each item key is its own view and
     * isViewFromObject is an identity check.
     */
    private PagerAdapter mPagerAdapter = new PagerAdapter() {
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return mPageView.size();
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mPageView.get(position));
        }

        // Adds the stored view for this position to the pager and returns that view as the item
        // key; destroyItem removes the same view.
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(mPageView.get(position));
            return mPageView.get(position);
        }
    };

    /** viewPager更改监听器 */
    class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
            // The idle state also follows each automatic page change, so this restart is what
            // keeps the rotation going after every step.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                // 如果正在拖动，则请求不自己主动滚动
                stopAutoScroll();
            } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                // 如果不再拖动，请求可自己主动滚动
                startAutoScroll();
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Updates the index the runnable reads, then leaves only the selected dot focused.
            mCurItemIndex = position;
            // 改变所有圆点的状态
            for (int i = 0; i < mImageViews.length; i++) {
                mImageViews[position].setBackgroundResource(R.drawable.page_indicator_focused);
                if (position != i) {
                    mImageViews[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
                }
            }

            // 判断是否为最后一个
            if (position == mPageView.size() - 1) {
                // On the last page, the skip button is given the know_str text.
                mSkipOrFinishBtn.setText(mContext.getString(R.string.know_str));
            }
        }
    }

    private void startAutoScroll() {
        // Cancelling first keeps at most one timer pending, so repeated starts do not stack.
        stopAutoScroll();
        mAutoScrollTask = new TimerTask() {
            @Override
            public void run() {
                if (mRootView != null) {
                    // A TimerTask runs on the Timer's own thread, so the page change is posted to
                    // the UI thread through the root view.
                    mRootView.post(mAutoScrollRunnable);
                }
            }
        };
        mAutoScrollTimer = new Timer();
        // One-shot delay of 3000 ms; the next step is scheduled only by the next startAutoScroll.
        mAutoScrollTimer.schedule(mAutoScrollTask, 3000);
    }

    private void stopAutoScroll() {
        if (mRootView != null) {
            // Removes a runnable that is already posted but has not yet run, besides cancelling
            // the timer that would post one.
            mRootView.removeCallbacks(mAutoScrollRunnable);
        }
        if (mAutoScrollTimer != null) {
            mAutoScrollTimer.cancel();
            mAutoScrollTimer = null;
        }
        if (mAutoScrollTask != null) {
            mAutoScrollTask.cancel();
            mAutoScrollTask = null;
        }
    }

    /**
     * 设置操作提示的可见型
     */
    public void setOperationTipsVisible(int visible) {
        // Hiding the tips always stops auto-scroll, so no page changes happen while they are off
        // screen.
        if (visible == View.GONE) {
            stopAutoScroll();
        }
        if (mOperationTipsLayout != null) {
            mOperationTipsLayout.setVisibility(visible);
        } else {
            // The lazy lookup lets this work before initOperationTips has found the layout.
            if (mRootView != null) {
                mOperationTipsLayout = (LinearLayout) mRootView.findViewById(R.id.operation_tips_layout);
                if (mOperationTipsLayout != null) {
                    mOperationTipsLayout.setVisibility(visible);
                }
            }
        }
    }

    public void destory() {
        // Only stops the timer and any pending post; the views and the static instance are kept.
        stopAutoScroll();
    }

}
