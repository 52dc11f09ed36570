/*
 * Watches global layout on the activity's decor view and compares the window's visible frame
 * height with a stored baseline. A drop of more than 400 px reports the keyboard as shown, and a
 * rise of more than 400 px reports it as hidden, each with the size of the change. The baseline
 * and isKeyBoardHide are static, so they are shared by every instance. setListener is the public
 * way to create an instance and attach a callback.
 */
package com.dralero.weixun.component;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.dralero.weixun.DesktopViewFragment;
import com.dralero.weixun.IvyMainAvtivity;

/**
 * Reports soft keyboard show and hide from changes in visible window height, only while the
 * current fragment is a DesktopViewFragment. Another activity has no such fragment and gets no reports.
 */
public class SoftKeyBoardListener {
    private static String TAG = SoftKeyBoardListener.class.getCanonicalName();
    /**
     * Baseline visible height; 0 means none has been recorded.
     */
    private static int mRootViewVisibleHeight = 0;
    private View mRootView = null;
    private OnSoftKeyBoardChangeListener mOnSoftKeyBoardChangeListener = null;
    private IvyMainAvtivity mIvyMainActivity = null;
    /**
     * Set back to true whenever another fragment is current, so returning to the desktop fragment
     * takes a fresh baseline.
     */
    private boolean mIsFirst = true;
    /**
     * Set to true after keyBoardShow and to false after keyBoardHide; while it is true the
     * baseline is not re-captured on the first layout.
     */
    static boolean isKeyBoardHide = false;
    public interface OnSoftKeyBoardChangeListener{
        void keyBoardShow(int height);
        void keyBoardHide(int height);
    }

    public SoftKeyBoardListener(Activity activity) {
        if(activity != null)
        {
            if(activity instanceof IvyMainAvtivity)
            {
                this.mIvyMainActivity = (IvyMainAvtivity)activity;
            }
        }
        mRootView = activity.getWindow().getDecorView(); 
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {  
            @Override
            public void onGlobalLayout() {
                if(mIvyMainActivity != null && mIvyMainActivity.getCurFragment() != null
                        && mIvyMainActivity.getCurFragment() instanceof DesktopViewFragment)
            	{
                    Rect r = new Rect();
                    mRootView.getWindowVisibleDisplayFrame(r);

                    int visibleHeight = r.height();


                    // The first layout records a baseline without reporting, unless isKeyBoardHide
                    // is true. In that case the comparison runs against the current baseline:
                    // after resetRootViewVisibleHeight, a visible height of 1800 reports
                    // keyBoardHide(1800).
                    if((mRootViewVisibleHeight == 0 || mIsFirst == true) && isKeyBoardHide == false){
                        mIsFirst = false;
                        mRootViewVisibleHeight = visibleHeight;
                        return;
                    }else{
                        if(mRootViewVisibleHeight == visibleHeight) {
                            return;
                        }
                    }

                    // Example: a baseline of 2200 and a visible height of 1300 report
                    // keyBoardShow(900) and move the baseline to 1300. Changes of 400 or less
                    // leave the baseline unchanged.
                    if(mRootViewVisibleHeight - visibleHeight > 400){
                        if(null != mOnSoftKeyBoardChangeListener){
                            mOnSoftKeyBoardChangeListener.keyBoardShow(mRootViewVisibleHeight - visibleHeight);
                            isKeyBoardHide = true;
                        }
                        // The baseline moves even when no callback is set, but the flag changes
                        // only when one is.
                        mRootViewVisibleHeight = visibleHeight; 
                        return;
                    }else if(visibleHeight - mRootViewVisibleHeight > 400){
                        if(null != mOnSoftKeyBoardChangeListener){
                            mOnSoftKeyBoardChangeListener.keyBoardHide(visibleHeight - mRootViewVisibleHeight);
                            isKeyBoardHide = false;
                        }
                        mRootViewVisibleHeight = visibleHeight;
                        return;
                    }       
            	}else{
                    mIsFirst = true;
                }
            }
        });  
    }

    private void setOnSoftKeyBoardChangeListener(OnSoftKeyBoardChangeListener listener){
        mOnSoftKeyBoardChangeListener = listener;  
    }

    public static void setListener(Activity activity, OnSoftKeyBoardChangeListener listener){
        new SoftKeyBoardListener(activity).setOnSoftKeyBoardChangeListener(listener);
    }
    
    /**
     * Clears the baseline and sets isKeyBoardHide, so the next layout compares against zero
     * instead of capturing a new baseline.
     */
    public static void resetRootViewVisibleHeight(){
        mRootViewVisibleHeight = 0;
        isKeyBoardHide = true;
    }
}
