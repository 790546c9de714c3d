/*
 * Recharges the subscriber's balance from a voucher PIN. rechargepin rejects an empty entry,
 * otherwise strips spaces from the PIN, shows a blocking progress dialog and starts VoucherTask.
 * The task posts the PIN with credentials from the "user_acc_pref" preferences to rechargeUrl off
 * the main thread, then onPostExecute dismisses the dialog and toasts the server's message or a
 * failure. The static instance and appContext let other code reach this screen while it exists.
 */
package com.prirara.zeo.ui.payment.okHttp_payment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.a.a.n;
import com.a.a.t;
import com.a.a.v;
import com.a.a.w;
import com.liteezal.app.R;
import com.prirara.zeo.ui.generic.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class is use for recharge using voucher number
 */

public class voucherActivity extends AppCompatActivity {
    /**
     * Null gives false; text that parses as a JSON object or, failing that, a JSON array gives
     * true.
     */
    public static boolean isJson(String Json) {
        if (Json == null) return false;
        try { new org.json.JSONObject(Json); } // must to an object
        catch (JSONException objectError) {
            try { new JSONArray(Json); } //if object fails must be an array
            catch (JSONException arrayError) { return false; }
        }
        return true;
    }
    /**
     * Both are set in onCreate; instance is cleared in onDestroy, while appContext keeps the
     * application context.
     */
    static public  Context appContext = null;
    public static voucherActivity instance = null;
    EditText pinInput;
    ProgressDialog progressDialog;
    public String rechargeUrl = AppConfig.paymentBaseUrl + "/rechargepin";
    SharedPreferences prefs;
    t httpClient;
    String pin="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher_payment);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_color)));
          instance = this;
            appContext = getApplicationContext();
            pinInput = (EditText) findViewById(R.id.rechargepin);

        prefs = this.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
        httpClient = new t();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only clears the reference if no newer instance has replaced it, so destroying an old
        // screen leaves the current one reachable.
        if (instance == this) instance = null;
    }
        @Override
        public boolean onSupportNavigateUp() {
            finish();
            return true;
        }
        public void rechargepin(View v){
            if (pinInput.getText().toString().equals("")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                alertDialogBuilder.setTitle("Info");
                alertDialogBuilder
                        .setMessage("Please enter Coupon Number !")
                        .setCancelable(false)
                        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();

            }  else {
                // The dialog cannot be cancelled and stays up until onPostExecute dismisses it.
                progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.setTitle("Loading");
                progressDialog.show();
                pin = pinInput.getText().toString();
                // All spaces are removed, so "1234 5678" is sent as "12345678".
                pin = pin.replace(" ","");
                new VoucherTask().execute();
            }
        }
    private final class VoucherTask extends AsyncTask{
        private Exception error;

        @Override
        protected final Object doInBackground(Object[] params) {
            return postVoucher();
        }

        private String postVoucher() {
            try {
                // Sends only the subscriber id, password and PIN; missing preferences become empty
                // strings.
                w formBody = new n()
                        .a("subscriberId", prefs.getString("PREF_USER_NAME", ""))
                        .a("subscriberPwd", prefs.getString("PREF_USER_PASSWORD", ""))
                        .a("pin", pin)
                        .a();
                v request = new v.a_2()
                        .a(rechargeUrl)
                        .a("POST", formBody)
                        .a();

                // Any exception is stored in error and yields null, reported later as Service
                // Unavailable.
                return httpClient.a(request).a().g.d();
            } catch (Exception e) {
                this.error = e;
                return null;
            }
        }

        @Override
        protected final void onPostExecute(Object rs) {
            // A null or non-JSON result shows the Service Unavailable toast; a JSON array or a
            // reply without code or message is caught and printed with no toast, and either code
            // shows the server's message.
            String result =(String) rs;
            progressDialog.dismiss();
            if(isJson(result)){
                JSONObject json_comby1 = null;
                try {
                    json_comby1 = new JSONObject(result);

                    if (json_comby1.getInt("code")==200){
                        Toast.makeText(getApplicationContext(),""+json_comby1.getString("message"),Toast.LENGTH_LONG).show();

                    } else if (json_comby1.getInt("code")!=200){
                        Toast.makeText(getApplicationContext(),""+json_comby1.getString("message"),Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                Toast.makeText(getApplicationContext()," Service Unavailable !",Toast.LENGTH_LONG).show();

            }

        }
    }
}
