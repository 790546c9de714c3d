/*
 * Handles sign-in by phone number. onCreate goes straight to the start screen when auto-login is
 * stored along with a non-blank user name; otherwise the screen waits for the sign-in button.
 * signIn checks the number, adds the chosen country code, saves the result as the user name and,
 * when online, posts it with the device id to a token endpoint on a worker thread. A "200" reply
 * triggers a second post carrying the returned id, and its success opens the start screen for the
 * one-time-code step. A "501" reply offers a dialog leading to user-id login, and other codes or
 * failures show the server's message or a generic error, each UI change posted back with
 * runOnUiThread.
 */
package com.prirara.zeo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.hbb20.CountryCodePicker;
import com.liteezal.app.R;
import com.prirara.zeo.ui.generic.AppConfig;
import com.prirara.zeo.utils.Constants;
import com.prirara.zeo.utils.DialerUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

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

public class SignInActivity extends Activity {


    /**
     * Static so the nested worker callbacks can dismiss it. Each signIn call replaces it, so only
     * the latest attempt's dialog is tracked.
     */
    public static ProgressDialog progressDialog;
    /**
     * Set in onCreate to the most recently created instance.
     */
    public static SignInActivity instance;
    CountryCodePicker countryCodePicker;
    EditText phoneNumberField;
    String phoneNumber;
    String messageIndicatorKey = "MM-MSGIND";
    SharedPreferences preferences = null;
    LinkedHashMap<String, String> extras = new LinkedHashMap<>();
    /**
     * Application context, set in onCreate, so it outlives this activity.
     */
    public static Context appContext;
    boolean loggedIn =false;


    public static String lastPhone=null;
    /**
     * Loaded from preferences in onCreate. Because of the defaults used there, a missing value
     * reads as an empty string, not null.
     */
    public static String userName=null;
    public static String userPassword=null;
    public static String lastToken=null;

    private CheckBox rememberCheckBox = null;

    /**
     * Button handler for the user-id login path. It closes this screen and opens the start screen
     * with the "Login_Using_Userid" marker, the same extra used after a 501 reply.
     */
    public void CardLogin(View view){
        finish();
        Intent nextActivity = new Intent(this, StartActivity.class);
        startActivity(nextActivity.putExtra("LoginFrom", "Login_Using_Userid"));
    }

    /**
     * Returns the secure Android id for this device, which is sent as "did" in both requests.
     */
    public final String getAndroidDeviceId()
    {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phscreen);
        countryCodePicker = (CountryCodePicker) findViewById(R.id.ccp);
        phoneNumberField = (EditText) findViewById(R.id.phNumber);
        appContext = getApplicationContext();
        instance=this;
        DialerUtils.applyUsLocale(this);
        // The same preference file that signIn writes to and the account screen reads from.
        preferences = getSharedPreferences("user_acc_pref", MODE_PRIVATE);
        loggedIn = preferences.getBoolean(Constants.autoLoginKey, false);

        userName = preferences.getString("PREF_USER_NAME", "");
        userPassword = preferences.getString("PREF_USER_PASSWORD", "");


        // Forwards only when auto-login is set and a non-blank user name is stored. finish() runs
        // before the start screen opens, so this screen is not left on the back stack.
        if(loggedIn&&userName!=null&&!userName.trim().equals("")){
            finish();
            Intent nextActivity = new Intent(this,StartActivity.class);
            startActivity(nextActivity);
        }
    }


    @Override
    protected void onDestroy() {
        finish();
        super.onDestroy();
    }



    public void signIn(View view) {

        // This local shadows the field but opens the same preference file.
        SharedPreferences preferences = getSharedPreferences(
                "user_acc_pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();


        // Rejects blank input and input shorter than six characters. The length check counts
        // untrimmed text, so surrounding spaces count toward the six; "12345" fails and "123456"
        // passes.
        if(phoneNumberField.getText().toString().trim().equals("") || phoneNumberField.getText().toString().length()<6){
            AlertDialog.Builder builder = new AlertDialog.Builder(SignInActivity.this);
            builder.setTitle("Info");
            builder.setMessage("Please enter valid Number !")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //user clicked OK button
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }else{
            // The stored number is the country code digits followed directly by the trimmed local
            // number, with no plus sign or separator. For example, code "1" and "5550100" give
            // "15550100".
            phoneNumber = countryCodePicker.getSelectedCountryCode()+phoneNumberField.getText().toString().trim();
            editor.putString(Constants.phoneNumberKey, phoneNumber.trim());
            editor.putString("PREF_USER_NAME",phoneNumber.trim());
            // commit writes synchronously, so the number is saved before the network check and
            // stays saved even when the device turns out to be offline.
            editor.commit();editor.apply();
            ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // Without an active, connected network no request is made and only a toast is shown.
            if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
                // Final copy captured by the worker threads, so a later signIn call that
                // overwrites the field does not change a request already running.
                final String number = phoneNumber;
                progressDialog = new ProgressDialog(SignInActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Loading ...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                // Network work runs off the main thread. Every dialog and toast change goes back
                // to the UI thread through runOnUiThread.
                Thread json_get = new Thread(new Runnable() {
                    public void run() {
                        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
                        try {
                            String URL =""+AppConfig.paymentBaseUrl+"/gti?";
                            HttpClient client = new DefaultHttpClient();
                            HttpPost post = new HttpPost(URL);
                            // Form fields: "mn" is the full number with its country code, and
                            // "did" is the device id.
                            params.add(new BasicNameValuePair("mn", number));
                            params.add(new BasicNameValuePair("did", getAndroidDeviceId()));
                            post.setEntity(new UrlEncodedFormEntity(params));
                            HttpResponse response = client.execute(post);
                            String responseString = EntityUtils.toString(response.getEntity());
                            // The reply must be JSON with string keys "code" and "message". A
                            // missing key or a non-JSON body throws and ends in the catch below
                            // with "Service Unavailable".
                            final JSONObject obj = new JSONObject(responseString);
                            final String codeString = obj.getString("code");
                            final String message = obj.getString("message");
                            if (codeString.equals("200")) {
                                runOnUiThread(new Runnable() {
                                    public void run() {

                                        // "data" holds a JSON string that contains an "id". If
                                        // parsing fails, id stays null and is still sent as "tid".
                                        String data = null;
                                        try {
                                            JSONObject jsonObject = new JSONObject(obj.getString("data"));
                                            data = jsonObject.getString("id");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        final String id=data;

                                        // The second request needs a new worker because this block
                                        // runs on the UI thread. The progress dialog stays up
                                        // until that worker reports back.
                                        Thread json_get = new Thread(new Runnable() {
                                            public void run() {
                                                List<NameValuePair> params = new ArrayList<NameValuePair>(2);
                                                try {
                                                    String URL =""+AppConfig.paymentBaseUrl+"/or?";
                                                    HttpClient client = new DefaultHttpClient();
                                                    HttpPost post = new HttpPost(URL);
                                                    params.add(new BasicNameValuePair("mn", number));
                                                    params.add(new BasicNameValuePair("did", getAndroidDeviceId()));
                                                    // "tid" carries the id from the first reply,
                                                    // alongside the same number and device id.
                                                    params.add(new BasicNameValuePair("tid",id));
                                                    post.setEntity(new UrlEncodedFormEntity(params));
                                                    HttpResponse response = client.execute(post);
                                                    String responseString = EntityUtils.toString(response.getEntity());
                                                    final JSONObject obj = new JSONObject(responseString);
                                                    final String codeString = obj.getString("code");
                                                    final String message = obj.getString("message");
                                                    if (codeString.equals("200")) {
                                                        runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                progressDialog.dismiss();
                                                                Toast.makeText(SignInActivity.this, message, Toast.LENGTH_SHORT).show();

                                                                // On success, this screen closes and the start
                                                                // screen opens with the "Login_otp" marker.
                                                                finish();
                                                                Intent nextActivity = new Intent(SignInActivity.this, StartActivity.class);
                                                                startActivity(nextActivity.putExtra("LoginFrom", "Login_otp"));
                                                            }
                                                        });
                                                    } else {
                                                        runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                try {
                                                                    progressDialog.dismiss();
                                                                    // Same handling as the first request's error branch:
                                                                    // the server's message is shown as a long toast and
                                                                    // the user stays here.
                                                                    Toast.makeText(SignInActivity.this, obj.getString("message"), Toast.LENGTH_LONG).show();
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        });
                                                        }
                                                    } catch (Exception e) {
                                                        // Network, HTTP and JSON failures in the second
                                                        // request all end here with the same generic toast.
                                                        runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                progressDialog.dismiss();
                                                                Toast.makeText(SignInActivity.this, "Service Unavailable", Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                            json_get.start();
                                        }
                                    });
                                } else if (codeString.equals("501")) {
                                    // For a "501" reply, the server's message is shown in a dialog
                                    // that cannot be cancelled. Its only button leads to the
                                    // user-id login path.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            progressDialog.dismiss();
                                            AlertDialog.Builder builder = new AlertDialog.Builder(SignInActivity.this);
                                            builder.setTitle(getResources().getString(R.string.app_name));
                                            builder.setMessage(message)
                                                    .setCancelable(false)
                                                    .setPositiveButton("Next Step", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            finish();
                                                            Intent nextActivity = new Intent(SignInActivity.this, StartActivity.class);
                                                            startActivity(nextActivity.putExtra("LoginFrom", "Login_Using_Userid"));
                                                        }
                                                    });
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                        }
                                    });
                                } else {
                                    // Any other code shows the server's message, and the user
                                    // stays on this screen to try again.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {
                                                progressDialog.dismiss();
                                                Toast.makeText(SignInActivity.this, obj.getString("message"), Toast.LENGTH_LONG).show();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                                    }
                                } catch (Exception e) {
                                    // Catches network errors, unreadable bodies and missing keys
                                    // from the first request.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            progressDialog.dismiss();
                                            Toast.makeText(SignInActivity.this, "Service Unavailable", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                 }
                            }
                        });
                json_get.start();
            } else {
                // Nothing is sent here, but the number entered is already saved as the user name
                // by this point.
                Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
            }


        }
    }

}
