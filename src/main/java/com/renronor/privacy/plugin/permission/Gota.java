/*
 * Launches a permission request by starting GotaActivity as soon as a Builder's check is called.
 * It keeps the result callback in a static field that other code in the package can reach. Only
 * the listener of the most recently built request is held, so overlapping requests replace one
 * another's callback.
 */
package com.renronor.privacy.plugin.permission;

import android.app.Activity;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class Gota {
    static Gota.OnRequestPermissionsBack listener;
    private WeakReference<Activity> context;
    protected ArrayList permissions;

    private Gota(Gota.Builder builder) {
        this.context = builder.context;
        this.permissions = new ArrayList(Arrays.asList(builder.permissions));
        listener = builder.listener;
        // The activity is held weakly and must still be alive here, because the result of get() is
        // used without a null check.
        Intent intent = GotaActivity.getCallingIntent(this.context.get(), this.permissions, builder.requestId);
        this.context.get().startActivity(intent);
    }

    public interface OnRequestPermissionsBack {
        void onRequestBack(int requestId, GotaResponse response);
    }

    public static class Builder {
        private WeakReference<Activity> context;
        private String[] permissions;
        protected Gota.OnRequestPermissionsBack listener;
        private int requestId;

        public Builder(Activity activity) {
            this.context = new WeakReference(activity);
        }

        /**
         * Must be called before check, because the constructor wraps this array with
         * Arrays.asList.
         */
        public Gota.Builder withPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public Gota.Builder setListener(Gota.OnRequestPermissionsBack listener) {
            this.listener = listener;
            return this;
        }

        public Gota.Builder requestId(int requestId) {
            this.requestId = requestId;
            return this;
        }

        public Gota check() {
            return new Gota(this);
        }
    }
}
