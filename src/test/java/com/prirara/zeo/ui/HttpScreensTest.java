/*
 * Drives the sign-in screen and the field checks of the recharge and payment screens under
 * Robolectric, with StandIn.start() run before each test. The sign-in tests set country code 91
 * and a number, then click "Sign In" by its text through Screens. They wait on the main looper for
 * the toast or dialog the answer brings. They then check the next started activity, its LoginFrom
 * extra, the saved user name and the account Accounts holds for the code. The field-check test
 * opens each screen empty and reads only the dialog raised before any request goes out.
 */
package com.prirara.zeo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.hbb20.CountryCodePicker;
import com.liteezal.app.R;
import com.prirara.zeo.ui.payment.okHttp_payment.fundtransferActivity;
import com.prirara.zeo.ui.payment.okHttp_payment.voucherActivity;
import com.prirara.zeo.ui.recharge.DTHRechargeActivity;
import com.prirara.zeo.ui.recharge.DataCardRechargeActivity;
import com.prirara.zeo.ui.recharge.MobileRechargeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Accounts;
import standin.StandIn;

/** Sign-in by phone, and the field checks every HTTP screen makes before it sends. */
@RunWith(RobolectricTestRunner.class)
public class HttpScreensTest {

    @Before
    public void startStandIn() throws Exception {
        // Runs before every test, so each screen finds a server answering whatever address it
        // calls.
        StandIn.start();
    }

    private static SignInActivity signInWith(String number) {
        // Builds SignInActivity and runs it through setup before the picker and number field are
        // filled. Sign In is not clicked here, so each caller chooses to wait for a toast or read
        // a dialog.
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((CountryCodePicker) activity.findViewById(R.id.ccp)).setCountryForPhoneCode(91);
        ((EditText) activity.findViewById(R.id.phNumber)).setText(number);
        return activity;
    }

    @Test
    public void signInByPhoneSendsOtpAndOpensOtpLogin() throws Exception {
        SignInActivity activity = signInWith("9800000001");
        // The toast and the saved user name both carry country code 91 joined to the typed digits:
        // "91" + "9800000001" gives "919800000001".
        assertEquals("OTP sent to 919800000001", Screens.clickForToast(activity, "Sign In"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Login_otp", next.getStringExtra("LoginFrom"));
        assertEquals("919800000001", activity.getSharedPreferences("user_acc_pref", 0).getString("PREF_USER_NAME", null));
        // The code is kept under the account named "OTP" plus the full number. Only its form, six
        // digits, is checked, never its value.
        assertTrue(Accounts.get("OTP919800000001").password.matches("\\d{6}"));
    }

    @Test
    public void unknownNumberOffersUserIdLogin() throws Exception {
        SignInActivity activity = signInWith("9800000099");
        Screens.click(activity, "Sign In");
        // The dialog comes from a background answer, so await keeps idling the main looper until
        // the message matches, failing after 10 s.
        Screens.await("the server's 501 message", () ->
                "Number 919800000099 is not registered, log in with your user id".equals(Screens.dialogMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the positive button posted, so the started intent is there to read on
        // the next line.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Login_Using_Userid", next.getStringExtra("LoginFrom"));
    }

    @Test
    public void emptyFieldsAreAskedForBeforeSending() {
        // "98765" fails the number check, so the dialog shows without any request being made.
        Screens.click(signInWith("98765"), "Sign In");
        assertEquals("Please enter valid Number !", Screens.dialogMessage());
        assertEquals("Please enter Mobile Number !", clickEmpty(MobileRechargeActivity.class, "Recharge"));
        assertEquals(" Please select your operatorCode !", clickEmpty(DTHRechargeActivity.class, "Recharge"));
        assertEquals(" Please select your operatorCode !", clickEmpty(DataCardRechargeActivity.class, "Recharge"));
        assertEquals("Please enter Coupon Number !", clickEmpty(voucherActivity.class, "Recharge"));
        assertEquals("Please enter Receiver Number !", clickEmpty(fundtransferActivity.class, "Transfer"));
    }

    private static String clickEmpty(Class<? extends Activity> screen, String button) {
        // Every field is left empty. The return value is the message of the dialog now showing, or
        // null if none shows.
        Screens.click(Robolectric.buildActivity(screen).setup().get(), button);
        return Screens.dialogMessage();
    }
}
