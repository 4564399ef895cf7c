/*
 * Checks that AsyncUtils.sendMessage gives a message first to the host SDK's default listener,
 * which prints it, and then to the listener registered with setMessageListener.
 */
package com.renronor.privacy.plugin.aresasync;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class AsyncUtilsTest {

    @Test
    public void sendMessageReachesSdkListenerThenRegisteredOne() {
        ByteArrayOutputStream sdk = new ByteArrayOutputStream();
        PrintStream out = System.out;
        List<String> got = new ArrayList<>();
        // System.out is captured so the registered listener records what the default listener had
        // already printed when it ran, which proves the order of the two calls.
        System.setOut(new PrintStream(sdk, true));
        try {
            // What the SDK had printed when the registered listener is called
            AsyncUtils.setMessageListener((method, parameter, errorCode, errorMsg) ->
                    got.add(sdk + method + " " + parameter + " " + errorCode + " " + errorMsg));
            AsyncUtils.sendMessage("m", "{}", 1, "no error");
        } finally {
            System.setOut(out);
            AsyncUtils.setMessageListener(null);
        }
        assertEquals(List.of("DefaultMessageListener: m {} 1 no error" + System.lineSeparator() + "m {} 1 no error"), got);
    }
}
