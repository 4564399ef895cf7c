/*
 * Drives the plugin as a host app would, under Robolectric. It registers a listener that prints
 * plugin messages, saves a picture to the gallery and grants SET_WALLPAPER. It then opens the
 * wallpaper screen on the picture, draws its crop view, taps Set and waits for the screen to
 * finish. It prints the result code and the system wallpaper's size rather than asserting, so it
 * reports outcomes without failing on them.
 */
package com.renronor.privacy.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.renronor.privacy.plugin.aresasync.AsyncCallbackListener;
import com.renronor.privacy.plugin.aresasync.AsyncUtils;
import com.renronor.privacy.plugin.gallery.GalleryWrapper;
import com.renronor.privacy.plugin.wallpaper.R;
import com.renronor.privacy.plugin.wallpaper.WallpaperSettingsActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host app's part: saves -Dpicture to the gallery, then opens the wallpaper screen on it and
 * taps Set. Run with: mvn -q test -Dtest=HostExample -Dpicture=/path/to/picture.png (without
 * -Dpicture it makes a 1200x900 PNG to use).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        String picture = System.getProperty("picture");
        // Without -Dpicture, a blank 1200x900 RGB PNG is written to a temp file and used instead.
        if (picture == null) {
            File made = File.createTempFile("picture", ".png");
            ImageIO.write(new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB), "png", made);
            picture = made.getPath();
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AsyncUtils.setMessageListener(new AsyncCallbackListener() {
            @Override
            public void onResult(String method, String parameter, int errorCode, String errorMsg) {
                System.out.println("host listener: " + method + " " + parameter + " " + errorCode + " " + errorMsg);
            }
        });
        // The save's result reaches the listener registered just above, so that listener has to be
        // set before this call.
        GalleryWrapper.getInstance(host).addPictureToGalleryAsync(picture);

        // The user lets the app set wallpapers, as the system grants it.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.SET_WALLPAPER);
        Intent intent = new Intent(host, WallpaperSettingsActivity.class)
                .putExtra(WallpaperSettingsActivity.ARGS_SAVE_PATH, picture);
        WallpaperSettingsActivity screen = Robolectric.buildActivity(WallpaperSettingsActivity.class, intent)
                .setup().get();
        // Runs the tasks the screen posted to the main looper during setup, before its crop view
        // is drawn and checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The system draws the laid-out screen once; Robolectric does not.
        View crop = screen.findViewById(R.id.cs_wallpaper);
        crop.draw(new Canvas(Bitmap.createBitmap(crop.getWidth(), crop.getHeight(), Bitmap.Config.ARGB_8888)));

        View set = screen.findViewById(R.id.btn_set);
        // A hidden Set button means the screen had no picture to work with, so the example stops
        // instead of clicking.
        if (set.getVisibility() != View.VISIBLE) {
            System.out.println("wallpaper screen: Set is hidden, no picture to set");
            return;
        }
        set.performClick();
        // Polls up to 100 times at 50 ms, about five seconds in all, idling the looper each time
        // so results posted back to the main thread are delivered before the finish check.
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("wallpaper screen result: " + (shadowOf(screen).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "not set"));
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(host)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        System.out.println("wallpaper: " + (wallpaper == null ? "none" : wallpaper.getWidth() + "x" + wallpaper.getHeight()));
    }
}
