/*
 * Turns each posted notification into an ACTION_APP_NOTIFICATION broadcast carrying the posting
 * package and one line of text; the service keeps no state and filters nothing itself.
 */
package com.dalnotia.voicephonepro;

import android.app.Notification;
import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Hands every posted notification on to Listener, which decides whether and what to speak.
 */
public class NotificationReader extends NotificationListenerService {
    public static final String ACTION_APP_NOTIFICATION = "com.dalnotia.voicephonepro.appnotification";

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        CharSequence text = notification.tickerText;
        // The ticker comes first. Without one the content text is used, and an empty string when
        // that is absent too, so toString() below has a value to work on.
        if (text == null) {
            text = notification.extras.getCharSequence(Notification.EXTRA_TEXT, "");
        }
        Intent intent = new Intent(ACTION_APP_NOTIFICATION);
        intent.putExtra("package", sbn.getPackageName());
        intent.putExtra("ticker", text.toString());
        sendBroadcast(intent);
    }
}
