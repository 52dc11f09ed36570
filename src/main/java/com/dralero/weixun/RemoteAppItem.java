/*
 * Builds the list entry for one remote application window: a thumbnail, a title and a close button
 * backed by a RemoteAppInfo. Construction inflates the layout and wires clicks to the main
 * activity, which either closes or shows the app. IvyDesktopList's selection drives both the red
 * highlight and, through PlatformInterface, restoring or minimizing the remote window;
 * RemoteAppInfo's mini flag prevents repeated calls. updateRemoteAppInfo applies title, icon and
 * minimized-state changes for action codes 0 to 3, recycling replaced bitmaps.
 */
package com.dralero.weixun;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralero.weixun.bean.RemoteAppInfo;
import com.dralero.weixun.log.MyLog;
import com.dralero.weixun.nativemethod.PlatformInterface;

/**
 * 远程应用桌面的视图
 */

public class RemoteAppItem extends IvyDesktopItem {
    private final String TAG = RemoteAppItem.class.getCanonicalName();
    /**
     * These codes must match the action values that callers pass through
     * IvyDesktopList.updateRemoteAppInfo.
     */
    private final int ACTION_UPDATE_TITLE = 0;
    private final int ACTION_UPDATE_BIGICON = 1;
    private final int ACTION_UPDATE_SMALLICON = 2;
    private final int ACTION_UPDATE_ISMINI = 3;
    private RemoteAppInfo mRemoteAppInfo = null;
    /**
     * A self reference for the image click listener, where this would name the listener itself.
     */
    private RemoteAppItem mRemoteAppItem = null;

    @SuppressWarnings("unused")
    private RemoteAppItem(){}
    /**
     * Sets the inherited desktop and context fields; the public constructor chains here first.
     */
    private RemoteAppItem(DesktopViewFragment desktopView, Context context){
        mDesktopView = desktopView;
        mContext = context;
    }

    public RemoteAppItem(DesktopViewFragment desktopView, Context context,RemoteAppInfo remoteAppInfo) {
        this(desktopView,context);
        mIsRemoteApp = true;
        mRemoteAppInfo = remoteAppInfo;
        mRemoteAppItem = this;
        // initView reads mRemoteAppInfo, so it has to run after that field is assigned.
        initView();
    }

    private void initView() {
        mRootView = View.inflate(mContext, R.layout.desktopview_item, null);
        if (mRootView != null) {
            mCloseImg = (ImageView) mRootView.findViewById(R.id.close);
            mImageView = (ImageView) mRootView.findViewById(R.id.desktopview);
            mTextView = (TextView) mRootView.findViewById(R.id.desktopname);
            if (mCloseImg != null) {
                mCloseImg.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // Swaps the close icon between pressed and released images. Returning
                        // false leaves the event unconsumed, so the click listener below still
                        // fires.
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                mCloseImg.setImageDrawable(mContext.getResources()
                                        .getDrawable(R.drawable.close2));
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                mCloseImg.setImageDrawable(mContext.getResources()
                                        .getDrawable(R.drawable.close));
                                break;
                            default:
                                break;
                        }
                        return false;
                    }
                });

                mCloseImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks act only when the context is IvyMainAvtivity and a desktop is
                        // set; otherwise they are ignored.
                        if (mContext != null && mContext instanceof IvyMainAvtivity) {
                            IvyMainAvtivity mainAvtivity = (IvyMainAvtivity) mContext;
                            if (mDesktopView != null) {
                                mainAvtivity.closeRemoteApp(false, mRemoteAppInfo, mDesktopView);
                            }
                        }
                    }
                });
            }
            if (mTextView != null && mRemoteAppInfo != null) {
                // Uses the title when it is non-empty, otherwise the app id when that is
                // non-empty, otherwise the literal 未知应用.
                String strTitle = mRemoteAppInfo.getTitle() != null && !mRemoteAppInfo.getTitle().isEmpty() ?
                        mRemoteAppInfo.getTitle() : (mRemoteAppInfo.getAppId() != null && !mRemoteAppInfo.getAppId().isEmpty() ?
                        mRemoteAppInfo.getAppId() : "未知应用");
                mTextView.setText(strTitle);
            }
            // Thumbnail order is an existing display bitmap, then the big icon, then the small
            // icon, then the launcher icon. A scaled icon copy is stored back as the display
            // bitmap so later builds reuse it.
            if (mImageView != null) {
                if (mRemoteAppInfo != null) {
                    //如果找到了远程应用界面的缩略图，则用其显示即可。
                    if (mRemoteAppInfo.getDisplayBmp() != null) {
                        mImageView.setImageBitmap(mRemoteAppInfo.getDisplayBmp());
                    } else if (mRemoteAppInfo.getBigIconBmp() != null) {
                        Matrix matrix = new Matrix();
                        // Scales by 3 in both directions with filtering, so a 32 by 32 icon
                        // becomes 96 by 96.
                        matrix.postScale(3, 3); //长和宽放大缩小的比例
                        mRemoteAppInfo.setDisplayBmp(Bitmap.createBitmap(mRemoteAppInfo.getBigIconBmp(), 0, 0, mRemoteAppInfo.getBigIconBmp().getWidth()
                                , mRemoteAppInfo.getBigIconBmp().getHeight(), matrix, true));
                        mImageView.setImageBitmap(mRemoteAppInfo.getDisplayBmp());
                    } else if (mRemoteAppInfo.getSmallIconBmp() != null) {
                        Matrix matrix = new Matrix();
                        matrix.postScale(3, 3); //长和宽放大缩小的比例
                        mRemoteAppInfo.setDisplayBmp(Bitmap.createBitmap(mRemoteAppInfo.getSmallIconBmp(), 0, 0, mRemoteAppInfo.getSmallIconBmp().getWidth()
                                , mRemoteAppInfo.getSmallIconBmp().getHeight(), matrix, true));
                        mImageView.setImageBitmap(mRemoteAppInfo.getDisplayBmp());
                    } else {
                        mImageView.setImageResource(R.drawable.ic_launcher);
                    }
                }
                // The listener is set even when mRemoteAppInfo is null, and it always hands this
                // item to showRemoteApp.
                mImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mContext != null && mContext instanceof IvyMainAvtivity) {
                            IvyMainAvtivity mainAvtivity = (IvyMainAvtivity) mContext;
                            mainAvtivity.showRemoteApp(mDesktopView,mRemoteAppItem);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void setSelected(boolean bSelect) {
        // The highlight always follows bSelect, but the window is touched only when the info has
        // an instance and a window id. The mini flag is flipped before each platform call, so
        // selecting twice calls showRemoteApp once, and deselecting twice calls miniRemoteApp
        // once.
        mIsSlected = bSelect;
        if (mRootView != null) {
            mRootView.setBackgroundColor(mIsSlected ? Color.RED : Color.TRANSPARENT);
        }
        //选中时显示远程应用的界面，否则最小化
        if(mRemoteAppInfo != null && mRemoteAppInfo.getIvyInstance() != null
                && mRemoteAppInfo.getWindowsId() != null){
            if (mIsSlected ) {
                //恢复显示最小化的远程应用
                if(mRemoteAppInfo.getIsMini()){
                    mRemoteAppInfo.setIsMini(false);
                    PlatformInterface.showRemoteApp(mRemoteAppInfo.getIvyInstance(), mRemoteAppInfo.getWindowsId());
                }
            }else{
                //最小化远程应用的界面
                if(!mRemoteAppInfo.getIsMini()){
                    mRemoteAppInfo.setIsMini(true);
                    PlatformInterface.miniRemoteApp(mRemoteAppInfo.getIvyInstance(),mRemoteAppInfo.getWindowsId());
                }
            }
        }
    }

    /**
     * 更新远程应用桌面的相关窗口或应用界面信息
     * @param action 具体的操作动作。
     *               如ACTION_UPDATE_TITLE 更新远程应用的标题
     * @param obj    操作动作对应的参数
     * @return void
     * @title updateRemoteAppInfo
     * @description  更新远程应用桌面的相关窗口或应用界面信息
     */
    public void updateRemoteAppInfo(int action,Object obj){
            // A null value is ignored for every action, and unknown action codes do nothing.
            if(obj == null){return;}
            switch (action){
                case ACTION_UPDATE_TITLE:{
                    if (obj instanceof String) {
                        String strTitle = (String) obj;
                        if (mRemoteAppInfo != null) {
                            // The stored title takes even an empty string, but the label changes
                            // only for a non-empty one.
                            mRemoteAppInfo.setTitle(strTitle);
                        }
                        if(!strTitle.isEmpty() && mTextView != null){
                            mTextView.setText(strTitle);
                        }
                    }
                }
                break;
                case ACTION_UPDATE_BIGICON:{
                    if(obj instanceof Bitmap){
                        Bitmap bitmap = (Bitmap) obj;
                        if(mRemoteAppInfo != null ){
                            if(mRemoteAppInfo.getBigIconBmp() != null){
                                // The previous big icon is recycled before replacement, so the
                                // stored bitmap now belongs to this info. The display bitmap is
                                // rebuilt at three times size only when the image view exists.
                                mRemoteAppInfo.getBigIconBmp().recycle();
                            }
                            mRemoteAppInfo.setBigIconBmp(bitmap);
                            if(mImageView != null){
                                if( mRemoteAppInfo.getDisplayBmp() != null){
                                    mRemoteAppInfo.getDisplayBmp().recycle();
                                }
                                Matrix matrix = new Matrix();
                                matrix.postScale(3, 3); //长和宽放大缩小的比例
                                mRemoteAppInfo.setDisplayBmp(Bitmap.createBitmap(mRemoteAppInfo.getBigIconBmp(), 0, 0, mRemoteAppInfo.getBigIconBmp().getWidth()
                                        , mRemoteAppInfo.getBigIconBmp().getHeight(), matrix, true));
                                mImageView.setImageBitmap(mRemoteAppInfo.getDisplayBmp());
                            }
                        }
                    }
                }
                break;
                case ACTION_UPDATE_SMALLICON:{
                        if(obj instanceof Bitmap){
                            Bitmap bitmap = (Bitmap) obj;
                            if(mRemoteAppInfo != null ){
                                if(mRemoteAppInfo.getSmallIconBmp() != null){
                                    mRemoteAppInfo.getSmallIconBmp().recycle();
                                }
                            // A small icon is only stored; the displayed image is not rebuilt from
                            // it here.
                            mRemoteAppInfo.setSmallIconBmp(bitmap);
                            }
                        }
                }
                break;
                case ACTION_UPDATE_ISMINI:{
                        if( obj instanceof String){
                            String strIsMini = (String) obj;
                            if(mRemoteAppInfo != null ){
                                try {
                                    // Boolean.valueOf gives true only for "true", ignoring case,
                                    // and false for anything else. Only the flag changes, which
                                    // decides whether the next setSelected calls the platform.
                                    mRemoteAppInfo.setIsMini(Boolean.valueOf(strIsMini));
                                }catch (Exception e){
                                    MyLog.e(TAG, "ACTION_UPDATE_ISMINI Error.", e);
                                    mRemoteAppInfo.setIsMini(false);
                                }
                            }
                        }
                }
                break;
                default:
                    break;
            }
    }

    public RemoteAppInfo getRemoteAppInfo() {
        return mRemoteAppInfo;
    }
}
