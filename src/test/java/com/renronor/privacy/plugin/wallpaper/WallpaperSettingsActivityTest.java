/*
 * Tests the wallpaper crop screen under Robolectric with a 1599x1200 PNG. It covers where the
 * picture is read from, how it is fitted into a 320x470 crop view, how each crop mode sizes the
 * frame and how dragging keeps the frame on the picture. It also covers what Set writes as the
 * system wallpaper, and the Set as, failure and back paths. AsyncTasks run inline and the looper
 * is idled, so background work is done before each assert.
 */
package com.renronor.privacy.plugin.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class WallpaperSettingsActivityTest {
    private Application app;
    private String picture;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "picture.png");
        // The width 1599 is odd; in the scrollable case, 800 thumbnail pixels doubled to 1600 go
        // past it, so the wallpaper keeps the full 1599.
        ImageIO.write(new BufferedImage(1599, 1200, BufferedImage.TYPE_INT_RGB), "png", file);
        picture = file.getPath();
        // AsyncTasks run on the calling thread, so work the screen starts in the background is
        // done by the time the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Opens the screen, runs its posted work, then draws the crop view once at 320x470 so the
     * picture is laid out; the tests read sizes only after this.
     */
    private WallpaperSettingsActivity open(Intent intent) {
        WallpaperSettingsActivity screen = Robolectric.buildActivity(WallpaperSettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The system draws the laid-out screen; Robolectric does not.
        crop(screen).draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        return screen;
    }

    private WallpaperSettingsActivity open(String path) {
        return open(new Intent(app, WallpaperSettingsActivity.class).putExtra(WallpaperSettingsActivity.ARGS_SAVE_PATH, path));
    }

    private static CropScreen crop(Activity screen) {
        return screen.findViewById(R.id.cs_wallpaper);
    }

    @Test
    public void showsPictureFromExtraFilePathOrContentUri() {
        Uri content = Uri.parse("content://pictures/1");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Collections.singletonList("_data"));
        cursor.setResults(new Object[][]{{picture}});
        shadowOf(app.getContentResolver()).setCursor(content, cursor);
        // Data parsed from a bare path has no scheme, while the content Uri is resolved through
        // the _data column of the cursor registered above.
        Intent byPath = new Intent(app, WallpaperSettingsActivity.class).setData(Uri.parse(picture));
        Intent byContent = new Intent(app, WallpaperSettingsActivity.class).setData(content);
        // A file Uri is not a path: the picture is read through the content resolver
        Intent byFileUri = new Intent(app, WallpaperSettingsActivity.class).setData(Uri.fromFile(new File(picture)));
        for (Activity screen : new Activity[]{open(picture), open(byPath), open(byContent), open(byFileUri)}) {
            // 1599x1200 decoded at half size, fitted into the 320x470 view
            assertEquals(600, crop(screen).getBmpCurrentShow().getHeight());
            // About 800x600 scaled by 320 / 800 = 0.4 gives 320x240, centred with (470 - 240) / 2
            // = 115 above, so the picture spans 0,115 to 320,355; the frame starts on the whole
            // shown picture.
            assertEquals(new Rect(0, 115, 320, 355), crop(screen).getCurrentShowDstRect());
            assertEquals(new Rect(0, 115, 320, 355), crop(screen).getHandleRect());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_set).getVisibility());
        }
        // A missing file hides Set, since there is no picture to apply.
        assertEquals(View.GONE, open(picture + ".missing").findViewById(R.id.btn_set).getVisibility());
    }

    @Test
    public void portraitPictureWiderThanViewFitsItsWidth() throws Exception {
        // Overwrites the picture before opening; 500x600 fits the 320 width at scale 0.64, giving
        // 384 high, with (470 - 384) / 2 = 43 above.
        ImageIO.write(new BufferedImage(1000, 1200, BufferedImage.TYPE_INT_RGB), "png", new File(picture));
        // decoded at 500x600, shown at 320x384
        assertEquals(new Rect(0, 43, 320, 427), crop(open(picture)).getCurrentShowDstRect());
    }

    @Test
    public void tappedModeIsSelectedAndSetsFrameWidth() {
        Activity screen = open(picture);
        int[] ids = {R.id.rb_wp_settings_mode_normal, R.id.rb_wp_settings_mode_fixed,
                R.id.rb_wp_settings_mode_not_crop, R.id.rb_wp_settings_mode_scrollable};
        // The screen-shaped width at the shown height 240 is round(320 * 240 / 470) = 163
        int[] widths = {293, 163, 320, 320};
        // After each tap, exactly the tapped mode is selected and the frame is centred across the
        // full shown height of 240; normal gives 293, and not crop and scrollable give the full
        // 320.
        for (int i = 0; i < ids.length; i++) {
            screen.findViewById(ids[i]).performClick();
            for (int id : ids) {
                assertEquals(id == ids[i], screen.findViewById(id).isSelected());
            }
            Rect frame = crop(screen).getHandleRect();
            assertEquals(widths[i], frame.width());
            assertEquals((320 - widths[i]) / 2, frame.left);
            assertEquals(240, frame.height());
        }
    }

    @Test
    public void dragStartingInsideFrameMovesItWithinPicture() {
        Activity screen = open(picture);
        screen.findViewById(R.id.rb_wp_settings_mode_fixed).performClick();
        CropScreen crop = crop(screen);
        // The fixed frame spans 78 to 241, since (320 - 163) / 2 = 78, so a touch at x=10 is not
        // taken while one at x=160 is.
        assertFalse(crop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 200, 0)));
        assertTrue(crop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 200, 0)));
        // Dragging 30 to the left moves the frame from 78 to 48; y stays put because the frame
        // already fills the shown height.
        crop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 130, 200, 0));
        assertEquals(new Rect(48, 115, 211, 355), crop.getHandleRect());
        // Moves past the picture are clamped to its shown bounds, with the right edge at 320 or
        // the left edge at 0 and the rows kept at 115 to 355.
        crop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 500, 0, 0));
        assertEquals(new Rect(157, 115, 320, 355), crop.getHandleRect());
        crop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -500, 900, 0));
        assertEquals(new Rect(0, 115, 163, 355), crop.getHandleRect());
    }

    @Test
    public void setCropsFrameFromSourcePixelsAndFinishes() {
        shadowOf(app).grantPermissions(Manifest.permission.SET_WALLPAPER);
        // fixed: 163 shown pixels are 407 thumbnail pixels, made even and doubled back to the source;
        // scrollable: 800 even thumbnail pixels overflow the 1599 wide source; not crop: the whole picture
        int[] modes = {R.id.rb_wp_settings_mode_fixed, R.id.rb_wp_settings_mode_scrollable,
                R.id.rb_wp_settings_mode_not_crop};
        // Each wallpaper is the cropped source region scaled to the result size; scrollable keeps
        // 470 high and scales the width by 470 / 1200, so 1599 becomes 626.
        String[] wallpapers = {"Bitmap (816 x 1200) scaled to 320 x 470", "Bitmap (1599 x 1200) scaled to 626 x 470",
                "Bitmap (1599 x 1200) scaled to 320 x 470"};
        for (int i = 0; i < modes.length; i++) {
            Activity screen = open(picture);
            screen.findViewById(modes[i]).performClick();
            screen.findViewById(R.id.btn_set).performClick();
            // A dialog is up from the tap until the looper is idled and delivers the result.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
            assertTrue(shadowOf(wallpaper).getDescription(), shadowOf(wallpaper).getDescription().startsWith(wallpapers[i]));
            assertTrue(screen.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        }
    }

    @Test
    public void setFailureShowsToastAndStays() {
        Activity screen = open(picture);
        // Deleting the file after the screen has opened makes reading the picture fail when Set
        // runs.
        new File(picture).delete();
        screen.findViewById(R.id.btn_set).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.wallpaper_settings_failed), ShadowToast.getTextOfLatestToast());
        // On failure the dialog is closed, a toast reports it and the screen stays open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void setAsHandsFileProviderUriToAnAppAndClosesOnItsOk() throws Exception {
        Activity screen = open(picture);
        // Opening the screen starts a storage permission request for a result; taking it off the
        // queue leaves the next check seeing only what Set as starts.
        shadowOf(screen).getNextStartedActivityForResult(); // the storage permission request
        screen.findViewById(R.id.btn_set_as).performClick();
        // With no app able to take ACTION_ATTACH_DATA for images, Set as starts nothing.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.Attach");
        IntentFilter filter = new IntentFilter(Intent.ACTION_ATTACH_DATA);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        screen.findViewById(R.id.btn_set_as).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(WallpaperSettingsActivity.CODE_REQUEST_SET_AS, started.requestCode);
        // The picture is shared as a FileProvider content Uri under files/ rather than as a raw
        // path.
        assertEquals("content://com.renronor.privacy.plugin.wallpaper.wallpaper.fileprovider/files/picture.png",
                started.intent.getDataString());
        // RESULT_OK from the chosen app closes the screen, which passes RESULT_OK on to its own
        // caller.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void backFinishes() {
        Activity screen = open(picture);
        screen.findViewById(R.id.btn_back).performClick();
        assertTrue(screen.isFinishing());
    }
}
