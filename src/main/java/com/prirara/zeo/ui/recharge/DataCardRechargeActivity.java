/*
 * Lets a logged-in subscriber recharge a data card. onCreate starts a worker thread that fills
 * operatorMap with operator descriptions mapped to recharge codes. Tapping the operator field
 * lists those descriptions in a dialog, and its listener puts the chosen description in the field
 * and the code in the static selectedOperator. rechargeBtn checks the operator, data card number
 * and amount, then runs DataCardRechargeTask. That task posts the stored credentials, card number,
 * operator code and amount to the rechargedatacard endpoint and toasts the server's message. The
 * operator code sent comes from selectedOperator, not from the field's text.
 */
package com.prirara.zeo.ui.recharge;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.liteezal.app.R;
import com.prirara.zeo.ui.generic.AppConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DataCardRechargeActivity extends AppCompatActivity {

    /**
     * Opened on "user_acc_pref" in onCreate and read on the task's background thread for the login
     * name and password.
     */
    SharedPreferences prefs = null;
    EditText dataCardInput;
    EditText amountInput;
    EditText operatorInput;
    ProgressDialog loadingDialog;
    /**
     * Maps description to recharge code in arrival order. It is filled on the UI thread by the
     * loader and read when the operator field is tapped.
     */
    LinkedHashMap<String, String> operatorMap;
    /**
     * Static, shared by all instances of this screen. It is separate from the DTH screen's field
     * of the same name and is not reset when the form is cleared.
     */
    public static String selectedOperator;

    /**
     * Created before onCreate so the loader can post entries into it at once.
     */
    public DataCardRechargeActivity() {
        super();
        operatorMap = new LinkedHashMap<String, String>();
    }

    /**
     * Linear scan that returns the first key, in iteration order, whose value equals the argument,
     * or null. Values must be non-null since equals is called on each one. Example: {"A"->"x",
     * "B"->"x"} and "x" give "A".
     */
    public static Object findKeyByValue(Map map, Object value) {
        for (Object o : map.keySet()) {
            if (map.get(o).equals(value)) {
                return o;
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_datarecharge);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(
                R.color.actionbar_color)));
        prefs = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
        operatorInput = (EditText) findViewById(R.id.operatorcode);
        dataCardInput = (EditText) findViewById(R.id.datacardno);
        amountInput = (EditText) findViewById(R.id.amount);
        // The dialog cannot be cancelled, so the screen waits until the loader dismisses it on one
        // of its paths.
        try
        {
            final ProgressDialog progressDialog = new ProgressDialog(DataCardRechargeActivity.this);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
            progressDialog.setCancelable(false);
            Thread timer = new Thread(new DataCardRechargeActivityOperatorLoader(DataCardRechargeActivity.this, progressDialog));
            timer.start();
        }catch(Exception ex)
        {
        }

        // opertorInput Clicklistener
        operatorInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty before the loader's entries reach the UI thread, and stays empty after a
                // failed load.
                if(!operatorMap.isEmpty()) {

                    // Row i of the dialog shows array[i]. The listener gets the same array to map
                    // the tapped row back to a description.
                    final String[] array = new String[operatorMap.size()];
                    int i = 0;

                    for (Map.Entry<String, String> mapItems : operatorMap.entrySet()) {
                        array[i] = mapItems.getKey();
                        i++;
                    }
                    ContextThemeWrapper ctw = new ContextThemeWrapper(DataCardRechargeActivity.this, R.style.AppCompatAlertDialogStyle);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctw);  //Dialog Box

                    builder.setTitle("Select Operator");
                    builder.setItems(array, new DataCardRechargeActivityOperatorSelectListener(DataCardRechargeActivity.this, array));
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }else
                {
                    Toast.makeText(getApplicationContext(), "No Operator Found !", Toast.LENGTH_LONG).show();
                }
            }
        });

    }
    /**
     * Checks the fields in order and reports only the first empty one. An all-space value passes
     * because only an exact empty string is rejected.
     */
    public void rechargeBtn(View v){

        if(operatorInput.getText().toString().equals("")){
            AlertDialog.Builder alert = new AlertDialog.Builder(DataCardRechargeActivity.this);
            alert.setTitle("Info");
            alert.setMessage(" Please select your operatorCode !")
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                // OK only closes the non-cancellable dialog.
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }else if(dataCardInput.getText().toString().equals("")){
            AlertDialog.Builder alert = new AlertDialog.Builder(DataCardRechargeActivity.this);
            alert.setTitle("Info");
            alert.setMessage("Please enter DataCard Number !")
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }else if(amountInput.getText().toString().equals("")){
            AlertDialog.Builder alert = new AlertDialog.Builder(DataCardRechargeActivity.this);
            alert.setTitle("Info");
            alert.setMessage("Please enter Amount !")
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }else{
            // Stored in a field so onPostExecute can dismiss it.
            loadingDialog = new ProgressDialog(DataCardRechargeActivity.this);
            loadingDialog.setMessage("Please wait loading...");
            loadingDialog.show();
            // The card number is passed untrimmed, while the amount is trimmed inside
            // requestRecharge.
            new DataCardRechargeTask().execute(dataCardInput.getText().toString());
        }
    }

    /**
     * Result is the server's message, "Recharge Failed!" for a reply that is not the expected
     * JSON, or null after any other exception.
     */
    private final class DataCardRechargeTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(final String... args) {
            String msg="";

            try {
                msg=requestRecharge(args[0]);
            }catch (final Exception e){
                e.printStackTrace();
                // null lets onPostExecute tell an exception apart from a reply.
                msg=null;
            }
            return msg;
        }

        /**
         * Its argument is the data card number, which is sent under the "mobile" parameter. The
         * amount field is read from the background thread. If no login is stored, the credentials
         * go as null.
         */
        private String requestRecharge(String mobileNo) throws Exception {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            String amountText = amountInput.getText().toString().trim();
            String status_message;

            HttpClient httpclient = new DefaultHttpClient();
            // Form-encoded POST to the rechargedatacard path under AppConfig.apiBaseUrl.
            HttpPost httppost = new HttpPost(AppConfig.apiBaseUrl+"subscriber/rechargedatacard");
            // Add your data
            nameValuePairs.add(new BasicNameValuePair("subscriberId",prefs.getString("PREF_USER_NAME",null)));
            nameValuePairs.add(new BasicNameValuePair("subscriberPwd",prefs.getString("PREF_USER_PASSWORD", null)));
            nameValuePairs.add(new BasicNameValuePair("mobile",mobileNo));
            nameValuePairs.add(new BasicNameValuePair("operator",selectedOperator));
            nameValuePairs.add(new BasicNameValuePair("amount",amountText));

            // Add your data
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            String responseString = EntityUtils.toString(response.getEntity());
            // Shut down only after the body has been read into responseString.
            httpclient.getConnectionManager().shutdown();
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(responseString);
                // Both branches read "message", so the server's text is shown on success and
                // failure alike. A missing key throws JSONException and falls back to "Recharge
                // Failed!".
                if (jsonObject.getInt("code") == 200) {
                    status_message = jsonObject.getString("message");
                } else {
                    status_message = jsonObject.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                status_message="Recharge Failed!";

            }
            return status_message;
        }

        @Override
        protected void onPostExecute(final String result) {
            // Runs on the UI thread and closes the dialog that rechargeBtn opened.
            loadingDialog.dismiss();
            Toast.makeText(getApplicationContext(), result == null ? "Recharge Failed!" : result , Toast.LENGTH_LONG ).show();
            if (result == null) return; // failed: keep the form
            // The non-null fallback string also clears the form. selectedOperator keeps its value.
            operatorInput.setText("");
            amountInput.setText("");
            dataCardInput.setText("");
        }
    }

}
