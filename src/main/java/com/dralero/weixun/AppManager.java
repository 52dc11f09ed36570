/*
 * Keeps one process-wide, synchronized list of live Activity instances in the order they were
 * pushed, and treats the last element as the top of the stack. Activities join and leave the list
 * through pushActivity and popActivity. The finish methods take entries out of the list and call
 * finish() on them, and the lookup methods scan it by exact class. Every method, static or
 * instance, works on the same static list, so the singleton instance only gives callers a way to
 * reach the instance methods.
 */
package com.dralero.weixun;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AppManager {

    private static final String TAG = AppManager.class.getSimpleName();
    /**
     * The synchronized wrapper makes each single add, remove, get or size call atomic across
     * threads.
     */
    private static List<Activity> mActivitys = Collections.synchronizedList(new LinkedList<Activity>());
    private static AppManager instance;

    protected static Context context;
    protected static String appName;

    private AppManager() {
    }

    /**
     * 单例模式中获取唯一的AppManager实例
     *
     * @return AppManager实例
     */
    public static AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public static String getAppName() {
        return appName;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * 添加Activity到集合
     */
    public void pushActivity(Activity activity) {
        mActivitys.add(activity);
        Log.d(TAG,"activityList:size:"+mActivitys.size());
    }

    /**
     * 从集合中移除Activity
     */
    public void popActivity(Activity activity) {
        mActivitys.remove(activity);
        Log.d(TAG,"activityList:size:"+mActivitys.size());
    }

    /**
     * 获取当前的Activity(最后一个)
     *
     * @return Activity
     */
    public static Activity currentActivity() {
        // An empty list returns null instead of calling get(-1), which would throw
        // IndexOutOfBoundsException.
        if(mActivitys==null||mActivitys.isEmpty()){
            return null;
        }
        return mActivitys.get(mActivitys.size() - 1);
    }

    public static List <Activity> getAllActivitys() {
        return mActivitys;
    }

    /**
     * 结束栈顶Activity（最后一个）
     */
    public static void finishCurrentActivity() {
        if(mActivitys==null||mActivitys.isEmpty()){
            return;
        }
        // This goes through finishActivity, so the entry is removed as well as finished, and the
        // next call targets the new last element.
        finishActivity(mActivitys.get(mActivitys.size() - 1));
    }

    /**
     * 结束指定的Activity
     */
    public static void finishActivity(Activity activity) {
        if(mActivitys==null||mActivitys.isEmpty()){
            return;
        }
        if (null != activity) {
            // Because the entry is removed here, a later popActivity for the same instance finds
            // nothing, and List.remove just returns false.
            mActivitys.remove(activity);
            activity.finish();
        }
    }

    /**
     * 通过类名结束Activity
     */
    public static void finishActivity(Class<?> cls) {
        if(mActivitys==null||mActivitys.isEmpty()){
            return;
        }
        // 遍历副本，finishActivity 会从集合中移除元素
        for (Activity activity : new ArrayList<>(mActivitys)) {
            // The class must match exactly, so subclasses of cls are kept, while every instance of
            // cls itself is finished.
            if (activity.getClass().equals(cls)) {
                finishActivity(activity);
            }
        }
    }

    /**
     * 通过类名查找Activity
     */
    public static Activity findActivity(Class<?> cls) {
    	if(mActivitys==null){
    		return null;
    	}
    	
        // The scan runs from the oldest entry, so with two instances of the same class the one
        // pushed first is returned.
        for (Activity activity : mActivitys) {
            if (activity.getClass().equals(cls)) {
                return activity;
            }
        }
        return null;
    }

    public Activity getTopActivity() {
        synchronized(mActivitys){
            // The list's own monitor is held so that size and get see the same state; an empty
            // list gives lastIndex -1 and the method returns null.
            final int lastIndex = mActivitys.size() - 1;
            if (lastIndex < 0) {
                return null;
            }
            return mActivitys.get(lastIndex);
        }
    }

    public String getTopActivityName(){
        synchronized (mActivitys){
            final int lastIndex = mActivitys.size() -1 ;
            if (lastIndex<0) {
                return null;
            }
            Activity activity = mActivitys.get(lastIndex);
            // Returns the fully qualified name, for example "com.dralero.weixun.BaseActivity".
            return activity.getClass().getName();
        }
    }
    /** 退出应用程序 */
    public void finishAllActivity() {
        if(mActivitys==null){
            return ;
        }
        for (Activity activity : mActivitys) {
            activity.finish();
        }
        // The list is cleared after every entry has been finished, so it is empty no matter what
        // later popActivity calls do.
        mActivitys.clear();
    }

    public void finishExtraActivity(Activity activity){
        if(mActivitys==null){
             return ;
        }
        for (Activity ac:mActivitys){
            Log.e(TAG,activity+"app finishExtraActivity = "+ac);
            // Entries are matched by class name, so every instance of the argument's class
            // survives, not only the argument itself.
            if(ac.getClass().getName().equals(activity.getClass().getName())){
                continue;
            }
            ac.finish();
        }
        // Drops every entry that is finishing, including any that were already finishing before
        // this call, so only the kept activities remain.
        mActivitys.removeIf(Activity::isFinishing);
    }
    
	public static List<Activity> getmActivitys() {
		return mActivitys;
	}
	
	public static void appExit() {
		try {
			Log.e(TAG, "app exit");
			// Any exception is swallowed, so appExit never throws to its caller.
			getAppManager().finishAllActivity();
		} catch (Exception e) {
		}
	}


}
