/*
 * Intercepts incoming Firebase messages before the push plugin's own handling: a message from the
 * stored sender ID, flagged urgent in its data, while the app is not in the foreground, is shown
 * here as a full-screen, insistent call-category notification, and every other message goes to the
 * parent FCMService. The urgent path copies the data payload into a Bundle, clears the app's
 * existing notifications, builds tap and dismiss PendingIntents through createPendingIntent,
 * resolves sound and icons by resource name with fallbacks, and posts under the app label as tag.
 */
package com.valralia.plugin.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.adobe.phonegap.push.FCMService;
import com.google.firebase.messaging.RemoteMessage;

import java.security.SecureRandom;
import java.util.Map;

public class UrgentNotificationService extends FCMService implements UrgentNotificationConstants {

    private static final String LOG_TAG = "Push_UNService";

    /**
     * Data key whose value decides urgency; Boolean.parseBoolean treats only a case-insensitive
     * "true" as true, so a missing or other value means not urgent.
     */
    private static final String IS_URGENT_NOTIFICATION = "isUrgent";

    private static final int PENDING_INTENT_ACTIVITY = 1;
    private static final int PENDING_INTENT_BROADCAST = 2;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Log.d(LOG_TAG, "onMessage - from: " + from);

        boolean isUrgent = false;
        if (message.getData() != null) {
            String isUrgentStr = message.getData().get(IS_URGENT_NOTIFICATION);
            if (isUrgentStr != null) {
                isUrgent = Boolean.parseBoolean(isUrgentStr);
            }
        }

        SharedPreferences pushNotificationData = getApplicationContext().getSharedPreferences(COM_ADOBE_PHONEGAP_PUSH, Context.MODE_PRIVATE);
        final String senderId = pushNotificationData.getString(SENDER_ID, "");

        // All three conditions must hold; otherwise, including whenever the plugin reports the app
        // in the foreground, the parent service handles the message as usual.
        if (from.equals(senderId) && isUrgent && !UrgentNotificationPlugin.isInForeground()) {
            handleUrgentNotification(getApplicationContext(), message);
        } else {
            super.onMessageReceived(message);
        }
    }

    private PendingIntent createPendingIntent(int type, Context context, int requestCode, Intent intent, int flags) {
        final PendingIntent pendingIntent;

        // Android 12 and later require each PendingIntent to state its mutability, so FLAG_MUTABLE
        // is added to whatever flags the caller passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }

        switch (type) {
            case PENDING_INTENT_ACTIVITY:
                pendingIntent = PendingIntent.getActivity(context, requestCode, intent, flags);
                break;
            case PENDING_INTENT_BROADCAST:
                pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, flags);
                break;
            // Any type other than the two constants yields null.
            default:
                pendingIntent = null;
        }

        return pendingIntent;
    }

    private void handleUrgentNotification(Context context, RemoteMessage remoteMessage) {
        Log.d(LOG_TAG, "Urgent rista notification");

        Bundle extras = new Bundle();
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            extras.putString(entry.getKey(), entry.getValue());
        }

        String message = extras.getString(MESSAGE);
        String title = extras.getString(TITLE);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, so only the newest urgent one remains.
        notificationManager.cancelAll();

        String appName = (String) context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
        // A missing ID defaults to 0; a non-numeric value throws NumberFormatException out of this
        // method, after the earlier notifications are already cleared and before anything is
        // posted.
        int notId = Integer.parseInt(extras.getString(NOT_ID, "0"));

        Intent notificationIntent = new Intent(this, UrgentNotificationActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra(PUSH_BUNDLE, extras);
        notificationIntent.putExtra(NOT_ID, notId);

        // Random request codes give each PendingIntent its own identity, so FLAG_UPDATE_CURRENT
        // does not overwrite the extras of an earlier notification's intent that differs only in
        // extras.
        SecureRandom random = new SecureRandom();
        PendingIntent contentIntent = createPendingIntent(PENDING_INTENT_ACTIVITY, this, random.nextInt(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent dismissedIntent = new Intent(this, UrgentNotificationDismissedHandler.class);
        dismissedIntent.putExtra(PUSH_BUNDLE, extras);
        dismissedIntent.putExtra(NOT_ID, notId);
        dismissedIntent.putExtra(DISMISSED, true);
        dismissedIntent.setAction(PUSH_DISMISSED);
        // Dismissing the notification broadcasts to UrgentNotificationDismissedHandler;
        // FLAG_CANCEL_CURRENT drops any matching earlier intent first.
        PendingIntent dismissedCallbackIntent = createPendingIntent(PENDING_INTENT_BROADCAST, this, random.nextInt(), dismissedIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel ID in the payload takes precedence; without one the plugin's urgent
            // channel is used, and on Android 8 and later the channel's sound and vibration apply
            // rather than the builder settings below.
            String channelId = extras.getString(ANDROID_CHANNEL_ID);
            if (channelId == null) {
                channelId = UrgentNotificationPlugin.URGENT_CHANNEL_ID;
            }

            notificationBuilder = new NotificationCompat.Builder(context, channelId);
            Log.d(LOG_TAG, "Using channel ID = " + channelId);
        } else {
            notificationBuilder = new NotificationCompat.Builder(context);
        }


        // Sound
        String soundName = extras.getString(SOUNDNAME);
        if (soundName == null) {
            soundName = "notification";
        }

        // When no raw resource has this name, getIdentifier returns 0 and the URI path becomes 0;
        // no fallback to the default sound is made here.
        int soundResource = context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
        Uri soundUri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(context.getPackageName())
                .appendPath("" + soundResource)
                .build();
        Log.d(LOG_TAG, "sound uri: " + soundUri.toString());

        // Timeout
        long notificationTimeout = Integer.parseInt(extras.getString("timeout", "30000"));

        // Icon
        String iconName = extras.getString(ICON, "notification");
        int iconResId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        // A small icon is required: an unknown name falls back to the default, then to the app's icon.
        if (iconResId == 0) {
            iconResId = context.getResources().getIdentifier("notification", "drawable", context.getPackageName());
        }
        if (iconResId == 0) {
            iconResId = context.getApplicationInfo().icon;
        }

        // The same PendingIntent serves tap and full-screen launch; the payload timeout, 30000 ms
        // (30 s) by default, cancels the notification automatically, and a non-numeric timeout
        // throws NumberFormatException.
        notificationBuilder
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(contentIntent)
                .setContentText(message)
                .setContentTitle(title)
                .setDeleteIntent(dismissedCallbackIntent)
                .setFullScreenIntent(contentIntent, true)
                .setShowWhen(true)
                .setSmallIcon(iconResId)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_MAX)
                .setSound(soundUri)
                .setVibrate(new long[]{0, 800, 400})
                .setTimeoutAfter(notificationTimeout);


        // Large icon
        String image = extras.getString(IMAGE, "ic_launcher");
        // The large icon is looked up among mipmap resources only; a name not found there leaves
        // the notification without one.
        int largeIconId = context.getResources().getIdentifier(image, "mipmap", context.getPackageName());
        if (largeIconId != 0) {
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), largeIconId);
            notificationBuilder.setLargeIcon(largeIcon);
            Log.d(LOG_TAG, "using resources large-icon from gcm");
        } else {
            Log.d(LOG_TAG, "Not setting large icon");
        }

        Log.d(LOG_TAG, "Not ID = " + notId);

        Notification notification = notificationBuilder.build();
        // FLAG_INSISTENT repeats the sound until the notification is cancelled or the user opens
        // the shade.
        notification.flags |= Notification.FLAG_INSISTENT;
        // Posting with the app label as tag and notId as ID replaces any notification already
        // shown with that same pair.
        notificationManager.notify(appName, notId, notification);
    }
}
