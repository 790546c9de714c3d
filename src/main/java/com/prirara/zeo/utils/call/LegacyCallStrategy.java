package com.prirara.zeo.utils.call;

import android.app.Notification;
import android.content.Context;

/** Builds the notification without a channel, for devices before notification channels. */
public final class LegacyCallStrategy extends CallStrategy {

    @Override
    Notification.Builder newBuilder(Context context) {
        return new Notification.Builder(context);
    }
}
