/*
 * Shows the stored user name and password from the shared preference file, plus the balance held
 * in a static constants field; up navigation closes the screen.
 */
package com.prirara.zeo.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.liteezal.app.R;
import com.prirara.zeo.utils.Constants;

public class myaccount extends AppCompatActivity {

    final Context context = this;
    SharedPreferences preferences;
    String userName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myaccount);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_color)));

        TextView userid = (TextView) findViewById(R.id.pin);
        TextView password = (TextView) findViewById(R.id.password);
        TextView balance = (TextView) findViewById(R.id.balance);

        // The same file the sign-in screen writes to. Missing values default to empty strings, so
        // the labels show with nothing after them.
        preferences = context.getSharedPreferences(
                "user_acc_pref", context.MODE_PRIVATE);
        userName = preferences.getString("PREF_USER_NAME", "");
        try {
            userid.setText("Username : " + userName);
            password.setText("Password : " + preferences.getString("PREF_USER_PASSWORD", ""));
            // Reads the static balance once, when the screen is created; it is not refreshed while
            // the screen is shown.
            balance.setText("Balance     : " + Constants.balance);
        } catch (Exception e) {}	}

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
