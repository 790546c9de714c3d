/*
 * Supplies a builder on a low-importance "Calls" channel from Android O on, and a plain builder
 * before that.
 */
package com.prirara.zeo.utils.call;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/** Builds the notification on the "InCallNotification" channel from Android O on. */
public final class ModernCallStrategy extends CallStrategy {

    @Override
    Notification.Builder newBuilder(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return new Notification.Builder(context);
        // Needs an attached activity; repeating this with the same id and name on every call
        // leaves the channel unchanged.
        notificationManager().createNotificationChannel(new NotificationChannel(notificationTag, "Calls",
                NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(context, notificationTag);
    }
}
