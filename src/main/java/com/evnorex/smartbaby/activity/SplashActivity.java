/*
 * Waits SPLASH_DELAY milliseconds, then starts LoginActivity with flagRegister "2" and finishes
 * itself.
 */
package com.evnorex.smartbaby.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.evnorex.smartbaby.R;

/**
 * The launcher: shows the splash screen for a second, then opens the login screen for a normal
 * start (it fills in the remembered user and password).
 */
public class SplashActivity extends Activity {

	private static final long SPLASH_DELAY = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);

		// new Handler() binds to this thread's looper, the main one in onCreate, so the Runnable
		// runs on the UI thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
				intent.putExtra("flagRegister", "2");
				startActivity(intent);
				// finish drops the splash, so back from the login screen does not return here.
				finish();
			}
		}, SPLASH_DELAY);
	}
}
