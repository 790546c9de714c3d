/*
 * Runs the dialer end to end. Each test starts the servers from the standin package, binds a real
 * SipService and installs NoContacts, then drives the real screens and waits with Screens.await
 * until the expected state shows. Results are checked where they land: the account preferences,
 * the messages SipStandIn logged in seen, packets counted through MediaStandIn.received, the
 * service's foreground notification and the contacts_log table. After each test,
 * restoreProcessWideState puts two statics back.
 */
package com.prirara.zeo.ui;

import static com.prirara.zeo.ui.Dialer.account;
import static com.prirara.zeo.ui.Dialer.dial;
import static com.prirara.zeo.ui.Dialer.loggedInHome;
import static com.prirara.zeo.ui.Dialer.press;
import static com.prirara.zeo.ui.Dialer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import com.liteezal.app.R;
import com.prirara.zeo.c.rtp.RtpSender;
import com.prirara.zeo.db.ContactsDatabase;
import com.prirara.zeo.service.SipService;
import com.prirara.zeo.ui.generic.AppConfig;
import com.prirara.zeo.utils.Constants;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Accounts;
import standin.MediaStandIn;
import standin.SipStandIn;
import standin.StandIn;

/**
 * Log in, registration, calls and hang-up, in-call controls, the notification, network changes,
 * config refresh and the balance, through the real screens, SipService and the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class DialerFlowTest {
    /**
     * Kept to read the foreground notification that the service posts during a call.
     */
    private SipService service;
    private String server;

    @Before
    public void setUp() throws Exception {
        // Started before realService and before any screen, because login, registration and calls
        // in these tests all reach these servers.
        StandIn.start();
        server = "127.0.0.1:" + SipStandIn.port;
        service = Dialer.realService();
        // Contact lookups by the app go to NoContacts under the ContactsContract authority, so
        // they find no row for the dialed numbers.
        Robolectric.setupContentProvider(Dialer.NoContacts.class, ContactsContract.AUTHORITY);
    }

    @After
    public void restoreProcessWideState() {
        AppConfig.micGain = 1.0; // the booster's level and the relays' listener are process-wide
        MediaStandIn.received = (port, data) -> { };
    }

    @Test
    public void userIdLoginSavesConfigAndHomeShowsConnected() throws Exception {
        // Besides the user and host, login must turn on the auto-login flag that the next launch
        // relies on.
        loggedInHome("1001", "secret");
        assertEquals("1001", account().getString("PREF_USER_NAME", null));
        assertEquals(server, account().getString("PREF_SIP_HOST", null));
        assertTrue(account().getBoolean(Constants.autoLoginKey, false));
    }

    @Test
    public void otpLoginThenTheNextLaunchLogsInAlone() throws Exception {
        // The third argument is the balance; this OTP account has 0.
        Accounts.put("OTP919800000001", "123456", 0);
        // Saved before the screen is built, because the OTP screen fills in the user id as "OTP"
        // followed by this number, as the assertion below checks.
        account().edit().putString(Constants.phoneNumberKey, "919800000001").commit();
        StartActivity otp = Robolectric.buildActivity(StartActivity.class,
                new Intent().putExtra("LoginFrom", "Login_otp")).setup().get();
        assertEquals("OTP919800000001", text(otp, R.id.userId));
        ((EditText) otp.findViewById(R.id.loginPassword)).setText("123456");
        Screens.click(otp, "Login");
        Screens.await("the home screen", otp::isFinishing);
        assertEquals("123456", account().getString("PREF_USER_PASSWORD", null));

        // Simulates a new launch: SignInActivity starts StartActivity, which, with auto-login
        // saved, must finish and open MainActivity with no typing.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        StartActivity auto = Robolectric.buildActivity(StartActivity.class, shadowOf(signIn).getNextStartedActivity()).setup().get();
        Screens.await("the auto-login", auto::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(auto).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownOpcodeIsRefusedAndNoAnswerFallsBackToHttp() throws Exception {
        // An opcode the servers do not know, so the login click must be refused with a toast while
        // the screen stays open.
        account().edit().putString("PREF_OPCODE", "99999999").commit();
        StartActivity start = Robolectric.buildActivity(StartActivity.class,
                new Intent().putExtra("LoginFrom", "Login_Using_Userid")).setup().get();
        assertEquals("Invalid Opcode !", Screens.clickForToast(start, "Login"));
        assertFalse(start.isFinishing());
        // A broadcast to ACTION_START_RECEIVER with sig_status 3002 must carry the login on to the
        // home screen, and the outbound host saved afterwards is again server.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SipService.ACTION_START_RECEIVER).putExtra("sig_status", 3002));
        Screens.await("the home screen", start::isFinishing);
        assertEquals(server, account().getString("PREF_OUTBOUND_HOST", null));
    }

    @Test
    public void dialerCallConnectsAndItsHangUpIsLogged() throws Exception {
        MainActivity home = loggedInHome("1001", "secret");
        // With the number field still empty, Call must start nothing.
        Screens.click(home, "Call");
        assertNull("an empty number is ignored", shadowOf(home).getNextStartedActivity());
        ((EditText) home.findViewById(R.id.numberField)).setText("5550100");
        Screens.click(home, "Call");
        // The controller is kept so the call screen can be run to destroy after the hang-up.
        ActivityController<CallLandingActivity> controller = Robolectric.buildActivity(CallLandingActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        CallLandingActivity call = controller.get();
        Screens.await("Connected", () -> "Connected".equals(text(call, R.id.call_status)));
        assertEquals("5550100", text(call, R.id.caller_number));
        // The service must have put a notification in the foreground while the call is up.
        assertNotNull("no call notification", shadowOf(service).getLastForegroundNotification());

        press(call, "End");
        // The hang-up counts only once SipStandIn has logged "BYE 5550100", not when the screen
        // closes.
        Screens.await("the BYE", () -> SipStandIn.seen.contains("BYE 5550100"));
        assertTrue(call.isFinishing());
        // The screen's lifecycle is finished before the log is opened; then the newest row, the
        // one with the highest _id, is read.
        controller.pause().stop().destroy();
        ContactsDatabase log = new ContactsDatabase(home);
        log.open();
        Cursor row = log.rawQuery("select contact_id, totalTime from contacts_log ORDER BY _id DESC");
        assertTrue(row.moveToFirst());
        assertEquals("5550100", row.getString(0));
        // The duration is stored as two-digit minutes and seconds, as in "00:07"; the failure
        // message shows the actual value.
        assertTrue(row.getString(1), row.getString(1).matches("\\d\\d:\\d\\d"));
        row.close();
    }

    @Test
    public void notificationEndsTheCallOnTheServerAndReturnsHome() throws Exception {
        // Counts every packet the media relays receive, on any port.
        AtomicInteger audio = new AtomicInteger();
        MediaStandIn.received = (port, data) -> audio.incrementAndGet();
        MainActivity home = loggedInHome("1001", "secret");
        CallLandingActivity call = dial(home, "5550150");
        // Waits for audio as well, so the later check can show that the audio stopped.
        Screens.await("Connected with audio", () -> "Connected".equals(text(call, R.id.call_status)) && audio.get() > 0);
        // This is the ongoing-call notification, with tag "InCallNotification" and id 1; its
        // content intent, opened as an activity, is what a tap on the notification would deliver.
        Notification ongoing = shadowOf(home.getSystemService(NotificationManager.class)).getNotification("InCallNotification", 1);
        NotificationReceiverActivity end = Robolectric.buildActivity(NotificationReceiverActivity.class,
                shadowOf(ongoing.contentIntent).getSavedIntent()).setup().get();
        // The receiving screen must show a toast, close the call screen and send the user back to
        // MainActivity.
        assertTrue(ShadowToast.showedToast("Call Ended"));
        assertTrue(call.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(end).getNextStartedActivity().getComponent().getClassName());
        Screens.await("the BYE", () -> SipStandIn.seen.contains("BYE 5550150"));
        assertFalse(AppConfig.callService.isInCall());
        // The packet count is taken, one second passes, and at most one more packet is allowed: 40
        // then 41 passes, 40 then 42 fails.
        int sent = audio.get();
        Thread.sleep(1000);
        assertTrue("audio after the call ended", audio.get() - sent <= 1); // one frame may be on its way
        // Cleared so the check below sees only what the next launch sends.
        SipStandIn.seen.clear();
        // A plain launch with no LoginFrom extra, after the ended call, must still finish and send
        // a MESSAGE to SipStandIn, which the test calls the OPCODE fetch.
        StartActivity signIn = Robolectric.buildActivity(StartActivity.class).setup().get();
        Screens.await("the sign-in after the ended call", signIn::isFinishing);
        assertTrue("no OPCODE fetch", SipStandIn.seen.toString().contains("MESSAGE"));

        // A second call from the same home screen must connect, showing that ending a call from
        // the notification left the service able to call.
        CallLandingActivity again = dial(home, "5550151");
        Screens.await("Connected again", () -> "Connected".equals(text(again, R.id.call_status)));
        press(again, "End");
    }

    @Test
    public void callScreenShowsRingingAndTheRefusals() throws Exception {
        MainActivity home = loggedInHome("1001", "secret");
        // SipStandIn makes this number ring instead of answering, so the screen stays on
        // "Ringing".
        SipStandIn.ring("5550110");
        CallLandingActivity ringing = dial(home, "5550110");
        Screens.await("Ringing", () -> "Ringing".equals(text(ringing, R.id.call_status)));
        press(ringing, "End");

        // Each row holds the number, the SIP status SipStandIn answers with, its reason phrase,
        // and the expected dialog message, or null where no dialog is checked.
        String[][] refusals = {{"5550111", "503", "Limit Exceed", " Call Limit Exceeds , pls try after sometimes !"},
                {"5550112", "523", "Update", " Update Dialer , New Version Available !"}, {"5550113", "486", "Busy Here", null}};
        for (String[] refusal : refusals) {
            SipStandIn.reject(refusal[0], Integer.parseInt(refusal[1]), refusal[2]);
            // Reset so the latest toast can only come from this dial.
            ShadowToast.reset();
            CallLandingActivity call = dial(home, refusal[0]);
            // Each refusal must close the call screen and show the reason phrase both as a toast
            // and as the call status.
            Screens.await(refusal[2], call::isFinishing);
            assertEquals(refusal[2], ShadowToast.getTextOfLatestToast());
            assertEquals(refusal[2], text(call, R.id.call_status));
            if (refusal[3] != null)
                assertEquals(refusal[3], Screens.dialogMessage());
        }
    }

    @Test
    public void inCallButtons() throws Exception {
        MainActivity home = loggedInHome("1001", "secret");
        CallLandingActivity call = dial(home, "5550120");
        Screens.await("Connected", () -> "Connected".equals(text(call, R.id.call_status)));

        // Mute turns the static RtpSender.encodeEnabled off, and a second press turns it back on.
        press(call, "Mute");
        assertFalse(RtpSender.encodeEnabled);
        press(call, "Mute");
        assertTrue(RtpSender.encodeEnabled);
        press(call, "Speaker");
        assertTrue(RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).isSpeakerphoneOn());
        // With no headset set up under Robolectric, Bluetooth only shows a toast.
        press(call, "Bluetooth");
        assertEquals("Bluetooth Headset Not Connected", ShadowToast.getTextOfLatestToast());

        press(call, "Keypad");
        assertEquals(View.VISIBLE, call.findViewById(R.id.Num_layout).getVisibility());
        EditText digits = (EditText) call.findViewById(R.id.dailedNumber);
        digits.setText("12");
        // The cursor sits between "1" and "2", so the keypad's 5 is inserted there, giving "152"
        // rather than "125".
        digits.setSelection(1);
        Screens.click(call, "5");
        assertEquals("152", digits.getText().toString());

        Screens.click(call, "Volume");
        Dialog booster = ShadowDialog.getLatestDialog();
        // The booster is turned on first, before the seek bar is moved.
        booster.findViewById(R.id.checkbox_MicBooster).performClick();
        SeekBar mic = (SeekBar) booster.findViewById(R.id.seek_volume);
        mic.setProgress(50);
        // setProgress only reports onProgressChanged, so the stop-tracking callback is called by
        // hand, as a finished drag would call it; afterwards, progress 50 must show as a gain of
        // 1.05.
        shadowOf(mic).getOnSeekBarChangeListener().onStopTrackingTouch(mic);
        assertEquals(1.05, AppConfig.micGain, 0.001);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(call);
        assertTrue(settings.getBoolean(AppConfig.volBoosterKey, false));
        // The level is saved in the default preferences as the string "50", beside the booster
        // flag.
        assertEquals("50", settings.getString(AppConfig.micVolumeKey, null));
        assertTrue(((CheckBox) booster.findViewById(R.id.checkbox_MicBooster)).isChecked());
        press(call, "End");
    }

    @Test
    public void networkChangedSinceRegistrationReRegisters() throws Exception {
        MainActivity home = loggedInHome("1001", "secret");
        // Robolectric's default active network is mobile, so the registration at login recorded
        // the mobile type.
        assertEquals(Constants.mobileNetworkType, Constants.registeredNetwork);
        // Switches to Wi-Fi after registering, without registering again.
        Dialer.network(ConnectivityManager.TYPE_WIFI);
        CallLandingActivity call = dial(home, "5550130");
        // Dialing on a network other than the registered one must re-register instead of calling:
        // the status and dialog say so, the screen closes, the Wi-Fi registration is recorded and
        // no INVITE is sent.
        assertEquals("ReRegistering...", text(call, R.id.call_status));
        assertEquals("Network Change Identified ...Call Again", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        Screens.await("Call Again", call::isFinishing);
        assertEquals("REG_WIFI", Constants.registeredNetwork);
        assertFalse(SipStandIn.seen.contains("INVITE 5550130"));
    }

    @Test
    public void refusedWithResetOrNoAnswerTheConfigIsFetchedAgain() throws Exception {
        MainActivity home = loggedInHome("1001", "secret");
        // Counts the registrations answered (3010), so each step waits until its own is done, not only sent.
        AtomicInteger registered = new AtomicInteger();
        home.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("sig_status", -1) == 3010)
                    registered.incrementAndGet();
            }
        }, new IntentFilter(SipService.ACTION_HOME_RECEIVER));
        // SipStandIn refuses this number with 503 and the reason "Reset".
        SipStandIn.reject("5550140", 503, "Reset");
        // Sets a host that is not server, so the refetch shows when the host is written back as
        // server.
        account().edit().putString("PREF_SIP_HOST", "stale").commit();
        // Cleared so the REGISTER found below comes after this dial.
        SipStandIn.seen.clear();
        CallLandingActivity call = dial(home, "5550140");
        Screens.await("the OPCODE fetch", () -> server.equals(account().getString("PREF_SIP_HOST", null)));
        // The first refetch must be followed by exactly one answered registration.
        Screens.await("registering again", () -> registered.get() == 1);
        assertTrue(SipStandIn.seen.contains("REGISTER 1001"));

        // Set stale again, so the second fetch, started by a broadcast to ACTION_INCALL_RECEIVER
        // with fetchEventType and sig_status 3002, shows the same way and raises the count to 2.
        account().edit().putString("PREF_SIP_HOST", "stale").commit();
        home.sendBroadcast(new Intent(SipService.ACTION_INCALL_RECEIVER).putExtra("Signal_type", Constants.fetchEventType)
                .putExtra("sig_status", 3002));
        Screens.await("the HTTP fetch", () -> server.equals(account().getString("PREF_SIP_HOST", null)));
        Screens.await("registering again", () -> registered.get() == 2);

        // sig_status 3001 on the same receiver must instead show "Invalid Opcode !" in a dialog.
        home.sendBroadcast(new Intent(SipService.ACTION_INCALL_RECEIVER).putExtra("Signal_type", Constants.fetchEventType)
                .putExtra("sig_status", 3001));
        Screens.await("Invalid Opcode !", () -> "Invalid Opcode !".equals(Screens.dialogMessage()));
    }

    @Test
    public void myAccountShowsTheBalanceTheHomeScreenFetched() throws Exception {
        // Account 1003 has a balance of 7.5, which the screens show with two decimals.
        Accounts.put("1003", "pw3", 7.5);
        // Constants.balance is static, so it is emptied first and the wait only passes on this
        // login's fetch.
        Constants.balance = "";
        MainActivity home = loggedInHome("1003", "pw3");
        Screens.await("the balance", () -> "7.50".equals(Constants.balance));
        // The My Account menu item opens myaccount, which must show the same fetched value.
        shadowOf(home).clickMenuItem(R.id.action_my_account);
        myaccount account = Robolectric.buildActivity(myaccount.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("Balance     : 7.50", text(account, R.id.balance));
    }
}
