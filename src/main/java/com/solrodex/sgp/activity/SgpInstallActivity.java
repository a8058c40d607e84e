/*
 * Registers itself as the application's current activity and lets the ad manager, when there is
 * one, open its start screen with the launching intent. It then finishes itself through a runnable
 * posted to the main thread.
 */
package com.solrodex.sgp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.solrodex.sgp.SgpApplication;

import debuglog.Logger;

public class SgpInstallActivity extends Activity {
	static String TAG = "SgpInstallActivity";
    
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Logger.debug(TAG, "onCreate");
		
        SgpApplication app = (SgpApplication) getApplication();
		if (app == null){
			return;
		}
		app.setCurrentActivity(this);
	
		if (app.getAdManager() != null) {
			app.getAdManager().openStartScreen(this, getIntent());
			Logger.debug(TAG, "application.getAdManager installed");
		}
        
        // Finish is posted rather than called directly, so it runs after onCreate has returned,
        // and after openStartScreen has been called.
        new Handler().postDelayed(new FinishHandler(), 10);
	}
	
	// 少し待ってActivity終了する
    private class FinishHandler implements Runnable {
		@Override
		public void run() {
			try {
				Logger.debug(TAG, "finish");
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
