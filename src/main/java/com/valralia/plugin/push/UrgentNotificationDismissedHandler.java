/*
 * Receives the broadcast sent when an urgent notification is swiped away or cleared, and only
 * writes a debug log line.
 */
package com.valralia.plugin.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UrgentNotificationDismissedHandler extends BroadcastReceiver {

    private static String LOG_TAG = "Push_UNDismissedHandler";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "Urgent notification dismissed.");
    }
}
