package com.dralero.weixun.component;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralero.weixun.R;

/**
 * Title bar with a centred title and a back button (R.id.back_btn) that finishes the hosting
 * activity. Callers may hide the button or give it their own listener.
 */
public class TitleBarView extends FrameLayout {
    private TextView mTitleContentTxt;

    public TitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.title_bar_view, this, true);
        mTitleContentTxt = (TextView) findViewById(R.id.title_content_txt);
        ImageView backBtn = (ImageView) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
            }
        });
    }

    public void setTitleContentText(String text) {
        mTitleContentTxt.setText(text);
    }
}
