/*
 * Checks DialerUtils, NetworkUtils and a ModernCallStrategy one at a time under Robolectric. It
 * covers the network type read from the active connection, the name lookup for a number with no
 * contact, and the unique-id fetch from an address where nothing listens. It also covers the local
 * address chosen when the SIP server is on loopback, and the in-call notification posted on
 * connect and removed on detach. Tests that change AppConfig's static addresses put the old value
 * back in a finally block, so later tests see it unchanged.
 */
package com.prirara.zeo.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.prirara.zeo.ui.NotificationReceiverActivity;
import com.prirara.zeo.ui.generic.AppConfig;
import com.prirara.zeo.utils.call.CallStrategy;
import com.prirara.zeo.utils.call.ModernCallStrategy;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DialerUtilsTest {

    /**
     * The Robolectric application, through which the connectivity and notification services are
     * reached.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Makes the shadow connectivity manager report a connected network of the given type. Only the
     * type differs between calls.
     */
    private void activeNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void networkTypeIsWifiOnWifiAndMobileDataOtherwise() {
        activeNetwork(ConnectivityManager.TYPE_WIFI);
        assertEquals("wifi", DialerUtils.networkType(context));
        activeNetwork(ConnectivityManager.TYPE_MOBILE);
        // The mobile type gives "mobileData", the other branch of the check.
        assertEquals("mobileData", DialerUtils.networkType(context));
    }

    @Test
    public void numberWithoutContactIsUnknown() {
        // The number has no contact, so the lookup returns "Unknown" rather than null.
        assertEquals("Unknown", DialerUtils.lookupContactName(context, "5551001"));
    }

    @Test
    public void fetchUniqueIdIsNullWhenTheServerCannotBeReached() throws Exception {
        // A freshly closed port gives an address nothing listens on, so the fetch cannot connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        String apiBaseUrl = AppConfig.apiBaseUrl;
        AppConfig.apiBaseUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/VOIPAPI/rest/v1/";
        try {
            // The failure comes back as the four-letter string "null", not as a null reference.
            assertEquals("null", DialerUtils.fetchUniqueId("31050971"));
        } finally {
            AppConfig.apiBaseUrl = apiBaseUrl;
        }
    }

    @Test
    public void sipGoesOutFromTheLoopbackAddressWhenTheServerIsLoopback() {
        String serverAddress = AppConfig.serverAddress;
        AppConfig.serverAddress = "127.0.0.1:5060";
        try {
            assertEquals("127.0.0.1", NetworkUtils.getLocalIp());
        } finally {
            AppConfig.serverAddress = serverAddress;
        }
    }

    @Test
    public void connectedCallPostsTheNotificationThatEndsItUntilDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CallStrategy strategy = new ModernCallStrategy();
        // The strategy is attached to a plain started activity before the call is marked
        // connected.
        strategy.attach(activity);
        strategy.onCallConnected();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Connecting posts notification id 1 under the tag "InCallNotification", on the channel of
        // the same name.
        Notification notification = shadowOf(nm).getNotification("InCallNotification", 1);
        assertEquals("InCallNotification", notification.getChannelId());
        assertEquals(NotificationReceiverActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        strategy.detach();
        // After detach, the manager holds no notification at all.
        assertEquals(0, shadowOf(nm).size());
    }
}
