package com.valralia.business;

import static org.junit.Assert.assertTrue;

import com.adobe.phonegap.push.PushPlugin;
import com.valralia.plugin.db.DBPlugin;
import com.valralia.plugin.pinelabs.PinelabsPlugin;
import com.valralia.plugin.printer.PrinterPlugin;
import com.valralia.plugin.push.UrgentNotificationPlugin;

import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithEveryRegisteredPlugin() throws Exception {
        MainActivity activity = App.start().get();
        String[][] features = {
                {"DBPlugin", DBPlugin.class.getName()},
                {"PrinterPlugin", PrinterPlugin.class.getName()},
                {"PinelabsPlugin", PinelabsPlugin.class.getName()},
                {"UrgentNotificationPlugin", UrgentNotificationPlugin.class.getName()},
                {"PushNotification", PushPlugin.class.getName()},
        };
        for (String[] feature : features) {
            CordovaPlugin plugin = App.plugin(activity, feature[0]);
            System.out.println("plug-in " + feature[0] + ": " + plugin);
            assertTrue(feature[0], plugin != null && plugin.getClass().getName().equals(feature[1]));
        }
    }
}
