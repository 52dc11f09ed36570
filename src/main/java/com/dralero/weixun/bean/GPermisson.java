/*
 * Fluent builder that collects a context, a permission array and a callback, for example
 * with(ctx).permisson(perms).callback(cb).request(), then hands them to
 * PermissionActivity.request.
 */
package com.dralero.weixun.bean;

import android.content.Context;

import com.dralero.weixun.activity.PermissionActivity;

public class GPermisson {

    private Context mContext;

    private PermissionActivity.PermissionCallback mPermissionCallback;

    private String[] mPermissions;

    public GPermisson(Context context) {
        this.mContext = context;
    }

    public static GPermisson with(Context context) {
        return new GPermisson(context);
    }

    public GPermisson permisson(String[] permissions) {
        this.mPermissions = permissions;
        return this;
    }

    public GPermisson callback(PermissionActivity.PermissionCallback permissionCallback){
        this.mPermissionCallback = permissionCallback;
        return this;
    }

    public void request(){
        // A null or empty array requests nothing. The callback, which stays null if callback() was
        // never called, is passed on unchecked.
        if (mPermissions != null && mPermissions.length > 0){
            PermissionActivity.request(mContext, mPermissions, mPermissionCallback);
        }
    }
}
