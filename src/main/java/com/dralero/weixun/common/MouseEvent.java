package com.dralero.weixun.common;

import android.view.MotionEvent;

/**
 * Maps an Android MotionEvent action plus its button value to the XCS input codes below.
 */
public class MouseEvent {
	public static final int XCS_INPUT_PEN					= 128;	// 触屏笔
	public static final int XCS_INPUT_TOUCH 				= 129; 	// 触屏
	public static final int XCS_INPUT_MOUSE_MOVE_MODE_CHANGE = 130; // 模式切换
	public static final int XCS_INPUT_MOUSE_MOVE 		 	= 3;	// 相对移动
	public static final int XCS_INPUT_MOUSE_LEFT_PRESS 		= 6;	// 左键按下
	public static final int XCS_INPUT_MOUSE_LEFT_RELEASE	= 7;	// 左键松开
	public static final int XCS_INPUT_MOUSE_RIGHT_PRESS 	= 8;	// 右键按下
	public static final int XCS_INPUT_MOUSE_RIGHT_RELEASE   = 9;	// 右键松开
	public static final int XCS_INPUT_MOUSE_MIDDLE_PRESS 	= 10;	// 中间按下
	public static final int XCS_INPUT_MOUSE_MIDDLE_RELEASE  = 11;	// 中间松开
	public static final int XCS_INPUT_MOUSE_X1_PRESS    	= 12;	// X1按下
	public static final int XCS_INPUT_MOUSE_X1_RELEASE  	= 13;	// X1松开
	public static final int XCS_INPUT_MOUSE_X2_PRESS 		= 14;	// X2按下
	public static final int XCS_INPUT_MOUSE_X2_RELEASE  	= 15;	// X2松开
	public static final int XCS_INPUT_MOUSE_WHEEL_POSITIVE  = 4;	// 向前转
	public static final int XCS_INPUT_MOUSE_WHEEL_NEGATIVE  = 5;	// 向后转
	public static final int XCS_INPUT_CHAR				    = 131;  // 输入
	public static final int XCS_INPUT_END_INPUT			    = 132;  // 输入结束
	
	// 事件转换
	public static int eventConvert(int type, int keycode){
		// Any action not handled below is returned unchanged as its MotionEvent value.
		int event = type;
		
		switch (type) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN: {
			// keycode is compared against single button constants. A value of 0, as from a plain
			// touch, or several buttons held together falls to the default and counts as the left
			// button.
			switch (keycode) {
			case MotionEvent.BUTTON_PRIMARY:
				event = MouseEvent.XCS_INPUT_MOUSE_LEFT_PRESS;
				break;
			case MotionEvent.BUTTON_SECONDARY:
				event = MouseEvent.XCS_INPUT_MOUSE_RIGHT_PRESS;
				break;
			case MotionEvent.BUTTON_TERTIARY:
				event = MouseEvent.XCS_INPUT_MOUSE_MIDDLE_PRESS;
				break;
			default:
				event = MouseEvent.XCS_INPUT_MOUSE_LEFT_PRESS;
				break;
			}
		}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			switch (keycode) {
			case MotionEvent.BUTTON_PRIMARY:
				event = MouseEvent.XCS_INPUT_MOUSE_LEFT_RELEASE;
				break;
			case MotionEvent.BUTTON_SECONDARY:
				event = MouseEvent.XCS_INPUT_MOUSE_RIGHT_RELEASE;
				break;
			case MotionEvent.BUTTON_TERTIARY:
				event = MouseEvent.XCS_INPUT_MOUSE_MIDDLE_RELEASE;
				break;
			default:
				event = MouseEvent.XCS_INPUT_MOUSE_LEFT_RELEASE;
				break;
			}
			break;
		case MotionEvent.ACTION_SCROLL:
			// For a scroll, keycode is the vertical scroll value: as in DesktopView, a negative one
			// turns back and any other (a button value too) turns forward.
			event = keycode < 0 ? MouseEvent.XCS_INPUT_MOUSE_WHEEL_NEGATIVE : MouseEvent.XCS_INPUT_MOUSE_WHEEL_POSITIVE;
			break;
		case MotionEvent.ACTION_HOVER_MOVE:
		case MotionEvent.ACTION_MOVE:
			// Hover and drag both map to relative move. No coordinates are carried by this
			// conversion.
			event = MouseEvent.XCS_INPUT_MOUSE_MOVE;
			break;
		default:
			break;
		}
		
		return event;
	}
}
