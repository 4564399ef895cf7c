/*
 * Relays one result message to two receivers: an optional SDK listener class looked up by name
 * through reflection, and the listener registered through setMessageListener. Both get the same
 * four arguments. If the reflective target is missing or fails, its exception is swallowed and the
 * registered listener is still called.
 */
package com.renronor.privacy.plugin.aresasync;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AsyncUtils {

    private static AsyncCallbackListener LISTENER;

    public static void setMessageListener(AsyncCallbackListener listener){
        LISTENER = listener;
    }

    public static void sendMessage(String method,String parameter,int errorCode,String errorMsg) {
        Class clazz = null;
        try {
            // Forward to the SDK's default listener when it is present
            clazz = Class.forName("com.mars.sdk.DefaultMessageListener");
            Method onResult = clazz.getMethod("onResult", String.class, String.class, int.class,String.class);
            Field instance = clazz.getField("INSTANCE");
            Object o = instance.get(null);
            onResult.invoke(o,method,parameter,errorCode,errorMsg);
        } catch (Exception e) {
        }
        if(LISTENER != null){
            LISTENER.onResult(method,parameter,errorCode,errorMsg);
        }
    }

}
