/*
 * A Dialog subclass whose context-only constructor applies the process_custom_dialog style, while
 * the other constructors pass a theme or cancel settings straight to Dialog; the window-attach
 * override only calls the superclass.
 */
package com.dralero.weixun.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dralero.weixun.R;

public class DialogForHomeKey extends Dialog {

    public DialogForHomeKey(Context context) {
        super(context, R.style.process_custom_dialog);
    }

    public DialogForHomeKey(Context context, int theme) {
        super(context, theme);
    }

    protected DialogForHomeKey(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    public void onAttachedToWindow(){
        super.onAttachedToWindow();
    }
}
