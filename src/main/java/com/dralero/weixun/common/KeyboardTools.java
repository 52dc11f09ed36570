/*
 * Static helpers that drive the soft keyboard through InputMethodManager: hiding it for the
 * focused view, showing it for a given EditText, toggling it, and keeping it from appearing while
 * an EditText keeps focus and cursor. The two cursor-keeping methods run the same steps on an
 * activity or a dialog window: force the window's soft input mode to always hidden, then switch
 * off show-on-focus through an EditText method found by reflection and picked by API level.
 * fixInputMethodManagerLeak uses reflection to clear views the input manager still holds for a
 * given context. No state is kept between calls.
 */
package com.dralero.weixun.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.dralero.weixun.crash.CrashApplication;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 键盘相关工具类
 */
public class KeyboardTools {

    /**
     * 隐藏键盘
     */
    public static void hideKeyboard(Activity activity) {
        // 获取输入法框架
        try {
            // Uses the application context from CrashApplication; any exception here or below, for
            // example from a null activity, is swallowed and the call does nothing.
            InputMethodManager imm = (InputMethodManager) CrashApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // 强制隐藏输入法键盘(获取当前界面view)
            View view = activity.getCurrentFocus();
            // With no focused view there is no window token to hide from, so the keyboard is left
            // as it is.
            if (view != null) {
                // 参数二：HIDE_NOT_ALWAYS
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 屏蔽键盘弹出，但是保留光标
     *
     * @param editText 焦点edittext
     */
    public static void hideKeyboard(Activity activity, EditText editText) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        String methodName = null;
        // API 16 and up use setShowSoftInputOnFocus, and API 14 and 15 use
        // setSoftInputShownOnFocus; below 14 no name is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // 4.1
            methodName = "setShowSoftInputOnFocus";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // 4.0
            methodName = "setSoftInputShownOnFocus";
        }
        if (methodName == null) {
            editText.setInputType(InputType.TYPE_NULL);
        } else {
            Class<EditText> cls = EditText.class;
            Method setSoftInputShownOnFocus;
            try {
                // getMethod only finds public methods, searching EditText and its superclasses;
                // invoking it with false turns off show-on-focus for this one field.
                setSoftInputShownOnFocus = cls.getMethod(methodName, boolean.class);
                setSoftInputShownOnFocus.setAccessible(true);
                setSoftInputShownOnFocus.invoke(editText, false);
            } catch (NoSuchMethodException e) {
                // Only a missing method falls back to TYPE_NULL; access, argument and invocation
                // failures are just printed, leaving the always-hidden window mode in place.
                editText.setInputType(InputType.TYPE_NULL);
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 屏蔽键盘弹出，但是保留光标
     *
     * @param editText 焦点edittext
     */
    public static void hideKeyboardInDialog(Dialog dialog, EditText editText) {
        // Same steps as hideKeyboard(Activity, EditText), but the always-hidden mode is set on the
        // dialog's own window.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        String methodName = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // 4.1
            methodName = "setShowSoftInputOnFocus";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // 4.0
            methodName = "setSoftInputShownOnFocus";
        }
        if (methodName == null) {
            editText.setInputType(InputType.TYPE_NULL);
        } else {
            Class<EditText> cls = EditText.class;
            Method setSoftInputShownOnFocus;
            try {
                setSoftInputShownOnFocus = cls.getMethod(methodName, boolean.class);
                setSoftInputShownOnFocus.setAccessible(true);
                setSoftInputShownOnFocus.invoke(editText, false);
            } catch (NoSuchMethodException e) {
                editText.setInputType(InputType.TYPE_NULL);
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 强制显示键盘
     */
    public static void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) CrashApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // 强制显示输入法框架
        if (imm != null) {
            // toggleSoftInput flips the current state, so if the keyboard is already shown, this
            // call hides it.
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Sets to null each InputMethodManager field checked below that holds a view from destContext,
     * so the manager no longer refers to it; a null context or manager returns at once.
     */
    public static void fixInputMethodManagerLeak(Context destContext) {
        if (destContext == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) destContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        // Private InputMethodManager fields are looked up by name; a field absent on this platform
        // throws, which is printed, and the loop goes on to the next name.
        String[] viewArray = new String[]{"mCurRootView", "mServedView", "mNextServedView"};
        Field f;
        for (String temp : viewArray) {
            try {
                f = imm.getClass().getDeclaredField(temp);
                if (!f.isAccessible()) {
                    f.setAccessible(true);
                }
                Object obj_get = f.get(imm);
                if (obj_get != null && obj_get instanceof View) {
                    View v_get = (View) obj_get;
                    if (v_get.getContext() == destContext) {
                        f.set(imm, null);
                    } else {
                        // The first field holding a view from another context ends the loop, so
                        // later names are neither checked nor cleared.
                        break;
                    }
                }
            } catch (Throwable ignore) {
                ignore.printStackTrace();
            }
        }

    }

    /**
     * 引导键盘开启
     *
     * @param act      activity
     * @param editText 焦点所在edittext
     */
    public static void openSoftInputMethod(Activity act, EditText editText) {
        // 获取焦点
        if (editText.requestFocus()) {
            // 软键盘
            InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Runs only if requestFocus succeeded; SHOW_IMPLICIT marks the request as not made
            // explicitly by the user.
            inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
