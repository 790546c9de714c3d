/*
 * Signs in account 2001 with a balance of 25, then opens each recharge screen and waits for its
 * operator list. It chooses the first operator from the picker dialog, fills the number and amount
 * fields, clicks "Recharge" and checks the toast and the balance kept by Accounts. Failure cases
 * cover a refusal for low balance and a server address where nothing listens. In both, the balance
 * stays at 25, and in the second the form keeps what was typed.
 */
package com.prirara.zeo.ui.recharge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.liteezal.app.R;
import com.prirara.zeo.ui.Screens;
import com.prirara.zeo.ui.generic.AppConfig;

import java.net.ServerSocket;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Accounts;

/** Mobile, DTH and data-card recharge: operators loaded, one chosen, the recharge sent and the server's answer shown. */
@RunWith(RobolectricTestRunner.class)
public class RechargeActivityTest {

    @Before
    public void signedIn() throws Exception {
        // Every expected balance below is therefore 25 minus the recharged amount.
        Screens.signedIn();
    }

    /** Waits for the operator list (the stand-in has two of each kind) and picks the first one offered. */
    private static void chooseFirstOperator(Activity activity, Map<String, String> operators) throws Exception {
        // The operator map fills from a background answer, so the wait ends once both entries have
        // arrived, failing after 10 s.
        Screens.await("the operators", () -> operators.size() == 2);
        // Clicking the operator field opens a list dialog, and clickOnItem(0) picks its first
        // entry, whose name each test checks.
        activity.findViewById(R.id.operatorcode).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    @Test
    public void mobileRecharge() throws Exception {
        MobileRechargeActivity activity = Robolectric.buildActivity(MobileRechargeActivity.class).setup().get();
        chooseFirstOperator(activity, activity.operatorMap);
        assertEquals("Mobile One", activity.operatorCodeInput.getText().toString());
        Screens.type(activity, R.id.mobileno, "9812345678");
        Screens.type(activity, R.id.amt_transact, "10");
        // The expected number joins whatever code the picker has selected with the typed digits.
        String number = activity.countryCodePicker.getSelectedCountryCode() + "9812345678";
        // 25 − 10 = 15.
        assertEquals("Recharge of 10.00 to " + number + " done, balance 15.00", Screens.clickForToast(activity, "Recharge"));
        // A successful recharge empties the mobile number field.
        assertEquals("", activity.mobileInput.getText().toString());
    }

    @Test
    public void dthRecharge() throws Exception {
        DTHRechargeActivity activity = Robolectric.buildActivity(DTHRechargeActivity.class).setup().get();
        chooseFirstOperator(activity, activity.operatorMap);
        assertEquals("Dish One", activity.operatorInput.getText().toString());
        Screens.type(activity, R.id.customerID, "C-778");
        Screens.type(activity, R.id.amt_transact, "7.5");
        // 25 − 7.5 = 17.50, shown with two decimals in the toast.
        assertEquals("Recharge of 7.50 to customer C-778 done, balance 17.50", Screens.clickForToast(activity, "Recharge"));
        assertEquals(17.5, Accounts.get("2001").balance, 0.001);
    }

    @Test
    public void dataCardRecharge() throws Exception {
        DataCardRechargeActivity activity = Robolectric.buildActivity(DataCardRechargeActivity.class).setup().get();
        chooseFirstOperator(activity, activity.operatorMap);
        assertEquals("Data One", activity.operatorInput.getText().toString());
        Screens.type(activity, R.id.datacardno, "9700000001");
        Screens.type(activity, R.id.amount, "20");
        // 25 − 20 = 5.
        assertEquals("Recharge of 20.00 to 9700000001 done, balance 5.00", Screens.clickForToast(activity, "Recharge"));
    }

    @Test
    public void rechargeRefusedShowsServersAnswerAndChargesNothing() throws Exception {
        DataCardRechargeActivity activity = Robolectric.buildActivity(DataCardRechargeActivity.class).setup().get();
        chooseFirstOperator(activity, activity.operatorMap);
        Screens.type(activity, R.id.datacardno, "9700000001");
        // 30 is above the balance of 25, so the refusal becomes the toast and nothing is charged.
        Screens.type(activity, R.id.amount, "30");
        assertEquals("Insufficient balance 25.00", Screens.clickForToast(activity, "Recharge"));
        assertEquals(25.0, Accounts.get("2001").balance, 0.001);
    }

    /** With the billing server unreachable each screen says the recharge failed and keeps what was typed. */
    @Test
    public void unreachableServerFailsTheRechargeAndKeepsTheForm() throws Exception {
        MobileRechargeActivity mobile = Robolectric.buildActivity(MobileRechargeActivity.class).setup().get();
        // Operators are loaded and chosen while the server is still reachable, before the address
        // is changed below.
        chooseFirstOperator(mobile, mobile.operatorMap);
        DTHRechargeActivity dth = Robolectric.buildActivity(DTHRechargeActivity.class).setup().get();
        chooseFirstOperator(dth, dth.operatorMap);
        DataCardRechargeActivity dataCard = Robolectric.buildActivity(DataCardRechargeActivity.class).setup().get();
        chooseFirstOperator(dataCard, dataCard.operatorMap);
        Screens.type(mobile, R.id.mobileno, "9812345678");
        Screens.type(dth, R.id.customerID, "C-778");
        Screens.type(dataCard, R.id.datacardno, "9700000001");
        // Binding port 0 gets a free port, and closing it at once leaves an address nothing
        // listens on, so each request fails to connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        AppConfig.apiBaseUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/VOIPAPI/rest/v1/";
        for (Activity activity : new Activity[] {mobile, dth, dataCard}) {
            // The data-card screen keeps its amount in a field with another id, so the id is
            // chosen per screen.
            int amount = activity == dataCard ? R.id.amount : R.id.amt_transact;
            Screens.type(activity, amount, "10");
            assertEquals("Recharge Failed!", Screens.clickForToast(activity, "Recharge"));
            // After the failure, the typed amount and the chosen operator are both still shown.
            assertEquals("10", ((TextView) activity.findViewById(amount)).getText().toString());
            assertEquals(activity == mobile ? "Mobile One" : activity == dth ? "Dish One" : "Data One",
                    ((TextView) activity.findViewById(R.id.operatorcode)).getText().toString());
        }
        // No recharge reached the server, so the balance is still 25.
        assertEquals(25.0, Accounts.get("2001").balance, 0.001);
    }
}
