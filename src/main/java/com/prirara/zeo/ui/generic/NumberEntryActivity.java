package com.prirara.zeo.ui.generic;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.prirara.zeo.ui.CallLandingActivity;
import com.prirara.zeo.ui.callback.NumberListener;

/**
 * this class is an  activity which handles number entered callback
 */
public class NumberEntryActivity extends AppCompatActivity implements NumberListener {

    /*
        stores the entered number as pending and opens the call screen
     */
    @Override
    public final void onNumberEntered(String enteredNumber) {
        AppConfig.pendingNumber = enteredNumber;
        // validate empty number
        if(AppConfig.pendingNumber.equals("") || AppConfig.pendingNumber.length()<=0){
            return;
        }

        Intent call = new Intent(this, CallLandingActivity.class);
        startActivity(call);
    }
}
