/*
 * Gets a permission list and a request id from its intent extras and asks the system for those
 * permissions in onCreate. It then passes the system's answer, under the same id, to the listener
 * held in Gota.listener and finishes.
 */
package com.renronor.privacy.plugin.permission;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

/**
 * Shows nothing of its own: asks the system for the permissions it was started with and hands
 * the answer to Gota's listener.
 */
public class GotaActivity extends Activity {

    public static Intent getCallingIntent(Activity context, ArrayList permissions, int requestId) {
        Intent intent = new Intent(context, GotaActivity.class);
        intent.putStringArrayListExtra(GotaTags.PERMISSIONS, permissions);
        intent.putExtra(GotaTags.REQ_ID, requestId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> permissions = getIntent().getStringArrayListExtra(GotaTags.PERMISSIONS);
        // The request id becomes the system's requestCode, so onRequestPermissionsResult gets it
        // back unchanged; if the id extra is absent, 0 is used.
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]),
                getIntent().getIntExtra(GotaTags.REQ_ID, 0));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Gota.listener.onRequestBack(requestCode, new GotaResponse(permissions, grantResults));
        finish();
    }
}
