/*
 * Callback contract receiving a method name, parameter string, error code and message.
 */
package com.renronor.privacy.plugin.aresasync;

public interface AsyncCallbackListener {
    void onResult(String method, String parameter, int errorCode, String errorMsg);
}
