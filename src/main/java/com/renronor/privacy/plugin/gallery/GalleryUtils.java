/*
 * Copies an image file into the device's shared pictures collection and asks the media scanner to
 * index it. addPictureToGallery picks a random name, hands the copy to saveFileToPicturesFolder,
 * and turns an IOException into a false result. Below Android Q the copy is written as a file in a
 * public Pictures directory; from Q on it is written through a MediaStore insert and the content
 * resolver.
 */
package com.renronor.privacy.plugin.gallery;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

public class GalleryUtils {

    private static final String ALLOWED_CHARACTERS ="0123456789qwertyuiopasdfghjklzxcvbnm";

    public static boolean addPictureToGallery(Context context,String filePath){
        // 把文件插入到系统图库
        String fileName = getRandomString(6) + ".png";
        try {
            String path = saveFileToPicturesFolder(context,filePath, fileName);
            // The completion listener is empty, so true is returned without waiting for the scan
            // to finish.
            MediaScannerConnection.scanFile(context, new String[] { path }, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                }
            });
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String saveFileToPicturesFolder(Context context,String pictureFileName,String fileName) throws IOException {
        InputStream in = new FileInputStream(new File(pictureFileName));

        OutputStream out = null;
        String path = "";
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                if(!pictures.exists()){
                    // Falls back to a Pictures folder directly under external storage, and creates
                    // it when neither location exists.
                    pictures = new File(Environment.getExternalStorageDirectory(),"Pictures");
                    if(!pictures.exists()){
                        pictures.mkdirs();
                    }
                }
                File file = new File(pictures, fileName);
                out = new FileOutputStream(file);
                path = file.getAbsolutePath();
            } else {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.DESCRIPTION, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                // On Q and later the MediaStore row supplies the target instead of a file path,
                // and a null URI ends the call with an IOException.
                Uri fileUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (fileUri == null) {
                    throw new IOException("MediaStore insert failed");
                }
                out = context.getContentResolver().openOutputStream(fileUri);
                // The returned path here is the URI's path component rather than a filesystem
                // path, and that is what the media scanner receives.
                path = fileUri.getPath();
            }

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read reports the end of the stream.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            // The nested finally closes the input stream even if closing the output throws.
            try {
                if (out != null) {
                    out.close();
                }
            } finally {
                in.close();
            }
        }

        return path;
    }

    private static String getRandomString(int length){
        Random random=new Random();
        StringBuilder sb=new StringBuilder(length);
        for(int i=0;i<length;i++){
            int number=random.nextInt(ALLOWED_CHARACTERS.length());
            sb.append(ALLOWED_CHARACTERS.charAt(number));
        }
        return sb.toString();
    }

}
