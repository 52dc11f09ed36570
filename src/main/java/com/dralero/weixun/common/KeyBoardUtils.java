/*
 * Drives an in-app KeyboardView with three swappable layouts (full, numeric and a second numeric
 * one) or, depending on the saved setting, the system soft keyboard, and turns taps into key-down
 * and key-up events for the hosting IvyMainAvtivity. The constructor finds the views in the
 * Activity's layout and registers itself as the tap listener. The keyboards are built lazily on
 * the first custom show or by resetKeyboard, and SaveKeys must run again after every layout swap
 * so the cached Key fields point at the keys now on screen. onRelease is the single entry point
 * for taps: it swaps layouts, runs the Shift one-shot and caps state machine and the Ctrl, Alt and
 * Win toggles, and hands events to KeyDown and KeyUp, which post each one to the shared executor.
 * Modifier flags persist between taps until the next ordinary key, a hide or a switch to the
 * numeric layout clears them.
 */
package com.dralero.weixun.common;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.Keyboard.Key;
import android.inputmethodservice.KeyboardView;
import android.inputmethodservice.KeyboardView.OnKeyboardActionListener;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.dralero.weixun.DesktopViewFragment;
import com.dralero.weixun.IvyMainAvtivity;
import com.dralero.weixun.R;
import com.dralero.weixun.bean.GlobalSetting;
import com.dralero.weixun.component.DesktopView;
import com.dralero.weixun.crash.CrashApplication;
import com.dralero.weixun.log.MyLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * 键盘类
 * 
 */
public class KeyBoardUtils implements OnKeyboardActionListener
{
	private static final String TAG = KeyBoardUtils.class.getCanonicalName();

	public final static int KEY_CAPS_LOCK = 1;
	public final static int KEY_SHIFT = 2;
	public final static int KEY_CTRL = 3;
	public final static int KEY_ALT = 4;
	public final static int ACTION_DOWN = 0;
	public final static int ACTION_UP = 1;

	// 键盘主题
	public static final int DARK_THEME = 1;
	public static final int LIGHT_THEME = 2;

	/**
	 * Records the theme last applied, so darkKeyboardTheme and lightKeyboardTheme only restyle the
	 * view when the requested theme differs from this value.
	 */
	private int m_CurTheme = DARK_THEME;

	private KeyboardView m_MainKeyboardView = null;
	// 主界面键盘
	private Keyboard m_MainKeyboard = null;
	// 数字小键盘
	private Keyboard m_NumKeybaord = null;
	// 更多小键盘
	private Keyboard m_MoreNumKeyboard = null;
	// 键盘所在布局
	private LinearLayout m_KeyboardLayout = null;
	/**
	 * Same object as m_Context, cast once so the key-event tasks can test whether it is an
	 * IvyMainAvtivity.
	 */
	private Activity activity = null;
	// 键盘切换动画
	private TranslateAnimation m_AppearAnimation = null;
	private TranslateAnimation m_DisappearAnimation = null;

	private Context m_Context = null;
	// shift键是否按下
	private boolean m_isShiftPress = false;

	// shift键是否长按
	private boolean m_isShiftHold = false;

	// shift 键按下时的时间戳
	private long m_lShiftDownTime = 0;

	// ctrl键是否按下
	private boolean m_isCtrlPress = false;

	// alt键是否按下
	private boolean m_isAltPress = false;

	// win是否按下
	private boolean m_isWinPress = false;

	private int m_curOrientation = Configuration.ORIENTATION_PORTRAIT;
	// 震动器
	private Vibrator m_vibrator = null;
	// 声效提供
	private SoundPool m_SoundPool = null;

	/**
	 * Sound id returned by SoundPool.load and passed to play on every tap; stays -1 only if no
	 * context was supplied.
	 */
	private int m_nMusic = -1;

	// 虚拟键盘事件管理
	private KeyboardEvent m_keyboardEvent = null;

	// 线程池
	private ExecutorService m_executorService = null;

	private InputMethodManager m_inputMethodManager = null;

	//系统键盘的高度
	private int m_systemKeyboardHeight = 0;

	/**
	 * Special keys captured by SaveKeys from whichever keyboard is attached. onRelease matches
	 * them by their first code, and ChangeKeyChar matches them by identity. SaveKeys never clears
	 * these fields, so a key absent from the current layout keeps the reference from the last
	 * layout that had it.
	 */
	private Key m_ShiftKey = null;
	private Key m_NumKeyBoardKey = null;
	private Key m_EnterKey = null;
	private Key m_BackspaceKey = null;
	private Key m_SpaceKey = null;
	private Key m_WinKey = null;
	private Key m_CtrlKey = null;
	private Key m_AltKey = null;
	private Key m_TabKey = null;
	private Key m_ThreeKey = null;
	private Key m_EscKey = null;
	private Key m_MoreNumKey = null;
	private Key m_FullKeyboardKey = null;

	//是否是首次加载 自定义 键盘
	private boolean mIsCustomKeyboardFirstShow = true;

	// A-Z按键
	private Key m_A = null;
	private Key m_B = null;
	private Key m_C = null;
	private Key m_D = null;
	private Key m_E = null;
	private Key m_F = null;
	private Key m_G = null;
	private Key m_H = null;
	private Key m_I = null;
	private Key m_J = null;
	private Key m_K = null;
	private Key m_L = null;
	private Key m_M = null;
	private Key m_N = null;
	private Key m_O = null;
	private Key m_P = null;
	private Key m_Q = null;
	private Key m_R = null;
	private Key m_S = null;
	private Key m_T = null;
	private Key m_U = null;
	private Key m_V = null;
	private Key m_W = null;
	private Key m_X = null;
	private Key m_Y = null;
	private Key m_Z = null;

	// 1-0按键
	private Key m_1 = null;
	private Key m_2 = null;
	private Key m_3 = null;
	private Key m_4 = null;
	private Key m_5 = null;
	private Key m_6 = null;
	private Key m_7 = null;
	private Key m_8 = null;
	private Key m_9 = null;
	private Key m_0 = null;

	// F1-F12
	private Key m_F1 = null;
	private Key m_F2 = null;
	private Key m_F3 = null;
	private Key m_F4 = null;
	private Key m_F5 = null;
	private Key m_F6 = null;
	private Key m_F7 = null;
	private Key m_F8 = null;
	private Key m_F9 = null;
	private Key m_F10 = null;
	private Key m_F11 = null;
	private Key m_F12 = null;

	// -
	private Key m_MINUS = null;
	// /
	private Key m_SLASH = null;
	// :
	private Key m_SEMICOLON_SHIFT = null;
	// ;
	private Key m_SEMICOLON = null;
	// (
	private Key m_9_SHIFT = null;
	// )
	private Key m_0_SHIFT = null;
	// $
	private Key m_4_SHIFT = null;
	// &
	private Key m_7_SHIFT = null;
	// @
	private Key m_2_SHIFT = null;
	// "
	private Key m_APOSTROPHE_SHIFT = null;
	// .
	private Key m_PERIOD = null;
	// ,
	private Key m_COMMA = null;
	// ?
	private Key m_SLASH_SHIFT = null;
	// !
	private Key m_1_SHIFT = null;
	// '
	private Key m_APOSTROPHE = null;
	// [
	private Key m_LEFT_BRACKET = null;
	// ]
	private Key m_Right_BRACKET = null;
	// {
	private Key m_LEFT_BRACKET_SHIFT = null;
	// }
	private Key m_RIGHT_BRACKET_SHIFT = null;
	// `
	private Key m_GRAVE = null;
	// #
	private Key m_3_SHIFT = null;
	// %
	private Key m_5_SHIFT = null;
	// ^
	private Key m_6_SHIFT = null;
	// *
	private Key m_8_SHIFT = null;
	// _
	private Key m_MINUS_SHIFT = null;
	// \
	private Key m_BACKSLASH = null;
	// |
	private Key m_BACKSLASH_SHIFT = null;
	// ~
	private Key m_GRAVE_SHIFT = null;
	// <
	private Key m_COMMA_SHIFT = null;
	// >
	private Key m_PERIOD_SHIFT = null;
	// +
	private Key m_EQUALS_SHIFT = null;
	// =
	private Key m_EQUALS = null;

	/**
	 * 构造方法
	 * 
	 * @param context
	 * @param theme
	 *            键盘主题
	 * @param curOrientation
	 *            当前界面方向,Configuration.ORIENTATION_LANDSCAPE横屏
	 */
	public KeyBoardUtils(Context context, int theme, int curOrientation)
	{
		// The two-argument constructor runs first, so the views and the theme are already set when
		// the orientation is stored.
		this(context, theme);
		m_curOrientation = curOrientation;

	}

	public KeyBoardUtils(Context context, int theme)
	{
		this(context);
		// Because m_CurTheme starts as DARK_THEME, passing DARK_THEME here leaves the view's
		// styling unchanged and only redraws it; LIGHT_THEME restyles it.
		switchKeyboardTheme(theme);
	}

	public KeyBoardUtils(Context context)
	{
		m_Context = context;
		m_inputMethodManager = (InputMethodManager) m_Context.getSystemService(Context.INPUT_METHOD_SERVICE);
		m_executorService = CrashApplication.getExecutorService();
		m_keyboardEvent = KeyboardEvent.getInstance();
		m_keyboardEvent.initVirtualKeyboard(m_Context);

		// Slides the layout up from one full own height below its resting place; the disappear
		// animation below does the reverse. Both last 200 ms.
		m_AppearAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		m_AppearAnimation.setDuration(200);

		m_DisappearAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
			0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
		m_DisappearAnimation.setDuration(200);

		if (m_Context != null)
		{
			// The context must be an Activity whose content already holds keyboard_layout and
			// keyboard_view, because both views are looked up and used immediately.
			activity = (Activity) m_Context;

			m_vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

			m_KeyboardLayout = (LinearLayout) activity.findViewById(R.id.keyboard_layout);
			m_MainKeyboardView = (KeyboardView) activity.findViewById(R.id.keyboard_view);
			m_MainKeyboardView.setEnabled(true);
			m_MainKeyboardView.setPreviewEnabled(true);
			m_MainKeyboardView.setOnKeyboardActionListener(this);
			m_KeyboardLayout.setBackgroundColor(Color.TRANSPARENT);
			// 设置透明度为0.5
			m_KeyboardLayout.setAlpha(0.5f);
			// Allows up to 10 simultaneous streams on the system audio stream; the tock sound is
			// loaded once here and replayed by PlayClickSound.
			m_SoundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
			m_nMusic = m_SoundPool.load(m_Context, R.raw.tock, 1);

			MyLog.e("keyboard","load sound "+m_nMusic);
		}
	}

	/**
	 * Stores the key in the digit field that matches its upper-cased label and returns true; any
	 * other label returns false so SaveKeys can try the next matcher.
	 */
	private boolean SaveNumKeys(Key key)
	{
		switch (key.label.toString().toUpperCase())
		{
			case "1":
				m_1 = key;
				return true;
			case "2":
				m_2 = key;
				return true;
			case "3":
				m_3 = key;
				return true;
			case "4":
				m_4 = key;
				return true;
			case "5":
				m_5 = key;
				return true;
			case "6":
				m_6 = key;
				return true;
			case "7":
				m_7 = key;
				return true;
			case "8":
				m_8 = key;
				return true;
			case "9":
				m_9 = key;
				return true;
			case "0":
				m_0 = key;
				return true;
			default:
				return false;
		}
	}

	/**
	 * Labels are upper-cased before matching, so a key still shows the right letter after
	 * ChangeKeyChar(false) has lower-cased it; for example "q" maps to m_Q.
	 */
	private boolean SaveCharKeys(Key key)
	{
		switch (key.label.toString().toUpperCase())
		{
			case "A":
				m_A = key;
				return true;
			case "B":
				m_B = key;
				return true;
			case "C":
				m_C = key;
				return true;
			case "D":
				m_D = key;
				return true;
			case "E":
				m_E = key;
				return true;
			case "F":
				m_F = key;
				return true;
			case "G":
				m_G = key;
				return true;
			case "H":
				m_H = key;
				return true;
			case "I":
				m_I = key;
				return true;
			case "J":
				m_J = key;
				return true;
			case "K":
				m_K = key;
				return true;
			case "L":
				m_L = key;
				return true;
			case "M":
				m_M = key;
				return true;
			case "N":
				m_N = key;
				return true;
			case "O":
				m_O = key;
				return true;
			case "P":
				m_P = key;
				return true;
			case "Q":
				m_Q = key;
				return true;
			case "R":
				m_R = key;
				return true;
			case "S":
				m_S = key;
				return true;
			case "T":
				m_T = key;
				return true;
			case "U":
				m_U = key;
				return true;
			case "V":
				m_V = key;
				return true;
			case "W":
				m_W = key;
				return true;
			case "X":
				m_X = key;
				return true;
			case "Y":
				m_Y = key;
				return true;
			case "Z":
				m_Z = key;
				return true;
			default:
				return false;
		}
	}

	/**
	 * Each symbol is stored under the field of the key that yields it on a US layout, with or
	 * without Shift; for example "(" goes to m_9_SHIFT.
	 */
	private boolean SaveSymKeys(Key key)
	{
		switch (key.label.toString().toUpperCase())
		{
			case "-":
				m_MINUS = key;
				return true;

			case "/":
				m_SLASH = key;
				return true;
			case ":":
				m_SEMICOLON_SHIFT = key;
				return true;
			case ";":
				m_SEMICOLON = key;
				return true;
			case "(":
				m_9_SHIFT = key;
				return true;
			case ")":
				m_0_SHIFT = key;
				return true;
			case "$":
				m_4_SHIFT = key;
				return true;
			case "&":
				m_7_SHIFT = key;
				return true;
			case "@":
				m_2_SHIFT = key;
				return true;
			case "\"":
				m_APOSTROPHE_SHIFT = key;
				return true;
			case ".":
				m_PERIOD = key;
				return true;
			case ",":
				m_COMMA = key;
				return true;
			case "?":
				m_SLASH_SHIFT = key;
				return true;
			case "!":
				m_1_SHIFT = key;
				return true;
			case "'":
				m_APOSTROPHE = key;
				return true;
			case "[":
				m_LEFT_BRACKET = key;
				return true;
			case "]":
				m_Right_BRACKET = key;
				return true;
			case "{":
				m_LEFT_BRACKET_SHIFT = key;
				return true;
			case "}":
				m_RIGHT_BRACKET_SHIFT = key;
				return true;
			case "`":
				m_GRAVE = key;
				return true;
			case "#":
				m_3_SHIFT = key;
				return true;
			case "%":
				m_5_SHIFT = key;
				return true;
			case "^":
				m_6_SHIFT = key;
				return true;
			case "*":
				m_8_SHIFT = key;
				return true;
			case "_":
				m_MINUS_SHIFT = key;
				return true;
			case "\\":
				m_BACKSLASH = key;
				return true;
			case "|":
				m_BACKSLASH_SHIFT = key;
				return true;
			case "~":
				m_GRAVE_SHIFT = key;
				return true;
			case "<":
				m_COMMA_SHIFT = key;
				return true;
			case ">":
				m_PERIOD_SHIFT = key;
				return true;
			case "+":
				m_EQUALS_SHIFT = key;
				return true;
			case "=":
				m_EQUALS = key;
				return true;
			default:
				return false;
		}
	}

	/**
	 * Upper-casing also keeps function keys matchable after ChangeKeyChar has turned "F10" into
	 * "f10".
	 */
	private boolean SaveFkeys(Key key)
	{
		switch (key.label.toString().toUpperCase())
		{
			case "F1":
				m_F1 = key;
				return true;
			case "F2":
				m_F2 = key;
				return true;
			case "F3":
				m_F3 = key;
				return true;
			case "F4":
				m_F4 = key;
				return true;
			case "F5":
				m_F5 = key;
				return true;
			case "F6":
				m_F6 = key;
				return true;
			case "F7":
				m_F7 = key;
				return true;
			case "F8":
				m_F8 = key;
				return true;
			case "F9":
				m_F9 = key;
				return true;
			case "F10":
				m_F10 = key;
				return true;
			case "F11":
				m_F11 = key;
				return true;
			case "F12":
				m_F12 = key;
				return true;
			default:
				return false;
		}
	}

	/**
	 * Rebuilds the cached key fields from the keyboard now attached to the view, and must follow
	 * every setKeyboard call so onRelease compares taps against keys that are on screen.
	 */
	private void SaveKeys()
	{
		if (m_MainKeyboardView != null)
		{
			for (Key key : m_MainKeyboardView.getKeyboard().getKeys())
			{
				// The first code is turned into text because the reference codes are kept as
				// string resources; a code of -5, for example, becomes "-5".
				String keyCode = "";
				keyCode += key.codes[0];

				//进行特殊 键判断
				if (keyCode.equals(m_Context.getString(R.string.KEY_LEFT_SHIFT)))
				{
					m_ShiftKey = key;
				} else if (keyCode.equals(m_Context.getString(R.string.KEY_DEL)))
				{
					m_BackspaceKey = key;
				} else if (keyCode.equals(m_Context.getString(R.string.KEY_ENTER)))
				{
					m_EnterKey = key;
				} else if (keyCode.equals(m_Context.getString(R.string.KEY_SPACE)))
				{
					m_SpaceKey = key;
				} else if (keyCode.equals(m_Context.getString(R.string.KEY_NUM_KEYBOARD)))
				{
					m_NumKeyBoardKey = key;
				}

				//判断其余 键
				if (keyCode.equals(m_Context.getString(R.string.KEY_ESC)))
				{
					m_EscKey = key;
				} else if (keyCode.equals(m_Context.getString(R.string.KEY_WINDOWS)))
				{
					m_WinKey = key;
				} else if (keyCode.equals(m_Context.getString(R.string.KEY_LEFT_CTRL)))
				{
					m_CtrlKey = key;
				} else if (keyCode.equals(m_Context.getString(R.string.KEY_LEFT_ALT)))
				{
					m_AltKey = key;
				} else if (keyCode.equals(m_Context.getString(R.string.KEY_TAB)))
				{
					m_TabKey = key;
				} else if (keyCode.equals(m_Context.getString(R.string.KEY_THREE_KEYS)))
				{
					m_ThreeKey = key;
				} else if (keyCode.equals(m_Context.getString(R.string.KEY_FULL_KEYBOARD)))
				{
					m_FullKeyboardKey = key;
				} else if (keyCode.equals(m_Context.getString(R.string.KEY_MORE_NUM_KEYBOARD)))
				{
					m_MoreNumKey = key;
				} else
				{
					// The matchers are tried in order (letters, digits, F keys, symbols) and the
					// first one that recognizes the label stores the key; labels none of them
					// knows are only logged.
					if (SaveCharKeys(key))
					{
					} else if (SaveNumKeys(key))
					{

					} else if (SaveFkeys(key))
					{

					} else if (SaveSymKeys(key))
					{

					} else
					{
						MyLog.e("keyboard", "not handle key " + key.label);
					}
				}
			}
		}
	}

	/**
	 * 改变键盘按键state
	 * 
	 * @param keyboard
	 * @param shiftOn
	 * @param capsLock
	 */
	private void setPressedState(Keyboard keyboard, boolean shiftOn, boolean capsLock)
	{
		if (keyboard != null)
		{
			List<Key> keys = keyboard.getKeys();
			for (Key key : keys)
			{
				String keyCode = "";
				keyCode += key.codes[0];

				if (keyCode.equals(m_Context.getString(R.string.KEY_LEFT_SHIFT))
					|| keyCode.equals(m_Context.getString(R.string.KEY_RIGHT_SHIFT)))
				{
					if (shiftOn)
					{
						key.onPressed();
					}
				} else if (keyCode.equals(m_Context.getString(R.string.KEY_CAPS_LOCK)))
				{
					if (capsLock)
					{
						key.onPressed();
					}
				}

			}
		}
	}

	/**
	 * 显示键盘的Layout
	 */
	public void showKeyboard(boolean animated, boolean useSystemKeyboard)
	{
		// Key type 2 is the custom keyboard and 1 the system one. The custom path is also taken
		// whenever the caller forbids the system keyboard, whatever the saved setting.
		GlobalSetting globalSetting = GlobalSetting.getInstance(m_Context);

		// 键盘类型: 2 自定义键盘, 1 系统键盘
		if (globalSetting.getKeyboardType() == ConstDefined.KEYBOARD_TYPE_CUSTOM || !useSystemKeyboard)
		{
			if (mIsCustomKeyboardFirstShow)
			{
				mIsCustomKeyboardFirstShow = false;
				initKeyboard();
			}

			// The theme is read from settings on every show, so a change made in settings takes
			// effect the next time the keyboard opens.
			switchKeyboardTheme(globalSetting.getCurKeyboardTheme());

			// Skipped when already visible, so a repeated call neither restarts the animation nor
			// forces a new layout pass.
			if (m_KeyboardLayout.getVisibility() != View.VISIBLE)
			{
				if (animated)
				{
					m_KeyboardLayout.startAnimation(m_AppearAnimation);
				}

				m_KeyboardLayout.setVisibility(View.VISIBLE);
				m_MainKeyboardView.requestLayout();
				m_KeyboardLayout.requestLayout();
			}
		} else if (globalSetting.getKeyboardType() == ConstDefined.KEYBOARD_TYPE_SYSTEM)
		{
			// The system keyboard is only requested when the current fragment is a
			// DesktopViewFragment, and it is forced onto that fragment's DesktopView; in any other
			// case nothing is shown.
			if (m_Context instanceof com.dralero.weixun.IvyMainAvtivity)
			{
				com.dralero.weixun.IvyMainAvtivity ivyMain = (com.dralero.weixun.IvyMainAvtivity) m_Context;
				Fragment fragment = ivyMain.getCurFragment();

				if (fragment != null && fragment instanceof DesktopViewFragment)
				{
					DesktopView view = ((DesktopViewFragment) fragment).getDesktopView();
					m_inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
				}
			}
		}
	}

	/**
	 * 隐藏键盘
	 */
	public void hideKeyboard(boolean animated, boolean useSystemKeyboard)
	{
		GlobalSetting globalSetting = GlobalSetting.getInstance(m_Context);

		if (globalSetting.getKeyboardType() == ConstDefined.KEYBOARD_TYPE_CUSTOM || !useSystemKeyboard)
		{
			if (m_KeyboardLayout.getVisibility() == View.VISIBLE)
			{
				if (animated)
				{
					m_KeyboardLayout.startAnimation(m_DisappearAnimation);
				}

				m_KeyboardLayout.setVisibility(View.GONE);

				// Before hiding, any held Shift, Ctrl, Alt or Win is released, which also sends
				// their key-up events. The full layout is then reattached and the key fields
				// recaptured, so the next show starts clean on the full keyboard.
				ReleaseAllPressedKey();
				m_MainKeyboardView.setKeyboard(m_MainKeyboard);
				m_MainKeyboardView.invalidateAllKeys();
				SaveKeys();
			}
		} else if (globalSetting.getKeyboardType() == ConstDefined.KEYBOARD_TYPE_SYSTEM)
		{
			// Hiding the system keyboard goes through the decor view's window token, so it works
			// without knowing which view currently has focus.
			m_inputMethodManager.hideSoftInputFromWindow(((Activity) m_Context).getWindow().getDecorView()
				.getWindowToken(), 0);
		}
	}

	private int getKeyboardVisibility()
	{
		return m_KeyboardLayout.getVisibility();
	}

	/**
	 * 释放按键
	 * 
	 * @param keyCodes
	 * @param keyboard
	 */
	private void setKeyOnReleaseState(List<String> keyCodes, Keyboard keyboard)
	{
		if (keyboard != null && keyCodes != null && (keyCodes.size() != 0))
		{
			List<Key> keys = keyboard.getKeys();
			for (Key key : keys)
			{
				String keyCode = "";
				keyCode += key.codes[0];
				if (keyCodes.contains(keyCode))
				{
					key.onReleased(false);
				}
			}
		}
	}

	/**
	 * 设置键盘主题
	 * 
	 * @param theme
	 */
	public void switchKeyboardTheme(int theme)
	{
		// Any unknown theme value falls back to the dark theme; the redraw at the end runs in
		// every case, even when the theme was already applied.
		switch (theme)
		{
			case DARK_THEME:

				darkKeyboardTheme();
				break;

			case LIGHT_THEME:

				lightKeyboardTheme();
				break;

			default:
				darkKeyboardTheme();
				break;
		}
		m_MainKeyboardView.invalidateAllKeys();
	}

	/**
	 * 获取键盘高度
	 * 
	 * @return
	 */
	public int getKeyboardHeight()
	{
		// The result depends on getCurKeyboardType rather than directly on the settings, so the
		// system height is only returned when the desktop view supports direct IME input.
		int keyboardType = getCurKeyboardType();

		if (keyboardType == ConstDefined.KEYBOARD_TYPE_CUSTOM)
		{
			// A height of 0 means the layout has not been laid out yet, for instance while it is
			// GONE; measuring with UNSPECIFIED specs then yields its natural height, which
			// getMeasuredHeight returns.
			if (m_KeyboardLayout.getHeight() == 0)
			{
				int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				m_KeyboardLayout.measure(w, h);
			}
			return m_KeyboardLayout.getMeasuredHeight();
		} else if (keyboardType == ConstDefined.KEYBOARD_TYPE_SYSTEM)
		{
			return m_systemKeyboardHeight;
		}
		// Reached only when IME input is supported and the saved type is neither custom nor
		// system.
		return 0;
	}

	private void darkKeyboardTheme()
	{
		if (m_CurTheme != DARK_THEME)
		{
			try
			{
				m_KeyboardLayout.setBackgroundResource(R.color.black);
				m_MainKeyboardView.setBackgroundResource(R.color.black);

				// KeyboardView has no public setter for key background or text color, so the
				// private fields are written by reflection. If a field name is absent the loop
				// simply sets nothing, and m_CurTheme is still updated.
				for (Field f : Class.forName("android.inputmethodservice.KeyboardView").getDeclaredFields())
				{
					if (f.getName().equals("mKeyBackground"))
					{
						f.setAccessible(true);
						f.set(m_MainKeyboardView, m_Context.getResources().getDrawable(R.drawable.dark_key_selector));
					} else if (f.getName().equals("mKeyTextColor"))
					{
						f.setAccessible(true);
						f.set(m_MainKeyboardView, Color.WHITE);
					}
				}
				// Only set after the reflective writes succeed; any caught exception leaves the
				// old value, so the next call tries to restyle again.
				m_CurTheme = DARK_THEME;
			} catch (ClassNotFoundException e)
			{
				e.printStackTrace();
			} catch (IllegalAccessException e)
			{
				e.printStackTrace();
			} catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			} catch (Resources.NotFoundException e)
			{
				e.printStackTrace();
			}
		}
	}

	private void lightKeyboardTheme()
	{
		if (m_CurTheme != LIGHT_THEME)
		{
			try
			{
				m_KeyboardLayout.setBackgroundResource(R.color.light_key_color);
				m_MainKeyboardView.setBackgroundResource(R.color.light_key_color);

				for (Field f : Class.forName("android.inputmethodservice.KeyboardView").getDeclaredFields())
				{
					if (f.getName().equals("mKeyBackground"))
					{
						f.setAccessible(true);
						f.set(m_MainKeyboardView, m_Context.getResources().getDrawable(R.drawable.light_key_selector));
					} else if (f.getName().equals("mKeyTextColor"))
					{
						f.setAccessible(true);
						f.set(m_MainKeyboardView, Color.BLACK);
					}
				}
				m_CurTheme = LIGHT_THEME;
			} catch (ClassNotFoundException e)
			{
				e.printStackTrace();
			} catch (IllegalAccessException e)
			{
				e.printStackTrace();
			} catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			} catch (Resources.NotFoundException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing unless Ctrl is flagged as pressed; otherwise it clears the flag, draws the key
	 * released and sends Ctrl up. The Alt and Win versions below follow the same pattern.
	 */
	private void ReleaseCtrlKey()
	{
		if (m_isCtrlPress)
		{
			m_isCtrlPress = false;
			m_CtrlKey.onReleased(true);
			KeyUp(m_CtrlKey);
		}
	}

	private void ReleaseAltKey()
	{
		if (m_isAltPress)
		{
			m_isAltPress = false;
			m_AltKey.onReleased(true);
			KeyUp(m_AltKey);
		}
	}

	private void ReleaseWinKey()
	{
		if (m_isWinPress)
		{
			m_isWinPress = false;
			m_WinKey.onReleased(true);
			KeyUp(m_WinKey);
		}
	}

	/**
	 * The Shift release here sends no Shift events, because Shift is only ever sent as a down and
	 * up pair around another key.
	 */
	private void ReleaseAllPressedKey()
	{
		if (m_isShiftPress)
		{
			m_isShiftPress = false;
			m_isShiftHold = false;
			m_ShiftKey.label = "Shift";
			m_ShiftKey.onReleased(true);
			ChangeKeyChar(false);
		}

		ReleaseCtrlKey();
		ReleaseAltKey();
		ReleaseWinKey();
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes)
	{
	}

	@Override
	public void onPress(int primaryCode)
	{
	}

	@Override
	public void onRelease(int keyCode)
	{
		// Everything happens on release, since onKey and onPress are empty. The click sound plays
		// for every key before any branch is taken.
		PlayClickSound();
		MyLog.e("Keyboard", "keycode" + keyCode);
		// Layout keys are checked before modifiers. The three-key combo and the numeric layout
		// drop every held modifier first; the full and more-number layouts keep them.
		if (m_ThreeKey != null && (m_ThreeKey.codes[0] == keyCode))
		{
			ReleaseAllPressedKey();
			Send3Key();
		} else if (m_FullKeyboardKey != null && (m_FullKeyboardKey.codes[0] == keyCode))
		{
			m_MainKeyboardView.setKeyboard(m_MainKeyboard);

			m_MainKeyboardView.invalidateAllKeys();
			SaveKeys();
		} else if (m_MoreNumKey != null && (m_MoreNumKey.codes[0] == keyCode))
		{
			m_MainKeyboardView.setKeyboard(m_MoreNumKeyboard);
			m_MainKeyboardView.invalidateAllKeys();
			SaveKeys();
		} else if (m_NumKeyBoardKey != null && (m_NumKeyBoardKey.codes[0] == keyCode))
		{
			ReleaseAllPressedKey();
			m_MainKeyboardView.setKeyboard(m_NumKeybaord);
			m_MainKeyboardView.invalidateAllKeys();
			SaveKeys();
		} else if (m_ShiftKey != null && (m_ShiftKey.codes[0] == keyCode))
		{
			// 处理双击
			if (m_isShiftHold)
			{
				m_isShiftHold = false;
				m_isShiftPress = false;
			} else if (m_isShiftPress)
			{
				// 检查是否为双击
				long lCurTime = System.currentTimeMillis();

				MyLog.e("keyboard", "cur " + lCurTime + " last " + m_lShiftDownTime);

				if (lCurTime - m_lShiftDownTime < 300)
				{// 小于300ms认为是双击
					m_isShiftHold = true;
				} else
				{
					m_isShiftPress = false;
				}

			} else
			{
				// 开始
				m_isShiftPress = true;
				m_lShiftDownTime = System.currentTimeMillis();

			}

			MyLog.e("keyboard", "shift key down " + m_isShiftPress + " hold " + m_isShiftHold);

			if (m_isShiftPress)
			{
				if (m_isShiftHold)
				{
					MyLog.e("keyboard", "change shift");
					// Caps lock only changes the label; the letters are already upper case from
					// the first tap.
					m_ShiftKey.label = "SHIFT";
				} else
				{
					m_ShiftKey.label = "Shift";
					m_ShiftKey.onPressed();
					// 单击变为大写
					ChangeKeyChar(true);
				}
			} else
			{
				// 抬起改变shift状态
				MyLog.e("keyboard", "release shift");
				m_ShiftKey.label = "Shift";
				m_ShiftKey.onReleased(true);
				ChangeKeyChar(false);
				// Leaving Shift sends a Shift down and up pair even though no Shift down was sent
				// when it was switched on.
				KeyDown(m_ShiftKey);
				KeyUp(m_ShiftKey);
			}

			// ctrl
		} else if (m_CtrlKey != null && (m_CtrlKey.codes[0] == keyCode))
		{
			// Ctrl, Alt and Win are toggles: the first tap sends key-down and draws the key
			// pressed; the second sends key-up. They are also released automatically after the
			// next ordinary key.
			m_isCtrlPress = !m_isCtrlPress;

			if (m_isCtrlPress)
			{
				m_CtrlKey.onPressed();
				KeyDown(m_CtrlKey);
			} else
			{
				KeyUp(m_CtrlKey);
				m_CtrlKey.onReleased(true);
			}

		} else if (m_AltKey != null && (m_AltKey.codes[0] == keyCode))
		{
			m_isAltPress = !m_isAltPress;

			if (m_isAltPress)
			{
				KeyDown(m_AltKey);
				m_AltKey.onPressed();

			} else
			{
				KeyUp(m_AltKey);
				m_AltKey.onReleased(true);
			}
		} else if (m_WinKey != null && (m_WinKey.codes[0] == keyCode))
		{
			m_isWinPress = !m_isWinPress;

			if (m_isWinPress)
			{
				KeyDown(m_WinKey);
				m_WinKey.onPressed();

			} else
			{
				KeyUp(m_WinKey);
				m_WinKey.onReleased(true);
			}
		} else if (((keyCode >= 97) && (keyCode <= 122))
			|| (m_SpaceKey != null && (m_SpaceKey.codes[0] == keyCode))
			|| (m_EnterKey != null && (m_EnterKey.codes[0] == keyCode))
			|| (m_BackspaceKey != null && (m_BackspaceKey.codes[0] == keyCode))
			|| (m_EscKey != null && (m_EscKey.codes[0] == keyCode))
			|| (m_TabKey != null & (m_TabKey.codes[0] == keyCode)))
		{
			MyLog.e("keyboard", "main keyboard " + keyCode);

			boolean isOrginalShift = m_isShiftPress;
			// A one-shot Shift is consumed here; a held Shift (caps) stays on, but both wrap the
			// key in Shift events.
			if (!m_isShiftHold && isOrginalShift)
			{
				m_isShiftPress = false;
				m_ShiftKey.onReleased(true);
				ChangeKeyChar(false);
			}
			// 发送按键
			if (isOrginalShift)
			{
				KeyDown(m_ShiftKey);
			}

			KeyDown(keyCode);
			KeyUp(keyCode);

			if (isOrginalShift)
			{
				KeyUp(m_ShiftKey);
			}

			// 删除ctrl，win ,alt
			boolean isCancelSpecilKey = m_isAltPress | m_isWinPress | m_isCtrlPress;

			ReleaseAltKey();
			ReleaseCtrlKey();
			ReleaseWinKey();

			if (isCancelSpecilKey)
			{
				m_MainKeyboardView.invalidateAllKeys();
			}
		} else if ((keyCode >= 48 && keyCode <= 57) || (keyCode >= -22 && keyCode <= -11)
			|| (keyCode >= 44 && keyCode <= 47) || keyCode == 92 || keyCode == 91 || keyCode == 93 || keyCode == 96
			|| keyCode == 59 || keyCode == 39 || keyCode == 61)
		{
			MyLog.e("keyboard", "num key code " + keyCode);
			KeyDown(keyCode);
			KeyUp(keyCode);

		} else
		{
			// Every remaining code is sent wrapped in a Shift down and up pair, whatever the
			// current Shift state.
			MyLog.e("keyboard", "shift key code " + keyCode);
			KeyDown(m_ShiftKey);
			KeyDown(keyCode);
			KeyUp(keyCode);
			KeyUp(m_ShiftKey);

		}
	}

	@Override
	public void onText(CharSequence text)
	{
	}

	@Override
	public void swipeLeft()
	{
	}

	@Override
	public void swipeRight()
	{
	}

	@Override
	public void swipeDown()
	{
	}

	@Override
	public void swipeUp()
	{
	}

	/**
	 * Rewrites the labels of every key on the attached keyboard except the cached special keys,
	 * then redraws; labels with no case, such as digits or symbols, stay as they are.
	 */
	private void ChangeKeyChar(boolean isUpper)
	{
		List<Key> keys = m_MainKeyboardView.getKeyboard().getKeys();
		for (Key key : keys)
		{
			if (key == m_EnterKey || key == m_NumKeyBoardKey || key == m_BackspaceKey || key == m_ShiftKey
				|| key == m_SpaceKey || key == m_EscKey || key == m_WinKey || key == m_CtrlKey || key == m_AltKey
				|| key == m_TabKey || key == m_ThreeKey)
			{
				continue;
			}
			if (isUpper)
			{
				key.label = key.label.toString().toUpperCase();
			} else
			{
				key.label = key.label.toString().toLowerCase();
			}
		}

		MyLog.e("keyboard", "invalid all keys \r\n");
		m_MainKeyboardView.invalidateAllKeys();
	}

	/**
	 * Each event becomes a task on the shared executor and reaches the activity only if it is an
	 * IvyMainAvtivity; the Key overloads send the key's first code, the int overloads send the
	 * code as given.
	 */
	private void KeyDown(final Key k)
	{

		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				if (activity instanceof IvyMainAvtivity)
				{

					IvyMainAvtivity ivyAct = (IvyMainAvtivity) activity;
					ivyAct.virtualKeyboardKeyDown(k.codes[0]);
				}
			}
		};

		m_executorService.execute(r);
	}

	private void KeyDown(final int keyCode)
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				if (activity instanceof IvyMainAvtivity)
				{

					IvyMainAvtivity ivyAct = (IvyMainAvtivity) activity;

					ivyAct.virtualKeyboardKeyDown(keyCode);
				}
			}
		};

		m_executorService.execute(r);
	}

	private void KeyUp(final Key k)
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				if (activity instanceof IvyMainAvtivity)
				{
					IvyMainAvtivity ivyAct = (IvyMainAvtivity) activity;
					ivyAct.virtualKeyboardKeyUp(k.codes[0]);
				}
			}
		};
		m_executorService.execute(r);
	}

	private void KeyUp(final int keyCode)
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				if (activity instanceof IvyMainAvtivity)
				{
					IvyMainAvtivity ivyAct = (IvyMainAvtivity) activity;
					ivyAct.virtualKeyboardKeyUp(keyCode);
				}

			}
		};
		m_executorService.execute(r);
	}

	private void Send3Key()
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				if (activity instanceof IvyMainAvtivity)
				{
					IvyMainAvtivity ivyAct = (IvyMainAvtivity) activity;
					ivyAct.Send3key();
				}

			}
		};
		m_executorService.execute(r);
	}

	private void PlayClickSound()
	{
		// Plays at full left and right volume, priority 0, no loop, normal rate.
		m_SoundPool.play(m_nMusic, 1, 1, 0, 0, 1);
	}

	public KeyboardView getM_MainKeyboardView()
	{
		return m_MainKeyboardView;
	}

	public LinearLayout getM_KeyboardLayout()
	{
		return m_KeyboardLayout;
	}

	public int getM_curOrientation()
	{
		return m_curOrientation;
	}

	public void setM_curOrientation(int m_curOrientation)
	{
		this.m_curOrientation = m_curOrientation;
	}

	/**
	 * 重置虚拟键盘
	 */
	public void resetKeyboard(Context cxt)
	{
		final int NON_KEYBOARD = -1;
		final int FULL_KEYBOARD = 1;
		final int NUM_KEYBOARD = 2;
		final int NUM_KEYBOARD2 = 3;

		int type = NON_KEYBOARD;
		if (m_MainKeyboardView != null)
		{
			Keyboard curkeyboard = m_MainKeyboardView.getKeyboard();
			if (curkeyboard != null)
			{
				// The current keyboard is matched against the three built instances; if none
				// matches, for example before the first show, no keyboard is attached after the
				// rebuild.
				if (curkeyboard.equals(m_MainKeyboard))
				{
					type = FULL_KEYBOARD;
				} else if (curkeyboard.equals(m_NumKeybaord))
				{
					type = NUM_KEYBOARD;
				} else if (curkeyboard.equals(m_MoreNumKeyboard))
				{
					type = NUM_KEYBOARD2;
				}
			}
		}

		m_MainKeyboard = new Keyboard(cxt, R.layout.full_keyboard);
		m_NumKeybaord = new Keyboard(cxt, R.layout.num_keyboard);
		m_MoreNumKeyboard = new Keyboard(cxt, R.layout.num_keyboard2);

		switch (type)
		{
			case FULL_KEYBOARD:
				m_MainKeyboardView.setKeyboard(m_MainKeyboard);
				break;
			case NUM_KEYBOARD:
				m_MainKeyboardView.setKeyboard(m_NumKeybaord);
				break;
			case NUM_KEYBOARD2:
				m_MainKeyboardView.setKeyboard(m_MoreNumKeyboard);
				break;
		}

		if (m_Context != null)
		{
			// Keys are recaptured so the cached fields refer to the rebuilt keyboard rather than
			// the discarded one.
			SaveKeys();
		}
	}

	/**
	 * 获取虚拟键盘显示状态
	 *
	 * @return
	 */
	public boolean isShowKeyboard()
	{

		boolean isCustKeyboardShow = false;
		boolean isSysKeyboardShow = false;

		if (m_KeyboardLayout.getVisibility() == View.VISIBLE)
		{
			isCustKeyboardShow = true;
		} else
		{
			isCustKeyboardShow = false;
		}

		// The custom layout counts as shown when it is VISIBLE; the system keyboard counts through
		// the screen-height check in getSystemKeyboardVisibility.
		isSysKeyboardShow = getSystemKeyboardVisibility();

		return isCustKeyboardShow || isSysKeyboardShow;
	}

	public int getShowKeyboardType()
	{
		boolean isCustKeyboardShow = false;
		boolean isSysKeyboardShow = false;

		if (m_KeyboardLayout.getVisibility() == View.VISIBLE)
		{
			isCustKeyboardShow = true;
		} else
		{
			isCustKeyboardShow = false;
		}

		isSysKeyboardShow = getSystemKeyboardVisibility();

		// The custom keyboard wins when both appear shown, and custom is also reported when
		// neither is shown.
		if (isCustKeyboardShow)
		{
			return ConstDefined.KEYBOARD_TYPE_CUSTOM;
		} else if (isSysKeyboardShow)
		{
			return ConstDefined.KEYBOARD_TYPE_SYSTEM;
		} else
		{
			return ConstDefined.KEYBOARD_TYPE_CUSTOM;
		}
	}

	private boolean getSystemKeyboardVisibility()
	{
		boolean isKeyboardShow = false;

		Rect r = new Rect();
		// r will be populated with the coordinates of your view that area still visible.
		View v = ((Activity) m_Context).getWindow().getDecorView();
		v.getWindowVisibleDisplayFrame(r);
		// The gap between the root view's height and the visible frame's height must exceed 400 px
		// to count as an open keyboard. For example, a root of 1920 and a visible height of 1100
		// give 820, so this returns true; a visible height of 1800 gives 120, so it returns false.
		int heightDiff = v.getRootView().getHeight() - r.height();
		if (heightDiff > 400)
		{ // if more than 400(实际存在状态栏导航栏) pixels, its probably a keyboard...
			isKeyboardShow = true;
		}

		return isKeyboardShow;
	}

	/**
	 * 获取系统键盘高度
	 * @return
	 */
	public int getSystemKeyboardHeight()
	{
		if (m_Context instanceof IvyMainAvtivity)
		{
			DesktopViewFragment viewFragment = ((IvyMainAvtivity)m_Context).getDesktopViewFragment();

			if (viewFragment != null)
			{
				//获取当前画布高度
				int usableScreenHeight = viewFragment.getCurDesktopViewHeight();

				Rect r = new Rect();
				//r 会返回当前可见区域的各个坐标
				((Activity) m_Context).getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

				// For example, a desktop view height of 1800 and a visible frame height of 1100
				// give 700.
				return usableScreenHeight - r.height();
			}
		}
		
		return 0;
	}

	private int getCurKeyboardType()
	{
		if (m_Context instanceof IvyMainAvtivity)
		{
			DesktopViewFragment viewFragment = ((IvyMainAvtivity) m_Context).getDesktopViewFragment();

			if (viewFragment != null)
			{
				// Only an explicit TRUE lets the saved setting decide; null or false falls back to
				// the custom keyboard.
				Boolean isSupportIme = viewFragment.isIMEDirectSupport();

				if (isSupportIme != null && isSupportIme)
				{
					return GlobalSetting.getInstance(m_Context).getKeyboardType();
				} else
				{
					return ConstDefined.KEYBOARD_TYPE_CUSTOM;
				}
			}
		}

		return ConstDefined.KEYBOARD_TYPE_CUSTOM;
	}

	public void setSystemKeyboardHeight(int systemKeyboardHeight)
	{
		this.m_systemKeyboardHeight = systemKeyboardHeight;
	}

	/**
	 * Builds the three keyboards, shows the full one and captures its keys; it must run before any
	 * tap handling, which relies on the cached key fields.
	 */
	private void initKeyboard()
	{
		m_MainKeyboard = new Keyboard(m_Context, R.layout.full_keyboard);
		m_NumKeybaord = new Keyboard(m_Context, R.layout.num_keyboard);
		m_MoreNumKeyboard = new Keyboard(m_Context, R.layout.num_keyboard2);
		m_MainKeyboardView.setKeyboard(m_MainKeyboard);

		SaveKeys();
	}
}
