package com.dralero.weixun.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.dralero.weixun.common.ConstDefined;
import com.dralero.weixun.common.WeiXunProperties;
import com.dralero.weixun.log.MyLog;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches launch files and images from the portal server, trusting it the way SSLSocketClient
 * does.
 */
public class DownloadUtil {
    private static final String TAG = DownloadUtil.class.getCanonicalName();

    private static OkHttpClient mOkHttpClient = null;

    private static synchronized OkHttpClient getOkHttpClient() {
        if (mOkHttpClient == null) {
            mOkHttpClient = new OkHttpClient.Builder()
                    .sslSocketFactory(SSLSocketClient.getSSLSocketFactory(), SSLSocketClient.getTrustManager())
                    .hostnameVerifier(SSLSocketClient.getTrustHostnameVerifier())
                    .build();
        }
        return mOkHttpClient;
    }

    /**
     * Downloads a launch file on OkHttp's own thread with the browser's User-Agent, Cookie and
     * Referer, and sends it to handler as arg1 3 with the loaded WeiXunProperties as obj. The
     * properties keep activity as their context, which decides where MyHandler opens the desktop.
     * A failed download or load is only logged.
     */
    public static void downloadByOkHttp(final Activity activity, final String url, String userAgent,
                                        String cookie, String referer, final Handler handler) {
        // The WebView also reports blob: and data: downloads, which OkHttp cannot fetch.
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            MyLog.e(TAG, "Download launch file failed, not an http(s) url: " + url);
            return;
        }

        Request.Builder builder = new Request.Builder().url(httpUrl).header("User-Agent", userAgent);
        // The WebView gives no cookie or referer when it has none.
        if (cookie != null) {
            builder.header("Cookie", cookie);
        }
        if (referer != null) {
            builder.header("Referer", referer);
        }

        getOkHttpClient().newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MyLog.e(TAG, "Download launch file failed: " + url, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        MyLog.e(TAG, "Download launch file failed: " + url + ", HTTP " + response.code());
                        return;
                    }

                    WeiXunProperties properties = new WeiXunProperties(activity);
                    InputStreamReader reader = new InputStreamReader(response.body().byteStream(), StandardCharsets.UTF_8);
                    if (!properties.LoadData(reader)) {
                        MyLog.e(TAG, "Load launch file failed: " + url);
                        return;
                    }

                    Message message = Message.obtain();
                    message.obj = properties;
                    message.arg1 = ConstDefined.OPERATE_CONNECT_DESKTOP_INIT;
                    handler.sendMessage(message);
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Blocking: call it off the main thread. Returns null when the download or the decoding fails.
     */
    public static Bitmap downloadImage(String url) {
        Request request = new Request.Builder().url(url).build();
        try (Response response = getOkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                MyLog.e(TAG, "Download image failed: " + url + ", HTTP " + response.code());
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
            if (bitmap == null) {
                MyLog.e(TAG, "Decode image failed: " + url);
            }
            return bitmap;
        } catch (IOException | IllegalArgumentException e) {
            MyLog.e(TAG, "Download image failed: " + url, e);
            return null;
        }
    }
}
