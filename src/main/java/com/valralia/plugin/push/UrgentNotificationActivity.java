package com.valralia.plugin.push;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.adobe.phonegap.push.FCMService;
import com.adobe.phonegap.push.PushPlugin;

/**
 * Opened by the urgent notification, from its content or full-screen intent, with the extras
 * pushBundle and notId. It shows over the lock screen, clears that notification, hands the push
 * data to the push library as its PushHandlerActivity does, brings the app forward and finishes.
 */
public class UrgentNotificationActivity extends Activity implements UrgentNotificationConstants {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        Bundle pushBundle = getIntent().getBundleExtra(PUSH_BUNDLE);
        int notId = getIntent().getIntExtra(NOT_ID, 0);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(FCMService.getAppName(this), notId);

        pushBundle.putBoolean(FOREGROUND, false);
        pushBundle.putBoolean(COLDSTART, !PushPlugin.isActive());
        PushPlugin.sendExtras(pushBundle);

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        launchIntent.putExtras(pushBundle);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(launchIntent);

        finish();
    }
}
