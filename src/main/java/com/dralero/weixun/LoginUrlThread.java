/*
 * Background thread that asks PlatformInterface.GetAutoLoginUrl for the login url, built from the
 * app's files directory, the server url and the stored credentials. It stores the result in the
 * fragment's loginurl and, when the WebView exists, posts a LoginUrlRunnable to the UI thread to
 * load it.
 */
package com.dralero.weixun;

import com.dralero.weixun.log.MyLog;
import com.dralero.weixun.nativemethod.PlatformInterface;

import java.io.File;

class LoginUrlThread extends Thread {

    final WebviewFragment fragment;

    LoginUrlThread(WebviewFragment webviewFragment) {
        fragment = webviewFragment;
    }

    public synchronized void run() {
        super.run();
        // The files directory is passed to the native call, so it is created first if missing.
        String appPath = fragment.m_Activity.getApplicationContext().getFilesDir().getAbsolutePath();
        MyLog.d(WebviewFragment.TAG, "appPath = " + appPath);
        File rootDir = new File(appPath);
        if (!rootDir.exists()) {
            boolean mkdirsResult = rootDir.mkdirs();
            MyLog.i(WebviewFragment.TAG, "Create directory[" + appPath + "] result[" + mkdirsResult + "]");
        }

        // Build the auto-login url natively, then load it on the UI thread
        fragment.loginurl = PlatformInterface.GetAutoLoginUrl(appPath, fragment.m_url, fragment.m_userName, fragment.m_pwd);

        if (fragment.m_WebView != null) {
            MyLog.e(WebviewFragment.TAG, "load url " + fragment.loginurl);
            fragment.m_Activity.runOnUiThread(
                    new LoginUrlRunnable(this));
        }

    }
}
