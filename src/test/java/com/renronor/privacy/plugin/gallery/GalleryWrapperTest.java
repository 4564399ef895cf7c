/*
 * Tests GalleryWrapper.addPictureToGalleryAsync under Robolectric, where each call reports one
 * JSON line through the AsyncUtils message listener. At the default SDK level the picture should
 * reach the MediaStore; at SDK 28 it should be copied into the public Pictures directory. At SDK
 * 28 without write permission, the call should ask through GotaActivity and save only if the
 * permission is granted. The file also checks both PermissionUtls storage checks.
 */
package com.renronor.privacy.plugin.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.renronor.privacy.plugin.aresasync.AsyncUtils;
import com.renronor.privacy.plugin.permission.GotaActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryWrapperTest {
    /**
     * Three bytes are enough, because the tests only compare copied contents and never decode
     * them.
     */
    private static final byte[] BYTES = {1, 2, 3};
    private final List<String> messages = new ArrayList<>();
    private Activity activity;
    private String picture;

    @Before
    public void setUp() throws Exception {
        // Clears the instance behind getInstance, so it does not hand back one made from an
        // earlier test's activity.
        ReflectionHelpers.setStaticField(GalleryWrapper.class, "INSTANCE", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        File file = new File(activity.getFilesDir(), "picture.png");
        Files.write(file.toPath(), BYTES);
        picture = file.getPath();
        AsyncUtils.setMessageListener((method, parameter, errorCode, errorMsg) ->
                messages.add(method + " " + parameter + " " + errorCode + " " + errorMsg));
    }

    @After
    public void restoreSdk() {
        // Some tests set SDK_INT to 28; this puts it back to 35 after every test, so the next test
        // does not inherit the lower level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    /**
     * Builds the exact line the listener records; for /f.png on success it is
     * addPictureToGalleryAsync {"result":true,"filePath":"/f.png"} 1 no error, with code 1 for
     * success and 0 for failure.
     */
    private String message(String path, boolean result, String error) {
        return "addPictureToGalleryAsync {\"result\":" + result + ",\"filePath\":\"" + path + "\"} "
                + (result ? 1 : 0) + " " + error;
    }

    @Test
    public void savesIntoMediaStoreAndTellsHost() throws Exception {
        GalleryWrapper.getInstance(activity).addPictureToGalleryAsync(picture);
        assertEquals(List.of(message(picture, true, "no error")), messages);
        String scanned = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse("content://media" + scanned))) {
            assertArrayEquals(BYTES, in.readAllBytes());
        }
    }

    @Test
    public void missingFileOrRefusedInsertFailsAndOtherContextsDoNothing() {
        // A GalleryWrapper built on the application rather than on an activity sends no message at
        // all.
        new GalleryWrapper(activity.getApplication()).addPictureToGalleryAsync(picture);
        assertTrue(messages.isEmpty());
        GalleryWrapper.getInstance(activity).addPictureToGalleryAsync(picture + ".missing");
        // Storage is unavailable: the MediaStore gives no row
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        GalleryWrapper.getInstance(activity).addPictureToGalleryAsync(picture);
        // Both failures report code 0 with unknown error, the missing file first.
        assertEquals(List.of(message(picture + ".missing", false, "unknown error"), message(picture, false, "unknown error")), messages);
    }

    @Test
    public void beforeQCopiesIntoPicturesWhenWritePermitted() throws Exception {
        // At SDK 28, with write permission held, the copy lands in the public Pictures directory,
        // and that copy is the path scanned.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GalleryWrapper.getInstance(activity).addPictureToGalleryAsync(picture);
        assertEquals(List.of(message(picture, true, "no error")), messages);
        File copy = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), copy.getParentFile());
        assertArrayEquals(BYTES, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void beforeQWithoutPermissionAsksThroughGotaAndSavesOnlyOnGrant() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        int[][] answers = {{PackageManager.PERMISSION_GRANTED}, {PackageManager.PERMISSION_DENIED}};
        // The same save runs twice, first granted and then denied; each call starts GotaActivity
        // asking only for WRITE_EXTERNAL_STORAGE, and the answer goes back through
        // onRequestPermissionsResult.
        for (int[] answer : answers) {
            GalleryWrapper.getInstance(activity).addPictureToGalleryAsync(picture);
            Intent started = shadowOf(activity).getNextStartedActivity();
            GotaActivity gota = Robolectric.buildActivity(GotaActivity.class, started).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(gota).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
            gota.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answer);
        }
        // Only the granted round saves, and the denied round reports permission refuse with code
        // 0.
        assertEquals(List.of(message(picture, true, "no error"), message(picture, false, "permission refuse")), messages);
    }

    @Test
    public void plainStorageCheckTrueWhenHeldElseAsksForBoth() {
        // Without the permission the gallery check returns false and requests PERMISSIONS_STORAGE
        // with request code 1; the wallpaper package's check returns false too.
        assertFalse(PermissionUtls.verifyStoragePermissions(activity));
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(PermissionUtls.PERMISSIONS_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(com.renronor.privacy.plugin.wallpaper.PermissionUtls.verifyStoragePermissions(activity));
        // Granting WRITE_EXTERNAL_STORAGE alone is enough for both checks to pass.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(PermissionUtls.verifyStoragePermissions(activity));
        assertTrue(com.renronor.privacy.plugin.wallpaper.PermissionUtls.verifyStoragePermissions(activity));
    }
}
