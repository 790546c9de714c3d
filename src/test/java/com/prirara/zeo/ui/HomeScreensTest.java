/*
 * Tests the home-side screens and CallLandingActivity's static helpers without a real service.
 * setUp starts the servers, writes user 1001, password secret and a balance URL from HttpStandIn
 * into the account preferences, installs the recording proxy and only then builds MainActivity, so
 * every binder call a screen makes lands in Dialer.calls. Tests fill contacts_log directly to
 * drive the call history and its paging, build CallLogAdapter rows by hand, read settings
 * summaries and follow About's intents. They also compare the exact calls recorded for
 * registration and dialing on each network, and PhotoContacts replaces NoContacts where a contact
 * photo is needed.
 */
package com.prirara.zeo.ui;

import static com.prirara.zeo.ui.Dialer.calls;
import static com.prirara.zeo.ui.Dialer.dial;
import static com.prirara.zeo.ui.Dialer.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.liteezal.app.R;
import com.prirara.zeo.db.ContactsDatabase;
import com.prirara.zeo.service.SipService;
import com.prirara.zeo.ui.Fragment.CallHistoryFragment;
import com.prirara.zeo.ui.calllog.CallLogAdapter;
import com.prirara.zeo.ui.calllog.CallLogEntry;
import com.prirara.zeo.ui.generic.AppConfig;
import com.prirara.zeo.ui.generic.CircularImageView;
import com.prirara.zeo.utils.Constants;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;

/** Call history, settings and About, and the rules calls rest on, with a recording binder in place of SipService. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {
    /**
     * A fresh home screen for each test, built after the proxy is set.
     */
    private MainActivity home;

    @Before
    public void setUp() throws Exception {
        standin.StandIn.start();
        Robolectric.setupContentProvider(Dialer.NoContacts.class, ContactsContract.AUTHORITY);
        // Written before MainActivity is built, because registration and call setup in these tests
        // carry the user and password read from here.
        Dialer.account().edit().putString("PREF_USER_NAME", "1001").putString("PREF_USER_PASSWORD", "secret")
                .putString("PREF_BALANCE_URL", standin.HttpStandIn.balanceUrl()).commit();
        Dialer.recordingService();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void callHistoryListsCallsBackToTheDialer() {
        // Rows are written straight into contacts_log through the database's sqlDb, in the shape a
        // finished call leaves them.
        ContactsDatabase log = new ContactsDatabase(home);
        log.open();
        for (String number : new String[]{"5550210", "5550211"}) {
            ContentValues values = new ContentValues();
            values.put("contact_id", number);
            values.put("noOfTimes", 1);
            values.put("contactName", "Unknown");
            values.put("lastCalledTime", System.currentTimeMillis());
            values.put("totalTime", "00:07");
            log.sqlDb.insert("contacts_log", null, values);
        }
        // The history screen is opened for a result, and the IntentForResult is kept so its answer
        // can be handed back to home later.
        shadowOf(home).clickMenuItem(R.id.action_call_history);
        ShadowActivity.IntentForResult open = shadowOf(home).getNextStartedActivityForResult();
        CallHistoryFragment history = Robolectric.buildActivity(CallHistoryFragment.class, open.intent).setup().get();
        ListView list = (ListView) history.findViewById(R.id.list_view);
        assertEquals(2, list.getCount());
        // The list is newest first: 5550211, written second, is at position 0, and its time reads
        // like "2024-01-02 01:05 PM".
        CallLogEntry newest = (CallLogEntry) list.getItemAtPosition(0);
        assertEquals("5550211", newest.contactId);
        assertTrue(newest.lastCalledTime, newest.lastCalledTime.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d [AP]M"));

        View row = list.getAdapter().getView(0, null, list);
        // Tapping the caller image selects the row in the static
        // CallHistoryFragment.selectedContactIds.
        row.findViewById(R.id.caller_image).performClick();
        assertEquals(List.of("5550211"), CallHistoryFragment.selectedContactIds);
        // A newly made view for the same row must still be gray, so the selection lives in the id
        // list and not only in the old view.
        Drawable redrawn = list.getAdapter().getView(0, null, list).getBackground();
        assertTrue("selection lost on redraw", redrawn instanceof ColorDrawable && ((ColorDrawable) redrawn).getColor() == Color.GRAY);
        // The row's call button stores the number in AppConfig.pendingNumber and opens the call
        // screen directly.
        row.findViewById(R.id.calling_image).performClick();
        assertEquals("5550211", AppConfig.pendingNumber);
        assertEquals(CallLandingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Clicking the older row, 5550210, finishes the history screen with a result;
        // receiveResult delivers it, and home fills its number field.
        list.performItemClick(null, 1, 0);
        assertTrue(history.isFinishing());
        shadowOf(home).receiveResult(open.intent, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
        assertEquals("5550210", text(home, R.id.numberField));

        // Clear all must empty both the list and the table.
        shadowOf(history).clickMenuItem(R.id.action_clear_all);
        assertEquals(0, list.getCount());
        assertEquals(0, DatabaseUtils.queryNumEntries(log.dbHelper.getReadableDatabase(), "contacts_log"));
    }

    @Test
    public void callHistoryLoadsItsNextPageAtTheEnd() {
        ContactsDatabase log = new ContactsDatabase(home);
        log.open();
        // Inserts twelve rows, 5550310 to 5550321, in insert order.
        for (int i = 0; i < 12; i++) {
            ContentValues values = new ContentValues();
            values.put("contact_id", "55503" + (10 + i));
            values.put("noOfTimes", 1);
            values.put("contactName", "Unknown");
            log.sqlDb.insert("contacts_log", null, values);
        }
        CallHistoryFragment history = Robolectric.buildActivity(CallHistoryFragment.class).setup().get();
        ListView list = (ListView) history.findViewById(R.id.list_view);
        // Only the first page of 10 is loaded.
        assertEquals(10, list.getCount());
        // Selecting the last loaded row, position 9, reaches the end of the list; after the main
        // looper runs, the remaining 2 rows are appended.
        list.setSelection(9);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, list.getCount());
        // The last row is the first one inserted, because the newest comes first.
        assertEquals("5550310", ((CallLogEntry) list.getItemAtPosition(11)).contactId);
    }

    @Test
    public void callLogRowShowsCountDurationTimeAndLetterTile() throws Exception {
        CallLogEntry entry = new CallLogEntry();
        entry.contactId = "5550220";
        entry.noOfTimes = "3";
        entry.contactName = "Ann";
        entry.lastCalledTime = "2024-01-02 01:05 PM";
        View row = new CallLogAdapter(home, new ArrayList<>(List.of(entry)), home).getView(0, null, new FrameLayout(home));
        // The name line is the name, the call count in brackets, a tab and the duration, which
        // reads "0:0" here because no totalTime was set.
        assertEquals("Ann(3)\t0:0", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // The number line is the number, a tab and the last-called time as stored.
        assertEquals("5550220\t2024-01-02 01:05 PM", ((TextView) row.findViewById(R.id.number)).getText().toString());
        // NoContacts gives no photo, so the image is a bitmap the adapter makes itself.
        assertTrue(((ImageView) row.findViewById(R.id.caller_image)).getDrawable() instanceof BitmapDrawable);

        File photo = File.createTempFile("photo", ".png");
        photo.deleteOnExit();
        // Writes a 100 by 100 PNG to a temp file, which is removed when the JVM exits.
        ImageIO.write(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB), "png", photo);
        PhotoContacts.photo = Uri.fromFile(photo).toString();
        // PhotoContacts now answers the ContactsContract authority with this file's URI.
        Robolectric.setupContentProvider(PhotoContacts.class, ContactsContract.AUTHORITY);
        row = new CallLogAdapter(home, new ArrayList<>(List.of(entry)), home).getView(0, null, new FrameLayout(home));
        // A width of 100 shows that the photo file is the image that was loaded.
        assertEquals(100, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.caller_image)).getDrawable()).getBitmap().getWidth());
        // The adapter must close the contacts cursor it read the photo from.
        assertTrue(PhotoContacts.cursor.isClosed());
    }

    /** The phone's contacts, where every number has this photo; the last cursor handed out is kept. */
    public static final class PhotoContacts extends Dialer.NoContacts {
        /**
         * Static so the test can set the photo before the adapter queries and read back the cursor
         * afterwards.
         */
        static String photo;
        static Cursor cursor;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor photos = new MatrixCursor(projection);
            // Adds one row holding the photo URI, with the requested projection as the column
            // names.
            photos.addRow(new Object[]{photo});
            // Kept before returning so the test can check that it was closed.
            return cursor = photos;
        }
    }

    @Test
    public void settingsShowAndConfigureTheNextCall() {
        SettingsPreferenceActivity settings = Robolectric.buildActivity(SettingsPreferenceActivity.class).setup().get();
        // The preferences fragment sits in android.R.id.content of the settings screen.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference optimization = (ListPreference) fragment.findPreference("optimization");
        CheckBoxPreference echo = (CheckBoxPreference) fragment.findPreference("echo");
        // Before any change, optimization shows the entry at index 1 and echo shows "Enabled".
        assertEquals(optimization.getEntries()[1], optimization.getSummary());
        assertEquals("Enabled", echo.getSummary());
        // The value "3" must move the summary to the entry at index 2, and unchecking echo must
        // change its summary text.
        optimization.setValue("3");
        echo.setChecked(false);
        assertEquals(optimization.getEntries()[2], optimization.getSummary());
        assertEquals("Select AcousticEchoCanceler", echo.getSummary());

        // Sets the data mode saved for the next call.
        Dialer.account().edit().putString(Constants.dataModeKey, "udp-G-002").commit();
        dial(home, "5550230");
        // The recorded configure call must carry that data mode, the saved password and the
        // optimization value 3 set above; the whole list is printed on failure.
        assertTrue(calls.toString(), calls.contains("configure [udp-G-002, secret, 3, 0, 0, false, false, false, 0, 8000]"));
    }

    @Test
    public void aboutShowsVersionWebsiteAndSupportMail() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // About shows "Version", a newline and the version name.
        assertEquals("Version\n1.0", text(about, R.id.about_view));
        // The website link opens a view intent with the site's URI.
        about.findViewById(R.id.website).performClick();
        assertEquals(Uri.parse("http://www.company.example"), shadowOf(about).getNextStartedActivity().getData());

        // A mail app is registered for text/plain ACTION_SEND, so the support click has an app to
        // resolve to.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.google.android.gm";
        mail.activityInfo.name = "Compose";
        shadowOf(about.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        // Support opens a chooser that wraps a send intent aimed at that app's package, with the
        // single support address in EXTRA_EMAIL.
        about.findViewById(R.id.support).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent compose = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.google.android.gm", compose.getPackage());
        assertArrayEquals(new String[]{"support@company.example"}, compose.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void registerAccountPicksTheHostForTheNetwork() throws Exception {
        CallLandingActivity.saveAccountConfig(home, "{outBound: '127.0.0.1:5001', outdu: '127.0.0.1:5002', sip: '127.0.0.1:5003',"
                + " header: '', footer: '', balance: ''}"); // an answer without omsSettings
        // The answer has no omsSettings, so the Wi-Fi mode falls back to
        // Constants.defaultWifiProfile.
        assertEquals(Constants.defaultWifiProfile, Dialer.account().getString(Constants.wifiModeKey, null));
        // Each row holds the network type, the operator code, the expected outbound host and the
        // expected registeredNetwork: mobile with no operator uses outdu (5002), Wi-Fi uses
        // outBound (5001), and mobile with operator 42402 also uses outBound but still records
        // mobileData.
        Object[][] cases = {{ConnectivityManager.TYPE_MOBILE, "", "127.0.0.1:5002", "mobileData"},
                {ConnectivityManager.TYPE_WIFI, "", "127.0.0.1:5001", "REG_WIFI"},
                {ConnectivityManager.TYPE_MOBILE, "42402", "127.0.0.1:5001", "mobileData"}};
        for (Object[] network : cases) {
            Dialer.network((Integer) network[0]);
            shadowOf(home.getApplicationContext().getSystemService(TelephonyManager.class)).setNetworkOperator((String) network[1]);
            // Cleared for each case so the exact list holds only this registration.
            calls.clear();
            CallLandingActivity.registerAccount(home);
            // Each case must record exactly unregister, reset and register, in that order;
            // register gets the user, the password, 31050971, the chosen host, the sip host and
            // 1009.
            assertEquals(List.of("unregister", "reset", "register [1001, secret, 31050971, " + network[2] + ", 127.0.0.1:5003, 1009]"), calls);
            assertEquals(network[3], Constants.registeredNetwork);
        }
        // Without a saved user and password, register still runs, with empty strings in their
        // place.
        Dialer.account().edit().remove("PREF_USER_NAME").remove("PREF_USER_PASSWORD").commit();
        calls.clear();
        CallLandingActivity.registerAccount(home);
        assertTrue(calls.toString(), calls.get(2).startsWith("register [, , 31050971"));
    }

    @Test
    public void callScreenCallsOnlyOnTheNetworkItRegisteredOn() {
        // Once registered on Wi-Fi, a call on Wi-Fi goes straight to makeCall.
        Dialer.network(ConnectivityManager.TYPE_WIFI);
        CallLandingActivity.registerAccount(home);
        dial(home, "5550240");
        assertTrue(calls.contains("makeCall [5550240]"));
        // Only the operator changes while the type stays Wi-Fi, yet the next dial must re-register
        // instead of calling.
        shadowOf(home.getApplicationContext().getSystemService(TelephonyManager.class)).setNetworkOperator("42402");
        CallLandingActivity moved = dial(home, "5550241");
        assertEquals("ReRegistering...", text(moved, R.id.call_status));
        assertFalse(calls.contains("makeCall [5550241]"));
    }

    @Test
    public void callScreenDrawsAColourEndsABadConfigFetchAndLetsTheScreenOff() throws Exception {
        Dialer.network(ConnectivityManager.TYPE_WIFI);
        CallLandingActivity.registerAccount(home);
        // The call screen is built without an intent and takes its number from
        // AppConfig.pendingNumber.
        AppConfig.pendingNumber = "5550250";
        ActivityController<CallLandingActivity> controller = Robolectric.buildActivity(CallLandingActivity.class).setup();
        CallLandingActivity call = controller.get();
        // The call screen holds a wake lock while it is up.
        PowerManager.WakeLock screenOn = ShadowPowerManager.getLatestWakeLock();
        assertTrue(screenOn.isHeld());
        CircularImageView image = (CircularImageView) call.findViewById(R.id.contact_image);
        image.setImageDrawable(new ColorDrawable(Color.RED));
        // Drawing a plain ColorDrawable, not a bitmap, through CircularImageView onto a 96 by 96
        // canvas must not throw.
        image.draw(new Canvas(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)));

        // A callEventType broadcast with sig_status 521 must bring up the screen's wait dialog.
        home.sendBroadcast(new Intent(SipService.ACTION_INCALL_RECEIVER).putExtra("Signal_type", Constants.callEventType)
                .putExtra("sig_status", 521));
        Screens.await("the wait dialog", () -> call.progressDialog != null && call.progressDialog.isShowing());
        // Accounts.opcodes marks 31050979 false, so fetching its registration fails.
        standin.Accounts.opcodes.put("31050979", false);
        call.fetchRegistration("31050979");
        // A failed fetch must close the screen, dismiss the wait dialog and show "Service
        // Unavailable !.".
        Screens.await("the fetch to end", call::isFinishing);
        assertFalse(call.progressDialog.isShowing());
        assertEquals("Service Unavailable !.", Screens.dialogMessage());
        // Destroying the screen must release the wake lock.
        controller.pause().stop().destroy();
        assertFalse(screenOn.isHeld());
    }
}
