/*
 * Static read and write helpers over a single private SharedPreferences file, named WeiXun
 * followed by the package name, opened from the application context on every call. Each setter and
 * remove writes one key, commits, and returns true, or logs the exception and returns false. The
 * getters return the stored value or the caller's default, and also fall back to that default when
 * an exception is thrown. The one-argument getString differs, yielding null when the key is absent
 * and an empty string on error.
 */
package com.dralero.weixun.sp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dralero.weixun.crash.CrashApplication;

public class SharePreferenceManager {

    static String TAG = "SharePreferenceManager";
    //获取SharedPreferences对象
    private static SharedPreferences getSharedPreferences() {
        Context context = CrashApplication.getContext();
        // MODE_PRIVATE keeps the file readable only by this app; because the name includes the
        // package, another package id gets a separate file.
        return context.getSharedPreferences("WeiXun"+context.getPackageName(),Context.MODE_PRIVATE);
    }

    //写入一个string
    public static boolean setString(String key, String value){
        try{
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putString(key, value);
            // commit writes synchronously on the calling thread; its boolean result is not
            // returned, so true here means only that nothing was thrown.
            editor.commit();
            return true;
        }catch (Exception e){
            Log.e(TAG,e.toString());
            return false;
        }

    }

    //写入一个布尔值
    public static boolean setBoolean(String key, boolean value){
        try {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putBoolean(key, value);
            editor.commit();
            return  true;
        }catch (Exception e){
            Log.e(TAG,e.toString());
            return false;
        }

    }

    //写入一个int
    public static boolean setInt(String key, int value){
        try {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putInt(key, value);
            editor.commit();
            return true;
        }catch (Exception e){
            Log.e(TAG,e.toString());
            return false;
        }

    }

    //写入一个long
    public static  boolean setLong(String key, long value){
        try {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putLong(key, value);
            editor.commit();
            return  true;
        }catch (Exception e){
            Log.e(TAG,e.toString());
            return false;
        }

    }

    //读取一个string，默认为null
    public static String getString(String key){
        try{
            return getSharedPreferences().getString(key, null);
        }catch (Exception e){
            Log.e(TAG,e.toString());
            return "";
        }
    }

    //读取一个string
    public static String getString(String key, String defValue){
        try{
            return getSharedPreferences().getString(key, defValue);
        }catch (Exception e){
            Log.e(TAG,e.toString());
            return defValue;
        }

    }

    //读取一个布尔值
    public static boolean getBoolean(String key, boolean def){
        try {
            // If the key holds another type, SharedPreferences throws ClassCastException, which
            // lands in the catch and yields the default.
            return getSharedPreferences().getBoolean(key, def);
        }catch (Exception e){
            Log.e(TAG,e.toString());
            return def;
        }

    }

    //读取一个int
    public static int getInt(String key, int def){
        try {
            return getSharedPreferences().getInt(key, def);
        }catch (Exception e){
            Log.e(TAG,e.toString());
            return def;
        }

    }

    //读取一个long
    public static long getLong(String key, long def){
        try {
            return getSharedPreferences().getLong(key, def);
        }catch (Exception e){
            Log.e(TAG,e.toString());
            return def;
        }

    }

    //删除数据
    public static boolean remove(String key){
        try{
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.remove(key);
            // Removing an absent key still commits and returns true.
            editor.commit();
            return true;
        }catch (Exception e){
            Log.e(TAG,e.toString());
            return false;
        }

    }
}
