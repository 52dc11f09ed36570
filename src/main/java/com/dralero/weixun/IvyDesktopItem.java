/*
 * Builds a desktop tile view bound to one DesktopViewFragment, showing the fragment's title and
 * image with a close button. Clicking the image or the close button forwards the fragment to the
 * hosting IvyMainAvtivity, which shows or disconnects it. UpdataImage reloads the thumbnail from
 * the fragment, setSelected marks the tile with a background colour, and Check tells whether a
 * tile belongs to a given fragment by comparing references.
 */
package com.dralero.weixun;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;

class IvyDesktopItem implements Cloneable, Serializable {

    private static final long serialVersionUID = 1092728411915470272L;
    protected Context mContext = null;
    protected DesktopViewFragment mDesktopView = null;
    protected View mRootView=null;
    protected TextView mTextView = null;
    protected ImageView mImageView = null;
    protected ImageView mCloseImg = null;
    protected boolean mIsSlected = false;
    protected boolean mIsRemoteApp = false;

    /**
     * With this constructor every view stays null, so GetDesktopItem returns null, and UpdataImage
     * and setSelected update no view.
     */
    protected IvyDesktopItem(){}
    public IvyDesktopItem(DesktopViewFragment desktopView, Context context) {
        mDesktopView = desktopView;
        mContext = context;
        mIsRemoteApp = false;
        // initView reads the title and image from mDesktopView, so both fields must be set before
        // it is called.
        initView();
    }

    public View GetDesktopItem(){
        return mRootView;
    }

    private void initView() {

        // Inflated with no parent, so the caller must attach the view returned by GetDesktopItem.
        mRootView = View.inflate(mContext,R.layout.desktopview_item,null);
        if (mRootView != null) {
            mTextView = (TextView) mRootView.findViewById(R.id.desktopname);
            mImageView = (ImageView) mRootView.findViewById(R.id.desktopview);
            mCloseImg = (ImageView) mRootView.findViewById(R.id.close);
        }

        if (mTextView != null) {
            mTextView.setText(mDesktopView.GetDesktopTitle());
        }

        if (mCloseImg != null) {
            // Swaps between the pressed and normal close icons; returning false lets the touch go
            // on to the click listener set below.
            mCloseImg.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            mCloseImg.setImageDrawable(mCloseImg.getResources().getDrawable(R.drawable.close2));
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            mCloseImg.setImageDrawable(mCloseImg.getResources().getDrawable(R.drawable.close));
                            break;
                    }
                    return false;
                }
            });
            mCloseImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	if(mContext != null){
	                    // Clicks do something only when the context is an IvyMainAvtivity; for any
	                    // other context they are ignored.
	                    if (mContext instanceof IvyMainAvtivity) {
	                        ((IvyMainAvtivity)mContext).DisconnectDesktop(mDesktopView);
	                    }
                	} 
                }
            });
        }
        
        if (mImageView != null) {
            Bitmap bm=mDesktopView.GetDesktopImage();
            // A null bitmap leaves whatever image the layout already shows.
            if(bm != null){
                // 位图仍由 ImageView 显示，不能回收
                mImageView.setImageBitmap(bm);
            }

            mImageView.setClickable(true);
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	if(mContext != null){
	                    if (mContext instanceof IvyMainAvtivity) {
	                        ((IvyMainAvtivity)mContext).ShowDesktop(mDesktopView);
	                    }
                	}
                }
            });
        }
        
        
    }

    public boolean isRemoteApp() {
        return mIsRemoteApp ;
    }

    /**
     * Compares by reference, so the result is true only for the exact fragment instance this tile
     * was built with.
     */
    public boolean Check(DesktopViewFragment desktopView){
        return desktopView == mDesktopView;
    }
    public void UpdataImage(){
        // Reloads the fragment's current bitmap the same way initView does, and skips the update
        // when that bitmap is null.
        if (mImageView != null){
            Bitmap bm = mDesktopView.GetDesktopImage();
            if(bm != null){
            	mImageView.setImageBitmap(bm);
            }
        }
    }
    public void setSelected(boolean isSelected) {
        mIsSlected = isSelected;

        if (mRootView != null) {
            // Red when selected and transparent otherwise; the flag is stored even when there is
            // no root view.
            mRootView.setBackgroundColor(isSelected ? Color.RED : Color.TRANSPARENT);
        }
    }
    public boolean isSelected(){
        return mIsSlected;
    }

    @Override
    protected Object clone() {
        IvyDesktopItem item = null;
        try {
            // Because the class implements Cloneable, super.clone does not throw here; the copy is
            // shallow and shares its views, context and fragment with the original.
            item = (IvyDesktopItem) super.clone();
        } catch (CloneNotSupportedException e){
            e.printStackTrace();
        }
        return item;
    }
   
}
