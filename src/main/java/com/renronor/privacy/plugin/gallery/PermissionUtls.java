/*
 * Checks write-storage permission for an Activity and starts a request when it is missing. Both
 * overloads return true only when the permission is already granted; false means a request is in
 * flight. The first asks for read and write through ActivityCompat, so the answer reaches the
 * activity's onRequestPermissionsResult. The second asks only for write through Gota and delivers
 * the answer to the given callback.
 */
package com.renronor.privacy.plugin.gallery;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.renronor.privacy.plugin.permission.Gota;

public class PermissionUtls {

    /**
     * Request code 1 identifies this storage request in the results of both overloads.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    public static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static boolean verifyStoragePermissions(Activity activity) {
// Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
// We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
            return false;
        }else {
            return true;
        }
    }

    public static boolean verifyStoragePermissions(Activity activity, Gota.OnRequestPermissionsBack back) {
// Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
// We don't have permission so prompt the user
            new Gota.Builder(activity)
                    .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .requestId(REQUEST_EXTERNAL_STORAGE)
                    .setListener(back)
                    .check();
            return false;
        }else {
            return true;
        }
    }

}
