/*
 * Lets the user choose between two server entry images, or skips that choice when a server URL was
 * saved earlier in the ServerInfo.xml preferences. Both paths end in loadURL, which wraps the URL
 * in a ServerInfo and sends it from a worker thread to m_Handler as an OPERATE_SERVER_ADDR_VALID
 * message. Hovering over an image dims it until the pointer leaves.
 */
package com.dralero.weixun.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dralero.weixun.BaseActivity;
import com.dralero.weixun.R;
import com.dralero.weixun.bean.ServerInfo;
import com.dralero.weixun.common.ConstDefined;
import com.dralero.weixun.handler.MyHandler;

public class CUSelectActivity extends BaseActivity implements View.OnClickListener, View.OnHoverListener {

    private static final String TAG = "CUSelectActivity";
    private String m_DefaultUrl;                        //登录页的URL
    private LinearLayout m_MainLayout;
    private MyHandler m_Handler;
    private ImageView m_IvPublic, m_IvCdse;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cuselect);

        m_MainLayout = (LinearLayout) findViewById(R.id.activity_cuselect);
        m_Handler = new MyHandler(this);
        m_DefaultUrl = getDefaultUrl(this);

        // getDefaultUrl returns "" when nothing is saved, so only a stored URL hides the layout
        // and bypasses initView.
        if (!m_DefaultUrl.isEmpty()) {
            m_MainLayout.setVisibility(View.GONE);
            loadURL(m_DefaultUrl);
            return;
        }

        initView();
    }

    // 初始化用户界面
    private void initView() {
        m_MainLayout = (LinearLayout) findViewById(R.id.activity_cuselect);
        //设置最底层背景
        postDelayedBackgroundLoading(m_MainLayout);
        m_IvPublic = (ImageView) findViewById(R.id.iv_public);
        m_IvPublic.setOnClickListener(this);
        m_IvPublic.setOnHoverListener(this);
        m_IvCdse = (ImageView) findViewById(R.id.iv_cdse);
        m_IvCdse.setOnClickListener(this);
        m_IvCdse.setOnHoverListener(this);
    }

    /**
     * Sets the background 50 ms later through the view's message queue, instead of during
     * onCreate.
     */
    private void postDelayedBackgroundLoading(View targetView) {
        targetView.postDelayed(() -> {
            targetView.setBackground(ContextCompat.getDrawable(this, R.drawable.cu_backgroud));
        }, 50);
    }

    @Override
    public void onClick(View v) {
        // The iv_public image leads to the SYSTEM_02 URL and iv_cdse to the SYSTEM_01 URL.
        switch (v.getId()) {
            case R.id.iv_public:
                loadURL(ConstDefined.getCHINAUNICOM_SYSTEM_02_SERVER_URL());
                break;
            case R.id.iv_cdse:
                loadURL(ConstDefined.getCHINAUNICOM_SYSTEM_01_SERVER_URL());
                break;
        }
    }

    @Override
    public boolean onHover(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.iv_public:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_HOVER_ENTER:
                        // An alpha of 200 out of 255 dims the image while the pointer is over it;
                        // the exit event restores full opacity.
                        m_IvPublic.setImageAlpha(200);
                        break;
                    case MotionEvent.ACTION_HOVER_EXIT:
                        m_IvPublic.setImageAlpha(255);
                        break;
                }
                break;
            case R.id.iv_cdse:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_HOVER_ENTER:
                        m_IvCdse.setImageAlpha(200);
                        break;
                    case MotionEvent.ACTION_HOVER_EXIT:
                        m_IvCdse.setImageAlpha(255);
                        break;
                }
                break;
        }
        // Returns true for every view and action, so hover events are always reported as consumed.
        return true;
    }


    private String getDefaultUrl(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ServerInfo.xml", context.MODE_PRIVATE);
        // A missing key gives the empty string, never null, which is what the isEmpty check in
        // onCreate relies on.
        return sp.getString("server_url", "");
    }

    private void loadURL(String urlData) {
        // Only the URL comes from the argument; every other constructor value is the same on each
        // call.
        final ServerInfo serverInfo = new ServerInfo(urlData, "", null, null,
                "", false, false, "normal");

        Runnable runnable = new Runnable() {
            @Override
            public synchronized void run() {
                Message message = Message.obtain();
                message.obj = serverInfo;
                message.what = 0;
                message.arg1 = ConstDefined.OPERATE_SERVER_ADDR_VALID;
                m_Handler.sendMessage(message);
            }
        };

        // The message is obtained and sent from a new thread, and sendMessage queues it for
        // m_Handler.
        new Thread(runnable).start();
    }
}
