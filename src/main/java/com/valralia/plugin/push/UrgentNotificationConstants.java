package com.valralia.plugin.push;

import com.adobe.phonegap.push.PushConstants;

/**
 * The push library's names (extras, preferences) as the urgent notification's classes use them.
 */
public interface UrgentNotificationConstants extends PushConstants {
}
