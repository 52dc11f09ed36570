/*
 * Gives JavaScript in a WebView a set of getter and setter pairs that keep remember-password,
 * auto-login, user and account values as strings. All of them read and write one private
 * SharedPreferences file opened in the constructor.
 */
package com.dralero.weixun;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

public class CUWebAppInterface {
    private static final String TAG = "CUWebAppInterface";

    private final Context mContext;
    private final SharedPreferences mPreferences;

    /** Instantiate the interface and set the context */
    public CUWebAppInterface(Context context) {
        mContext = context;
        mPreferences =
                mContext.getSharedPreferences(
                        "ServerInfo.xml", Context.MODE_PRIVATE);
    }

    @JavascriptInterface
    public String bRememberPwd() {
        // The flag is returned as the string "false" or whatever text was stored, not as a
        // boolean, so the page must compare strings; "false" is also the default when nothing is
        // stored.
        String rememberPwd =
                mPreferences.getString("cu_remember_pwd", "false");
        return rememberPwd;
    }

    @JavascriptInterface
    public void setRememberPwd(String remember) {
        // apply() writes to disk in the background, but a later read in the same process already
        // sees the new value from memory.
        mPreferences.edit().putString("cu_remember_pwd", remember).apply();
    }

    @JavascriptInterface
    public void setAutoLogin(String autoLogin) {
        mPreferences.edit().putString("cu_auto_login", autoLogin).apply();
    }

    @JavascriptInterface
    public String bAutoLogin() {
        String autoLogin =
                mPreferences.getString("cu_auto_login", "false");
        return autoLogin;
    }

    @JavascriptInterface
    public void setUserInfo(String userInfo) {
        mPreferences.edit().putString("cu_user_info", userInfo).apply();
    }

    @JavascriptInterface
    public String getUserInfo() {
        // Returns an empty string when no user info has been stored.
        String userInfo =
                mPreferences.getString("cu_user_info", "");
        return userInfo;
    }

    @JavascriptInterface
    public void setAccountInfo(String accountInfo) {
        mPreferences.edit().putString("cu_account_info", accountInfo).apply();
    }

    @JavascriptInterface
    public String getAccountInfo() {
        String accountInfo =
                mPreferences.getString("cu_account_info", "");
        return accountInfo;
    }
}
