/*
 * Registers, on Android 8 and later, a high-importance notification channel with a packaged sound,
 * lights and vibration, creating it on a background thread when the plugin starts. It also tracks
 * whether the app's web view is in the foreground through a static flag that lifecycle callbacks
 * set and clear, and that other classes read through isInForeground without holding a plugin
 * instance. The JavaScript bridge entry point accepts any action and does nothing.
 */
package com.valralia.plugin.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class UrgentNotificationPlugin extends CordovaPlugin {

    public static final String URGENT_CHANNEL_ID = "OrderOutletChannel";
    public static final String URGENT_CHANNEL_NAME = "Order/Outlet Alerts";

    private static final String LOG_TAG = "Push_UNPlugin";
    /**
     * Static and volatile so the messaging service, running on another thread, sees the latest
     * value; it starts false, so until initialize runs the app counts as in the background.
     */
    private static volatile boolean gForeground = false;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Channel lookup and creation run on Cordova's thread pool, so initialize returns without
        // waiting and the flag below may be set before the channel exists.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                createUrgentNotificationChannel();
            }

        });
        gForeground = true;
    }

    private void createUrgentNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

            // Once a channel exists, Android keeps the sound and vibration it was first created
            // with, so re-creating it with the same ID would not change them; the search by ID
            // skips creation in that case.
            List<NotificationChannel> channels = notificationManager.getNotificationChannels();
            boolean channelFound = false;
            for(int i = 0; i < channels.size(); i++){
                NotificationChannel channel = channels.get(i);
                if(channel.getId().equals(URGENT_CHANNEL_ID)) {
                    channelFound = true;
                    break;
                }
            }

            /**
             * Create the urgent channel only if it doesn't exist yet.
             */
            if (!channelFound) {
                NotificationChannel urgentChannel = new NotificationChannel(
                        URGENT_CHANNEL_ID,
                        URGENT_CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_HIGH
                );
                urgentChannel.enableLights(true);
                urgentChannel.enableVibration(true);
                urgentChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                urgentChannel.setShowBadge(true);

                Context appContext = cordova.getActivity().getApplicationContext();
                String packageName = appContext.getPackageName();
                // getIdentifier returns 0 when no raw resource named notification exists, and the
                // URI is then built with the path 0.
                int soundResource = appContext.getResources().getIdentifier("notification", "raw", packageName);
                Uri soundUri = new Uri.Builder()
                        .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                        .authority(packageName)
                        .appendPath("" + soundResource)
                        .build();

                urgentChannel.setSound(
                        soundUri,
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                                .build()
                );
                // Pattern in milliseconds: wait 0, vibrate 800, pause 400.
                urgentChannel.setVibrationPattern(new long[]{0, 800, 400});

                notificationManager.createNotificationChannel(urgentChannel);
                Log.d(LOG_TAG, "Urgent channel created.");
                Log.d(LOG_TAG, "Urgent channel sound. " + soundUri.toString());
            }
        }
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        gForeground = false;
    }

    @Override
    public void onResume(boolean multitasking) {
        Log.d(LOG_TAG, "resuming plugin");
        super.onResume(multitasking);
        gForeground = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        gForeground = false;
    }

    public static boolean isInForeground() {
        return gForeground;
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        // Returns true for every action without using the callback, so JavaScript calls report no
        // error and never receive a result.
        return true;
    }
}
