package com.valralia.business;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android does and takes its plug-ins from Cordova's own PluginManager, as the
 * JavaScript bridge reaches them.
 */
public final class App {

    private App() {
    }

    public static ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @SuppressWarnings("unchecked")
    public static <T extends CordovaPlugin> T plugin(CordovaActivity activity, String feature) throws Exception {
        java.lang.reflect.Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return (T) ((CordovaWebView) appView.get(activity)).getPluginManager().getPlugin(feature);
    }
}
