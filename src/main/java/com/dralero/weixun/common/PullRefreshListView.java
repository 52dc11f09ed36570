/*
 * A ListView with a pull-to-refresh header row. The header is inflated, measured and hidden above
 * the list with a negative top padding equal to its height. Touches at the top of the list move it
 * through NONE, PULL, RELEASE and REFRESHING; the header padding follows the finger, and
 * refreshViewByState updates its arrow, progress bar and text. Lifting the finger in RELEASE calls
 * onRefresh on the context when that context implements IRefreshInterface. The list stays in
 * REFRESHING until setNoneState hides the header again.
 */
package com.dralero.weixun.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dralero.weixun.R;

public class PullRefreshListView extends ListView implements AbsListView.OnScrollListener {
    private final int NONE = 0;
    /**
     * Current pull state, one of NONE, PULL, RELEASE or REFRESHING; only touch handling and
     * setNoneState change it.
     */
    private int mState = NONE;

    private final int PULL = 1;
    private final int RELEASE = 2;
    private final int REFRESHING = 3;

    private View mHeader = null;
    private int mHeaderHeight = 0;
    /**
     * Updated by onScroll; 0 means the header row is the first visible item.
     */
    private int mFirstVisibleItem = -1;
    private int mStartY = 0;
    private boolean mIsPullFromTop = false;

    private Context mContext = null;
    /**
     * Set only when the context implements IRefreshInterface; otherwise a release updates the
     * header but calls nothing.
     */
    private IRefreshInterface iRefresh = null;

    public interface IRefreshInterface {
        public void onRefresh();
    }

    public PullRefreshListView(Context context) {
        super(context);
        mContext = context;
        initView(context);
    }

    public PullRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView(context);
    }

    public PullRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PullRefreshListView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        mContext = context;
        initView(context);
    }

    // 初始化view
    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        mHeader = inflater.inflate(R.layout.pull_refresh_list_view_header, null);
        // The header is not attached yet, so it is measured by hand to learn its height; a top
        // padding of minus that height then puts it fully above the list.
        measureView(mHeader);
        mHeaderHeight = mHeader.getMeasuredHeight();
        topPadding(-mHeaderHeight);

        this.addHeaderView(mHeader);
        this.setOnScrollListener(this);

        if (context instanceof IRefreshInterface) {
            iRefresh = (IRefreshInterface) context;
        }
    }

    // 设置内部view到mHeader顶距离
    private void topPadding(int topPadding) {
        mHeader.setPadding(mHeader.getPaddingLeft(), topPadding, mHeader.getPaddingRight(), mHeader.getPaddingBottom());
        mHeader.invalidate();
    }

    // 测量view
    private void measureView(View view) {
        ViewGroup.LayoutParams p = view.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }

        // Width is measured against a zero, unspecified parent spec; height is exact when the
        // layout params give a positive size, and otherwise unspecified so that the content
        // decides it.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int height = p.height;
        int childHeightSpec = 0;
        if (height > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        view.measure(childWidthSpec, childHeightSpec);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mFirstVisibleItem = firstVisibleItem;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The pull start is only recorded when the header row is the first visible item,
                // that is, when the list is at its top. A touch that starts elsewhere pulls nothing.
                mIsPullFromTop = mFirstVisibleItem == 0;
                if (mFirstVisibleItem == 0) {
                    mStartY = (int) ev.getY();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                onMove(ev);
                break;
            case MotionEvent.ACTION_UP:
                // Lifting the finger in RELEASE starts the refresh; in PULL the header goes back
                // to hidden. Other states are left as they are.
                if (mState == RELEASE) {
                    mState = REFRESHING;
                    refreshViewByState();
                    if (iRefresh != null) {
                        iRefresh.onRefresh();
                    }
                } else if (mState == PULL) {
                    mState = NONE;
                    refreshViewByState();
                }
                break;
        }

        // The event always goes on to ListView as well, so normal list scrolling still happens
        // during a pull.
        return super.onTouchEvent(ev);
    }

    private void onMove(MotionEvent ev) {
        if (!mIsPullFromTop) {
            return;
        }
        int tempY = (int) ev.getY();
        // Distance dragged since the down event. The top padding is this distance minus the header
        // height, so the header is fully shown once the drag equals its height. Example: with a
        // 100 px header, a 131 px drag gives a padding of 31 and passes the 130 px RELEASE
        // threshold.
        int space = tempY - mStartY;
        int topPadding = space - mHeaderHeight;

        switch (mState) {
            case NONE:
                // In NONE the first downward move only switches to PULL; the padding starts to
                // follow the finger on later moves.
                if (space > 0) {
                    mState = PULL;
                    refreshViewByState();
                }
                break;
            case PULL:
                topPadding(topPadding);
                // Dragging more than 30 pixels past the header height arms the refresh.
                if (space > mHeaderHeight + 30) {
                    mState = RELEASE;
                    refreshViewByState();
                }
                break;
            case RELEASE:
                topPadding(topPadding);
                if (space < mHeaderHeight + 30) {
                    mState = PULL;
                    refreshViewByState();
                } else if (space <= 0) {
                    mState = NONE;
                    refreshViewByState();
                }
                break;
        }
    }

    private void refreshViewByState() {
        // The views are looked up and the animations built on each call; anim turns the arrow 180
        // degrees over 500 ms and keeps it turned.
        TextView tipsTextview = (TextView) mHeader.findViewById(R.id.tips);
        ImageView arrow = (ImageView) mHeader.findViewById(R.id.arrow);
        ProgressBar progress = (ProgressBar) mHeader.findViewById(R.id.progress);

        RotateAnimation anim = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5F, RotateAnimation.RELATIVE_TO_SELF, 0.5F);
        anim.setDuration(500);
        anim.setFillAfter(true);

        RotateAnimation reverseAnim = new RotateAnimation(180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5F, RotateAnimation.RELATIVE_TO_SELF, 0.5F);
        reverseAnim.setDuration(500);
        reverseAnim.setFillAfter(true);

        switch (mState) {
            case NONE:
                arrow.clearAnimation();
                topPadding(-mHeaderHeight);
                break;
            case PULL:
                arrow.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                tipsTextview.setText(mContext.getString(R.string.pull_refresh_str));
                arrow.clearAnimation();
                break;
            case RELEASE:
                arrow.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                tipsTextview.setText(mContext.getString(R.string.release_refresh_str));
                arrow.clearAnimation();
                arrow.setAnimation(anim);

                break;
            case REFRESHING:
                // Top padding is set equal to the bottom padding, so the whole header stays shown
                // while refreshing.
                topPadding(mHeader.getPaddingBottom());
                arrow.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                tipsTextview.setText(mContext.getString(R.string.refreshing_str));
                arrow.clearAnimation();
                break;
        }
    }

    //将状态置为NONE
    public void setNoneState() {
        // Ends the REFRESHING state from outside; the header goes back to minus its height and is
        // hidden.
        mState = NONE;
        refreshViewByState();
    }
}
