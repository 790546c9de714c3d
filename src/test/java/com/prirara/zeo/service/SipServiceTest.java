/*
 * Drives SipService through its AIDL binder against SipStandIn and checks the broadcasts it sends
 * back. A receiver queues every broadcast of the three service actions; await idles the main
 * looper so they get delivered, then takes them off the queue until one matches. Most call tests
 * first register and configure through registerAndConfigure, and some set up SipStandIn beforehand
 * to shape the server's replies.
 */
package com.prirara.zeo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.prirara.zeo.sip.SipCallBack;
import com.prirara.zeo.sip.SipRegistration;
import com.prirara.zeo.ui.generic.AppConfig;
import com.prirara.zeo.utils.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SipStandIn;
import standin.StandIn;

/** Config fetch, registration, calls, hang-up and config refresh on the SIP side: SipService's binder against the stand-in SIP server. */
@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {
    /**
     * The operator code SipStandIn accepts; the fetch test shows "99999999" being refused.
     */
    private static final String OPCODE = "31050971";

    /**
     * Filled on the main thread by receiver and drained by await; broadcasts that await passes
     * over are lost.
     */
    private final BlockingQueue<Intent> received = new LinkedBlockingQueue<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application context;
    private SipService service;
    private SipServiceInterface binder;
    private String server;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        server = "127.0.0.1:" + SipStandIn.port;
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(SipService.ACTION_HOME_RECEIVER);
        filter.addAction(SipService.ACTION_START_RECEIVER);
        filter.addAction(SipService.ACTION_INCALL_RECEIVER);
        // Not exported, so only broadcasts from inside the app reach it.
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        // setupService runs the service's creation first, so onBind is called on a fully created
        // service.
        service = Robolectric.setupService(SipService.class);
        binder = SipServiceInterface.Stub.asInterface(service.onBind(new Intent(context, SipService.class)));
    }

    @After
    public void tearDown() {
        // Unregistered so only the next test's receiver queues broadcasts.
        context.unregisterReceiver(receiver);
    }

    @Test
    public void registerReportsSuccessAndWrongPassword() throws Exception {
        // Same account registered twice with only the password changed; the expected status goes
        // from 3010 to 3011.
        binder.register("1001", "secret", OPCODE, server, server, "1009");
        assertEquals(3010, awaitStatus(SipService.ACTION_HOME_RECEIVER));
        binder.register("1001", "wrong", OPCODE, server, server, "1009");
        assertEquals(3011, awaitStatus(SipService.ACTION_HOME_RECEIVER));
    }

    @Test
    public void opcodeFetchGivesAccountConfigOrInvalidOpcode() throws Exception {
        binder.requestAccountConfig(AppConfig.serverAddress, OPCODE);
        // One fetch answers on both the start and in-call actions with the same config.
        for (String action : new String[]{SipService.ACTION_START_RECEIVER, SipService.ACTION_INCALL_RECEIVER}) {
            Intent result = await(action, intent -> true);
            assertEquals(3000, result.getIntExtra("sig_status", -1));
            assertEquals(Constants.fetchEventType, result.getIntExtra("Signal_type", -1));
            // udpresponse is a JSON string whose omsSettings field is itself JSON text, hence the
            // second parse.
            JSONObject config = new JSONObject(result.getStringExtra("udpresponse"));
            assertEquals(server, config.getString("outBound"));
            assertEquals(server, config.getString("sip"));
            assertEquals(server, config.getString("outdu"));
            assertTrue(new JSONObject(config.getString("omsSettings")).has("tcpptime"));
        }
        binder.requestAccountConfig(AppConfig.serverAddress, "99999999");
        assertEquals(3001, awaitStatus(SipService.ACTION_START_RECEIVER));
        // ending tears the account down; the service made again in this process builds it anew
        binder.endCall();
        // A null intent is enough for onBind here.
        binder = SipServiceInterface.Stub.asInterface(Robolectric.setupService(SipService.class).onBind(null));
        binder.requestAccountConfig(AppConfig.serverAddress, OPCODE);
        assertEquals(3000, awaitStatus(SipService.ACTION_START_RECEIVER));
    }

    @Test
    public void fetchWithoutOutboundRegistrarUsesOutbound() throws Exception {
        try {
            // Both an empty value and the text "null" must give a successful fetch whose outdu is
            // the outbound server.
            for (String outreg : new String[]{"", "null"}) {
                SipStandIn.outreg = outreg;
                binder.requestAccountConfig(AppConfig.serverAddress, OPCODE);
                Intent result = await(SipService.ACTION_START_RECEIVER, intent -> true);
                assertEquals(3000, result.getIntExtra("sig_status", -1));
                // The message names the outreg case, so a failure shows which value broke.
                assertEquals("outreg \"" + outreg + "\"", server,
                        new JSONObject(result.getStringExtra("udpresponse")).getString("outdu"));
            }
        } finally {
            // Reset in finally because SipStandIn.outreg is static and would leak into later
            // tests.
            SipStandIn.outreg = null;
        }
    }

    @Test
    public void callRingsConnectsAndHangsUp() throws Exception {
        registerAndConfigure();
        binder.makeCall("5550100");
        awaitReason("Ringing");
        awaitReason("Connected");
        // The INVITE SipStandIn recorded for this number must offer G729 as payload 18.
        assertTrue(SipStandIn.invites.get("5550100").contains("a=rtpmap:18 G729/8000\r\n"));
        // Robolectric keeps the last foreground notification, so this checks that the call put the
        // service in the foreground with an ongoing notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull("no call notification", notification);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        binder.hangUp();
        // Waits for the server to log the BYE before checking the closing broadcast.
        awaitServerSaw("BYE 5550100");
        assertEquals(3026, awaitReason("Call Closed").getIntExtra("SIG_CALL_STATUS", -1));
    }

    @Test
    public void serverHangUpReportsBye() throws Exception {
        // Set before dialing so the server ends this number's call itself once it connects.
        SipStandIn.hangUpFromServer("5550200");
        registerAndConfigure();
        binder.makeCall("5550200");
        awaitReason("Connected");
        assertEquals(3026, awaitReason("bye").getIntExtra("SIG_CALL_STATUS", -1));
    }

    @Test
    public void rejectedCallsMapReasonAndCode() throws Exception {
        registerAndConfigure();
        // Each row: the server's reject status, its reason text and the sig_status the service
        // must broadcast; for example 503 with "Limit Exceed" must give 522.
        Object[][] rejections = {{503, "Reset", 521}, {503, "Limit Exceed", 522}, {503, "Contact Admin", 520},
                {523, "Update", 523}, {486, "Busy Here", 3022}};
        for (int i = 0; i < rejections.length; i++) {
            // Numbers 5550300 to 5550304, one per row, so each rejection is keyed to its own call.
            String number = "555030" + i;
            SipStandIn.reject(number, (Integer) rejections[i][0], (String) rejections[i][1]);
            binder.makeCall(number);
            // The call's end is the broadcast with SIG_CALL_STATUS 3026; earlier in-call
            // broadcasts for it are dropped.
            Intent ended = await(SipService.ACTION_INCALL_RECEIVER, intent -> intent.getIntExtra("SIG_CALL_STATUS", -1) == 3026);
            assertEquals((String) rejections[i][1], rejections[i][2], ended.getIntExtra("sig_status", -1));
            assertEquals(rejections[i][1], ended.getStringExtra("sig_reason"));
        }
    }

    @Test
    public void registrationFailureTextsMapToCodes() {
        List<Integer> codes = new ArrayList<>();
        SipCallBack recorder = new SipCallBack() {
            public void callStatusCallback(int statusCode, int eventCode, String eventMessage) {
            }

            public void registrationCallback(int statusCode, String eventMessage) {
                codes.add(statusCode);
            }

            public void udpFetchCallback(int statusCode, String outboundProxy, String balance, String sip, String header,
                                        String footer, String dp, String ptime, String outboundRegistrar) {
            }
        };
        // Built directly, outside the service, with a callback that records each status code it
        // receives.
        SipRegistration registration = new SipRegistration("1001", "secret", server, server, OPCODE, recorder, "1009");
        String[] texts = {"403 Forbidden", "404 Not Found", "500 then 403", "520 Contact Admin", "521 Reset",
                "522 Limit Exceed", "524 Update", "487 Request Terminated", "Timeout", "transaction timeout",
                "500 Server Internal Error", "480 Temporarily Unavailable", ""};
        for (String text : texts)
            registration.b(text);
        registration.unregister();
        // Fed after unregister; the expected list has no entry for it.
        registration.b("403 Forbidden");
        registration.shutdown();
        assertEquals(Arrays.asList(3011, 3011, 3011, 520, 521, 522, 524, 3012, 3012, 3012, 3020, 3021, 3021), codes);
    }

    /**
     * Shared setup for the call tests: register, require 3010, then configure with the default
     * Wi-Fi profile.
     */
    private void registerAndConfigure() throws Exception {
        binder.register("1001", "secret", OPCODE, server, server, "1009");
        assertEquals(3010, awaitStatus(SipService.ACTION_HOME_RECEIVER));
        binder.configure(Constants.defaultWifiProfile, "secret", 2, 0, 0, true, false, false, 0, 8000);
    }

    private int awaitStatus(String action) throws Exception {
        // -1 when the broadcast carries no sig_status.
        return await(action, intent -> true).getIntExtra("sig_status", -1);
    }

    private Intent awaitReason(String reason) throws Exception {
        return await(SipService.ACTION_INCALL_RECEIVER, intent -> reason.equals(intent.getStringExtra("sig_reason")));
    }

    /** Idles the main looper (where broadcasts land) until a matching one arrives; others are dropped. */
    private Intent await(String action, Predicate<Intent> match) throws Exception {
        // Fifteen seconds in all, in 20 ms polls.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            // Broadcasts are delivered on the main looper, which the test thread must idle itself;
            // without this the queue would stay empty.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = received.poll(20, TimeUnit.MILLISECONDS);
            if (intent != null && action.equals(intent.getAction()) && match.test(intent))
                return intent;
        }
        fail("no " + action + " broadcast");
        // Never reached, as fail throws.
        return null;
    }

    private void awaitServerSaw(String line) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each polled line is consumed whether or not it matches, so an older line cannot
            // satisfy a later wait.
            if (line.equals(SipStandIn.seen.poll(20, TimeUnit.MILLISECONDS)))
                return;
        }
        fail("server never saw " + line);
    }
}
