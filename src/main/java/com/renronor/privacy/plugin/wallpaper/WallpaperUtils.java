package com.renronor.privacy.plugin.wallpaper;

import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 壁纸图片的解码、裁剪与设置
 */

public class WallpaperUtils {

    /**
     * Decodes the picture file no larger than it takes to fill bounds. The sample size used is
     * left in opts.inSampleSize. Returns null when the file cannot be decoded.
     */
    public static Bitmap createThumbnails(String path, Rect bounds, BitmapFactory.Options opts) {
        // The first pass only fills outWidth and outHeight and uses up the stream, so the file is
        // opened again for the real decode.
        try {
            opts.inJustDecodeBounds = true;
            decode(new FileInputStream(path), opts);
            setSampleSize(bounds, opts);
            return decode(new FileInputStream(path), opts);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The same as createThumbnails for a path that is a Uri, read through the content resolver.
     * Throws when the Uri cannot be opened.
     */
    public static Bitmap createThumbnailsMedia(String path, Rect bounds, BitmapFactory.Options opts,
                                               ContentResolver contentResolver) throws IOException {
        Uri uri = Uri.parse(path);
        opts.inJustDecodeBounds = true;
        // These are the same two passes as createThumbnails, each with its own descriptor; closing
        // the stream also closes the descriptor.
        decode(new ParcelFileDescriptor.AutoCloseInputStream(contentResolver.openFileDescriptor(uri, "r")), opts);
        setSampleSize(bounds, opts);
        return decode(new ParcelFileDescriptor.AutoCloseInputStream(contentResolver.openFileDescriptor(uri, "r")), opts);
    }

    /**
     * The stream is closed even when decoding throws. With inJustDecodeBounds set, the result is
     * null and only opts gets filled in.
     */
    private static Bitmap decode(InputStream in, BitmapFactory.Options opts) throws IOException {
        try {
            return BitmapFactory.decodeStream(in, null, opts);
        } finally {
            in.close();
        }
    }

    /**
     * Halves the picture while it still covers bounds on both sides.
     */
    private static void setSampleSize(Rect bounds, BitmapFactory.Options opts) {
        opts.inSampleSize = 1;
        // Example: a 1599x1200 picture with 320x470 bounds. The halves 799 and 600 still cover the
        // bounds, but a quarter height of 300 is below 470, so the sample size stays 2.
        while (opts.outWidth / (opts.inSampleSize * 2) >= bounds.width()
                && opts.outHeight / (opts.inSampleSize * 2) >= bounds.height()) {
            opts.inSampleSize *= 2;
        }
        // This is cleared so that the next decode with these opts returns pixels.
        opts.inJustDecodeBounds = false;
    }

    /**
     * The picture's width and height, read without decoding its pixels; not above 0 when it
     * cannot be read.
     */
    public static Point getBitmapBounds(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        try {
            decode(new FileInputStream(path), opts);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new Point(opts.outWidth, opts.outHeight);
    }

    /**
     * Takes cropBounds (source pixels) out of the picture file, scales it to outWidth x outHeight
     * and sets it as the system wallpaper. False when the picture cannot be read or the wallpaper
     * cannot be set.
     */
    public static boolean setWallpaperEx(Context context, String path, RectF cropBounds,
                                         int outWidth, int outHeight) {
        try {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(path, false);
            Rect rect = new Rect();
            // Each edge is rounded to the nearest whole source pixel.
            cropBounds.round(rect);
            Bitmap crop = decoder.decodeRegion(rect, new BitmapFactory.Options());
            decoder.recycle();
            // The crop is stretched to exactly outWidth x outHeight, so keeping the aspect ratio
            // is up to the crop the caller passes.
            Bitmap wallpaper = Bitmap.createScaledBitmap(crop, outWidth, outHeight, true);
            WallpaperManager.getInstance(context).setBitmap(wallpaper);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
