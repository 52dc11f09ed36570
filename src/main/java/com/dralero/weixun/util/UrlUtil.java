/*
 * Validates a user-entered server URL, checks that the server answers, then asks that server which
 * screen orientations it supports. handleUrl is the entry point. It checks network availability,
 * parses the URL and resolves its host, then accepts the server if either a raw TCP connect
 * (isCanConnect) or an HTTP request answered with 200 (isReachable) succeeds. Finally it calls
 * getScreenPattern, which fills the orientation flags of the given ServerInfo from a JSON reply at
 * a path built by getInterfaceUrl. The IPv4 and port checks are standalone helpers, and the
 * network probes block the calling thread.
 */
package com.dralero.weixun.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralero.weixun.bean.ServerInfo;
import com.dralero.weixun.common.ErrorCode;
import com.dralero.weixun.crash.CrashApplication;
import com.dralero.weixun.log.MyLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlUtil
{
    private static final String TAG = UrlUtil.class.getCanonicalName();

    /*
     *
     * Handle the user entered URL or IP address
     * 处理用户输入的url地址
     *
     */
    public static int handleUrl(ServerInfo serverInfo) {
        // Returns an ErrorCode value. Only ERROR_SUCCESS means the orientation lookup ran, and
        // failures inside that lookup do not change the result.
        String addr = serverInfo.getServerAddr();
        try {
            MyLog.d(TAG, "Url: " + addr);

            //网络不可用
            if(!isNetworkAvailable()){
                MyLog.d(TAG, "Unavailable Network.");
                return ErrorCode.ERROR_NOT_VALID_NETWORK;
            }

            // new URL throws MalformedURLException for a missing or unknown protocol, which is
            // mapped to ERROR_SERVER_PROTOCOL_INVALID below.
            URL url = new URL(addr);
            String host = url.getHost();

            if (host.isEmpty()) {
                MyLog.d(TAG, "Url: " + addr + "; " + "Server address is invalid.");
                return ErrorCode.ERROR_SERVER_ADDR_INVALID;
            }
            // Resolving the host here makes an unknown name fail with UnknownHostException,
            // reported as ERROR_SERVER_ADDR_INVALID, before any connection is attempted.
            InetAddress address = InetAddress.getByName(host);


            // 判断IP 端口连接是否可用     判断服务器连接是否可达
            if(!isCanConnect(addr) && !isReachable(addr)){ //http =80 https = 443
                return ErrorCode.ERROR_SERVER_CONNECT_TIMEOUT;
            }


        }catch (MalformedURLException ex) {        //协议/端口有问题
            MyLog.d(TAG, "Url: " + addr + "; " + "Server protocol is invalid. Error: " + ex.toString());
            return ErrorCode.ERROR_SERVER_PROTOCOL_INVALID;
        } catch (UnknownHostException ex) {         //地址有问题
            MyLog.d(TAG, "Url: " + addr + "; " + "Server address is invalid. Error: " + ex.toString());
            return ErrorCode.ERROR_SERVER_ADDR_INVALID;
        } catch (Exception ex) {                   //地址有问题
            MyLog.d(TAG, "Url: " + addr + "; " + "Server address is invalid. Error: " + ex.toString());
            return ErrorCode.ERROR_SERVER_ADDR_INVALID;
        }
        // Reached only on success. This call can block up to the OkHttp timeouts and may update
        // serverInfo.
        getScreenPattern(serverInfo);
        return ErrorCode.ERROR_SUCCESS;
    }

    /**
     * 判断ip地址是否合法
     *
     * @return 如果IP地址合法则返回true，否则返回false
     */
    public static boolean judgeIpValid(String preDomain) {
        /**
         * * 验证IPV4地址的正则表达式
         */
        String IPV4_REGEX = "^((25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]\\d|\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]\\d|\\d)$";

        //先判断目标ip是否合法
        Pattern pattern = Pattern.compile(IPV4_REGEX);
        Matcher matcher = pattern.matcher(preDomain);
        return matcher.matches();
    }

    /**
     * 判断域名是否合法，当前始终返回true
     */
    public static boolean judgeDomainValid(String preDomain) {
        return true;
    }
    /*
     *
     * 判断地址中的端口是否合法，未指定端口时返回true
     *
     */
    public static boolean judgeUrlPort(String addr) {
        int portFirst=addr.indexOf(":");
        int portLast=addr.lastIndexOf(":");
        if (portFirst !=portLast){
            String port = addr.substring(portLast+1,addr.length());
            try{
                int num = Integer.parseInt(port);
                if(num > 65535 || num <= 0){
                    return false;
                }
            }catch (NumberFormatException exception){
                return false;
            }

        }
        return true;
    }
    /*
     *
     * 地址请求返回200 则返回true
     *
     */
    public static boolean isReachable(String addr) {
        URL url = null;
        boolean isOpen = false;
        try {
            url = new URL(addr);
            // state starts as a non-200 value, so an address that is neither http nor https
            // (case-insensitive) returns false without sending any request.
            int state=404;
            if(addr.toLowerCase().startsWith("http://")){
                HttpURLConnection co = (HttpURLConnection) url.openConnection();

                co.setUseCaches(false);

                co.setConnectTimeout(3000);
                state=co.getResponseCode();
                co.disconnect();
            }else if(addr.toLowerCase().startsWith("https://")) {
                // HTTPS connections use a TLS context, trust manager and hostname verifier
                // supplied by SSLSocketClient instead of the platform defaults.
                SSLContext sslContext = SSLContext.getInstance("TLS");//防止无ssl证书
                X509TrustManager x509TrustManager = SSLSocketClient.getTrustManager();
                sslContext.init(null, new TrustManager[]{x509TrustManager}, new SecureRandom());
                HttpsURLConnection co = (HttpsURLConnection) url.openConnection();
                //HostnameVerifier
                co.setHostnameVerifier(SSLSocketClient.getTrustHostnameVerifier());
                co.setSSLSocketFactory(sslContext.getSocketFactory());
                co.setUseCaches(false);
                co.setConnectTimeout(3000);
                state=co.getResponseCode();
                co.disconnect();
            }
            // Only a final status of exactly 200 counts; any other status, or any exception, gives
            // false.
            if(HttpURLConnection.HTTP_OK == state){
                isOpen = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return isOpen;
    }
    //ping ip+port
    public static boolean isCanConnect(String addr) {
        int port=0;
        boolean connected = false;//是否可用
        int portFirst=addr.indexOf(":");
        int portLast=addr.lastIndexOf(":");
        String host="";
        // Uses the same port rule as judgeUrlPort, and a non-numeric port fails at once. Without
        // an explicit port, http and https default to 80 and 443; any other scheme leaves the port
        // at 0.
        if (portFirst !=portLast){
            String portText = addr.substring(portLast+1,addr.length());
            host=addr.substring(0,portLast);
            try{
                port = Integer.parseInt(portText);
            }catch (NumberFormatException exception){
                return false;
            }
        }else{// http默认端口80  https默认443
            if(addr.toUpperCase().startsWith("HTTP://")){
                port=80;
            }else if(addr.toUpperCase().startsWith("HTTPS://")){
                port=443;
            }
        }

        Socket socket = new Socket();
        try{
            socket.setReceiveBufferSize(8 * 1024);
            socket.setSoTimeout(1000);
            URL url = new URL(addr);
            // The host used is the parsed URL's own host, which replaces the substring taken
            // above.
            host = url.getHost();
            // Success means only that a TCP connection opened within 1 s; nothing is sent or read.
            socket.connect(new InetSocketAddress(host, port), 1000);
            connected = true;
        }catch(SocketException e) {
            MyLog.d(TAG,"Connect Failed, reason: "+e);
        }catch(IOException e) {
            MyLog.d(TAG,"Connect Failed, reason: "+e);
        }
        // The socket is closed whether or not the connect succeeded, and any close failure is
        // ignored.
        if(!socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
        return connected;
    }


    /*
     *
     * 判断是否有网络
     *
     */
    public static boolean isNetworkAvailable(){
        boolean result = false;
        ConnectivityManager cm;
        try {
            cm = (ConnectivityManager)CrashApplication.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            // Returns false when there is no active network, when that network is not available,
            // or when any lookup throws.
            NetworkInfo ni = cm.getActiveNetworkInfo();
            result = ni != null && ni.isAvailable();
        } catch (Exception e) {
        }
        return result;
    }

    /*
     *
     * 获取用户输入地址对应的屏幕方向
     *
     */
    public static void getScreenPattern (ServerInfo serverInfo){
        // A new client is built on each call. retryOnConnectionFailure lets OkHttp retry after
        // connection failures, and each read may wait up to 240 s.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .sslSocketFactory(SSLSocketClient.getSSLSocketFactory(), SSLSocketClient.getTrustManager())//设置证书
                .hostnameVerifier(SSLSocketClient.getTrustHostnameVerifier())
                .connectTimeout(5, TimeUnit.SECONDS)//连接超时
                .readTimeout(240, TimeUnit.SECONDS) //读取超时
                .retryOnConnectionFailure(true)//设置重试机制
                .build();
        // 创建一个Request
        String url = getInterfaceUrl(serverInfo.getServerAddr());
        Request request = new Request.Builder().url(url)
                .build();
        // new call
        try {
            // Only a 200 reply is parsed, and both landscape and portrait must be JSON booleans. A
            // JSONException leaves unchanged whichever flag was not yet set: a missing landscape
            // sets neither flag, while a missing portrait sets only landscape.
            Response response = okHttpClient.newCall(request).execute();
            if(response.code() == HttpURLConnection.HTTP_OK) {
                String body = response.body().string();
                if (body != null && !body.isEmpty()) {
                    try {
                        JSONObject data = new JSONObject(body);
                        serverInfo.setIsSupportLandscape(data.getBoolean("landscape"));
                        serverInfo.setIsSupportPortrait(data.getBoolean("portrait"));
                    }catch (JSONException exception){
                        exception.printStackTrace();
                    }catch (Exception e ){
                        e.printStackTrace();
                    }
                }
            }
            // An IOException from the call or from reading the body leaves serverInfo unchanged.
            response.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    private static String getInterfaceUrl(String url){
        try{
            if (url == null || url.isEmpty()) {
                return "";
            } else {
                Pattern  pattern = Pattern.compile("/");
                Matcher  matcher = pattern.matcher(url);
                int slashCount = 0;
                // 定位第三个"/"，即协议和主机之后的路径起始处
                while(matcher.find()){
                    slashCount++;
                    if(slashCount == 3 ){
                        break;
                    }
                }
                if(slashCount != 3){
                    return url+"/vPortal/V1.0/userportal/login/screenPattern";
                }else{
                    //写接口地址
                    return url.substring(0,matcher.start())+"/vPortal/V1.0/userportal/login/screenPattern";
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return url;
    }
}
