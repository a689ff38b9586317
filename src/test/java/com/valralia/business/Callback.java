package com.valralia.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

/**
 * Takes what a plug-in answers, as the bridge would hand it to JavaScript; answers may come from
 * Cordova's thread pool, so reading one waits for it.
 */
public class Callback extends CallbackContext {

    private final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

    public Callback() {
        super("test", null);
    }

    @Override
    public void sendPluginResult(PluginResult pluginResult) {
        results.add(pluginResult);
    }

    public boolean answered() {
        return !results.isEmpty();
    }

    public PluginResult next() throws InterruptedException {
        PluginResult result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer", result);
        return result;
    }

    /** The success message as JavaScript gets it, in JSON: "\"42\"", "[\"2\",null]" or "null". */
    public String answer() throws InterruptedException {
        PluginResult result = next();
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        return result.getMessageType() == PluginResult.MESSAGE_TYPE_NULL ? "null" : result.getMessage();
    }

    public String failure() throws InterruptedException {
        PluginResult result = next();
        assertEquals(result.getMessage(), PluginResult.Status.ERROR.ordinal(), result.getStatus());
        return result.getStrMessage();
    }
}
