/*
 * Checks whether the app holds write access to external storage. If it does not, it starts a
 * permission request and returns false, so false means the answer is still pending and the outcome
 * arrives later. One overload asks through ActivityCompat for read and write access. The other
 * asks through the Gota builder for write access only and passes the given listener.
 */
package com.renronor.privacy.plugin.wallpaper;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.renronor.privacy.plugin.permission.Gota;

/**
 * 权限授权辅助类
 */

public class PermissionUtls {
    public static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Request code passed with the request in both overloads.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    public static boolean verifyStoragePermissions(Activity activity) {
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE);
            return false;
        }
        return true;
    }

    public static boolean verifyStoragePermissions(Activity activity,Gota.OnRequestPermissionsBack back) {
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            new Gota.Builder(activity)
                    .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .requestId(REQUEST_EXTERNAL_STORAGE)
                    .setListener(back)
                    .check();
            return false;
        }
        return true;
    }
}
