/*
 * Posts and cancels the ongoing-call notification for whichever activity is attached. attach must
 * come before onCallConnected, which uses the activity for the pending intent, the title and
 * NotificationManager; detach cancels under the shared tag and id, then drops the activity.
 * Subclasses only supply the Notification.Builder.
 */
package com.prirara.zeo.utils.call;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.liteezal.app.R;
import com.prirara.zeo.ui.NotificationReceiverActivity;

/**
 * Shows the ongoing-call notification for the call screen; tapping it ends the call. The
 * strategies differ only in how they build the notification.
 */
public abstract class CallStrategy {

    /**
     * Tag of the notification, and also the channel id in ModernCallStrategy.
     */
    static final String notificationTag = "InCallNotification";
    static final int notificationId = 1;
    Activity activity;

    public static boolean isSdkAtLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    abstract Notification.Builder newBuilder(Context context);

    public void attach(Activity activity) {
        this.activity = activity;
    }

    public void detach() {
        // Without an attached activity there is no context for NotificationManager, so detach then
        // only clears the field.
        if (activity != null)
            notificationManager().cancel(notificationTag, notificationId);
        activity = null;
    }

    public void onCallConnected() {
        Intent intent = new Intent(activity, NotificationReceiverActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for
        // NotificationReceiverActivity across calls.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = newBuilder(activity);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(activity.getText(R.string.app_name));
        builder.setContentText("Call in progress, tap to end");
        builder.setOngoing(true);
        builder.setContentIntent(pendingIntent);
        // Same tag and id as detach, so a second connect replaces this notification and detach
        // removes it.
        notificationManager().notify(notificationTag, notificationId, builder.getNotification());
    }

    NotificationManager notificationManager() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
