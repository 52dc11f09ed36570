/*
 * Shows a QR code of 600 by 600 pixels that encodes ConstDefined's shared server URL, with the
 * launcher icon as its logo. The image is looked up and filled once, in onCreate.
 */
package com.dralero.weixun.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dralero.weixun.R;
import com.dralero.weixun.common.ConstDefined;
import com.dralero.weixun.util.DisplayUtil;
import com.dralero.weixun.util.ZXingUtils;

public class DownloadShareActivity extends Activity {

    private LinearLayout mQRCodeParentWindow = null;
    private ImageView mDownloadQRCodeImg = null;
    private Context mContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.download_share_activity);
        mContext = this;

        initComponent();
        initValue();
    }

    private void initComponent() {
        mDownloadQRCodeImg = (ImageView)findViewById(R.id.download_QR_code_img);
        mQRCodeParentWindow = (LinearLayout)findViewById(R.id.QR_code_parent_window);
    }

    private void initValue() {
        // Before layout the view reports a size of 0, so it is measured with unconstrained specs
        // before the bitmap is set.
        if (mDownloadQRCodeImg.getHeight() == 0 || mDownloadQRCodeImg.getWidth() == 0) {
            int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            mDownloadQRCodeImg.measure(width, height);
        }
        DisplayUtil.dip2px(mContext, 600.0f);

        // The size is passed as a raw 600 pixels, not converted from dp.
        Bitmap bitmap = ZXingUtils.createQRImageWithLogo(ConstDefined.getSHARED_SERVER_URL(),
                600, 600, getResources(), R.drawable.ic_launcher);
        mDownloadQRCodeImg.setImageBitmap(bitmap);

    }
}
