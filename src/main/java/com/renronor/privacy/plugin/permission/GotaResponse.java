package com.renronor.privacy.plugin.permission;

import android.content.pm.PackageManager;

/**
 * The system's answer to one Gota request.
 */
public class GotaResponse {
    private final String[] permissions;
    private final int[] grantResults;

    GotaResponse(String[] permissions, int[] grantResults) {
        this.permissions = permissions;
        this.grantResults = grantResults;
    }

    /**
     * True only for a permission that was asked for and granted.
     */
    public boolean isGranted(String permission) {
        // The two arrays are matched by index, in the order the system returned them, and the
        // first entry with that name decides.
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(permission)) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }
}
