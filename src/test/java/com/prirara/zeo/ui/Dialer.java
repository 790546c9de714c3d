/*
 * Sets up what the dialer tests share: either a real SipService that bindService hands out through
 * Robolectric's shadow application, or a dynamic proxy of SipServiceInterface that records every
 * call in the static calls list and places itself in AppConfig.callService. A test picks one of
 * the two before building any screen, because realService clears AppConfig.callService and
 * recordingService overwrites it. The screen helpers log in through StartActivity and follow each
 * started intent into the next activity, waiting with Screens.await. press, text and network drive
 * and read the Robolectric views and the shadowed ConnectivityManager, and NoContacts answers
 * every contacts query with an empty cursor.
 */
package com.prirara.zeo.ui;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.liteezal.app.R;
import com.prirara.zeo.service.SipService;
import com.prirara.zeo.service.SipServiceInterface;
import com.prirara.zeo.ui.generic.AppConfig;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The service the screens bind, a logged-in home screen and the clicks the dialer's tests share. */
final class Dialer {
    /** What the recording binder was asked, one "method [args]" per call. */
    static final List<String> calls = new CopyOnWriteArrayList<>();

    /**
     * Holds the account settings that the screens save and the tests read, in the file
     * "user_acc_pref" with mode 0, which is Context.MODE_PRIVATE.
     */
    static SharedPreferences account() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_acc_pref", 0);
    }

    /** Binding to SipService hands out a real service, as on a device. */
    static SipService realService() {
        Application app = RuntimeEnvironment.getApplication();
        // setupService runs the service's onCreate; its onBind binder is then registered for the
        // SipService component, so a bindService to that component gets this instance.
        SipService service = Robolectric.setupService(SipService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class),
                service.onBind(new Intent(app, SipService.class)));
        // AppConfig.callService is static, so it may still hold a proxy left by recordingService
        // when the screens start.
        AppConfig.callService = null;
        return service;
    }

    /** A binder double that only records, for the screens' own rules. */
    static void recordingService() {
        // Cleared here so each test's assertions see only the calls made after its own setup.
        calls.clear();
        AppConfig.callService = (SipServiceInterface) Proxy.newProxyInstance(SipServiceInterface.class.getClassLoader(),
                new Class<?>[]{SipServiceInterface.class}, (proxy, method, args) -> {
                    // A call is recorded as its name plus the argument array when there is one,
                    // for example "makeCall [5550240]"; a method without arguments is recorded
                    // bare, as "unregister".
                    calls.add(method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
                    Class<?> type = method.getReturnType();
                    // Every call returns false for a boolean, 0 for an int and null for any other
                    // type, so isInCall answers false and void methods return normally.
                    return type == boolean.class ? false : type == int.class ? 0 : null;
                });
    }

    /** Logs in through StartActivity (real service, stand-in servers); the home screen once it shows "Connected". */
    static MainActivity loggedInHome(String user, String password) throws Exception {
        // The LoginFrom extra "Login_Using_Userid" starts the screen in user-id login; setup()
        // runs it through create, start and resume.
        StartActivity start = Robolectric.buildActivity(StartActivity.class,
                new Intent().putExtra("LoginFrom", "Login_Using_Userid")).setup().get();
        ((EditText) start.findViewById(R.id.userId)).setText(user);
        ((EditText) start.findViewById(R.id.loginPassword)).setText(password);
        Screens.click(start, "Login");
        // StartActivity finishing is taken as the move to the home screen, whose intent is the
        // next one it started.
        Screens.await("the home screen", start::isFinishing);
        // getNextStartedActivity takes that intent off the queue, so a second call would not
        // return it again.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        // Login counts as done only once the status line reads "Connected", not merely when the
        // home screen exists.
        Screens.await("Connected", () -> "Connected".equals(text(home, R.id.statusTxt)));
        return home;
    }

    /** Dials from the home screen and opens the call screen it starts. */
    static CallLandingActivity dial(MainActivity home, String number) {
        ((EditText) home.findViewById(R.id.numberField)).setText(number);
        Screens.click(home, "Call");
        // The call screen is built from the intent that the Call click started; nothing waits
        // here, so callers await the status they expect.
        return Robolectric.buildActivity(CallLandingActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the button with this content description. */
    static void press(Activity activity, String description) {
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText matches the content description as a case-insensitive substring, so
        // the first view in tree order whose description contains the word is the one clicked.
        activity.getWindow().getDecorView().findViewsWithText(views, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertFalse("no button " + description, views.isEmpty());
        views.get(0).performClick();
        // Runs whatever the click posted to the main looper before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void network(int type) {
        // Makes the active network a connected one of the given type, for example
        // ConnectivityManager.TYPE_WIFI, with subtype 0 and isAvailable true.
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The phone's contacts, none of which has the numbers called here. */
    public static class NoContacts extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns an empty cursor with exactly the requested columns, so every lookup finds no
            // row.
            return new MatrixCursor(projection);
        }

        /**
         * Writes and type lookups do nothing here: getType and insert return null, and delete and
         * update report 0 rows.
         */
        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
