// Stand-in for the host SDK's default listener, which AsyncUtils.sendMessage reaches by reflection.
// It is on the example's and tests' class path only and prints what it receives.
package com.mars.sdk;

public class DefaultMessageListener {
    public static final DefaultMessageListener INSTANCE = new DefaultMessageListener();

    public void onResult(String method, String parameter, int errorCode, String errorMsg) {
        System.out.println("DefaultMessageListener: " + method + " " + parameter + " " + errorCode + " " + errorMsg);
    }
}
