/*
 * Routes each incoming intent, whether the launch intent or a later one, by its "message" extra.
 * Without a message, it starts SgpSplashActivity and finishes. With one, it shows the mypage
 * layout and a dialog titled with APP_NAME. A click on that dialog starts SgpSplashActivity with
 * StartByFCM set to true, 100 ms later, and then finishes. onStop clears the show-when-locked,
 * turn-screen-on and dismiss-keyguard window flags.
 */
package com.solrodex.sgp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.WindowManager;

import com.solrodex.sgp.ResourceIdsLayout;
import com.solrodex.sgp.ResourceIdsMain;
import com.solrodex.sgp.common.SgpResource;

import app.device.ViewCleaner;
import debuglog.Logger;
import dialog.DialogUtils;

public class SgpMypageActivity extends Activity {
	static final String TAG = "SgpMypageActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Passing the launch intent through onNewIntent gives the first start and every later
		// delivery the same routing.
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.debug(TAG, "onNewIntent");

		// A null intent counts as no message, and so does an empty string under TextUtils.isEmpty.
		final String message = intent != null ? intent.getStringExtra("message") : null;
		if (TextUtils.isEmpty(message)) {
			Intent nextIntent = new Intent(getApplicationContext(), SgpSplashActivity.class);
			nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(nextIntent);
			finish();
		}else{
			viewMessage(message);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Logger.debug(TAG, "onStop");
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.warning(TAG, "onDestroy");
		ViewCleaner.clean(findViewById(ResourceIdsMain.mypageRootView));
	}
	
    private class MyPageHandler implements Runnable {
		@Override
		public void run() {
			Logger.debug(TAG, "MyPageHandler run");

			Intent nextIntent = new Intent(getApplicationContext(), SgpSplashActivity.class);
			nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Unlike the no-message path, this start carries StartByFCM set to true.
			nextIntent.putExtra("StartByFCM", true);
			startActivity(nextIntent);
			finish();
		}
    }
    
	private DialogUtils.ClickListener mMessageDialogClickListener = new DialogUtils.ClickListener() {
        @Override
        public void onClick(int which) {
        	Logger.debug(TAG, "onClick");
            final Handler handler = new Handler();
    		// The splash start runs 100 ms after the click, on the thread that handled it.
    		handler.postDelayed(new MyPageHandler(), 100);
        }
    };

	private void viewMessage(String message) {
		Logger.debug(TAG, "viewMessage message = " + message);
		
		SgpResource res = new SgpResource(this);
		setContentView(ResourceIdsLayout.mypageLayout);
        
        DialogUtils.createDialog(SgpMypageActivity.this, mMessageDialogClickListener, message, res.getResourceString("APP_NAME"), null);

	}

}
