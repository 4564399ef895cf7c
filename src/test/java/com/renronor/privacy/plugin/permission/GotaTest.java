/*
 * Walks one Gota request end to end. The builder starts GotaActivity with the permission list, and
 * the activity asks the system using request id 7. The answer fed back then reaches the listener
 * with that id, and the activity finishes.
 */
package com.renronor.privacy.plugin.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GotaTest {
    /**
     * Set by the listener, so the test can check what it was handed.
     */
    private int requestId;
    private GotaResponse response;

    @Test
    public void asksSystemAndHandsAnswerToListener() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new Gota.Builder(host).withPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                .requestId(7).setListener((id, answer) -> {
                    requestId = id;
                    response = answer;
                }).check();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                started.getStringArrayListExtra(GotaTags.PERMISSIONS));
        GotaActivity gota = Robolectric.buildActivity(GotaActivity.class, started).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(gota).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        // Granted for CAMERA and denied for RECORD_AUDIO, in the order requested, so isGranted is
        // checked for a granted, a refused and a never-asked permission.
        gota.onRequestPermissionsResult(7, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(7, requestId);
        assertTrue(response.isGranted(Manifest.permission.CAMERA));
        assertFalse(response.isGranted(Manifest.permission.RECORD_AUDIO));
        assertFalse(response.isGranted(Manifest.permission.READ_CONTACTS));
        // onRequestPermissionsResult closes the activity once it has passed the answer on.
        assertTrue(gota.isFinishing());
    }
}
