/*
 * Shared string keys for permission-request data within this package.
 */
package com.renronor.privacy.plugin.permission;

class GotaTags {
    static final String PERMISSIONS = "PERMISSIONS";
    static final String REQ_ID = "REQ_ID";
    public static final String MSG = "MSG";

    GotaTags() {
    }
}
