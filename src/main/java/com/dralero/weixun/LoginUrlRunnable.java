/*
 * Runs on the UI thread after LoginUrlThread has stored the auto-login url on the fragment. It
 * loads that url into the fragment's WebView with the extra headers, marks the fragment loaded and
 * focuses the view.
 */
package com.dralero.weixun;

import android.text.TextUtils;

import com.dralero.weixun.log.MyLog;

class LoginUrlRunnable implements Runnable {

    final LoginUrlThread thread;

    LoginUrlRunnable(LoginUrlThread loginUrlThread) {
        thread = loginUrlThread;
    }

    public void run() {
        // If anything in the try throws, the catch repeats the load with the url as it then
        // stands.
        try {
            // Without credentials, strip the query part of the login url
            if ((TextUtils.isEmpty(thread.fragment.m_userName) || TextUtils.isEmpty(thread.fragment.m_pwd))&&
                    thread.fragment.loginurl.contains("?")){
                thread.fragment.loginurl = thread.fragment.loginurl.split("\\?")[0];
                MyLog.e(WebviewFragment.TAG,"forget pwd load url " + thread.fragment.loginurl);
            }
            thread.fragment.m_WebView.loadUrl(thread.fragment.loginurl, thread.fragment.m_ExtraHeaders);
            thread.fragment.m_loaded = true;
            thread.fragment.m_WebView.requestFocus();
        }catch (Exception e){
            thread.fragment.m_WebView.loadUrl(thread.fragment.loginurl, thread.fragment.m_ExtraHeaders);
            thread.fragment.m_loaded = true;
            thread.fragment.m_WebView.requestFocus();
        }

    }
}
