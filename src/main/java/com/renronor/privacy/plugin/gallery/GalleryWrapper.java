/*
 * Saves a picture to the gallery for a caller and reports the outcome through
 * AsyncUtils.sendMessage. Below Android Q it first makes sure write-storage permission is held,
 * then either saves at once or waits for the permission callback; from Q on it saves directly.
 * Each report carries a JSON object with filePath and result, and an error code of 1 for success
 * or 0 for failure.
 */
package com.renronor.privacy.plugin.gallery;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.renronor.privacy.plugin.aresasync.AsyncUtils;
import com.renronor.privacy.plugin.permission.Gota;
import com.renronor.privacy.plugin.permission.GotaResponse;

import java.util.HashMap;
import java.util.Map;

public class GalleryWrapper {

    private final Context mContext;

    public GalleryWrapper(Context context){
        this.mContext = context;
    }


    private GalleryWrapper() throws IllegalAccessException{
        mContext = null;
        throw new IllegalAccessException("Don't call this constructor,Call getInstance instead");
    }

    private static GalleryWrapper INSTANCE;

    /**
     * Lazily creates one shared instance. The context passed on the first call is kept, and
     * contexts passed later are ignored.
     */
    public static GalleryWrapper getInstance(Context context){
        if(INSTANCE == null){
            INSTANCE =new GalleryWrapper(context);
        }
        return INSTANCE;
    }

    public void addPictureToGalleryAsync(final String filePath) {
        // With any context other than an Activity, nothing is saved and no message is sent.
        if(mContext instanceof  Activity){
            final Map map = new HashMap();
            map.put("filePath",filePath);

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                // A true return means permission is already held, so the save below runs
                // synchronously. A false return means a request was started, and the anonymous
                // callback finishes the work later.
                if(PermissionUtls.verifyStoragePermissions((Activity)mContext, new Gota.OnRequestPermissionsBack() {
                    @Override
                    public void onRequestBack(int requestId, GotaResponse response) {
                        if(response.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                            boolean result = GalleryUtils.addPictureToGallery(mContext,filePath);
                            map.put("result",result);
                            AsyncUtils.sendMessage("addPictureToGalleryAsync",new Gson().toJson(map),result ? 1: 0,result ? "no error":"unknown error");
                        }else {
                            // A refusal still sends a payload, with result set to false, code 0
                            // and the message "permission refuse".
                            map.put("result",false);
                            AsyncUtils.sendMessage("addPictureToGalleryAsync",new Gson().toJson(map),0,"permission refuse");
                        }
                    }
                })){
                    boolean result = GalleryUtils.addPictureToGallery(mContext,filePath);
                    map.put("result",result);
                    AsyncUtils.sendMessage("addPictureToGalleryAsync",new Gson().toJson(map),result ? 1: 0,result ? "no error":"unknown error");
                }
            }else {
                boolean result = GalleryUtils.addPictureToGallery(mContext,filePath);
                map.put("result",result);
                AsyncUtils.sendMessage("addPictureToGalleryAsync",new Gson().toJson(map),result ? 1: 0,result ? "no error":"unknown error");
            }
        }
    }
}
