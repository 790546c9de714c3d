/*
 * Lets a signed-in user top up a mobile number through two form-encoded HTTP posts. On creation, a
 * background thread fetches the operator list and, on a "200" code, fills operatorMap on the UI
 * thread with description-to-code pairs from data.MOBILE. A non-cancelable progress dialog covers
 * the screen until that fetch ends. Tapping the operator field lists the map's keys and stores the
 * chosen code in the static operatorCode. rechargeBtn checks the form fields, then RechargeTask
 * posts them with stored credentials and the picker's country code, and toasts the outcome.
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

import com.hbb20.CountryCodePicker;
import com.liteezal.app.R;
import com.prirara.zeo.ui.generic.AppConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileRechargeActivity extends AppCompatActivity {

    CountryCodePicker countryCodePicker;
    EditText operatorCodeInput, countryCodeInput, mobileInput, amountInput;
    ProgressDialog progressDialog;
    /**
     * Assigned in onCreate; postRecharge reads the saved user name and password from it, so it
     * must be set before any recharge runs.
     */
    SharedPreferences prefs = null;
    /**
     * Written by the operator picker and read by postRecharge on a background thread; being
     * static, it is shared by every instance of this activity.
     */
    public static String operatorCode;

    /**
     * A LinkedHashMap keeps the order the server listed operators, so the picker shows them in
     * that order. A repeated description overwrites the earlier code but keeps its original
     * position.
     */
    LinkedHashMap<String, String> operatorMap = new LinkedHashMap<String, String>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_recharge);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_color)));
        prefs = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);

        countryCodePicker = findViewById(R.id.ccp);
        operatorCodeInput = findViewById(R.id.operatorcode);
        countryCodeInput = findViewById(R.id.countrycode);
        mobileInput = findViewById(R.id.mobileno);
        amountInput = findViewById(R.id.amt_transact);

        try {
            final ProgressDialog dialog = new ProgressDialog(MobileRechargeActivity.this);
            dialog.setMessage("Loading...");
            dialog.show();
            // The user cannot dismiss this dialog, so every path in the fetch thread, including
            // the catch, dismisses it.
            dialog.setCancelable(false);

            // Fetches the operator list (description -> recharge code) in the background
            Thread fetchThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    try {

                        final HttpClient httpclient = new DefaultHttpClient();
                        HttpPost httpRequest = new HttpPost(AppConfig.rcodeUrl);
                        nameValuePairs.add(new BasicNameValuePair("provider", "getrcode"));

                        httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                        HttpResponse responseBody = httpclient.execute(httpRequest);

                        String responsecall = EntityUtils.toString(responseBody.getEntity());
                        // The connection is shut down only after the body has been read into a
                        // string, because the entity needs the open connection.
                        httpclient.getConnectionManager().shutdown();
                        JSONObject jsonOutputQueryObj = new JSONObject(responsecall);
                        // optJSONObject gives null when "data" is absent; a "200" reply without it
                        // then fails at getJSONArray, and the catch below dismisses the dialog.
                        JSONObject data = jsonOutputQueryObj.optJSONObject("data");

                        final String code = jsonOutputQueryObj.getString("code");
                        if (code.equals("200")){

                            // The dialog closes before the entries are queued to the UI thread, so
                            // the map can still be filling just after the screen becomes usable.
                            dialog.dismiss();
                            JSONArray arr = data.getJSONArray("MOBILE");

                            // Each element must carry both "description" and "rechargeCode"; a
                            // missing one throws and ends the loop, but entries already posted
                            // stay in the map.
                            for (int i = 0; i < arr.length(); i++){
                                // the screen's thread reads the map, so it is filled there
                                final String description = arr.getJSONObject(i).getString("description"),
                                        rechargeCode = arr.getJSONObject(i).getString("rechargeCode");
                                runOnUiThread(new Runnable() {
                                    public void run() { operatorMap.put(description, rechargeCode); }
                                });
                            }

                        }
                        else {
                            dialog.dismiss();
                        }

                    } catch (Exception e)
                    {
                        dialog.dismiss();
                    }
                }
            });
            fetchThread.start();
        }catch (Exception e){
        }

        operatorCodeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The map is empty if the fetch failed, returned a non-"200" code, or has not
                // delivered its entries yet; in all those cases only the toast appears.
                if(!operatorMap.isEmpty()) {

                    // Keys are copied in map order, so a dialog item's index is also its index in
                    // operatorNames.
                    String[] operatorNames = new String[operatorMap.size()];
                    Iterator it = operatorMap.entrySet().iterator();
                    int i =0;
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry) it.next();
                        operatorNames[i]= pair.getKey().toString();
                        i++;
                    }

                    Context context = new ContextThemeWrapper(MobileRechargeActivity.this, R.style.AppCompatAlertDialogStyle);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select Operator");
                    builder.setItems(operatorNames, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // The shown name comes from a reverse lookup of the tapped entry's
                            // code, which returns the first key with that code. With {"A"→"X",
                            // "B"→"X"}, tapping B fills the field with "A", while operatorCode is
                            // still "X".
                            String operatorName = (String) findKeyByValue(operatorMap, operatorMap.get(operatorNames[item]));
                            operatorCodeInput.setText(operatorName.trim());
                            operatorCode = operatorMap.get(operatorNames[item]);
                        }
                    });
                    builder.create().show();
                }
                else {
                    Toast.makeText(getApplicationContext(), "No Operator Found !", Toast.LENGTH_LONG).show();
                }
            }
        });

        String selectedcountryCode=countryCodePicker.getSelectedCountryCode();
    }

    /**
     * Scans keys in the map's iteration order and returns the first key whose value equals the
     * given one, or null when none does. A null value stored in the map would throw here.
     */
    public static Object findKeyByValue(Map map, Object value) {
        for (Object o : map.keySet()) {
            if (map.get(o).equals(value)) {
                return o;
            }
        }
        return null;
    }

    /**
     * Fields are checked in the order mobile, operator, amount, and only the first empty one is
     * reported. A field holding only spaces counts as filled.
     */
    public void rechargeBtn(View v) {

        if(mobileInput.getText().toString().equals("")) {

            AlertDialog.Builder mybuilder = new AlertDialog.Builder(MobileRechargeActivity.this);
            mybuilder.setTitle("Info");
            mybuilder.setMessage("Please enter Mobile Number !").setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = mybuilder.create();
            alert.show();
        }

        else if(operatorCodeInput.getText().toString().equals("")) {

            AlertDialog.Builder mybuilder = new AlertDialog.Builder(MobileRechargeActivity.this);
            mybuilder.setTitle("Info");
            mybuilder.setMessage(" Please select your operatorCode !").setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = mybuilder.create();
            alert.show();
        }

        else if(amountInput.getText().toString().equals("")) {

            AlertDialog.Builder mybuilder = new AlertDialog.Builder(MobileRechargeActivity.this);
            mybuilder.setTitle("Info");
            mybuilder.setMessage("Please enter Amount !").setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = mybuilder.create();
            alert.show();
        }

        else {
            progressDialog = new ProgressDialog(MobileRechargeActivity.this);
            progressDialog.setMessage("Please wait loading...");
            progressDialog.show();
            // Only the mobile number is passed in; postRecharge reads the amount, operator code
            // and country code itself on the background thread.
            new RechargeTask().execute(mobileInput.getText().toString());
        }
    }

    private final class RechargeTask extends AsyncTask <String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            String jsonOutput = null;

            try {

                // A network failure throws IOException, which leaves jsonOutput null, and
                // onPostExecute then shows "Recharge Failed!".
                jsonOutput = postRecharge(params[0]);

            } catch (Exception e)
            {

                e.printStackTrace();
            }
            return jsonOutput;
        }

        @Override
        protected void onPostExecute(String result)
        {

            progressDialog.dismiss();
            // A null result only comes from an exception in doInBackground. Any string, including
            // the server's error message or the default failure text, is shown as returned.
            Toast.makeText(getApplicationContext(), result == null ? "Recharge Failed!" : result, Toast.LENGTH_LONG).show();
            if (result == null) return; // failed: keep the form

            // The form is cleared for every non-null result. That includes a server rejection and
            // an unparsable reply, because postRecharge returns text in both cases.
            operatorCodeInput.setText("");
            amountInput.setText("");
            mobileInput.setText("");
        }
    }

    private String postRecharge(String mobile) throws IOException {

        // This default is returned when the reply is not JSON or lacks "code" or "message", since
        // the JSONException is caught below.
        String message="Recharge Failed!";
        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        String amount=amountInput.getText().toString().trim();
        final HttpClient httpclient = new DefaultHttpClient();
        HttpPost httpRequest = new HttpPost(AppConfig.apiBaseUrl + "subscriber/rechargemobile");

        // Credentials come from the "user_acc_pref" preferences. If a key was never saved,
        // getString returns the null default and that is sent as the value.
        nameValuePairs.add(new BasicNameValuePair("subscriberId", prefs.getString("PREF_USER_NAME", null) ));
        nameValuePairs.add(new BasicNameValuePair("subscriberPwd",prefs.getString("PREF_USER_PASSWORD", null)));
        nameValuePairs.add(new BasicNameValuePair("mobile", mobile));
        // This is the code chosen in the picker; if no operator was ever picked in this process,
        // the static field is still null.
        nameValuePairs.add(new BasicNameValuePair("operator", operatorCode));
        nameValuePairs.add(new BasicNameValuePair("amount", amount));
        nameValuePairs.add(new BasicNameValuePair("countryCode",countryCodePicker.getSelectedCountryCode()));

        httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        HttpResponse responseBody = httpclient.execute(httpRequest);

        String responsecall=EntityUtils.toString(responseBody.getEntity());
        httpclient.getConnectionManager().shutdown();

        JSONObject resposnejson;
        try {
            resposnejson= new JSONObject(responsecall);
            // Both branches return the server's "message", so the code does not change what the
            // user sees. A missing or non-numeric "code" throws and keeps the default text.
            if (resposnejson.getInt("code") == 200){
                    message=resposnejson.getString("message");

            }
            else {
                message=resposnejson.getString("message");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }
}
