/*
 * Supplies TLS pieces for HTTPS: a socket factory whose only trust manager comes from
 * getTrustManager, and a hostname verifier. The verifier accepts the host of server_url stored in
 * the ServerInfo.xml preferences, or any name in VERIFY_HOST_NAME_ARRAY. The trust manager checks
 * a server chain against the CA certificate in the asset cert.pem. Each call builds new objects,
 * and the preferences and the asset are read again on every verification.
 */
package com.dralero.weixun.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.dralero.weixun.crash.CrashApplication;

import java.io.InputStream;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * 处理客户端与服务器建立HTTP的安全通信
 */

public class SSLSocketClient {

    /**
     * Matching against these names is exact and case-sensitive, unlike the stored server host.
     */
    public static String[] VERIFY_HOST_NAME_ARRAY = {"localhost", "gateway.cloud-provider.example", "cloud.vendor.example", "app.vendor.example"};

    //获取这个SSLSocketFactory
    public static SSLSocketFactory getSSLSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered. On failure the error is
            // logged and null is returned, so callers must handle a null factory.
            sslContext.init(null, new TrustManager[]{getTrustManager()}, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            Log.e("DWY", e.toString());
            return null;
        }
    }

    //获取HostnameVerifier
    public static HostnameVerifier getTrustHostnameVerifier() {
        HostnameVerifier HOSTNAME_VERIFIER = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                Log.i("TAG", "hostname -----= " + hostname);
                if (hostname == null || hostname.isEmpty()) {
                    return false;
                }

                //get server_url by shared preference
                SharedPreferences preferences = CrashApplication.getContext().getSharedPreferences("ServerInfo.xml", Context.MODE_PRIVATE);

                String url = preferences.getString("server_url", "");
                // Uri.parse of an empty or host-less url gives a null host, and
                // equalsIgnoreCase(null) is false, so the fixed list decides.
                if (hostname.equalsIgnoreCase(Uri.parse(url).getHost())) {
                    return true;
                } else {
                    List verifyHostNames = Arrays.asList(VERIFY_HOST_NAME_ARRAY);
                    return verifyHostNames.contains(hostname);
                }

            }
        };
        return HOSTNAME_VERIFIER;
    }

    //证书信任管理器（用于https请求）
    public static X509TrustManager getTrustManager() {
        final X509TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    chain[0].checkValidity();
                } catch (CertificateExpiredException e) {
                    Log.e(SSLSocketClient.class.getCanonicalName(), e.toString());
                } catch (Exception e) {
                    throw new CertificateException("Certificate not valid or trusted." + e.toString());
                }
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain,
                                    String authType) throws CertificateException {
                // The CA is loaded from the asset cert.pem on every check. The chain passes once
                // any certificate verifies against that CA's key, and each certificate reached
                // before then must be inside its validity dates and signed by the next one, a CA
                // certificate whose path length allows the CA certificates below it.
                try {
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    InputStream caInput = CrashApplication.getContext().getAssets().open("cert.pem");
                    X509Certificate ca = (X509Certificate) cf.generateCertificate(caInput);

                    boolean trusted = false;
                    for (int i = 0; i < chain.length && !trusted; i++) {
                        X509Certificate x509Certificate = chain[i];
                        x509Certificate.checkValidity();
                        try {
                            PublicKey caPublicKey = ca.getPublicKey();
                            PublicKey certPublicKey = x509Certificate.getPublicKey();
                            x509Certificate.verify(caPublicKey);
                            trusted = true;
                            Log.i("TAG", "证书认证成功");
                        } catch (Exception e) {
                            Log.i("TAG", "证书认证失败");
                            // 未由本地根证书签发时，须由链中下一张证书签发
                            if (i + 1 < chain.length) {
                                // getBasicConstraints returns -1 for a non-CA and the path length
                                // for a CA, so chain[i + 1] must allow at least i CA certificates
                                // below it. At i = 0 any CA passes; at i = 1 a CA with path length
                                // 0 throws.
                                if (chain[i + 1].getBasicConstraints() < i) {
                                    throw new CertificateException("Certificate issuer is not a CA.");
                                }
                                // If this signature check fails, the exception leaves the loop for
                                // the outer catch. If it passes, the loop moves on and tries
                                // chain[i + 1] against the CA. The last certificate, having no
                                // next one, only gets the CA check.
                                x509Certificate.verify(chain[i + 1].getPublicKey());
                            }
                        }
                    }
                    if (!trusted && chain.length > 0) {
                        throw new CertificateException("Certificate not signed by trusted CA.");
                    }

                } catch (Exception e) {
                    Log.i("TAG", "证书认证失败");
                    // Every failure, including a missing or unreadable cert.pem, is rethrown as
                    // CertificateException, which aborts the handshake.
                    throw new CertificateException(e);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Names no accepted issuers.
                return new X509Certificate[0];
            }
        };
        return trustManager;
    }
}
