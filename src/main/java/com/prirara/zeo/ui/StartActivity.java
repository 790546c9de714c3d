package com.prirara.zeo.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.liteezal.app.R;
import com.prirara.zeo.service.SipService;
import com.prirara.zeo.service.SipServiceInterface;
import com.prirara.zeo.ui.generic.AppConfig;
import com.prirara.zeo.utils.Constants;
import com.prirara.zeo.utils.DialerUtils;

/**
 * Logs in. The LoginFrom extra decides the form: Login_otp takes the OTP sent to the saved phone
 * number, Login_Using_Userid a user id and password, and without it the saved credentials log in
 * at once. The credentials are saved, SipService is started and bound, the account config is
 * fetched, then the home screen opens.
 */
public class StartActivity extends AppCompatActivity {

    EditText userIdField;
    EditText passwordField;
    SharedPreferences preferences;

    /*
     * Receiver for the account config fetch result
     */
    private final BroadcastReceiver startReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra("sig_status", -1);
            if (status == 3000) {
                try {
                    CallLandingActivity.saveAccountConfig(StartActivity.this, intent.getStringExtra("udpresponse"));
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(StartActivity.this, "Service Unavailable !.", Toast.LENGTH_SHORT).show();
                }
                openHome();
            } else if (status == 3001) {
                Toast.makeText(StartActivity.this, "Invalid Opcode !", Toast.LENGTH_SHORT).show();
            } else if (status == 3002) {
                fetchRegistration();
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AppConfig.callService = SipServiceInterface.Stub.asInterface(binder);
            requestAccountConfig();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppConfig.callService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        userIdField = (EditText) findViewById(R.id.userId);
        passwordField = (EditText) findViewById(R.id.loginPassword);
        preferences = getSharedPreferences("user_acc_pref", MODE_PRIVATE);
        registerReceiver(startReceiver, new IntentFilter(SipService.ACTION_START_RECEIVER));

        String loginFrom = getIntent().getStringExtra("LoginFrom");
        if ("Login_otp".equals(loginFrom)) {
            userIdField.setText(AppConfig.otpPrefix + preferences.getString(Constants.phoneNumberKey, ""));
            userIdField.setEnabled(false);
            passwordField.setHint("OTP");
        } else if (loginFrom == null) {
            // auto-login with the saved credentials
            userIdField.setText(preferences.getString("PREF_USER_NAME", ""));
            passwordField.setText(preferences.getString("PREF_USER_PASSWORD", ""));
            login(null);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(startReceiver);
        super.onDestroy();
    }

    public void login(View view) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("PREF_USER_NAME", userIdField.getText().toString().trim());
        editor.putString("PREF_USER_PASSWORD", passwordField.getText().toString().trim());
        editor.commit();
        if (AppConfig.callService != null) {
            requestAccountConfig();
        } else {
            Intent service = new Intent(getApplicationContext(), SipService.class);
            getApplicationContext().startService(service);
            getApplicationContext().bindService(service, connection, Context.BIND_AUTO_CREATE);
        }
    }

    private void requestAccountConfig() {
        try {
            AppConfig.callService.requestAccountConfig(AppConfig.serverAddress, preferences.getString("PREF_OPCODE", AppConfig.accountId));
        } catch (RemoteException e) {
        }
    }

    /*
     * the HTTP fetch, used when the OPCODE fetch gets no answer (3002)
     */
    private void fetchRegistration() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String responseCode = "null";
                String fetchResponse = DialerUtils.fetchUniqueId(AppConfig.accountId);
                try {
                    if (!"null".equals(fetchResponse))
                        responseCode = CallLandingActivity.saveRegistration(StartActivity.this, fetchResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String code = responseCode;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (code.equals("200"))
                            openHome();
                        else
                            Toast.makeText(StartActivity.this, code.equals("500") ? "Invalid Opcode !" : "Service Unavailable !.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    private void openHome() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
