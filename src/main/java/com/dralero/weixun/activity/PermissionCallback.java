/*
 * Outcomes of a runtime permission request, reported back to the activity that asked.
 */
package com.dralero.weixun.activity;

public interface PermissionCallback {

    void onPermissionGranted();


    void shouldShowRational(String permission);

    void onPermissonReject(String permission);


    void onPermissonDenied(String[] permissions);
}
