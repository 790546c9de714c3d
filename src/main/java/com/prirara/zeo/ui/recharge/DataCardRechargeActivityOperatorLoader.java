/*
 * Runs on a worker thread started by DataCardRechargeActivity.onCreate. It posts provider=getrcode
 * to AppConfig.rcodeUrl and parses the JSON reply. When "code" is "200", it takes the "DATA CARD"
 * array under "data" and queues each description and rechargeCode onto the UI thread for insertion
 * into activity.operatorMap. Each path dismisses the progress dialog passed in, so the screen is
 * never left blocked. On failure the map stays empty, and the operator field reports "No Operator
 * Found !".
 */
package com.prirara.zeo.ui.recharge;

import android.app.ProgressDialog;

import com.prirara.zeo.ui.generic.AppConfig;

import java.util.ArrayList;
import java.util.List;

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

// Loads the data card operators (description -> recharge code) into the activity's operator map.
final class DataCardRechargeActivityOperatorLoader implements Runnable {
    
    /**
     * Gives access to operatorMap and runOnUiThread.
     */
    final DataCardRechargeActivity activity;
    /**
     * The activity's non-cancellable "Loading..." dialog, which only this class closes.
     */
    final ProgressDialog progressDialog;
    
        DataCardRechargeActivityOperatorLoader(DataCardRechargeActivity activity, ProgressDialog progressDialog) {
            this.activity = activity;
            this.progressDialog = progressDialog;
        }
    
    public void run() {
    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
    try {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(AppConfig.rcodeUrl);

        nameValuePairs.add(new BasicNameValuePair("provider", "getrcode"));
        // Add your data
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        // Execute HTTP Post Request
        HttpResponse response = httpclient.execute(httppost);
        String responseString = EntityUtils.toString(response.getEntity());
        httpclient.getConnectionManager().shutdown();
        JSONObject jsonObject = new JSONObject(responseString);

        // null when "data" is missing. The getJSONArray call below then throws
        // NullPointerException, which the outer catch handles.
        JSONObject data = jsonObject.optJSONObject("data");
        try {
            // The status is compared as the text "200".
            String status_code = jsonObject.getString("code");
            if (status_code.equals("200")) {
                // Closed before the entries are queued, so the map can still be filling just after
                // the dialog goes away.
                progressDialog.dismiss();

                JSONArray array = data.getJSONArray("DATA CARD");
                for (int i = 0; i < array.length(); i++) {
                    // the screen's thread reads the map, so it is filled there
                    final String description = array.getJSONObject(i).getString("description"), rechargeCode = array.getJSONObject(i).getString("rechargeCode");
                    activity.runOnUiThread(new Runnable() {
                        public void run() { activity.operatorMap.put(description, rechargeCode); }
                    });
                }

            } else {
                progressDialog.dismiss();
            }
        } catch (JSONException jsonEx) {
            progressDialog.dismiss();

        }
    } catch (Exception e) {

        progressDialog.dismiss();
    }
}
}
