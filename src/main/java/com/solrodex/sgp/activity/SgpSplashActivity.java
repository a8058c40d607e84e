/*
 * Acts as the startup screen. It fetches the device user through DeviceUserClient and stores it on
 * the application, then calls continueSplash. continueSplash creates the notification channel when
 * AppInfo.isValid is true. When the APPID string is non-empty, it also handles the notification
 * permission on API 33 and above and FCM registration. After that, SplashHandler is posted; one
 * second later it starts either SgpMovieActivity or SgpTopActivity and finishes. Error code 555
 * also continues; other errors and startup exceptions show an OK dialog whose click finishes. The
 * back key is ignored.
 */
package com.solrodex.sgp.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.solrodex.sgp.DeviceUserClient;
import com.solrodex.sgp.DeviceUserInfo;
import com.solrodex.sgp.ResourceIdsLayout;
import com.solrodex.sgp.ResourceIdsMain;
import com.solrodex.sgp.ResourceIdsString;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.fcm.SgpFCMRegister;

import app.device.AppInfo;
import app.device.ViewCleaner;
import debuglog.Logger;
import dialog.DialogUtils;
import resultcontract.PermissionContract;

public class SgpSplashActivity extends FragmentActivity {
	static String TAG = "SgpSplashActivity";
	private SgpResource mRes;
	private SgpApplication mApp = null;
	private Activity mAct = null;
	/**
	 * Registered by setUpLauncher only on API 33 and above; on older versions it stays null, and
	 * FirebaseMessagingInitializer returns before using it.
	 */
	private ActivityResultLauncher requestPermissionLauncher;

	private static final int PER_REQUEST_CODE_SPLASH = 1;
	private static final int PER_REQUEST_CODE_SETTING = 2;

	private DeviceUserClient.DeviceUserListener mDeviceUserListener = new DeviceUserClient.DeviceUserListener() {
		@Override
		public void onError(int nErrorCode) {
			Logger.debug(TAG, "deviceuser/get onError = " + nErrorCode);
			// Code 555 goes on to continueSplash without storing a device user; any other code
			// ends in a dialog that finishes the activity.
			if (nErrorCode == 555) {
				Logger.debug(TAG, "メンテナンス中");
				continueSplash();
			} else {
				DialogUtils.showOk(mAct, new DialogUtils.ClickListener() {
					@Override
					public void onClick(int which) {
						finish();
					}
				}, getString(ResourceIdsString.deviceUserErrorMessage));
			}
		}

		@Override
		public void onFinish(DeviceUserInfo deviceUser) {
			Logger.debug(TAG, "deviceuser/get onFinish = " + deviceUser.toString());
			mApp.setDeviceUser(deviceUser);
			continueSplash();
		}
	};

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.info(TAG, "onCreate");

		setContentView(ResourceIdsLayout.splashLayout);

		// registerForActivityResult must run before the activity is started, so it is called here
		// in onCreate, ahead of the device-user request.
		setUpLauncher();
		mApp = (SgpApplication) getApplication();
		mApp.setCurrentActivity(this);

		mAct = this;

		try {
			DeviceUserInfo deviceUser = mApp.getDeviceUser();
			DeviceUserClient client = new DeviceUserClient(mApp);
			client.getDeviceUser(mDeviceUserListener, deviceUser);
		} catch (Exception e) {
			DialogUtils.showOk(mAct, new DialogUtils.ClickListener() {
				@Override
				public void onClick(int which) {
					finish();
				}
			}, getString(ResourceIdsString.startupErrorMessage));
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.warning(TAG, "onDestroy");
		ViewCleaner.clean(findViewById(ResourceIdsMain.splashRootView));
	}

	// バックキーでアプリ処理終了しないように
	@Override
	public void onBackPressed() {
	}

	private void FirebaseMessagingInitializer() {
		// Below API 33 there is no runtime notification permission, so registration and dispatch
		// run directly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			pushRegist();
			activityDispatcher();
			return;
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
				== PackageManager.PERMISSION_GRANTED) {
			pushRegist();
			activityDispatcher();
			return;
		}
		// When a rationale should be shown, both the request and push registration are skipped,
		// and only the next screen is dispatched.
		if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
			activityDispatcher();
			return;
		}
		// For this path, dispatch happens in the launcher callback, whether or not the permission
		// is granted.
		requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
	}

	private void activityDispatcher() {
		Handler handler = new Handler();
		handler.postDelayed(new SplashHandler(), 1000);
	}

	private void createChannelIfNeeded() {
		// The channel is created only when AppInfo.isValid returns true; its id and name come from
		// string resources.
		if (AppInfo.isValid()) {
			NotificationManager notificationManager =
					(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(new NotificationChannel(
							getString(ResourceIdsString.notificationChannelId),
							getString(ResourceIdsString.notificationChannelName),
							NotificationManager.IMPORTANCE_HIGH
					)
			);
		}
	}

	private void pushRegist() {
		Logger.debug(TAG, "pushRegist start");
		try {
			// mRes is set by continueSplash before any path reaches this method. Exceptions are
			// only logged, so dispatch still follows.
			String senderId = mRes.getResourceString("GCM_SENDER_ID");
			SgpFCMRegister fcmRegister = new SgpFCMRegister(this);
			fcmRegister.register(senderId);
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		}
	}

	private void setUpLauncher() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
		requestPermissionLauncher = registerForActivityResult(
				new PermissionContract(),
				new ActivityResultCallback()
				{
					@Override
					public void onActivityResult(Object result) {
						// The result is parsed from its string form, so only a value that prints
						// as "true" (in any case) triggers registration. Dispatch runs either way.
						if (Boolean.parseBoolean(result.toString()))
							pushRegist();
						activityDispatcher();
					}
				}
		);
	}

	private class SplashHandler implements Runnable {
		@Override
		public void run() {
			Logger.debug(TAG, "SplashHandler run");
			final SgpApplication application = (SgpApplication) getApplication();
			if (mRes == null) {
				mRes = new SgpResource(application);
			}
			String movieName = mRes.getResourceString("OPENING_MOVIE");
			final Intent intent;

			// 新規ID作成可能な場合のみオープニング動画を再生する
			if (application.canCreateNewId()) {
				if (!TextUtils.isEmpty(movieName)) {
					// アニメーションオープニング
					intent = new Intent(SgpSplashActivity.this, SgpMovieActivity.class);
				} else {
					// アニメーションなしでtop
					intent = new Intent(SgpSplashActivity.this, SgpTopActivity.class);
				}
			} else {
				// アニメーションなしでtop
				intent = new Intent(SgpSplashActivity.this, SgpTopActivity.class);
				Logger.debug(TAG, "to SgpTopActivity start");
			}

			// The next screen starts in a new task with the activities above it cleared, and
			// finish removes the splash screen.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	public void continueSplash() {
		Logger.warning(TAG, "continueSplash");

		createChannelIfNeeded();

		if (mRes == null){
			mRes = new SgpResource(this);
		}

		// With an empty APPID, neither permission handling nor SplashHandler is started from here.
		if (!TextUtils.isEmpty(mRes.getResourceString("APPID"))) {
			FirebaseMessagingInitializer();
		}
	}
}
