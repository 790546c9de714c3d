/*
 * Signs in account 2001 with a balance of 25 through Screens.signedIn before each test. Each test
 * then fills the voucher or fund-transfer screen, clicks its button and checks the toast text
 * against the balances Accounts holds. The voucher test shows a pin adds its value once. The
 * transfer tests show that a good transfer moves money between both accounts. Amounts of 1 or less
 * are stopped by a dialog before sending, while an amount above the balance is refused with a
 * toast and nothing moves.
 */
package com.prirara.zeo.ui.payment.okHttp_payment;

import static org.junit.Assert.assertEquals;

import com.liteezal.app.R;
import com.prirara.zeo.ui.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Accounts;
import standin.HttpStandIn;

/** Voucher recharge and fund transfer through the okhttp-backed client. */
@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

    @Before
    public void signedIn() throws Exception {
        Screens.signedIn();
    }

    @Test
    public void voucherPinAddsItsValueOnce() throws Exception {
        // The pin is registered without spaces. It is typed below with spaces, and the refusal
        // message shows it spaceless.
        HttpStandIn.pins.put("1111222233334444", 10.0);
        voucherActivity activity = Robolectric.buildActivity(voucherActivity.class).setup().get();
        Screens.type(activity, R.id.rechargepin, "1111 2222 3333 4444");
        // The balance goes from 25 to 35: 25 + 10 = 35.
        assertEquals("Pin of 10.00 added, balance 35.00", Screens.clickForToast(activity, "Recharge"));
        // The same pin a second time is refused, and the balance check below confirms it was
        // credited only once.
        assertEquals("Invalid or used pin 1111222233334444", Screens.clickForToast(activity, "Recharge"));
        assertEquals(35.0, Accounts.get("2001").balance, 0.001);
    }

    @Test
    public void fundTransferToOtpAccount() throws Exception {
        // The receiver is stored under the "OTP" prefix, as phone sign-in stores it. The bare
        // number typed below reaches that account.
        Accounts.put("OTP919800000002", "x", 1.0);
        fundtransferActivity activity = Robolectric.buildActivity(fundtransferActivity.class).setup().get();
        Screens.type(activity, R.id.to_acc_no, "919800000002");
        Screens.type(activity, R.id.amt_transact, "5");
        // The sender goes 25 − 5 = 20, and the receiver goes 1 + 5 = 6, as checked next.
        assertEquals("Transfer of 5.00 to OTP919800000002 done, balance 20.00", Screens.clickForToast(activity, "Transfer"));
        assertEquals(6.0, Accounts.get("OTP919800000002").balance, 0.001);
    }

    @Test
    public void fundTransferRefusesSmallAmountsAndOverdraft() throws Exception {
        Accounts.put("OTP919800000002", "x", 1.0);
        fundtransferActivity activity = Robolectric.buildActivity(fundtransferActivity.class).setup().get();
        Screens.type(activity, R.id.to_acc_no, "919800000002");
        // A lone "." gets the same refusal as "0.5" below.
        Screens.type(activity, R.id.amt_transact, ".");
        Screens.click(activity, "Transfer");
        assertEquals("Please enter amount above 1$  !", Screens.dialogMessage());
        // Dismissing this dialog makes sure the next message read comes from a dialog the second
        // click raised.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        Screens.type(activity, R.id.amt_transact, "0.5");
        Screens.click(activity, "Transfer");
        assertEquals("Please enter amount above 1$  !", Screens.dialogMessage());
        // 30 passes the local check but is above the balance of 25, so the refusal comes back as a
        // toast, and the receiver keeps 1.
        Screens.type(activity, R.id.amt_transact, "30");
        assertEquals("Insufficient balance 25.00", Screens.clickForToast(activity, "Transfer"));
        assertEquals(1.0, Accounts.get("OTP919800000002").balance, 0.001);
    }
}
