/*
 * Runs when the in-call notification opens it. It clears that notification and asks the shared
 * call service to end the call. It then finishes the call landing screen if a live instance is
 * recorded, and opens the main screen if one is running or the start screen otherwise.
 */
package com.prirara.zeo.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Toast;

import com.prirara.zeo.ui.generic.AppConfig;

public class NotificationReceiverActivity  extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        NotificationManager notificationManager =(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag and id must match the ones used when the notification was posted, or it stays
        // visible.
        notificationManager.cancel("InCallNotification", 1);
        try {
            // Every failure here, including a null service, is swallowed, so the toast only
            // appears when endCall returns normally.
            AppConfig.callService.endCall();
            Toast.makeText(getApplicationContext(),"Call Ended",Toast.LENGTH_SHORT).show();
        }
        catch(RemoteException e)
        {}
        catch (Exception e)
        {}

        if(CallLandingActivity.instance!=null)
        {
            CallLandingActivity.instance.finish();
        }

        Intent destinationIntent = null;
        if(MainActivity.instance!=null){
            destinationIntent = new Intent(this,MainActivity.class);
        }
        else{
            destinationIntent = new Intent(this,StartActivity.class);
        }
        startActivity(destinationIntent);
        super.onCreate(savedInstanceState);
    }
}
