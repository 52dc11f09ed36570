/*
 * Fragment that hosts one WebView, created in onAttach when none exists and added to the inflated
 * layout in onCreateView. onResume reads the server url and credentials from the activity's intent
 * and does the first load, and m_loaded, shared with LoginUrlThread and LoginUrlRunnable, stops
 * later resumes from loading again. The WebViewClient fetches sub-resource GET requests itself so
 * each carries the CUEI header and the WebView's cookies. It keeps links to the server host inside
 * the view, opens other hosts externally and offers a retry dialog on load errors. desktroyWebView
 * tears the view down and clears cookies.
 */
package com.dralero.weixun;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dralero.weixun.activity.CUSelectActivity;
import com.dralero.weixun.component.IOSAlertDialog;
import com.dralero.weixun.crash.CrashApplication;
import com.dralero.weixun.dialog.ProgressDialogUtil;
import com.dralero.weixun.log.MyLog;
import com.dralero.weixun.util.BuildGradleUtil;
import com.dralero.weixun.util.CommonUtils;
import com.dralero.weixun.util.DownloadUtil;
import com.dralero.weixun.util.IMEUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebviewFragment extends Fragment {

    /**
     * Log tag, also used by LoginUrlThread and LoginUrlRunnable.
     */
    static String TAG = WebviewFragment.class.getCanonicalName();
    /**
     * The view, url and credentials are package-private so LoginUrlThread and LoginUrlRunnable can
     * read them; onResume overwrites the url and credentials from the intent.
     */
    WebView m_WebView = null;
    String m_url = "";
    String m_userName = "";
    String m_pwd = "";

    /**
     * Address of the last finished page; sent as the referer on downloads and tested by
     * selectBtnSetVisibility.
     */
    private String m_refereStr = null;
    private ProgressDialogUtil m_ProgressDialog = null;

    private Button m_BtnSelect;

    /**
     * Appended to the WebView's user agent unless it is already there.
     */
    private static final String EXTRA_USER_AGENT = "Android-Webview-App";
    /**
     * Headers sent with every loadUrl call made by this fragment and its helper classes; filled in
     * the constructor.
     */
    Map<String, String> m_ExtraHeaders = new HashMap<String, String>();

    IvyMainAvtivity m_Activity = null;

    /**
     * When false, the WebViewClient consumes key events; changed through SetHandlekeyevent.
     */
    private boolean m_HandleKeyEvnet = true;

    private View m_rootView = null;
    /**
     * Set after a load so onResume loads only once; LoginUrlRunnable and the retry button set it
     * too.
     */
    boolean m_loaded = false;

    /**
     * Read once in the constructor; an empty value is left out of m_ExtraHeaders and the user
     * agent.
     */
    private String m_CUEI = "";

    private FrameLayout webviewlayout;

    Intent intent = null;
    /**
     * Written by LoginUrlThread from the native call, then read and possibly shortened by
     * LoginUrlRunnable.
     */
    String loginurl = null;

    /**
     * Runs before onAttach, so the headers are in place before any load.
     */
    public WebviewFragment() {
        // Meetings builds drop the X-Requested-With header, other builds send it empty
        if (BuildGradleUtil.isMeetingsVersion()) {
            m_ExtraHeaders.put("X-Requested-With", null);
        } else {
            m_ExtraHeaders.put("X-Requested-With", "");
        }

        m_CUEI = IMEUtils.getCUEI();
        if(!m_CUEI.isEmpty())
        {
            m_ExtraHeaders.put("CUEI", IMEUtils.getCUEI());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Box builds and tablets get the box layout, phones the phone layout; clickCUSelect
        // expects either one to contain btn_CUSelect.
        if (BuildGradleUtil.isBoxVersion() || CommonUtils.isPadDevice(CrashApplication.getContext())) {
            Log.i(TAG, "Device isBoxVersion isPadDevice ");
            m_rootView = inflater.inflate(R.layout.webview_fragment_box, container, false);
        } else {
            Log.i(TAG, "Device isPhone ");
            m_rootView = inflater.inflate(R.layout.webview_fragment, container, false);
        }


        webviewlayout = (FrameLayout) m_rootView.findViewById(R.id.webviewlayout);


        // The instanceof test also rules out a null result from findViewById.
        if (null != m_rootView && webviewlayout instanceof FrameLayout) {
            clickCUSelect(m_rootView);


            MyLog.e(TAG, "add webview to layout \r\n");
            // m_WebView comes from onAttach, which the framework calls before onCreateView;
            // addView gives it FrameLayout.LayoutParams, so the cast below holds.
            webviewlayout.addView(m_WebView);
            FrameLayout.LayoutParams mLayoutParams = (FrameLayout.LayoutParams) m_WebView.getLayoutParams();
            mLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            mLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            m_WebView.setLayoutParams(mLayoutParams);
        }

        return m_rootView;
    }

    /**
     * Binds the select button; selectBtnSetVisibility and onPause use m_BtnSelect afterwards and
     * expect this to have run.
     */
    private void clickCUSelect(View rootView) {
        m_BtnSelect = (Button) rootView.findViewById(R.id.btn_CUSelect);
        // Clears the saved server and returns to the server selection screen
        m_BtnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != m_Activity) {
                    try {


                        // server_url is blanked with apply(), which writes in the background; a
                        // failure is only printed and the switch to the selection screen still
                        // happens.
                        SharedPreferences settings = m_Activity.getApplicationContext().getSharedPreferences(
                                "ServerInfo.xml", Context.MODE_PRIVATE);

                        SharedPreferences.Editor editor = settings.edit();

                        editor.putString("server_url", "");

                        editor.apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Intent intent = new Intent(m_Activity, CUSelectActivity.class);

                    startActivity(intent);

                    // The host activity is finished after the selection screen starts, so this
                    // fragment and its WebView go with it.
                    m_Activity.finish();
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        // Builds and configures the WebView once per fragment instance with the activity as its
        // context; a later attach keeps the existing view.
        super.onAttach(activity);
        if (m_WebView == null) {
            m_WebView = new WebView(activity);
            InitWebview(m_WebView);
            // Page JavaScript reaches the CUWebAppInterface methods under the name Android.
            m_WebView.addJavascriptInterface(new CUWebAppInterface(activity), "Android");
        }
    }

    /**
     * Applies the settings and installs the WebViewClient, WebChromeClient, download listener and
     * long-click listener; the density lookup uses getActivity, which is already set when onAttach
     * calls this.
     */
    private void InitWebview(WebView webView) {
        // Every page load goes to the network instead of the cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setUseWideViewPort(true);

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setSavePassword(true);


        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(false);

        // Box builds turn zoom off; other builds keep zoom and pick a default zoom level.
        if (BuildConfig.APP_BOX) {
            webView.getSettings().setSupportZoom(false);
            MyLog.e(TAG, "\u5927\u5c4f\u7248\u672c,\u8bbe\u7f6e\u4e0d\u652f\u6301\u7f29\u653e");
        } else {
            // Pick the default zoom from the screen density
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int mDensityDpi = dm.densityDpi;
            MyLog.e(TAG, "\u624b\u673a\u7248\u672c\uff0c\u8bbe\u5907DPI: " + mDensityDpi);
            // Example: a 240 dpi screen (DENSITY_HIGH) gets FAR, 160 dpi gets MEDIUM, 120 dpi gets
            // CLOSE; a density not listed, such as 480, falls back to MEDIUM.
            if (mDensityDpi == DisplayMetrics.DENSITY_HIGH) {
                webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
            } else if (mDensityDpi == DisplayMetrics.DENSITY_MEDIUM) {
                webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
            } else if (mDensityDpi == DisplayMetrics.DENSITY_LOW) {
                webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
            } else if (mDensityDpi == DisplayMetrics.DENSITY_XHIGH) {
                webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
            } else if (mDensityDpi == DisplayMetrics.DENSITY_TV) {
                webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
            } else {
                webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
            }
        }

        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        // The contains check keeps the tag from being added twice; the CUEI part has no such
        // check. Example: "<default agent>" becomes "<default agent>; Android-Webview-App;
        // CUEI=<value>".
        String userAgentString = webView.getSettings().getUserAgentString();
        if (!userAgentString.contains(EXTRA_USER_AGENT)) {
            userAgentString += ("; " + EXTRA_USER_AGENT);
        }
        if(!m_CUEI.isEmpty()) {
            userAgentString += ("; CUEI=" + m_CUEI);
        }

        Log.d(TAG, "webview\u4f7f\u7528\u7684\uff1a" + userAgentString);
        webView.getSettings().setUserAgentString(userAgentString);

        webView.setWebViewClient(new WebViewClient() {

            // Runs on a WebView worker thread, not the UI thread, for every request the page
            // makes. Sub-resource GET requests are fetched here with HttpURLConnection, and the
            // response is handed back to the WebView.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, final WebResourceRequest request) {

                // Add the CUEI header to every resource request of the page
                final Map<String, String> headers = request.getRequestHeaders();
                // The request's header map is copied so CUEI can be added; here CUEI is set even
                // when it is empty, unlike in m_ExtraHeaders.
                Map<String, String> newHeaders = new HashMap<>(headers);
                newHeaders.put("CUEI", m_CUEI);


                // Wrapper that reports the copied headers; isForMainFrame, isRedirect and
                // hasGesture always answer false, so only the url, method and headers come from
                // the original request.
                WebResourceRequest newRequest = new WebResourceRequest() {
                    @Override
                    public Uri getUrl() {
                        return request.getUrl();
                    }

                    @Override
                    public boolean isForMainFrame() {
                        return false;
                    }

                    @Override
                    public boolean isRedirect() {
                        return false;
                    }

                    @Override
                    public boolean hasGesture() {
                        return false;
                    }

                    @Override
                    public String getMethod() {
                        return request.getMethod();
                    }

                    @Override
                    public Map<String, String> getRequestHeaders() {
                        return newHeaders;
                    }
                };

                // Logs each outgoing header, CUEI included, at debug level.
                for (Map.Entry<String, String> entry : newHeaders.entrySet()){
                    String headerName = entry.getKey();
                    String headerValue = entry.getValue();
                    Log.d(TAG, headerName + ":" + headerValue);
                }


                // A request body cannot be read here, and a page keeps its own address
                // (its loads carry m_ExtraHeaders): both load as they are
                if (request.isForMainFrame() || !"GET".equals(request.getMethod())) {
                    return super.shouldInterceptRequest(view, newRequest);
                }
                try {
                    String url = request.getUrl().toString();
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    for (Map.Entry<String, String> entry : newHeaders.entrySet()) {
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                    // The WebView's cookies for the url are sent explicitly, and each Set-Cookie
                    // value in the reply is stored back into CookieManager so later WebView
                    // requests carry it.
                    String cookie = CookieManager.getInstance().getCookie(url);
                    if (cookie != null) {
                        connection.setRequestProperty("Cookie", cookie);
                    }
                    // getResponseCode sends the request, so every request property must be set
                    // before this line.
                    int code = connection.getResponseCode();
                    Map<String, String> responseHeaders = new HashMap<>();
                    for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                        // HttpURLConnection returns the status line under a null key; it is
                        // skipped.
                        if (entry.getKey() == null) {
                            continue;
                        }
                        if (entry.getKey().equalsIgnoreCase("Set-Cookie")) {
                            for (String value : entry.getValue()) {
                                CookieManager.getInstance().setCookie(url, value);
                            }
                        }
                        // Repeated headers are joined, e.g. Vary values "Accept" and "Origin"
                        // become "Accept, Origin".
                        responseHeaders.put(entry.getKey(), TextUtils.join(", ", entry.getValue()));
                    }
                    String contentType = connection.getContentType();
                    // Splits Content-Type into MIME type and charset: "text/css; charset=utf-8"
                    // gives "text/css" and "utf-8", "image/png" gives only the type, and a missing
                    // header gives a null type.
                    String[] type = contentType == null ? new String[] {null} : contentType.split(";\\s*charset=");
                    // For status 400 and above the body is in the error stream; getInputStream
                    // throws for those codes.
                    InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    // The constructor throws for an empty reason phrase or a 3xx code, such as a
                    // redirect HttpURLConnection did not follow; the catch then hands the request
                    // back to the WebView.
                    return new WebResourceResponse(type[0], type.length > 1 ? type[1] : null, code,
                            connection.getResponseMessage(), responseHeaders, body);
                } catch (Exception e) {
                    // The WebView then loads it itself, without the header
                    MyLog.e(TAG, "shouldInterceptRequest: " + e);
                    return super.shouldInterceptRequest(view, newRequest);
                }
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                // While m_HandleKeyEvnet is true, the default decision applies and keys reach the
                // page as usual.
                if (m_HandleKeyEvnet) {
                    return super.shouldOverrideKeyEvent(view, event);
                } else {
                    super.shouldOverrideKeyEvent(view, event);
                    // Keep the key event away from the webview
                    return true;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                MyLog.d(TAG, url);
                // Another site opens in the browser, away from the page's JavaScript interface
                if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(m_url).getHost())) {
                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        MyLog.e(TAG, "No app opens " + url);
                    }
                    return true;
                }
                // Load every portal link inside this webview with the extra headers
                view.loadUrl(url, m_ExtraHeaders);
                // Returning true after loading by hand stops the WebView from loading the url a
                // second time without the headers.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The progress dialog is shown only while this fragment is the activity's current
                // one; onPageFinished or onReceivedError hides it.
                if (m_Activity != null && m_Activity.getCurFragment() instanceof WebviewFragment) {
                    m_ProgressDialog.showProgressDlg(m_Activity, "");
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Kept as the referer for downloads and for the home-page test in
                // selectBtnSetVisibility.
                m_refereStr = url;


                selectBtnSetVisibility();


                if (m_Activity != null) {
                    m_ProgressDialog.hideProgressDlg(m_Activity);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.i(TAG,"onReceivedSslError--------");
                // Do not load pages whose certificate failed validation
                handler.cancel();

            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // HTTP error statuses are only logged; the page shows whatever the server
                // returned.
                MyLog.e(TAG, "url: " + request.getUrl().toString() + "; Http Error Code: " + errorResponse.getStatusCode()
                        + "; Description: " + errorResponse.getReasonPhrase());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // This form of the callback is reached for main-frame failures such as no
                // connection, not for HTTP status errors.
                super.onReceivedError(view, errorCode, description, failingUrl);
                MyLog.e(TAG, "ErrorCode : " + errorCode + "; Description : " + description + "; FailingUrl : " + failingUrl);
                if (m_Activity != null) {
                    m_ProgressDialog.hideProgressDlg(m_Activity);
                    // Offer to retry the load or leave
                    final IOSAlertDialog dialog = new IOSAlertDialog(m_Activity).builder();
                    // Not cancelable, so the user has to pick cancel or retry.
                    dialog.setCancelable(false);
                    dialog.setTitle("\u52a0\u8f7d\u7f51\u9875");
                    dialog.setMsg("\u7f51\u7edc\u5f02\u5e38,\u52a0\u8f7d\u6570\u636e\u5931\u8d25!\u8bf7\u91cd\u8bd5\u52a0\u8f7d,\u6216\u8005\u53d6\u6d88!");
                    dialog.setNegativeButton(m_Activity.getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel closes the host activity through finishSelfActivity.
                            m_Activity.finishSelfActivity();
                        }
                    });
                    dialog.setPositiveButton(m_Activity.getString(R.string.retry), true, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Retry reloads m_url, the server address, not the failing url or the
                            // auto-login url.
                            if (m_ProgressDialog == null) {
                                m_ProgressDialog = ProgressDialogUtil.getInstance();
                            }
                            m_ProgressDialog.showProgressDlg(m_Activity, "");
                            m_WebView.loadUrl(m_url, m_ExtraHeaders);
                            m_loaded = true;
                            m_WebView.requestFocus();
                        }
                    });
                    dialog.show();
                }
            }
        });
        // Alerts get the default handling.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        // Downloads are handed to DownloadUtil together with the url, user agent, the cookies for
        // the url, the last finished page as referer and the activity's handler.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The progress dialog shown by onPageStarted is closed before the download starts.
                if (m_ProgressDialog != null && m_Activity != null) {
                    m_ProgressDialog.hideProgressDlg(m_Activity);
                }

                if (null != m_Activity) {
                    CookieManager manager = CookieManager.getInstance();

                    String cookie = manager.getCookie(url);

                    DownloadUtil.downloadByOkHttp(m_Activity, url, userAgent, cookie, m_refereStr, m_Activity.GetHandler());
                } else {
                    MyLog.e(TAG, "m_Activity is null \r\n");
                }
            }
        });

        webView.setLongClickable(true);
        // Long clicks only log the kind of element under the finger; returning false keeps the
        // default long-press handling.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (v instanceof WebView) {
                    WebView.HitTestResult result = ((WebView) v).getHitTestResult();
                    if (null == result)
                        return false;
                    int type = result.getType();

                    switch (type) {
                        case WebView.HitTestResult.UNKNOWN_TYPE:
                            MyLog.e(TAG, "Long click-----------UNKNOWN_TYPE");
                            break;
                        case WebView.HitTestResult.PHONE_TYPE:
                            MyLog.e(TAG, "Long click-----------PHONE_TYPE");

                            break;
                        case WebView.HitTestResult.GEO_TYPE:
                            MyLog.e(TAG, "Long click-----------GEO_TYPE");


                            break;
                        case WebView.HitTestResult.EMAIL_TYPE:
                            MyLog.e(TAG, "Long click-----------EMAIL_TYPE");

                            break;
                        case WebView.HitTestResult.IMAGE_TYPE:
                            MyLog.e(TAG, "Long click-----------IMAGE_TYPE");
                            break;
                        case WebView.HitTestResult.EDIT_TEXT_TYPE:
                            MyLog.e(TAG, "Long click-----------EDIT_TEXT_TYPE");
                            break;
                        case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                            MyLog.e(TAG, "Long click-----------SRC_IMAGE_ANCHOR_TYPE");
                            break;
                        case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                            MyLog.e(TAG, "Long click-----------SRC_ANCHOR_TYPE");
                            break;
                        default:
                            break;
                    }


                }
                return false;
            }
        });

    }

    @Override
    public void onResume() {
        MyLog.e(TAG, "onResume --- \r\n");
        super.onResume();

        // Refreshed on every resume because onPause hides the button.
        selectBtnSetVisibility();

        if (false == m_Activity.isLoadWebview) {
            return;
        }


        if (null != m_Activity) {
            m_Activity.setCurFragment(this);
        }

        if (null != m_Activity) {
            Intent intent = m_Activity.getIntent();
            this.intent = intent;
            if (null != intent) {
                // getStringExtra returns null for extras missing from the intent.
                m_url = intent.getStringExtra("server_url");
                m_userName = intent.getStringExtra("server_user_name");
                m_pwd = intent.getStringExtra("server_pwd");
            }
            if (!m_loaded) {
                if (m_ProgressDialog == null) {
                    m_ProgressDialog = ProgressDialogUtil.getInstance();
                }
                m_ProgressDialog.showProgressDlg(m_Activity, "");
                // Loads m_url as is; the auto-login url comes only from LoginUrlThread.
                m_WebView.loadUrl(m_url, m_ExtraHeaders);
                m_loaded = true;
                m_WebView.requestFocus();
            }

        }
    }

    // Hides the server selection button on the home page
    private void selectBtnSetVisibility() {


        if (null != m_refereStr && m_refereStr.endsWith("/home")) {
            m_BtnSelect.setVisibility(View.GONE);
        } else {
            m_BtnSelect.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Supplies the host activity that the callbacks and onResume use.
     */
    public void SetActivity(IvyMainAvtivity activity) {
        m_Activity = activity;
    }

    /**
     * Decides whether key events reach the page; shouldOverrideKeyEvent reads the flag.
     */
    public void SetHandlekeyevent(boolean handleKeyEvent) {
        m_HandleKeyEvnet = handleKeyEvent;

        MyLog.e(TAG, "m_HandleKeyEvnet " + m_HandleKeyEvnet);
    }

    @Override
    protected void finalize() throws Throwable {
        desktroyWebView();
        super.finalize();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The button stays hidden until onResume or the next finished page shows it again.
        m_BtnSelect.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        MyLog.e(TAG, "destory --- \r\n");
        // Detaches the WebView from the layout but keeps it alive; only desktroyWebView destroys
        // it.
        if (null != webviewlayout) {
            (webviewlayout).removeView(m_WebView);
        }
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        MyLog.e(TAG, "setUserVisibleHint --- \r\n");
        super.setUserVisibleHint(isVisibleToUser);
        if(m_Activity!=null) {
            if (isVisibleToUser) {
                m_Activity.setCurFragment(this);
            }
        }
    }

    /**
     * Stops loading and clears the in-memory cache (false keeps disk files), history and form
     * data. When an activity is set, it also removes all cookies. It then detaches the clients and
     * destroys the view, leaving m_WebView null so the next onAttach builds a new one.
     */
    public void desktroyWebView() {
        if (m_WebView != null) {
            m_WebView.stopLoading();

            m_WebView.clearCache(false);
            m_WebView.clearHistory();
            m_WebView.clearFormData();
            if(null != m_Activity) {
                CookieSyncManager.createInstance(m_Activity);
                CookieManager.getInstance().removeAllCookie();
                CookieSyncManager.getInstance().sync();
            }
            // The clients are detached before destroy so no further callback reaches this
            // fragment.
            m_WebView.setWebViewClient(null);
            m_WebView.setWebChromeClient(null);
            m_WebView.setDownloadListener(null);
            m_WebView.freeMemory();
            m_WebView.destroy();
            m_WebView = null;


        }
    }

    /**
     * Deletes a file, or a directory tree depth-first so each directory is already empty when its
     * own delete runs; failed deletes are ignored.
     */
    private void deleteFile(File dir) {
        if (!dir.exists()) {
            return;
        }

        if (dir.isFile()) {
            dir.delete();
        } else if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            // listFiles returns null for an unreadable directory, and the loop then deletes
            // nothing inside it.
            for (int i = 0; files != null && i < files.length; i++) {
                deleteFile(files[i]);
            }
        }
        dir.delete();
    }
}
