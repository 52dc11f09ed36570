/*
 * Builds and shows an iOS-styled confirmation dialog through a chained builder. The constructor
 * records the display, and builder() inflates the layout, hides every part and creates the Dialog.
 * The setters then fill in text, listeners and an optional byte-limited text field while raising
 * show flags. Nothing becomes visible until show(), which runs setLayout() to turn those flags
 * into visibility and button backgrounds. builder() must run before any setter, setCancelable,
 * show or dismiss, because until then the view and dialog fields are null.
 */
package com.dralero.weixun.component;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralero.weixun.R;

public class IOSAlertDialog {
    /**
     * View and dialog references stay null until builder() assigns them.
     */
    private Context mContext = null;
    private Display mDisplay = null;
    private LinearLayout mLayoutBg = null;
    private TextView mTxtTitle = null;
    private TextView mTxtMsg = null;
    private EditText mEditTxt = null;
    private Button mBtnNeg = null;
    private Button mBtnPos = null;
    private ImageView mImgLine = null;
    private Dialog mDialog = null;

    /**
     * Flags raised by the setters and read only by setLayout(); they start false so parts no
     * setter touched stay hidden.
     */
    private boolean mShowTitle = false;
    private boolean mShowMsg = false;
    private boolean mShowEdit = false;
    private boolean mShowPosBtn = false;
    private boolean mShowNegBtn = false;

    public IOSAlertDialog(Context context) {
        this.mContext = context;
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // The default display is kept only so builder() can size the dialog from the screen width.
        mDisplay = windowManager.getDefaultDisplay();
    }

    @SuppressWarnings("deprecation")
    public IOSAlertDialog builder() {
        View view = LayoutInflater.from(mContext).inflate(
                R.layout.view_alertdialog, null);

        mLayoutBg = (LinearLayout) view.findViewById(R.id.lLayout_bg);
        mTxtTitle = (TextView) view.findViewById(R.id.txt_title);
        // Each part starts hidden; setLayout() later shows only the ones a setter asked for.
        mTxtTitle.setVisibility(View.GONE);
        mTxtMsg = (TextView) view.findViewById(R.id.txt_msg);
        mTxtMsg.setVisibility(View.GONE);
        mEditTxt = (EditText) view.findViewById(R.id.txt_edit);
        mEditTxt.setVisibility(View.GONE);
        mBtnNeg = (Button) view.findViewById(R.id.btn_neg);
        mBtnNeg.setVisibility(View.GONE);
        mBtnPos = (Button) view.findViewById(R.id.btn_pos);
        mBtnPos.setVisibility(View.GONE);
        mImgLine = (ImageView) view.findViewById(R.id.img_line);
        mImgLine.setVisibility(View.GONE);

        mDialog = new Dialog(mContext, R.style.AlertDialogStyle);
        // The background layout gets its width only after setContentView. On a 1080-pixel-wide
        // display it gets (int)(1080 * 0.85) = 918 pixels, with its height wrapping the content.
        mDialog.setContentView(view);

        // 对话框宽度为屏幕宽度的 85%
        mLayoutBg.setLayoutParams(new FrameLayout.LayoutParams((int) (mDisplay
                .getWidth() * 0.85), FrameLayout.LayoutParams.WRAP_CONTENT));

        // Returning this lets the setters be chained straight after builder().
        return this;
    }

    public IOSAlertDialog setTitle(String title) {
        mShowTitle = true;
        // An empty title falls back to a string resource; any other string is shown as given.
        if ("".equals(title)) {
            mTxtTitle.setText(mContext.getString(R.string.dialog_default_title_str));
        } else {
            mTxtTitle.setText(title);
        }
        return this;
    }

    public IOSAlertDialog setMsg(String msg) {
        mShowMsg = true;
        if ("".equals(msg)) {
            mTxtMsg.setText(mContext.getString(R.string.dialog_default_msg_str));
        } else {
            mTxtMsg.setText(msg);
        }
        return this;
    }

    public IOSAlertDialog setEdit(String text) {
        // The shorter overloads pass an empty hint, which selects the default hint resource. They
        // then pass maxLength 0, meaning a 16-byte limit, and canEdit true.
        setEdit("", text);
        return this;
    }

    public IOSAlertDialog setEdit(String hint, String text) {
        setEdit(hint, text, 0);
        return this;
    }

    public IOSAlertDialog setEdit(String hint, String text, int maxLength) {
        setEdit(hint, text, maxLength, true);
        return this;
    }

    public IOSAlertDialog setEdit(String hint, String text, final int maxLength,
            boolean canEdit) {
        mShowEdit = true;
        if ("".equals(hint)) {
            mEditTxt.setHint(mContext
                    .getString(R.string.dialog_default_edit_hint_str));
        } else {
            mEditTxt.setHint(hint);
        }
        // The initial text is set before the filter is installed, so it is not cut to the limit.
        // selectAll leaves it selected so typing replaces it.
        mEditTxt.setText(text);
        mEditTxt.selectAll();
        final int nMaxLength;
        // A zero or negative maxLength selects the 16-byte default.
        if (0 >= maxLength) {
            nMaxLength = 16;
        }else {
            nMaxLength = maxLength;
        }
        // 按字节数限制输入长度，超出部分截断
        InputFilter filter = new InputFilter() {

            // Runs on each edit: dest is the current text, and [dstart, dend) is the part being
            // replaced by source. Lengths are byte counts from getBytes() in the platform default
            // charset, so under UTF-8 a CJK character counts 3 and a Latin letter 1. Returning
            // null accepts the input unchanged, an empty string rejects it, and any other result
            // is inserted instead.
            public CharSequence filter(CharSequence source, int start,
                    int end, Spanned dest, int dstart, int dend) {

                // The current text is measured without the range that the edit replaces.
                int destStringLenth = 0;
                if (dest != null) {
                    destStringLenth = dest.toString().getBytes().length
                            - dest.subSequence(dstart, dend).toString().getBytes().length;
                }

                int sourceStringLenth = 0;
                String sourceStringLimit = "";
                if (source != null) {
                    sourceStringLimit = source.toString();
                    sourceStringLenth = sourceStringLimit.getBytes().length;
                }

                StringBuilder builder = null;
                // Worked case with a 16-byte limit: dest holds 14 bytes and "abc" is typed. Since
                // 14 + 3 > 16, the last branch keeps 2 bytes and returns "ab".
                if ((destStringLenth + sourceStringLenth) > nMaxLength) {
                    // When the existing text already fills the limit, the whole insert is dropped.
                    if (destStringLenth >= nMaxLength) {
                        return "";
                    } else if (destStringLenth == 0) {
                        if (sourceStringLenth <= nMaxLength) {
                            return sourceStringLimit;
                        } else {
                            builder = new StringBuilder("");
                            // Splitting per code point means truncation never cuts a multi-byte
                            // character or a surrogate pair in half.
                            String[] split = sourceStringLimit.split("(?s)(?<=.)");
                            int lenth = 0;
                            // Pieces are appended while the running total lenth stays within the
                            // limit. lenth also counts skipped pieces, so once one piece does not
                            // fit, no later piece is taken and the kept text is always a prefix of
                            // the input.
                            for (int i = 0; i < split.length; i++) {
                                lenth += split[i].getBytes().length;
                                if (lenth <= nMaxLength
                                        && (builder.toString().getBytes().length
                                                + split[i].getBytes().length <= nMaxLength)) {
                                    builder.append(split[i]);
                                }
                            }
                            return builder.toString();
                        }
                    } else {
                        // judgeLenth is the room left, in bytes, after the existing text.
                        int judgeLenth = nMaxLength - destStringLenth;
                        builder = new StringBuilder("");
                        String[] split = sourceStringLimit.split("(?s)(?<=.)");
                        int lenth = 0;
                        for (int i = 0; i < split.length; i++) {
                            lenth += split[i].getBytes().length;
                            if (lenth <= judgeLenth
                                    && (builder.toString().getBytes().length
                                            + split[i].getBytes().length <= judgeLenth)) {
                                builder.append(split[i]);
                            }
                        }
                        return builder.toString();
                    }
                } else {
                    // 未超出限制，保留原输入
                    return null;
                }

            }
        };
        // setFilters replaces any filters already on the field, so calling setEdit again installs
        // a filter with the new limit.
        mEditTxt.setFilters(new InputFilter[] { filter });
        
        // With canEdit false the field still shows its text but is disabled.
        mEditTxt.setEnabled(canEdit);
        return this;
    }
    
    public IOSAlertDialog setCancelable(boolean cancel){
        // Acts on the Dialog immediately rather than at show(), deciding whether the back key can
        // close it.
        mDialog.setCancelable(cancel);
        return this;
    }

    public IOSAlertDialog setPositiveButton(String text,
            final boolean isAutoDismiss, final View.OnClickListener listener) {
        mShowPosBtn = true;
        if ("".equals(text)) {
            mBtnPos.setText(mContext.getString(R.string.dialog_default_confirm_str));
        } else {
            mBtnPos.setText(text);
        }
        // The wrapper runs the caller's listener first, then dismisses only when isAutoDismiss is
        // true, so the caller can keep the dialog open after a click.
        mBtnPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onClick(v);
                }
                if (isAutoDismiss) {
                    mDialog.dismiss();
                }
            }
        });
        return this;
    }
    
    public IOSAlertDialog setNegativeButton(String text,
            final View.OnClickListener listener) {
        mShowNegBtn = true;
        if ("".equals(text)) {
            mBtnNeg.setText(mContext.getString(R.string.dialog_default_cancle_str));
        } else {
            mBtnNeg.setText(text);
        }
        // Unlike the positive button, this one always dismisses after its listener runs; with a
        // null listener it only closes the dialog.
        mBtnNeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onClick(v);
                }
                mDialog.dismiss();
            }
        });
        return this;
    }
    
    private void setLayout() {
        
        
        // With neither title nor message set, the title shows a default notice text so the dialog
        // is not blank.
        if (!mShowTitle && !mShowMsg) {
            mTxtTitle.setText(mContext.getString(R.string.dialog_default_notice_str));
            mTxtTitle.setVisibility(View.VISIBLE);
        }
        
        if (mShowTitle) {
            mTxtTitle.setVisibility(View.VISIBLE);
        }

        if (mShowMsg) {
            mTxtMsg.setVisibility(View.VISIBLE);
        }
        if (mShowEdit) {
            mEditTxt.setVisibility(View.VISIBLE);
        }
        

        // With no button set, the positive button becomes a single confirm button that only
        // dismisses. Its listener is replaced each time show() runs.
        if (!mShowPosBtn && !mShowNegBtn) {
            mBtnPos.setText(mContext.getString(R.string.dialog_default_confirm_str));
            mBtnPos.setVisibility(View.VISIBLE);
            mBtnPos.setBackgroundResource(R.drawable.alertdialog_single_selector);
            mBtnPos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });
        }

        // Two buttons get left and right backgrounds with the divider image between them; a lone
        // button gets the single-button background.
        if (mShowPosBtn && mShowNegBtn) {
            mBtnPos.setVisibility(View.VISIBLE);
            mBtnPos.setBackgroundResource(R.drawable.alertdialog_right_selector);
            mBtnNeg.setVisibility(View.VISIBLE);
            mBtnNeg.setBackgroundResource(R.drawable.alertdialog_left_selector);
            mImgLine.setVisibility(View.VISIBLE);
        }

        if (mShowPosBtn && !mShowNegBtn) {
            mBtnPos.setVisibility(View.VISIBLE);
            mBtnPos.setBackgroundResource(R.drawable.alertdialog_single_selector);
        }

        if (!mShowPosBtn && mShowNegBtn) {
            mBtnNeg.setVisibility(View.VISIBLE);
            mBtnNeg.setBackgroundResource(R.drawable.alertdialog_single_selector);
        }
    }
    
    public void show() {
        // Layout is applied on every show(), and setLayout only ever makes parts visible, so parts
        // shown once stay shown.
        setLayout();
        mDialog.show();
    }
    
    public void dismiss() {
        mDialog.dismiss();
    }
    
    /**
     * Gives callers the field so they can read the entered text, for example from the positive
     * button's listener.
     */
    public EditText getEditText() {
        return mEditTxt;
    }
}
