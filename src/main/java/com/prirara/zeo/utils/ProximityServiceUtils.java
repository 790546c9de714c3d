/*
 * Stops ProximityService through the given context, ending its screen-off handling.
 */
package com.prirara.zeo.utils;

import android.content.Context;
import android.content.Intent;

public final class ProximityServiceUtils {

    public static void stopProximityService(Context context) {
        context.stopService(new Intent(context, ProximityService.class));
    }
}
