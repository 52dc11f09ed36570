/*
 * Plain value object for one remote application entry: the two Long ids, app id, class name,
 * title, flags telling whether small and big icons exist, the icon and display bitmaps, and the
 * mIsMini flag. Identity for equals and hashCode rests only on the window id and the instance id.
 * The same entry can therefore be matched in hash-based collections even when its title or bitmaps
 * differ.
 */
package com.dralero.weixun.bean;

import android.graphics.Bitmap;

public class RemoteAppInfo {
	private Long mIvyInstance = null;
	private Long mWindowsId = null;
	private String mAppId = null;
	private String mClassName = null;
	private String mTitle = null;
	private boolean mHasSmallIcon = false;
	private boolean mHasBigIcon = false;
	private Bitmap mSmallIconBmp = null;
	private Bitmap mBigIconBmp = null;
	private Bitmap mDisplayBmp = null;
	private boolean mIsMini = false;
	
	public RemoteAppInfo(){
		
	}

	/**
	 * Stores each argument as given, bitmaps included, without validation; the no-argument
	 * constructor above leaves ids, strings and bitmaps null and flags false.
	 */
	public RemoteAppInfo(Long mIvyInstance, Long mWindowsId, String mAppId,
			String mClassName, String mTitle, boolean mHasSmallIcon,
			boolean mHasBigIcon, Bitmap mSmallIconBmp, Bitmap mBigIconBmp,
			Bitmap mDisplayBmp, boolean mIsMini) {
		this.mIvyInstance = mIvyInstance;
		this.mWindowsId = mWindowsId;
		this.mAppId = mAppId;
		this.mClassName = mClassName;
		this.mTitle = mTitle;
		this.mHasSmallIcon = mHasSmallIcon;
		this.mHasBigIcon = mHasBigIcon;
		this.mSmallIconBmp = mSmallIconBmp;
		this.mBigIconBmp = mBigIconBmp;
		this.mDisplayBmp = mDisplayBmp;
		this.mIsMini = mIsMini;
	}

	public Long getIvyInstance() {
		return mIvyInstance;
	}

	public void setIvyInstance(Long mIvyInstance) {
		this.mIvyInstance = mIvyInstance;
	}

	public Long getWindowsId() {
		return mWindowsId;
	}

	public void setWindowsId(Long mWindowsId) {
		this.mWindowsId = mWindowsId;
	}

	public String getAppId() {
		return mAppId;
	}

	public void setAppId(String mAppId) {
		this.mAppId = mAppId;
	}

	public String getClassName() {
		return mClassName;
	}

	public void setClassName(String mClassName) {
		this.mClassName = mClassName;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public boolean getHasSmallIcon() {
		return mHasSmallIcon;
	}

	public void setHasSmallIcon(boolean mHasSmallIcon) {
		this.mHasSmallIcon = mHasSmallIcon;
	}

	public boolean getHasBigIcon() {
		return mHasBigIcon;
	}

	public void setHasBigIcon(boolean mHasBigIcon) {
		this.mHasBigIcon = mHasBigIcon;
	}

	public Bitmap getSmallIconBmp() {
		return mSmallIconBmp;
	}

	public void setSmallIconBmp(Bitmap mSmallIconBmp) {
		this.mSmallIconBmp = mSmallIconBmp;
	}

	public Bitmap getBigIconBmp() {
		return mBigIconBmp;
	}

	public void setBigIconBmp(Bitmap mBigIconBmp) {
		this.mBigIconBmp = mBigIconBmp;
	}

	public Bitmap getDisplayBmp() {
		return mDisplayBmp;
	}

	public void setDisplayBmp(Bitmap mDisplayBmp) {
		this.mDisplayBmp = mDisplayBmp;
	}

	public boolean getIsMini() {
		return mIsMini;
	}

	public void setIsMini(boolean mIsMini) {
		this.mIsMini = mIsMini;
	}

	@Override
	public String toString() {
		// Includes every field, bitmaps in their string form.
		return "RemoteAppInfo [mIvyInstance=" + mIvyInstance + ", mWindowsId="
				+ mWindowsId + ", mAppId=" + mAppId + ", mClassName="
				+ mClassName + ", mTitle=" + mTitle + ", mHasSmallIcon="
				+ mHasSmallIcon + ", mHasBigIcon=" + mHasBigIcon
				+ ", mSmallIconBmp=" + mSmallIconBmp + ", mBigIconBmp="
				+ mBigIconBmp + ", mDisplayBmp=" + mDisplayBmp + ", mIsMini="
				+ mIsMini + "]";
	}

	/**
	 * True only when this object's window id and instance id are both non-null and equal, by
	 * Long.equals, to the other object's; all other fields are ignored. If either id is null on
	 * this side the result is false, whatever the other object holds.
	 */
	@Override
	public boolean equals(Object o) {
		if (null == o || !(o instanceof RemoteAppInfo)) {
			return false;
		}

		RemoteAppInfo info = (RemoteAppInfo) o;

		if (null != mWindowsId && mWindowsId.equals(info.getWindowsId())) {
			if (null != mIvyInstance && mIvyInstance.equals(info.getIvyInstance())) {
				return true;
			}
			else{
				return false;
			}

		} else {
			return false;
		}
	}

	/**
	 * Combines the same two ids equals uses, so equal objects hash alike; a null id counts as 0.
	 * Example: window id 2 and instance 5 give 31 * 2 + 5 = 67.
	 */
	@Override
	public int hashCode() {
		return 31 * (null == mWindowsId ? 0 : mWindowsId.hashCode())
				+ (null == mIvyInstance ? 0 : mIvyInstance.hashCode());
	}
}
