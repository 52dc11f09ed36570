/*
 * Holds an activity and a bitmap together as two public fields.
 */
package com.dralero.weixun.common;

import android.app.Activity;
import android.graphics.Bitmap;

public class ShowWatermask {

    public Activity m_Activity;	// 窗口的变量
    public Bitmap m_bitmap;	// 保存的bitmap
}
