/*
 * Translates Android key input into numeric scan codes and tracks the Caps, Scroll and Num lock
 * states, all through one lazily created shared instance. The private constructor fills a 256-slot
 * table from Android keycodes to scan codes. Values above 0xFF in that table carry a flag in bit
 * 8: getKeyCodeExtension reads the flag and getScanCodeByKeyCode returns only the low byte, so
 * callers combine both to get the full code. initVirtualKeyboard separately builds a map from
 * integers held in string resources to Android keycodes, and getAndroidKeyCode reads that map, so
 * initVirtualKeyboard must run first. isToogleKey refreshes three static lock flags from each
 * event it is given, and the lock getters return whatever it stored last.
 */
package com.dralero.weixun.common;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;

import com.dralero.weixun.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 键盘映射关系于内核KEY扫描码转换
 */
public class KeyboardEvent {

    /**
     * The one instance, created on the first getInstance call and reused after that. The lock
     * flags below are static too, so every caller reads the same shared state.
     */
    private static KeyboardEvent keyboardEvent = null;
    public static final int XCS_INPUT_KEY_SYNC = 0x00;
    public static final int XCS_INPUT_KEY_UP = 0x01;
    public static final int XCS_INPUT_KEY_DOWN = 0x02;

    /**
     * Codes without the extension flag fit in one byte. SCANCODE_NONE equals the int default, so
     * any slot of keyScanCodeMap that init leaves unset reads as this value.
     */
    private static final int SCANCODE_NONE = 0;
    private static final int SCANCODE_ESC = 1;
    private static final int SCANCODE_1 = 2;
    private static final int SCANCODE_2 = 3;
    private static final int SCANCODE_3 = 4;
    private static final int SCANCODE_4 = 5;
    private static final int SCANCODE_5 = 6;
    private static final int SCANCODE_6 = 7;
    private static final int SCANCODE_7 = 8;
    private static final int SCANCODE_8 = 9;
    private static final int SCANCODE_9 = 10;
    private static final int SCANCODE_0 = 11;
    private static final int SCANCODE_SUB = 12;
    private static final int SCANCODE_ADD = 13;
    private static final int SCANCODE_DIV = 43;
    private static final int SCANCODE_BACKSPACE = 14;
    private static final int SCANCODE_TAB = 15;
    private static final int SCANCODE_Q = 16;
    private static final int SCANCODE_W = 17;
    private static final int SCANCODE_E = 18;
    private static final int SCANCODE_R = 19;
    private static final int SCANCODE_T = 20;
    private static final int SCANCODE_Y = 21;
    private static final int SCANCODE_U = 22;
    private static final int SCANCODE_I = 23;
    private static final int SCANCODE_O = 24;
    private static final int SCANCODE_P = 25;
    private static final int SCANCODE_SYMBOL1 = 41;
    private static final int SCANCODE_SYMBOL2 = 26;
    private static final int SCANCODE_SYMBOL3 = 27;
    private static final int SCANCODE_ENTER = 28;
    private static final int SCANCODE_LCTRL = 29;
    private static final int SCANCODE_A = 30;
    private static final int SCANCODE_S = 31;
    private static final int SCANCODE_D = 32;
    private static final int SCANCODE_F = 33;
    private static final int SCANCODE_G = 34;
    private static final int SCANCODE_H = 35;
    private static final int SCANCODE_J = 36;
    private static final int SCANCODE_K = 37;
    private static final int SCANCODE_L = 38;
    private static final int SCANCODE_SYMBOL4 = 39;
    private static final int SCANCODE_SYMBOL5 = 40;
    private static final int SCANCODE_LSHIFT = 42;
    private static final int SCANCODE_Z = 44;
    private static final int SCANCODE_X = 45;
    private static final int SCANCODE_C = 46;
    private static final int SCANCODE_V = 47;
    private static final int SCANCODE_B = 48;
    private static final int SCANCODE_N = 49;
    private static final int SCANCODE_M = 50;
    private static final int SCANCODE_SYMBOL6 = 51;
    private static final int SCANCODE_SYMBOL7 = 52;
    private static final int SCANCODE_SYMBOL8 = 53;
    private static final int SCANCODE_RSHIFT = 54;
    private static final int SCANCODE_NUM_MULTI = 55; // 小键盘
    private static final int SCANCODE_LALT = 56;
    private static final int SCANCODE_SPACE = 57;
    private static final int SCANCODE_CAPLOCK = 58;

    private static final int SCANCODE_F1 = 59;
    private static final int SCANCODE_F2 = 60;
    private static final int SCANCODE_F3 = 61;
    private static final int SCANCODE_F4 = 62;
    private static final int SCANCODE_F5 = 63;
    private static final int SCANCODE_F6 = 64;
    private static final int SCANCODE_F7 = 65;
    private static final int SCANCODE_F8 = 66;
    private static final int SCANCODE_F9 = 67;
    private static final int SCANCODE_F10 = 68;
    private static final int SCANCODE_F11 = 87;
    private static final int SCANCODE_F12 = 88;
    /**
     * Values from 256 up encode 0x100 plus a one-byte code. For example, 325 is 0x145, so
     * getScanCodeByKeyCode yields 0x45 (69) and getKeyCodeExtension reports true. 309 likewise
     * splits into 0x100 and 53, the same low byte as SCANCODE_SYMBOL8.
     */
    private static final int SCANCODE_NUMLOCK = 325;
    private static final int SCANCODE_NUM_DIV = 309;
    private static final int SCANCODE_NUM_SUB = 74; // 小键盘
    private static final int SCANCODE_NUM_7 = 71; // 小键盘
    private static final int SCANCODE_NUM_8 = 72; // 小键盘
    private static final int SCANCODE_NUM_9 = 73; // 小键盘
    private static final int SCANCODE_NUM_4 = 75; // 小键盘
    private static final int SCANCODE_NUM_5 = 76; // 小键盘
    private static final int SCANCODE_NUM_6 = 77; // 小键盘
    private static final int SCANCODE_NUM_ADD = 78; // 小键盘
    private static final int SCANCODE_NUM_1 = 79; // 小键盘
    private static final int SCANCODE_NUM_2 = 80; // 小键盘
    private static final int SCANCODE_NUM_3 = 81; // 小键盘
    private static final int SCANCODE_NUM_0 = 82; // 小键盘
    private static final int SCANCODE_NUM_POINT = 83; // 小键盘
    /**
     * 284 is 0x100 | 28, which has the same low byte as SCANCODE_ENTER. Only the extension flag
     * tells the two Enter keys apart.
     */
    private static final int SCANCODE_NUM_ENTER = 284; // 小键盘

    /**
     * Right Ctrl (0x100 | 29) and right Alt (0x100 | 56) share their low byte with the left-hand
     * keys. Print screen is 0x100 | 55, the same low byte as keypad multiply. Scroll lock at 70
     * has no flag.
     */
    private static final int SCANCODE_RCTRL = 285;
    private static final int SCANCODE_PRTSCR = 311;
    private static final int SCANCODE_RALT = 312;
    private static final int SCANCODE_SCROLLLOCK = 70;

    /**
     * Every navigation code here carries the 0x100 flag, and its low byte repeats a keypad code.
     * HOME 327 is 0x147, low byte 71, the same as SCANCODE_NUM_7. UP 328 gives 72, the same as
     * SCANCODE_NUM_8.
     */
    private static final int SCANCODE_HOME = 327;
    private static final int SCANCODE_UP = 328;
    private static final int SCANCODE_PAGEUP = 329;
    private static final int SCANCODE_LEFT = 331;
    private static final int SCANCODE_RIGHT = 333;
    private static final int SCANCODE_END = 335;
    private static final int SCANCODE_DOWN = 336;
    private static final int SCANCODE_PAGEDOWN = 337;
    private static final int SCANCODE_INSERT = 338;
    private static final int SCANCODE_DELETE = 339;

    /**
     * The window and menu keys also carry the flag (347 to 349, low bytes 91 to 93). BREAK at 69
     * has no flag and equals the low byte of SCANCODE_NUMLOCK.
     */
    private static final int SCANCODE_RWIN = 348;
    private static final int SCANCODE_LWIN = 347;
    private static final int SCANCODE_MENU = 349;
    private static final int SCANCODE_BREAK = 69;

    /**
     * Indexed by Android keycode, with 256 slots. Each value is a scan code, possibly with the
     * 0x100 flag. Only init writes to it, so it does not change after construction.
     */
    private int[] keyScanCodeMap;
    /**
     * Lock states last stored by isToogleKey, and what the three getters return. They are static,
     * so they outlive any single event, and they read false until isToogleKey first runs.
     */
    private static boolean capsLockState = false;
    private static boolean scrollLockState = false;
    private static boolean numLockState = false;

    /* 虚拟键盘扫描码对应 */
    private Map<Integer, Integer> virtualKeyboardCodeMap;
    /**
     * Makes initVirtualKeyboard build its map once. It is set only after every entry has been put.
     */
    private boolean isInitVirtualKeyboard = false;

    /**
     * 初始化扫描码值
     * 
     * */
    private void init() {
        // 256 slots cover every Android keycode assigned below, since all are under 0x100. Slots
        // left unset stay 0, so getScanCodeByKeyCode returns SCANCODE_NONE for unmapped keys.
        keyScanCodeMap = new int[256];
        keyScanCodeMap[KeyEvent.KEYCODE_GRAVE] = SCANCODE_SYMBOL1; /* `/~ */
        keyScanCodeMap[KeyEvent.KEYCODE_0] = SCANCODE_0;
        keyScanCodeMap[KeyEvent.KEYCODE_1] = SCANCODE_1;
        keyScanCodeMap[KeyEvent.KEYCODE_2] = SCANCODE_2;
        keyScanCodeMap[KeyEvent.KEYCODE_3] = SCANCODE_3;
        keyScanCodeMap[KeyEvent.KEYCODE_4] = SCANCODE_4;
        keyScanCodeMap[KeyEvent.KEYCODE_5] = SCANCODE_5;
        keyScanCodeMap[KeyEvent.KEYCODE_6] = SCANCODE_6;
        keyScanCodeMap[KeyEvent.KEYCODE_7] = SCANCODE_7;
        keyScanCodeMap[KeyEvent.KEYCODE_8] = SCANCODE_8;
        keyScanCodeMap[KeyEvent.KEYCODE_9] = SCANCODE_9;
        // Minus, equals and backslash use the constants named SUB, ADD and DIV. These are the
        // main-row keys; the keypad versions are assigned further down.
        keyScanCodeMap[KeyEvent.KEYCODE_MINUS] = SCANCODE_SUB; /* -/_ */
        keyScanCodeMap[KeyEvent.KEYCODE_EQUALS] = SCANCODE_ADD; /* =/+ */
        keyScanCodeMap[KeyEvent.KEYCODE_BACKSLASH] = SCANCODE_DIV; /* \/| */
        keyScanCodeMap[KeyEvent.KEYCODE_DEL] = SCANCODE_BACKSPACE; /* 退格 */
        keyScanCodeMap[KeyEvent.KEYCODE_A] = SCANCODE_A;
        keyScanCodeMap[KeyEvent.KEYCODE_B] = SCANCODE_B;
        keyScanCodeMap[KeyEvent.KEYCODE_C] = SCANCODE_C;
        keyScanCodeMap[KeyEvent.KEYCODE_D] = SCANCODE_D;
        keyScanCodeMap[KeyEvent.KEYCODE_E] = SCANCODE_E;
        keyScanCodeMap[KeyEvent.KEYCODE_F] = SCANCODE_F;
        keyScanCodeMap[KeyEvent.KEYCODE_G] = SCANCODE_G;
        keyScanCodeMap[KeyEvent.KEYCODE_H] = SCANCODE_H;
        keyScanCodeMap[KeyEvent.KEYCODE_I] = SCANCODE_I;
        keyScanCodeMap[KeyEvent.KEYCODE_J] = SCANCODE_J;
        keyScanCodeMap[KeyEvent.KEYCODE_K] = SCANCODE_K;
        keyScanCodeMap[KeyEvent.KEYCODE_L] = SCANCODE_L;
        keyScanCodeMap[KeyEvent.KEYCODE_M] = SCANCODE_M;
        keyScanCodeMap[KeyEvent.KEYCODE_N] = SCANCODE_N;
        keyScanCodeMap[KeyEvent.KEYCODE_O] = SCANCODE_O;
        keyScanCodeMap[KeyEvent.KEYCODE_P] = SCANCODE_P;
        keyScanCodeMap[KeyEvent.KEYCODE_Q] = SCANCODE_Q;
        keyScanCodeMap[KeyEvent.KEYCODE_R] = SCANCODE_R;
        keyScanCodeMap[KeyEvent.KEYCODE_S] = SCANCODE_S;
        keyScanCodeMap[KeyEvent.KEYCODE_T] = SCANCODE_T;
        keyScanCodeMap[KeyEvent.KEYCODE_U] = SCANCODE_U;
        keyScanCodeMap[KeyEvent.KEYCODE_V] = SCANCODE_V;
        keyScanCodeMap[KeyEvent.KEYCODE_W] = SCANCODE_W;
        keyScanCodeMap[KeyEvent.KEYCODE_X] = SCANCODE_X;
        keyScanCodeMap[KeyEvent.KEYCODE_Y] = SCANCODE_Y;
        keyScanCodeMap[KeyEvent.KEYCODE_Z] = SCANCODE_Z;
        keyScanCodeMap[KeyEvent.KEYCODE_TAB] = SCANCODE_TAB; /* Tab */
        // Lock keys get scan codes like any other key. isToogleKey tracks their state separately
        // and never reads this table.
        keyScanCodeMap[KeyEvent.KEYCODE_CAPS_LOCK] = SCANCODE_CAPLOCK; /* 大写锁定 */
        keyScanCodeMap[KeyEvent.KEYCODE_SHIFT_LEFT] = SCANCODE_LSHIFT; /* 左SHIFT */
        keyScanCodeMap[KeyEvent.KEYCODE_CTRL_LEFT] = SCANCODE_LCTRL; /* 左CTRL */
        // The left and right meta keys map to the flagged codes 347 and 348, and KEYCODE_MENU maps
        // to 349.
        keyScanCodeMap[KeyEvent.KEYCODE_META_LEFT] = SCANCODE_LWIN;
        keyScanCodeMap[KeyEvent.KEYCODE_ALT_LEFT] = SCANCODE_LALT; /* 左ALT */
        keyScanCodeMap[KeyEvent.KEYCODE_SPACE] = SCANCODE_SPACE; /* 空格键 */
        // Right Alt and right Ctrl resolve to flagged codes whose low byte equals the left-hand
        // key's code. Callers can tell the sides apart only through getKeyCodeExtension.
        keyScanCodeMap[KeyEvent.KEYCODE_ALT_RIGHT] = SCANCODE_RALT; /* 右ALT */
        keyScanCodeMap[KeyEvent.KEYCODE_META_RIGHT] = SCANCODE_RWIN;
        keyScanCodeMap[KeyEvent.KEYCODE_MENU] = SCANCODE_MENU;
        keyScanCodeMap[KeyEvent.KEYCODE_CTRL_RIGHT] = SCANCODE_RCTRL;
        // Comma, period and slash map to 51, 52 and 53, and semicolon, apostrophe and the two
        // brackets map to 39, 40, 26 and 27. All of these stay in one byte with no flag.
        keyScanCodeMap[KeyEvent.KEYCODE_COMMA] = SCANCODE_SYMBOL6;
        keyScanCodeMap[KeyEvent.KEYCODE_PERIOD] = SCANCODE_SYMBOL7;
        keyScanCodeMap[KeyEvent.KEYCODE_SLASH] = SCANCODE_SYMBOL8;
        keyScanCodeMap[KeyEvent.KEYCODE_SHIFT_RIGHT] = SCANCODE_RSHIFT;
        keyScanCodeMap[KeyEvent.KEYCODE_SEMICOLON] = SCANCODE_SYMBOL4;
        keyScanCodeMap[KeyEvent.KEYCODE_APOSTROPHE] = SCANCODE_SYMBOL5;
        keyScanCodeMap[KeyEvent.KEYCODE_LEFT_BRACKET] = SCANCODE_SYMBOL2;
        keyScanCodeMap[KeyEvent.KEYCODE_RIGHT_BRACKET] = SCANCODE_SYMBOL3;
        // Main Enter maps to 28 without the flag; numpad Enter below maps to 284, which has the
        // same low byte.
        keyScanCodeMap[KeyEvent.KEYCODE_ENTER] = SCANCODE_ENTER;
        keyScanCodeMap[KeyEvent.KEYCODE_ESCAPE] = SCANCODE_ESC;
        keyScanCodeMap[KeyEvent.KEYCODE_F1] = SCANCODE_F1;
        keyScanCodeMap[KeyEvent.KEYCODE_F2] = SCANCODE_F2;
        keyScanCodeMap[KeyEvent.KEYCODE_F3] = SCANCODE_F3;
        keyScanCodeMap[KeyEvent.KEYCODE_F4] = SCANCODE_F4;
        keyScanCodeMap[KeyEvent.KEYCODE_F5] = SCANCODE_F5;
        keyScanCodeMap[KeyEvent.KEYCODE_F6] = SCANCODE_F6;
        keyScanCodeMap[KeyEvent.KEYCODE_F7] = SCANCODE_F7;
        keyScanCodeMap[KeyEvent.KEYCODE_F8] = SCANCODE_F8;
        keyScanCodeMap[KeyEvent.KEYCODE_F9] = SCANCODE_F9;
        keyScanCodeMap[KeyEvent.KEYCODE_F10] = SCANCODE_F10;
        keyScanCodeMap[KeyEvent.KEYCODE_F11] = SCANCODE_F11;
        keyScanCodeMap[KeyEvent.KEYCODE_F12] = SCANCODE_F12;

        // In the keypad block, divide (309), enter (284) and num lock (325) carry the extension
        // flag. The digits, point, add, subtract and multiply keys stay in the one-byte range.
        keyScanCodeMap[KeyEvent.KEYCODE_NUM_LOCK] = SCANCODE_NUMLOCK;
        keyScanCodeMap[KeyEvent.KEYCODE_NUMPAD_DIVIDE] = SCANCODE_NUM_DIV;
        keyScanCodeMap[KeyEvent.KEYCODE_NUMPAD_MULTIPLY] = SCANCODE_NUM_MULTI;
        keyScanCodeMap[KeyEvent.KEYCODE_NUMPAD_SUBTRACT] = SCANCODE_NUM_SUB;
        keyScanCodeMap[KeyEvent.KEYCODE_NUMPAD_0] = SCANCODE_NUM_0;
        keyScanCodeMap[KeyEvent.KEYCODE_NUMPAD_1] = SCANCODE_NUM_1;
        keyScanCodeMap[KeyEvent.KEYCODE_NUMPAD_2] = SCANCODE_NUM_2;
        keyScanCodeMap[KeyEvent.KEYCODE_NUMPAD_3] = SCANCODE_NUM_3;
        keyScanCodeMap[KeyEvent.KEYCODE_NUMPAD_4] = SCANCODE_NUM_4;
        keyScanCodeMap[KeyEvent.KEYCODE_NUMPAD_5] = SCANCODE_NUM_5;
        keyScanCodeMap[KeyEvent.KEYCODE_NUMPAD_6] = SCANCODE_NUM_6;
        keyScanCodeMap[KeyEvent.KEYCODE_NUMPAD_7] = SCANCODE_NUM_7;
        keyScanCodeMap[KeyEvent.KEYCODE_NUMPAD_8] = SCANCODE_NUM_8;
        keyScanCodeMap[KeyEvent.KEYCODE_NUMPAD_9] = SCANCODE_NUM_9;
        keyScanCodeMap[KeyEvent.KEYCODE_NUMPAD_ADD] = SCANCODE_NUM_ADD;
        keyScanCodeMap[KeyEvent.KEYCODE_NUMPAD_ENTER] = SCANCODE_NUM_ENTER; /* 小键盘回车 */
        keyScanCodeMap[KeyEvent.KEYCODE_NUMPAD_DOT] = SCANCODE_NUM_POINT;

        // SysRq maps to the flagged 311, while scroll lock and break stay unflagged at 70 and 69.
        keyScanCodeMap[KeyEvent.KEYCODE_SYSRQ] = SCANCODE_PRTSCR; /*截屏*/
        keyScanCodeMap[KeyEvent.KEYCODE_SCROLL_LOCK] = SCANCODE_SCROLLLOCK;
        keyScanCodeMap[KeyEvent.KEYCODE_BREAK] = SCANCODE_BREAK; /* 中断 */
        keyScanCodeMap[KeyEvent.KEYCODE_INSERT] = SCANCODE_INSERT;
        // Insert, Home, Page Up, Delete, End and Page Down all resolve to flagged codes between
        // 327 and 339.
        keyScanCodeMap[KeyEvent.KEYCODE_MOVE_HOME] = SCANCODE_HOME;
        keyScanCodeMap[KeyEvent.KEYCODE_PAGE_UP] = SCANCODE_PAGEUP;
        keyScanCodeMap[KeyEvent.KEYCODE_FORWARD_DEL] = SCANCODE_DELETE; /* Delete */
        keyScanCodeMap[KeyEvent.KEYCODE_MOVE_END] = SCANCODE_END;
        keyScanCodeMap[KeyEvent.KEYCODE_PAGE_DOWN] = SCANCODE_PAGEDOWN;
        // Android reports arrow keys as directional-pad keycodes, so these four entries turn up,
        // down, left and right into the flagged 328, 336, 331 and 333.
        keyScanCodeMap[KeyEvent.KEYCODE_DPAD_UP] = SCANCODE_UP;
        keyScanCodeMap[KeyEvent.KEYCODE_DPAD_DOWN] = SCANCODE_DOWN;
        keyScanCodeMap[KeyEvent.KEYCODE_DPAD_LEFT] = SCANCODE_LEFT; /* 左移 */
        keyScanCodeMap[KeyEvent.KEYCODE_DPAD_RIGHT] = SCANCODE_RIGHT; /* 右移 */
    }

    /**
     * 初始化虚拟键盘扫描码对应
     * 
     */
    public void initVirtualKeyboard(Context context) {
        // Only the first call builds the map, and later calls return at once, even with a
        // different Context. The map therefore holds the resource values read on that first call.
        if (isInitVirtualKeyboard) {
            return;
        }
        // Keys are integers parsed from string resources, and values are Android keycodes that
        // getScanCodeByKeyCode can then look up. Each put replaces any earlier entry with the same
        // key. So if two resources hold the same number, or several fail to parse and all become
        // 0, only the last of them keeps its mapping.
        virtualKeyboardCodeMap = new HashMap<Integer, Integer>();
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_ESC)), KeyEvent.KEYCODE_ESCAPE);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_F1)), KeyEvent.KEYCODE_F1);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_F2)), KeyEvent.KEYCODE_F2);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_F3)), KeyEvent.KEYCODE_F3);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_F4)), KeyEvent.KEYCODE_F4);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_F5)), KeyEvent.KEYCODE_F5);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_F6)), KeyEvent.KEYCODE_F6);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_F7)), KeyEvent.KEYCODE_F7);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_F8)), KeyEvent.KEYCODE_F8);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_F9)), KeyEvent.KEYCODE_F9);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_F10)), KeyEvent.KEYCODE_F10);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_F11)), KeyEvent.KEYCODE_F11);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_F12)), KeyEvent.KEYCODE_F12);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_GRAVE)), KeyEvent.KEYCODE_GRAVE);
        // The plain and shifted resources both resolve to the same keycode: KEY_GRAVE and
        // KEY_GRAVE_SHIFT both give KEYCODE_GRAVE. This map therefore carries no shift state.
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_GRAVE_SHIFT)), KeyEvent.KEYCODE_GRAVE);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_1)), KeyEvent.KEYCODE_1);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_2)), KeyEvent.KEYCODE_2);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_3)), KeyEvent.KEYCODE_3);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_4)), KeyEvent.KEYCODE_4);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_5)), KeyEvent.KEYCODE_5);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_6)), KeyEvent.KEYCODE_6);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_7)), KeyEvent.KEYCODE_7);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_8)), KeyEvent.KEYCODE_8);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_9)), KeyEvent.KEYCODE_9);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_0)), KeyEvent.KEYCODE_0);
        // Each *_SHIFT resource follows the same pattern: KEY_1_SHIFT yields KEYCODE_1, just as
        // KEY_1 does.
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_1_SHIFT)), KeyEvent.KEYCODE_1);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_2_SHIFT)), KeyEvent.KEYCODE_2);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_3_SHIFT)), KeyEvent.KEYCODE_3);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_4_SHIFT)), KeyEvent.KEYCODE_4);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_5_SHIFT)), KeyEvent.KEYCODE_5);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_6_SHIFT)), KeyEvent.KEYCODE_6);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_7_SHIFT)), KeyEvent.KEYCODE_7);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_8_SHIFT)), KeyEvent.KEYCODE_8);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_9_SHIFT)), KeyEvent.KEYCODE_9);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_0_SHIFT)), KeyEvent.KEYCODE_0);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_MINUS)), KeyEvent.KEYCODE_MINUS);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_MINUS_SHIFT)), KeyEvent.KEYCODE_MINUS);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_EQUALS)), KeyEvent.KEYCODE_EQUALS);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_EQUALS_SHIFT)), KeyEvent.KEYCODE_EQUALS);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_BACKSLASH)), KeyEvent.KEYCODE_BACKSLASH);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_BACKSLASH_SHIFT)), KeyEvent.KEYCODE_BACKSLASH);
        // KEY_DEL maps to KEYCODE_DEL, the backspace entry in keyScanCodeMap. KEY_FORWARD_DEL
        // further down maps to the Delete key.
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_DEL)), KeyEvent.KEYCODE_DEL);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_A)), KeyEvent.KEYCODE_A);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_B)), KeyEvent.KEYCODE_B);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_C)), KeyEvent.KEYCODE_C);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_D)), KeyEvent.KEYCODE_D);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_E)), KeyEvent.KEYCODE_E);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_F)), KeyEvent.KEYCODE_F);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_G)), KeyEvent.KEYCODE_G);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_H)), KeyEvent.KEYCODE_H);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_I)), KeyEvent.KEYCODE_I);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_J)), KeyEvent.KEYCODE_J);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_K)), KeyEvent.KEYCODE_K);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_L)), KeyEvent.KEYCODE_L);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_M)), KeyEvent.KEYCODE_M);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_N)), KeyEvent.KEYCODE_N);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_O)), KeyEvent.KEYCODE_O);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_P)), KeyEvent.KEYCODE_P);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_Q)), KeyEvent.KEYCODE_Q);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_R)), KeyEvent.KEYCODE_R);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_S)), KeyEvent.KEYCODE_S);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_T)), KeyEvent.KEYCODE_T);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_U)), KeyEvent.KEYCODE_U);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_V)), KeyEvent.KEYCODE_V);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_W)), KeyEvent.KEYCODE_W);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_X)), KeyEvent.KEYCODE_X);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_Y)), KeyEvent.KEYCODE_Y);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_Z)), KeyEvent.KEYCODE_Z);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_TAB)), KeyEvent.KEYCODE_TAB);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_CAPS_LOCK)), KeyEvent.KEYCODE_CAPS_LOCK);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_LEFT_SHIFT)), KeyEvent.KEYCODE_SHIFT_LEFT);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_LEFT_CTRL)), KeyEvent.KEYCODE_CTRL_LEFT);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_LEFT_ALT)), KeyEvent.KEYCODE_ALT_LEFT);
        // KEY_WINDOWS reaches only the left meta keycode. This map has no entry for the right
        // meta, menu, keypad, Insert, Home, End, page, Num Lock or Scroll Lock keycodes, even
        // though init gives them scan codes.
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_WINDOWS)), KeyEvent.KEYCODE_META_LEFT);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_SPACE)), KeyEvent.KEYCODE_SPACE);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_RIGHT_ALT)), KeyEvent.KEYCODE_ALT_RIGHT);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_RIGHT_CTRL)), KeyEvent.KEYCODE_CTRL_RIGHT);
        // KEY_BOTTOM and KEY_TOP map to the down and up directional-pad keycodes, which init turns
        // into the arrow scan codes.
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_LEFT)), KeyEvent.KEYCODE_DPAD_LEFT);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_BOTTOM)), KeyEvent.KEYCODE_DPAD_DOWN);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_RIGHT)), KeyEvent.KEYCODE_DPAD_RIGHT);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_TOP)), KeyEvent.KEYCODE_DPAD_UP);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_FORWARD_DEL)), KeyEvent.KEYCODE_FORWARD_DEL);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_RIGHT_SHIFT)), KeyEvent.KEYCODE_SHIFT_RIGHT);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_SLASH)), KeyEvent.KEYCODE_SLASH);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_SLASH_SHIFT)), KeyEvent.KEYCODE_SLASH);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_PERIOD)), KeyEvent.KEYCODE_PERIOD);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_PERIOD_SHIFT)), KeyEvent.KEYCODE_PERIOD);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_COMMA)), KeyEvent.KEYCODE_COMMA);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_COMMA_SHIFT)), KeyEvent.KEYCODE_COMMA);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_ENTER)), KeyEvent.KEYCODE_ENTER);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_SEMICOLON)), KeyEvent.KEYCODE_SEMICOLON);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_SEMICOLON_SHIFT)), KeyEvent.KEYCODE_SEMICOLON);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_APOSTROPHE)), KeyEvent.KEYCODE_APOSTROPHE);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_APOSTROPHE_SHIFT)), KeyEvent.KEYCODE_APOSTROPHE);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_LEFT_BRACKET)), KeyEvent.KEYCODE_LEFT_BRACKET);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_LEFT_BRACKET_SHIFT)), KeyEvent.KEYCODE_LEFT_BRACKET);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_RIGHT_BRACKET)), KeyEvent.KEYCODE_RIGHT_BRACKET);
        virtualKeyboardCodeMap.put(StringToInteger(context.getString(R.string.KEY_RIGHT_BRACKET_SHIFT)), KeyEvent.KEYCODE_RIGHT_BRACKET);
        // The flag is set last. If a getString call throws partway through, it stays false and the
        // next call builds a fresh map.
        isInitVirtualKeyboard = true;
    }

    /**
     * Parses a resource string as a signed decimal integer. Text that is not a valid number has
     * its stack trace printed and yields 0 instead of an exception, so such a resource ends up
     * under key 0 in the map.
     */
    private Integer StringToInteger(String key) {
        Integer value = 0;
        try {
            value = Integer.valueOf(key);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return value;
    }
    private Integer stringToInteger(String key) {
        Integer value = 0;
        try {
            value = Integer.getInteger(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Caps键，Num键，scroll键,
     *
     * @param keyCode
     * @param event
     * @return 是否为锁定切换键
     */
    public boolean isToogleKey(int keyCode, KeyEvent event) {
        // Rewrites all three static flags from this event on every call, and returns true only for
        // the Caps Lock, Scroll Lock and Num Lock keycodes. For the lock key itself, the matching
        // flag is stored as the inverse of what the event reports, and the other two flags are
        // copied as reported. For example, a Caps Lock event whose isCapsLockOn() is false leaves
        // capsLockState true.
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAPS_LOCK:
                capsLockState = !event.isCapsLockOn();
                scrollLockState = event.isScrollLockOn();
                numLockState = event.isNumLockOn();
                return true;
            case KeyEvent.KEYCODE_SCROLL_LOCK:
                scrollLockState = !event.isScrollLockOn();
                capsLockState = event.isCapsLockOn();
                numLockState = event.isNumLockOn();
                return true;
            case KeyEvent.KEYCODE_NUM_LOCK:
                numLockState = !event.isNumLockOn();
                capsLockState = event.isCapsLockOn();
                scrollLockState = event.isScrollLockOn();
                return true;
            default:
                break;
        }
        // Reached for every other key: all three flags are copied straight from the event's meta
        // state, so each non-lock event brings the stored states in line with it.
        capsLockState = event.isCapsLockOn();
        scrollLockState = event.isScrollLockOn();
        numLockState = event.isNumLockOn();
        // Only this non-lock path logs, because each lock-key branch returns before reaching it.
        Log.i("keyboard","capsLockState=" + capsLockState);
        Log.i("keyboard","scrollLockState=" + scrollLockState);
        Log.i("keyboard","numLockState=" + numLockState);
        return false;
    }

    /**
     * 判断keyCode是否为扩展键
     *
     * @param keyCode
     * @return 是否为扩展键
     */
    public boolean getKeyCodeExtension(int keyCode) {
        // Tests bit 8 of the stored code as ((value & 0xFF00) >> 8) == 1. For example,
        // KEYCODE_NUMPAD_ENTER holds 284 = 0x11C, which gives 1 and true, while KEYCODE_ENTER
        // holds 28, which gives 0 and false. Keycodes of 256 or more return false without reading
        // the table, and unmapped keycodes hold 0 and also return false.
        if (keyCode < 0x100 && ((keyScanCodeMap[keyCode] & 0xFF00) >> 8) == 1)
            return true;
        return false;
    }

    /**
     * Looks up a code from the resource map built by initVirtualKeyboard and returns its Android
     * keycode, or null if the code has no entry. The map field is assigned only in
     * initVirtualKeyboard, so it is null until that method runs.
     */
    public Integer getAndroidKeyCode(int keyCode) {
        return virtualKeyboardCodeMap.get(keyCode);
    }

    /**
     * 通过keyCode获取扫描码信息
     *
     * @param keyCode
     * @return 扫描码，keyCode超出范围时返回-1
     */
    public int getScanCodeByKeyCode(int keyCode) {

        // Accepts only 0 to 255 and masks off the extension flag, returning the low byte: numpad
        // enter's 284 becomes 28 and the up arrow's 328 becomes 72. Keycodes in range that init
        // never set return 0, and anything outside the range returns -1.
        if (keyCode < 0x100 && keyCode > -1)
            return keyScanCodeMap[keyCode] & 0xFF;
        return -1;
    }

    /**
     * Each lock getter returns whatever isToogleKey stored last, or false if it has never run.
     */
    public boolean getCapsLockState() {
        return capsLockState;
    }

    public boolean getScrollLockState() {
        return scrollLockState;
    }

    public boolean getNumLockState() {
        return numLockState;
    }

    /**
     * Private, so instances come only from getInstance. The whole keycode table is built here,
     * while the resource map waits for initVirtualKeyboard because it needs a Context.
     */
    private KeyboardEvent() {
        init();
    }

    public static KeyboardEvent getInstance() {

        // The instance is created on the first call only, and every later call returns that same
        // object with its table already built.
        if (keyboardEvent == null) {
            keyboardEvent = new KeyboardEvent();
        }
        return keyboardEvent;
    }
}
