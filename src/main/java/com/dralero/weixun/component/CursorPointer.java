/*
 * Draws a mouse cursor bitmap over a DesktopView at a tracked position, scaled by the desktop's
 * zoom. movePoint adds relative offsets to the position, clamps it to the scaled window, records
 * whether it sits on an edge and invalidates. onDraw then places the bitmap so that its hotspot
 * sits on that point. setPointerBitmap swaps the image and hotspot and posts an update through its
 * own MyHandler, and a ReentrantLock guards the bitmap between drawing, replacement and position
 * updates. Only the constructor taking a DesktopView sets the desktop view; without it nothing is
 * drawn.
 */
package com.dralero.weixun.component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;

import com.dralero.weixun.R;
import com.dralero.weixun.common.ConstDefined;
import com.dralero.weixun.crash.CrashApplication;
import com.dralero.weixun.handler.MyHandler;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 光标绘制类
 */
public class CursorPointer extends ImageView {

    private final String TAG = getClass().getCanonicalName();

    /**
     * 触摸模式
     */
    public static final int MODEL_TOUCH = 1;

    /**
     * 鼠标模式
     */
    public static final int MODEL_POINTER = 2;

    /** 光标X坐标 */
    private float m_nCursorPointX = 0;

    /** 光标Y坐标 */
    private float m_nCursorPointY = 0;

    /** x偏移坐标 */
    private int m_nCursorHotX = 0;

    /** y偏移坐标 */
    private int m_nCursorHotY = 0;

    /** 光标图片 */
    private Bitmap m_CursorBitmap = null;
    /**
     * Held while drawing, while replacing the bitmap and while storing new coordinates, so onDraw
     * does not draw a bitmap that setPointerBitmap is recycling.
     */
    private final Lock m_CursorBitmapLock = new ReentrantLock();
    private Context m_context = null;
    private MyHandler myHandler = null;

    /** 左和右是否到边界 */
    private boolean m_isLeftOrRightBounds = true;

    /** 上和下是否到边界 */
    private boolean m_isTopOrBottomBounds = true;

    /** 虚拟桌面类*/
    private DesktopView m_desktopView = null;

    public CursorPointer(Context context) {
        super(context);
        init(context);
    }

    public CursorPointer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CursorPointer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);

    }

    public CursorPointer(Context context, DesktopView desktopView) {
        this(context);
        m_desktopView = desktopView;
    }

   /**
     * 初始化界面
     *
     * @param context
     * @return void
     */
    private void init(Context context) {
        m_context = context;
        // The default pointer is decoded at its own density and copied into a mutable ARGB_8888
        // bitmap.
        m_CursorBitmap = decodeResource(getResources(), R.drawable.pointer_original)
                .copy(Bitmap.Config.ARGB_8888, true);
        myHandler = new MyHandler();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        m_CursorBitmapLock.lock();
        if (null != m_CursorBitmap) {
            // Without a desktop view there is no scale to apply, so the lock is released and
            // nothing is drawn.
            if (null == m_desktopView) {
                m_CursorBitmapLock.unlock();
                return;
            }
            float scale = m_desktopView.getScale() / 1;
            float scaleX = m_desktopView.GetOriScaleX() * scale;
            float scaleY = m_desktopView.GetOriScaleY() * scale;
            Rect src = new Rect();
            src.left = 0;
            src.top = 0;
            src.right = m_CursorBitmap.getWidth();
            src.bottom = m_CursorBitmap.getHeight();
            // Example: point (100,50), hotspot (4,2), scaleX and scaleY both 2, 16x16 bitmap gives
            // dst left 92, top 46, right 124, bottom 78, so the hotspot lands on the point.
            RectF dst = new RectF();
            dst.left = m_nCursorPointX;
            dst.top = m_nCursorPointY;
            dst.top -= m_nCursorHotY * scaleY; // 左上位移，抵消光标原始左上点和偏移值带来的误差
            dst.left -= m_nCursorHotX * scaleX;
            dst.right = dst.left + m_CursorBitmap.getWidth() * scaleX;
            dst.bottom = dst.top + m_CursorBitmap.getHeight() * scaleY;
            canvas.drawBitmap(m_CursorBitmap, src, dst, null);
        }
        m_CursorBitmapLock.unlock();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        // Layout is skipped while CrashApplication.isBackground() reports true.
        if(CrashApplication.isBackground()){
            return;
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void layout(int left, int top, int right, int bottom) {
        super.layout(left, top, right, bottom);
    }

    private Bitmap decodeResource(Resources resources, int id) {
        TypedValue value = new TypedValue();
        resources.openRawResource(id, value);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Setting the target density to the resource's own density makes BitmapFactory decode at
        // native size with no density scaling.
        opts.inTargetDensity = value.density;
        return BitmapFactory.decodeResource(resources, id, opts);
    }

    public void setPointerBitmap(Bitmap cursorBitmap, int curHotX,
                                 int curHotY) {
        m_CursorBitmapLock.lock();
        try {
            // The old bitmap is recycled first; a null argument leaves no bitmap, so onDraw draws
            // nothing and the old hotspot is kept.
            if (m_CursorBitmap != null) {
                m_CursorBitmap.recycle();
                m_CursorBitmap = null;
            }
            if (cursorBitmap != null) {
                m_CursorBitmap = Bitmap.createBitmap(cursorBitmap);
                m_nCursorHotX = curHotX;
                m_nCursorHotY = curHotY;
                // An OPERATION_UPDATE_CURSOR_POINTER message carrying this view is sent to
                // MyHandler after the new image and hotspot are stored.
                Message message = Message.obtain();
                message.arg1 = ConstDefined.OPERATION_UPDATE_CURSOR_POINTER;
                message.obj = this;
                myHandler.sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The unlock sits after the catch, so the lock is released even when the swap throws an
        // Exception.
        m_CursorBitmapLock.unlock();
    }

    /**
     * 移动光标位置
     *
     * @param rightL_offset
     *            右左偏移值
     * @param topBottom_offset
     *            上下偏移值
     * @param leftRightBounds
     *            左右边界
     * @param topBottomBounds
     *            上下边界
     * @param handler
     *            未使用
     * @param offsetRect
     *            偏移坐标点
     * @param scale
     *            缩放比例
     */
    public void movePoint(int rightL_offset, int topBottom_offset, int leftRightBounds,
                          int topBottomBounds, int handler, RectF offsetRect, float scale) {
        // 缩放后窗口坐标上下和左右的最大值
        float offsetRight  = offsetRect.width() / scale;
        float offsetBottom = offsetRect.height() / scale;
        float movePointXResult = rightL_offset;
        float movePointYResult = topBottom_offset;
        m_isLeftOrRightBounds  = false;
        m_isTopOrBottomBounds  = false;
        // A zero-size rectangle leaves the position untouched and both edge flags false.
        if(0 == offsetRight || 0 == offsetBottom){
            return;
        }
        // 光标移动后的xy坐标
        float posX = m_nCursorPointX + movePointXResult;
        float posY = m_nCursorPointY + movePointYResult;
        // 左右，上下边界超出远端控制
        if(posX < 0){
            posX = 0;
        }
        m_CursorBitmapLock.lock();
        // Example: offsetRect 1920 wide at scale 2 gives offsetRight 960; a cursor at 950 moved by
        // +20 reaches 970 and is set to 959, while a move to -5 becomes 0.
        if(posX > offsetRight){
            posX = offsetRight - 1;
        }
        if(posY < 0){
            posY = 0;
        }
        if(posY > offsetBottom){
            posY = offsetBottom - 1;
        }
        // 设置光标坐标
        m_nCursorPointX = posX;
        m_nCursorPointY = posY;
        // Edge flags use the caller's bounds rather than the clamp limits: x at or below 1, or at
        // or above leftRightBounds - 1, counts as an edge, and y is checked the same way against
        // topBottomBounds.
        if(m_nCursorPointX <= 1){
            m_isLeftOrRightBounds = true;
        } else if(m_nCursorPointX >= (leftRightBounds - 1)){
            m_isLeftOrRightBounds  = true;
        }
        if(m_nCursorPointY <= 1){
            m_isTopOrBottomBounds = true;
        } else if(m_nCursorPointY >= (topBottomBounds - 1)){
            m_isTopOrBottomBounds = true;
        }
        m_CursorBitmapLock.unlock();
        // invalidate runs after unlocking, so the next onDraw can take the lock and draw the new
        // position.
        invalidate();
    }
    /**
     * 保留接口，无操作
     * @param islayout
     */
    public void setIsLayout(boolean islayout){

    }

    /**
     * 将当前光标重置到中心位置
     *
     * @param leftRightBounds
     *            右左边界
     * @param topBottomBounds
     *            上下边界
     * @return void
     */
    public void resetPointXY(int leftRightBounds, int topBottomBounds) {
        int centerX = leftRightBounds;
        int centerY = topBottomBounds;
        Log.e(TAG, String.format("cursor point reset point xy (%d %d)", centerX, centerY));
        // Integer division halves the bounds, so 1919 by 1079 resets to (959, 539); the edge flags
        // are left as they are.
        m_nCursorPointX = centerX / 2;
        m_nCursorPointY = centerY / 2;
    }

    /**
     * 获取当前光标X坐标
     *
     * @return int
     */
    public int getCurX() {
        // The fractional position is truncated toward zero.
        return (int) m_nCursorPointX;
    }

    /**
     * 获取当前光标Y坐标
     *
     * @return int
     */
    public int getCurY() {
        return (int) m_nCursorPointY;
    }
    /**
     * 获取左右位置是否在边界
     *
     * @return boolean
     */
    public boolean getM_isLeftOrRightBounds() {
        return m_isLeftOrRightBounds;
    }

    /**
     * 获取上下位置是否在边界
     *
     * @return boolean
     */
    public boolean getM_isTopOrBottomBounds() {
        return m_isTopOrBottomBounds;
    }
}
