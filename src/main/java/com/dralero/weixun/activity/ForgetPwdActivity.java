/*
 * Shows a web-based password-recovery page inside a full-screen WebView, built from a server
 * address passed in the launching intent. onCreate prepares the extra request headers and
 * configures the WebView once; onResume then loads the portal login page a single time, guarded by
 * m_loaded. Every later navigation is routed back through loadUrl with the same headers.
 * Page-start and page-finish callbacks show and hide the shared progress dialog, which onResume
 * creates before the first load. onDestroy tears the WebView down and wipes its cache, cookies and
 * stored files.
 */
package com.dralero.weixun.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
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

import com.dralero.weixun.R;
import com.dralero.weixun.dialog.ProgressDialogUtil;
import com.dralero.weixun.log.MyLog;
import com.dralero.weixun.util.BuildGradleUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ForgetPwdActivity extends Activity {
	private WebView m_WebView = null;
	private static String TAG = ForgetPwdActivity.class.getCanonicalName();
	private String m_url = "";
    private ProgressDialogUtil m_ProgressDialog = null;
    private static final String EXTRA_USER_AGENT = "Android-Webview-App";
    /**
     * Headers sent with the first load and with every redirected navigation; filled in onCreate
     * before any load happens.
     */
    private Map<String, String> m_ExtraHeaders = new HashMap<String, String>() ;
    /**
     * Set after the first load so that returning to the activity does not reload the page and lose
     * its state.
     */
    private boolean m_loaded = false;

	Intent intent=null;
	String loginurl=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_activity);
		// The X-Requested-With entry is given a null value or an empty string depending on the
		// build flavour check.
		if(BuildGradleUtil.isMeetingsVersion()) {
			m_ExtraHeaders.put("X-Requested-With", null);
		}else{
			m_ExtraHeaders.put("X-Requested-With", "");
		}
		MyLog.e(TAG, "add webview to layout \r\n");		
		// InitWebview must run here, before onResume issues the first loadUrl, so the clients and
		// settings are in place for that load.
		m_WebView = (WebView)findViewById(R.id.webview_container);
		InitWebview(m_WebView);
	}
	
	private void InitWebview(WebView webview){
        
		// Pages are always fetched from the network rather than from the WebView cache.
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);//屏蔽缓存
		
        webview.getSettings().setUseWideViewPort(true);  
        webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setDisplayZoomControls(false);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setAllowFileAccess(false); 
        webview.getSettings().setBuiltInZoomControls(true);// 设置显示缩放按钮
		webview.getSettings().setSupportZoom(true);
		
		webview.getSettings().setDomStorageEnabled(true);
        
        //webview分辨率自适应
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int densityDpi = dm.densityDpi;
		// High, extra-high and TV densities zoom out (FAR), low density zooms in (CLOSE), and
		// medium or any other density uses MEDIUM.
		if (densityDpi == DisplayMetrics.DENSITY_HIGH) {
			webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		} else if (densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
			webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		} else if (densityDpi == DisplayMetrics.DENSITY_LOW) {
			webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		} else if (densityDpi == DisplayMetrics.DENSITY_XHIGH){
			webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		}else if(densityDpi==DisplayMetrics.DENSITY_TV){
			webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		}else {
			webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		}
        
        
        
     // 自适应屏幕
        webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        String oldAgent=webview.getSettings().getUserAgentString();
        Log.i("", "webview使用的："+oldAgent);
        // On either SDK branch the marker is appended only if it is absent, so repeated setup
        // never duplicates it, e.g. "Mozilla/5.0 ..." becomes "Mozilla/5.0 ...;
        // Android-Webview-App".
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT){//判断版本，4.4以上
        	if(!oldAgent.contains(EXTRA_USER_AGENT)){//判断是否包含标志
        		String newAgent=oldAgent+"; "+EXTRA_USER_AGENT;
        		webview.getSettings().setUserAgentString(newAgent);
        		
        	}
        	
        }else{
        	if(!oldAgent.contains(EXTRA_USER_AGENT)){//判断是否包含标志
        		String newAgent=oldAgent+"; "+EXTRA_USER_AGENT;
        		webview.getSettings().setUserAgentString(newAgent);
        		
        	}
        }

		webview.setWebViewClient(new WebViewClient(){
			@Override
	        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		        return super.shouldOverrideKeyEvent(view, event);
		    }
			
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	 MyLog.d(TAG, url);
				 view.loadUrl(url, m_ExtraHeaders);
				 return true;
		    }
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    	MyLog.e(TAG, "Page Start : [" + url + "]; UserAgent : [" + view.getSettings().getUserAgentString() + "]");
				super.onPageStarted(view, url, favicon);
				// m_ProgressDialog is created in onResume before the first load starts, so it is
				// non-null when this callback fires.
				m_ProgressDialog.showProgressDlg(ForgetPwdActivity.this , "");
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				MyLog.e(TAG, "Page Finished : [" + url + "]; UserAgent : " + view.getSettings().getUserAgentString() + "]");
				super.onPageFinished(view, url);
			    m_ProgressDialog.hideProgressDlg(ForgetPwdActivity.this);
			}
			
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the request, so the page is not shown over a
				// connection that failed validation.
				handler.cancel();
			}

			@Override
	    	public void	onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
				// Only logs the status; HTTP error pages stay on screen and the activity keeps
				// running.
				MyLog.e(TAG, "Http Error Code: " + response.getStatusCode() + "; Description" + response.getReasonPhrase());
			}

			@Override
			public void	onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				MyLog.e(TAG, "ErrorCode : " + errorCode + "; Description : " + description + "; FailingUrl : " + failingUrl);
				if (ForgetPwdActivity.this != null) {
				    m_ProgressDialog.hideProgressDlg(ForgetPwdActivity.this);
				    ForgetPwdActivity.this.finish();
				}
			}
		});
				
		
		webview.setWebChromeClient(new WebChromeClient(){
			@Override
		    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
	
		webview.setDownloadListener(new DownloadListener(){
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength){
				
			}
		});
		
		
		webview.setLongClickable(true);
		webview.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Long presses only log the kind of element under the finger; returning false lets
				// the WebView's default long-press handling (such as text selection) still run.
				if (v instanceof WebView) {   
					WebView.HitTestResult result = ((WebView)v).getHitTestResult();
					if (result != null) {
						int type = result.getType();
						switch (type) {
						case WebView.HitTestResult.PHONE_TYPE:
							MyLog.e(TAG, "Long click-----------PHONE_TYPE");
							break;
						case WebView.HitTestResult.EMAIL_TYPE:
							MyLog.e(TAG, "Long click-----------EMAIL_TYPE");
							break;       
						case WebView.HitTestResult.GEO_TYPE: // 地图类型   
							MyLog.e(TAG, "Long click-----------GEO_TYPE");
							break;       
						case WebView.HitTestResult.IMAGE_TYPE:
							MyLog.e(TAG, "Long click-----------IMAGE_TYPE");
							break;       
						case WebView.HitTestResult.SRC_ANCHOR_TYPE:
							MyLog.e(TAG, "Long click-----------SRC_ANCHOR_TYPE");
							break;       
						case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:            
							MyLog.e(TAG, "Long click-----------SRC_IMAGE_ANCHOR_TYPE");
							break;   
						case WebView.HitTestResult.EDIT_TEXT_TYPE:            
							MyLog.e(TAG, "Long click-----------EDIT_TEXT_TYPE");         
							break;   
						case WebView.HitTestResult.UNKNOWN_TYPE:
						    MyLog.e(TAG, "Long click-----------UNKNOWN_TYPE");
							break;
						}   
					}
				}   
				return false;
			}
		});
		
	}
	
    @Override
	public void onResume(){
    	MyLog.e(TAG, "onResume --- \r\n");
		super.onResume();

		// The server address is re-read on every resume, but it is used only while m_loaded is
		// still false.
		intent = getIntent();
		if(intent!=null){
			m_url=intent.getStringExtra("server_url");
		}
		if(!m_loaded) {
			MyLog.e(TAG, "load m_url " + m_url);
			loginurl = m_url + "/vPortal/userportal/login.html";
			if (m_ProgressDialog == null) {
				m_ProgressDialog = ProgressDialogUtil.getInstance();
			}
			m_ProgressDialog.showProgressDlg(ForgetPwdActivity.this, "");
			
			try
			{			
				// split keeps only the text before the first '?', so any query string is dropped
				// before loading.
				if(loginurl.contains("?")){
					loginurl = loginurl.split("\\?")[0];
					MyLog.e(TAG, "forget pwd load url " + loginurl);
				}
				m_WebView.loadUrl(loginurl, m_ExtraHeaders);
				// m_loaded is set on both paths, so the load is attempted at most once per
				// activity instance.
				m_loaded = true;
				m_WebView.requestFocus();
			} 
			catch (Exception e) {
				m_WebView.loadUrl(loginurl, m_ExtraHeaders);
				m_loaded = true;
				m_WebView.requestFocus();
			}
		}
		
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy(){ 
		MyLog.e(TAG, "destory --- \r\n");
		desktroyWebView();
		super.onDestroy();
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// finish runs only when the back key event carries ACTION_UP; any other back event
			// falls through to the default handling.
			if (event.getAction() == KeyEvent.ACTION_UP) {
			    finish();
	            return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Releases the WebView and its stored data; m_WebView is nulled at the end, so a second call
	 * does nothing.
	 */
	public void desktroyWebView(){
		if (m_WebView != null) {
			m_WebView.stopLoading();
			m_WebView.clearCache(true);
			m_WebView.clearHistory();
		    m_WebView.clearFormData();
		    getApplicationContext().getCacheDir().delete();
    		// Recursive deletion of the app's "webview" directory and cache directory runs on a
    		// background thread, keeping file I/O off the UI thread while onDestroy continues.
    		new Thread(new Runnable(){
    			@Override
    			public void run(){
    				deleteFile(getApplicationContext().getDir("webview", Context.MODE_PRIVATE));
    				deleteFile(getApplicationContext().getCacheDir());
    				getApplicationContext().getCacheDir();
    				}
    			}).start();
    		// createInstance must come before CookieSyncManager.getInstance, which needs an
    		// existing instance; the sync pushes the cookie removal to storage.
    		CookieSyncManager.createInstance(this);
		    CookieManager.getInstance().removeAllCookie();
		    CookieSyncManager.getInstance().sync();
		    // Clients and the download listener are detached before destroy so no callback reaches
		    // this finishing activity.
		    m_WebView.setWebViewClient(null);
			m_WebView.setWebChromeClient(null);
			m_WebView.setDownloadListener(null);
			m_WebView.freeMemory();
			m_WebView.destroy();
			m_WebView = null;
		}
	}
	/**
	 * Depth-first delete: files are removed directly, directory contents are removed recursively,
	 * and then the directory itself. A null listFiles result skips the children, and a missing
	 * path does nothing.
	 */
	private void deleteFile(File dir) {
        if (dir.exists()) {// 判断文件是否存在
            if (dir.isFile()) {// 判断是否是文件
                dir.delete();// 删除文件
            } else if (dir.isDirectory()) {// 否则如果它是一个目录
                File[] files = dir.listFiles();// 声明目录下所有的文件 files[];
                for (int i = 0; files != null && i < files.length; i++) {// 遍历目录下所有的文件
                    this.deleteFile(files[i]);// 把每个文件用这个方法进行迭代
                }
            }
            // Runs for files and directories alike; for a file it follows the earlier delete on
            // the same path.
            dir.delete();// 删除文件夹
        }
    }

}
