/*
 * Starts the app under Robolectric and asks Cordova's PluginManager for each feature name the
 * JavaScript bridge would use, checking that it hands back an instance of the expected plug-in
 * class; a feature that is not registered, or is mapped to another class, fails under its own
 * name.
 */
package com.valralia.business;

import static org.junit.Assert.assertTrue;

import com.adobe.phonegap.push.PushPlugin;
import com.valralia.plugin.db.DBPlugin;
import com.valralia.plugin.pinelabs.PinelabsPlugin;
import com.valralia.plugin.printer.PrinterPlugin;
import com.valralia.plugin.push.UrgentNotificationPlugin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithEveryRegisteredPlugin() throws Exception {
        MainActivity activity = App.start().get();
        // LinkedHashMap keeps insertion order, so the features are checked and printed in the
        // order listed.
        Map<String, Class<?>> features = new LinkedHashMap<>();
        features.put("DBPlugin", DBPlugin.class);
        features.put("PrinterPlugin", PrinterPlugin.class);
        features.put("PinelabsPlugin", PinelabsPlugin.class);
        features.put("UrgentNotificationPlugin", UrgentNotificationPlugin.class);
        features.put("PushNotification", PushPlugin.class);
        for (Map.Entry<String, Class<?>> feature : features.entrySet()) {
            CordovaPlugin plugin = App.plugin(activity, feature.getKey());
            System.out.println("plug-in " + feature.getKey() + ": " + plugin);
            // isInstance is false for null, so a feature with no plug-in fails too, with the
            // feature name as the message.
            assertTrue(feature.getKey(), feature.getValue().isInstance(plugin));
        }
    }
}
