/*
 * Robolectric tests for the path an incoming push takes: a push from the registered sender flagged
 * isUrgent, arriving while the app is paused, becomes a full-screen insistent alert on the urgent
 * channel, and anything else goes to the push library. Each test starts from the setup, which
 * registers through PushNotification.init and waits for the stored sender and the channel. The
 * tests then feed messages straight into UrgentNotificationService and inspect the notification
 * manager, the push callback and the logs.
 */
package com.valralia.plugin.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.adobe.phonegap.push.PushHandlerActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.valralia.business.App;
import com.valralia.business.Callback;
import com.valralia.business.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UrgentNotificationTest {

    /**
     * Sender id the setup waits for init to store under senderID; receive uses it as "from" to
     * make a push count as urgent.
     */
    private static final String SENDER = "000000000000";
    private static final String APP_LABEL = "Valralia Business";

    private final Application application = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
    private ActivityController<MainActivity> app;
    private Callback push;

    /** Starts the app and registers for pushes as the web app does: PushNotification.init. */
    @Before
    public void startAppAndRegister() throws Exception {
        app = App.start();
        push = new Callback();
        App.plugin(app.get(), "PushNotification").execute("init", new JSONArray("[{\"android\":{}}]"), push);
        // Polls at most 500 times at 10 ms, about five seconds, because the sender is stored after
        // init returns; the assertion below fails if it never appears.
        for (int i = 0; i < 500 && !SENDER.equals(prefs().getString("senderID", null)); i++) {
            Thread.sleep(10);
        }
        assertEquals(SENDER, prefs().getString("senderID", null));
        // The first event on the callback is the registration, so it is taken here and later
        // answer() calls read push events.
        push.next(); // the registration event
        // Waits the same way for the urgent channel without asserting it; the channel test checks
        // it.
        for (int i = 0; i < 500 && notifications.getNotificationChannel(UrgentNotificationPlugin.URGENT_CHANNEL_ID) == null; i++) {
            Thread.sleep(10);
        }
    }

    private android.content.SharedPreferences prefs() {
        return application.getSharedPreferences("com.adobe.phonegap.push", Context.MODE_PRIVATE);
    }

    /** Hands the service a push as FCM does. */
    private static void receive(String from, String... data) {
        Bundle message = new Bundle();
        message.putString("from", from);
        // Arguments are key, value pairs, so "isUrgent", "true" becomes isUrgent=true; an odd
        // count throws on data[i + 1].
        for (int i = 0; i < data.length; i += 2) {
            message.putString(data[i], data[i + 1]);
        }
        // Calls onMessageReceived directly on the test thread, so whatever it posts or sends is
        // visible when receive returns.
        Robolectric.setupService(UrgentNotificationService.class).onMessageReceived(new RemoteMessage(message));
    }

    private Notification posted(int id) {
        // Looks a notification up by the APP_LABEL tag and its id; null means nothing was posted
        // under that tag and id.
        return shadowOf(notifications).getNotification(APP_LABEL, id);
    }

    /** The library's own notification: it opens PushHandlerActivity and is not insistent. */
    private static void assertPostedByThePushLibrary(Notification notification) {
        // Masking with FLAG_INSISTENT gives zero when the notification does not repeat its sound.
        assertEquals(0, notification.flags & Notification.FLAG_INSISTENT);
        assertEquals(PushHandlerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theUrgentChannelExistsOnceAndTheForegroundIsTracked() throws Exception {
        NotificationChannel channel = notifications.getNotificationChannel(UrgentNotificationPlugin.URGENT_CHANNEL_ID);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        int sound = application.getResources().getIdentifier("notification", "raw", application.getPackageName());
        assertNotEquals(0, sound);
        assertEquals("android.resource://com.valralia.business/" + sound, channel.getSound().toString());
        assertTrue(UrgentNotificationPlugin.isInForeground());

        // A second app start must not create the channel again: the log line is counted after a
        // 300 ms wait and must appear exactly once.
        App.start();
        Thread.sleep(300);
        assertEquals(1, ShadowLog.getLogsForTag("Push_UNPlugin").stream()
                .filter(log -> log.msg.equals("Urgent channel created.")).count());

        // Pausing and resuming the activity flips the foreground flag the service reads to choose
        // a path.
        app.pause();
        assertFalse(UrgentNotificationPlugin.isInForeground());
        app.resume();
        assertTrue(UrgentNotificationPlugin.isInForeground());
    }

    @Test
    public void anUrgentPushInTheBackgroundPostsTheFullScreenAlert() throws Exception {
        // A notification on another channel is posted first; a single active notification
        // afterwards shows it was removed when the alert was posted.
        notifications.notify(1, new Notification.Builder(application, "other").setSmallIcon(1).build());
        app.pause();

        receive(SENDER, "isUrgent", "true", "title", "New order", "message", "Table 4", "notId", "7");

        StatusBarNotification[] active = notifications.getActiveNotifications();
        assertEquals(1, active.length);
        Notification alert = posted(7);
        assertEquals(UrgentNotificationPlugin.URGENT_CHANNEL_ID, alert.getChannelId());
        assertEquals("New order", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Table 4", alert.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((alert.flags & Notification.FLAG_INSISTENT) != 0);
        // The alert times out after 30000 ms, 30 seconds.
        assertEquals(30000, alert.getTimeoutAfter());
        assertEquals(application.getResources().getIdentifier("notification", "drawable", application.getPackageName()),
                alert.getSmallIcon().getResId());
        assertNotNull(alert.getLargeIcon());
        assertEquals(UrgentNotificationActivity.class.getName(),
                shadowOf(alert.fullScreenIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void otherPushesGoToThePushLibrary() throws Exception {
        // in front, even an urgent push is the library's: it hands the data to the page
        receive(SENDER, "isUrgent", "true", "title", "New order", "message", "Table 4", "notId", "7");
        // In the foreground nothing is posted as id 7; the push data reaches the page through the
        // callback instead.
        assertNull(posted(7));
        assertEquals("Table 4", new JSONObject(push.answer()).getString("message"));

        app.pause();
        receive(SENDER, "isUrgent", "false", "title", "Stock", "message", "Low on milk", "notId", "8");
        Notification notification = posted(8);
        assertEquals("Stock", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertPostedByThePushLibrary(notification);
    }

    @Test
    public void anUrgentPushFromAnotherSenderIsNotUrgent() throws Exception {
        app.pause();
        // "from" differs from SENDER, so isUrgent=true is ignored and the library posts its usual
        // notification.
        receive("/topics/orders", "isUrgent", "true", "title", "New order", "message", "Table 4", "notId", "7");

        Notification notification = posted(7);
        assertPostedByThePushLibrary(notification);
    }

    @Test
    public void tappingTheAlertOpensTheAppWithThePushAndSwipingItAwayIsHeard() throws Exception {
        app.pause();
        receive(SENDER, "isUrgent", "true", "title", "New order", "message", "Table 4", "notId", "7");
        Notification alert = posted(7);

        // The intent saved in the tap action is what Android would deliver; building the activity
        // with it runs its create step.
        Intent tap = shadowOf(alert.contentIntent).getSavedIntent();
        UrgentNotificationActivity opened = Robolectric.buildActivity(UrgentNotificationActivity.class, tap).create().get();

        // Opening the alert cancels notification 7 and the activity finishes itself after starting
        // MainActivity.
        assertNull(posted(7));
        assertTrue(opened.isFinishing());
        assertTrue(shadowOf(opened).getShowWhenLocked());
        assertTrue(shadowOf(opened).getTurnScreenOn());
        Intent started = shadowOf(opened).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Table 4", started.getStringExtra("message"));
        // The push is also handed to the page, marked as not received in the foreground.
        JSONObject event = new JSONObject(push.answer());
        assertEquals("Table 4", event.getString("message"));
        assertFalse(event.getJSONObject("additionalData").getBoolean("foreground"));

        // The delete intent runs on the main looper, so idling it is needed before the dismissal
        // log can be seen.
        alert.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("Push_UNDismissedHandler").stream()
                .anyMatch(log -> log.msg.equals("Urgent notification dismissed.")));
    }

    @Test
    public void thePushCanNameTheChannelAndTheIcons() throws Exception {
        app.pause();
        // A channel named by the push is used as given, while icon names with no matching resource
        // leave the large icon unset.
        receive(SENDER, "isUrgent", "true", "title", "New order", "message", "Table 4", "notId", "7",
                "android_channel_id", "OtherChannel", "image", "no_such_icon", "icon", "no_such_icon");

        Notification alert = posted(7);
        assertEquals("OtherChannel", alert.getChannelId());
        assertNull(alert.getLargeIcon());
        // Android refuses a notification without a small icon: the default one stands in.
        assertEquals(application.getResources().getIdentifier("notification", "drawable", application.getPackageName()),
                alert.getSmallIcon().getResId());
    }
}
