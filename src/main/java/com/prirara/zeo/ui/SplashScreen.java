/*
 * Shows the logo layout for two seconds, then opens the sign-in screen and finishes itself; back
 * presses are ignored while it waits.
 */
package com.prirara.zeo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.liteezal.app.R;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreen extends Activity{

	public void onBackPressed() {

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_startlogo);
		Timer timer = new Timer();

		TimerTask task = new TimerTask() {
			public void run() {
				Intent intent = new Intent(SplashScreen.this,SignInActivity.class);
				startActivity(intent);
				finish();
			}
		};
		// The task runs on the Timer's own background thread after 2000 ms, and startActivity and
		// finish are called from that thread.
		timer.schedule(task,2000);
	}
}
