/*
 * Lets a signed-in subscriber send an amount to another number. transactAcc checks the two inputs
 * and network access, stores the recipient and amount in fields, shows a blocking progress dialog
 * and starts TransferTask. The task's background step posts the stored values with credentials
 * from the "user_acc_pref" preferences to transferUrl, and onPostExecute on the UI thread
 * dismisses the dialog and shows the server's message or a failure toast. The fields must be set
 * before execute, because the background step reads them.
 */
package com.prirara.zeo.ui.payment.okHttp_payment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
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
 * this call is use for transfer amount from one to another user
 */
public class fundtransferActivity extends AppCompatActivity{
    /**
     * Null gives false; text that parses as a JSON object or as a JSON array gives true, e.g.
     * "[1]" fails as an object but passes as an array.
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
     * Text that is not a number counts as 0, so "abc" fails the minimum amount check.
     */
    private static float amountOf(String text) {
        try { return Float.parseFloat(text); } catch (NumberFormatException e) { return 0; } // not a number: no amount
    }
    ProgressDialog progressDialog;
    EditText receiverInput,amountInput;
    Button transactButton;
    /**
     * The activity keeps a reference to itself as its Context.
     */
    final Context context = this;
    String recipient = "",amount ="";
    /**
     * Built once per instance from AppConfig's payment base at construction time.
     */
    public String transferUrl = AppConfig.paymentBaseUrl + "/transferamount";
    SharedPreferences prefs;
    t httpClient;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_transfer);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_color)));
        receiverInput = (EditText) findViewById(R.id.to_acc_no);
        transactButton = (Button) findViewById(R.id.transactButton);
        amountInput = (EditText) findViewById(R.id.amt_transact);
        // Credentials are read from this private preferences file by the keys PREF_USER_NAME and
        // PREF_USER_PASSWORD.
        prefs = this.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
        httpClient = new t();
    }
        @Override
        public boolean onSupportNavigateUp() {
            finish();
            return true;
        }
        public void transactAcc(View v){

            // Checks run in order and only the first failing one shows a dialog: empty receiver,
            // empty amount, then an amount below 1.
            if (receiverInput.getText().toString().equals("")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                alertDialogBuilder.setTitle("Info");
                alertDialogBuilder
                        .setMessage("Please enter Receiver Number !")
                        .setCancelable(false)
                        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else if (amountInput.getText().toString().equals("")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                alertDialogBuilder.setTitle("Info");
                alertDialogBuilder
                        .setMessage("Please enter Amount !")
                        .setCancelable(false)
                        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
            else if (amountOf(amountInput.getText().toString())<1){
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                alertDialogBuilder.setTitle("Info");
                alertDialogBuilder
                        .setMessage("Please enter amount above 1$  !")
                        .setCancelable(false)
                        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
            else {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // Only a present, connected and available network lets the request start;
                // otherwise a toast is shown.
                boolean isConnected = activeNetwork != null && activeNetwork.isConnected()&& activeNetwork.isAvailable();

                if(isConnected){

                    // The dialog cannot be cancelled, so the screen stays blocked until
                    // onPostExecute dismisses it.
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage("Loading ...");
                    progressDialog.show();
                    // The inputs are copied into fields on the UI thread because the background
                    // step reads these fields instead of the views; the receiver is prefixed with
                    // AppConfig.otpPrefix.
                    recipient = AppConfig.otpPrefix+receiverInput.getText().toString();
                    amount = amountInput.getText().toString();
                    new TransferTask().execute();

                }else{
                    Toast.makeText(getApplicationContext(),"Please Check your Internet Connection",Toast.LENGTH_SHORT).show();
                }

            }
        }
    /**
     * A raw AsyncTask: doInBackground runs postTransfer off the main thread, and onPostExecute
     * receives its String result on the main thread.
     */
    private final class TransferTask extends AsyncTask{
        private Exception error;

        @Override
        protected final Object doInBackground(Object[] params) {
            return postTransfer();
        }

        private String postTransfer() {
            try {
                // subscriberId and userId both take PREF_USER_NAME; missing preferences send empty
                // strings.
                w formBody = new n()
                        .a("subscriberId", prefs.getString("PREF_USER_NAME", ""))
                        .a("subscriberPwd", prefs.getString("PREF_USER_PASSWORD", ""))
                        .a("to", recipient)
                        .a("userId", prefs.getString("PREF_USER_NAME", ""))
                        .a("amount", amount)
                        .a();

                v request = new v.a_2()
                        .a(transferUrl)
                        .a("POST", formBody)
                        .a();

                // Any exception is kept in error and yields null, which onPostExecute reports as
                // Service Unavailable.
                return httpClient.a(request).a().g.d();
            } catch (Exception e) {
                this.error = e;
                return null;
            }
        }

        @Override
        protected final void onPostExecute(Object rs) {
            // A null or non-JSON result skips parsing and shows the Service Unavailable toast.
            String result =(String) rs;
            progressDialog.dismiss();
            if(isJson(result)){
                JSONObject json_comby1 = null;
                try {
                    // A JSON array passes isJson but fails here, as does a missing code or
                    // message; the JSONException is caught and printed, and no toast appears.
                    json_comby1 = new JSONObject(result);

                    // Both branches toast the server's message, so success and failure look the
                    // same to the user.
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
