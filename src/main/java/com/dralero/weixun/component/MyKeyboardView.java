/*
 * Stretches a KeyboardView's keys to fill the view's width whenever its size changes.
 * resizeKeyboard uses reflection to reach the private rows of the current Keyboard and each row's
 * key list. It rescales each key's width and x position so the row's keys and gaps span w, and
 * records w as the keyboard's total width. It then clears the view's drawing buffer so the next
 * draw uses the new geometry. Any reflection failure is logged and ends the resize.
 */
package com.dralero.weixun.component;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import com.dralero.weixun.log.MyLog;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class MyKeyboardView extends KeyboardView {

	private final String TAG = MyKeyboardView.class.getCanonicalName();

	public MyKeyboardView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public MyKeyboardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Each size change resizes the current keyboard to the new view width w.
		resizeKeyboard(w);
	}

	/**
	 * 按视图宽度重新设置按键的宽度和位置
	 * 
	 * @param w
	 */
	public void resizeKeyboard(int w) {
		Keyboard kb = getKeyboard();
		if (kb == null) {
			return;
		}
		
		// Skips the work when the keyboard already reports width w, which happens after an earlier
		// call set mTotalWidth to w, so keys are not scaled twice.
		if ((kb.getMinWidth() != 0) && (kb.getMinWidth() == w)) {
			return;
		}

		try {
			Field field;
			// 获取键盘上所有的行的集合
			field = kb.getClass().getDeclaredField("rows");
			// getDeclaredField throws NoSuchFieldException rather than returning null, so a
			// missing field ends in the catch blocks below.
			if (field == null) {
				return;
			}
			field.setAccessible(true);
			ArrayList<Keyboard.Row> rows = (ArrayList<Keyboard.Row>) field.get(kb);
			final int rowsize = rows.size();
			int maxW = 0;// 保存各行中最宽行的按键总宽
			int lastGap = 0;// 保存各行中最宽行的边距总宽
			for (int i = 0; i < rowsize; i++) {
				// 获取每行，下面需要使用每行所有的键
				Keyboard.Row row = rows.get(i);
				Field key_field = null;
				// 获取该键盘每行上的所有按键的集合
				key_field = row.getClass().getDeclaredField("mKeys");
				if (null == key_field) {
					continue;
				}
				key_field.setAccessible(true);
				ArrayList<Keyboard.Key> keys = (ArrayList<Keyboard.Key>) key_field.get(row);
				int currRowW = 0, currRowGap = 0, firstGap = 0;// 存储当前行的属性
				final int csize = keys.size();
				// 循环获取该行中的每个按键
				for (int j = 0; j < csize; j++) {
					Keyboard.Key key = keys.get(j);
					if (j == 0)
						firstGap = key.gap;
					// 当遍历到该行的最后一个按键时，
					// 把第一个按键的边距当作最后一个按键的边距计入
					if (j == csize - 1) {
						// The last key adds the first key's gap instead of its own, giving the row
						// a trailing margin equal to its leading one; for gaps 10, 5, 5 the row
						// total is 10 + 5 + 10 = 25.
						currRowGap += firstGap;
					} else {
						currRowGap += key.gap;
					}
					currRowW += key.width;
				}
				// The scale below uses the keys' real total; only the widest-row record is clamped.
				int keysW = currRowW;
				// 按键宽度之和超出屏幕宽度时，截为屏幕宽度
				if (w != 0 && (currRowW) > w) {
					currRowW = w;
				}
				if ((currRowW + currRowGap) != 0) {
					// 如果本行宽度+附加宽度 >= 已知最宽行的【宽度+附加宽度】，则记录为当前行的
					if (maxW + lastGap <= (currRowW + currRowGap)) {
						maxW = currRowW;
						lastGap = currRowGap;
					}
					// 按比例缩放本行按键宽度
					float rate = ((float) (w - currRowGap) / keysW);
					int x = 0;
					// 重新设置每个按键的宽度和左边距离
					for (int j = 0; j < csize; j++) {
						Keyboard.Key key = keys.get(j);
						key.width = (int) (key.width * rate);
						// Keys are laid out left to right, each starting one gap after the
						// previous key's right edge.
						key.x = x + key.gap;
						x = key.x + key.width;
					}
				}
			}
			// 设置该键盘的 [总宽度] 属性
			field = kb.getClass().getDeclaredField("mTotalWidth");
			if (null != field) {
				field.setAccessible(true);
				// Setting mTotalWidth to w makes the early-return check above match on the next
				// call with the same width.
				field.set(kb, w);
			}
			
			// 清空绘制缓存，使键盘按新尺寸重绘
			Class<?> clazz = Class.forName("android.inputmethodservice.KeyboardView");
			field = clazz.getDeclaredField("mBuffer");
			if (null != field) {
				field.setAccessible(true);
				// Clearing the cached drawing buffer makes the view rebuild it at the new size on
				// its next draw.
				field.set(this, null);
			}
		} catch (ClassNotFoundException e) {
			MyLog.e(TAG, e.toString());
		} catch (NoSuchFieldException e) {
			MyLog.e(TAG, e.toString());
		} catch (SecurityException e) {
			MyLog.e(TAG, e.toString());
		} catch (IllegalArgumentException e) {
			MyLog.e(TAG, e.toString());
		} catch (IllegalAccessException e) {
			MyLog.e(TAG, e.toString());
		} catch (Exception e) {
			MyLog.e(TAG, e.toString());
		}
	}

}
