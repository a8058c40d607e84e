/*
 * Base activity that sets up the window, the options menu and its debug actions, the back-key exit
 * flow, the version dialog, purchase recovery and the Crashlytics keys for the app's screens.
 * onCreate runs initActivity first, which fills mActivity, mApplication and mRes; most other
 * methods read these fields. The getters for the resource, auth code and URL builder fill their
 * fields lazily on first use, and paramSetting fills the log and auth fields. Purchase recovery
 * flows from makeRecovery through delayed sendHandler runs into ReceiptSender and BillingHelper,
 * logging each step through sendLogTask. A long press, detected by the GestureDetector fed from
 * onTouchEvent, opens the options menu, and onOptionsItemSelected sends each item to its action.
 */
package com.solrodex.sgp.activity;

import billing.BillingHelper;
import billing.ProductListLoader;
import billing.PurchaseData;
import billing.PurchaseDataBuilder;
import billing.ReceiptSender;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.common.GsUrlBuilder;
import com.solrodex.sgp.common.VmManager;
import com.solrodex.sgp.DeviceUserInfo;
import com.solrodex.sgp.fcm.SgpNotificationUtil;
import com.solrodex.sgp.DeviceUserClient;
import com.solrodex.sgp.ResourceIdsLayout;
import com.solrodex.sgp.ResourceIdsMain;
import com.solrodex.sgp.ResourceIdsMenu;
import com.solrodex.sgp.ResourceIdsString;

import app.device.AppInfo;
import device.DebugFragment;
import app.device.ViewCleaner;
import dialog.DialogUtils;
import debuglog.Logger;
import debuglog.PurchaseLogTask;
import debuglog.PurchaseQueryBuilder;
import billing2.PurchaseInfo;
import billing2.SkuDetailsWrapper;
import app.webbridge.AppJsBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SgpBaseActivity
		extends Activity
		implements GestureDetector.OnGestureListener {

	final static String TAG = SgpBaseActivity.class.getSimpleName();

	/**
	 * Set to this in initActivity and replaceable through setActivity; dialogs and callbacks that
	 * run later use it as their context.
	 */
	SgpBaseActivity mActivity = null;

	public SgpApplication mApplication = null;
	/**
	 * Set once the WebView version has been stored in Crashlytics, so sendCrashlytics parses the
	 * user agent only once per activity instance.
	 */
	public boolean isSendWebVersion;

	GestureDetector mGestureDetector = null;

	/**
	 * Looked up by SKU when a consume succeeds with status 201, to report the price to the ad
	 * manager; when it is null, empty or lacks the SKU, a record with price 0 is used.
	 */
	HashMap<String, PurchaseInfo> mPfSkuRecordHash = null;

	protected SgpResource mRes;
	protected String mAppId = null;
	protected String mAppName = null;

	protected String mSendName = null;
	protected String mAuthCode;
	protected String mTermId;

	protected GsUrlBuilder mMaker;
	protected String mUserAgent = null;

	protected BillingHelper mPurchaseHelper;
	ProductListLoader mPfmanager;
	private ReceiptSender mReceiptSender;

	protected DebugFragment debugFragment;

	public static boolean isMenuShowheartCounter;
	/**
	 * Tracks whether the debug fragment is currently shown; menuShowAnalyze flips it after each
	 * transaction.
	 */
	protected boolean showDebugFragment;
	protected boolean isAdsShow = false;
	protected boolean nowPurchase = false;

	/**
	 * Runs when the back key is released. A positive "resultCode" extra returns RESULT_OK to the
	 * caller and finishes; the exit confirmation dialog is shown after that check in every case.
	 */
	private void backCallerActivity() {

		int requestCode = getIntent().getIntExtra("resultCode", 0);

		Logger.debug(TAG, "backCallerActivity requestCode = " + requestCode);
		if (requestCode > 0) {
			returnCaller(Activity.RESULT_OK);
			finish();
		}

		confirmExit();

	}

	/**
	 * Asks for confirmation and then deletes this device's user record on the server, keyed only
	 * by the hashed Android ID. If the delete fails, an OK dialog is shown and the app exits. If
	 * it succeeds, the user is asked whether to wipe local files and VM data as well; the app
	 * exits after either answer.
	 */
	private void confirmDelete() {

		DialogUtils.ClickListener onClickListener = new DialogUtils.ClickListener() {
			@Override
			public void onClick(int whichButton) {
				if (whichButton == DialogInterface.BUTTON_POSITIVE) {
					try {
						String android_id = mApplication.getAndroidIdHash();

						final DeviceUserInfo deviceUser = new DeviceUserInfo(android_id, "", "", "", "", "", 0);
						DeviceUserClient deviceUserClient = new DeviceUserClient(mApplication);
						deviceUserClient.deleteDeviceUser(new DeviceUserClient.DeviceUserListener() {

							@Override
							public void onError(int statusCode) {

								Logger.debug(TAG, "deviceuser/delete onError = " + statusCode);

								DialogUtils.ClickListener onClickListener = new DialogUtils.ClickListener() {
									@Override
									public void onClick(int whichButton) {
										exitApp();
									}
								};
								String message = getString(ResourceIdsString.deleteErrorMessage);
								DialogUtils.showOk(mActivity, onClickListener, message);

							}

							@Override
							public void onFinish(DeviceUserInfo deviceUser) {
								Logger
										.debug(TAG, "deviceuser/delete onFinish = " + deviceUser.toString());
								DialogUtils.ClickListener onClickListener = new DialogUtils.ClickListener() {

									@Override
									public void onClick(int whichButton) {

										if (whichButton == DialogInterface.BUTTON_POSITIVE) {
											try {
												// Both storage variants (true and false flag) are
												// deleted. Any exception is caught, so exitApp below
												// still runs.
												SgpUtility.deleteDataFile(mActivity, null, true);
												SgpUtility.deleteDataFile(mActivity, null, false);
												mApplication.getVMManager().clearVmData(mActivity);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										exitApp();
									}
								};
								String title = "PF上で当該端末のユーザー情報を削除しました。\n引き続き端末上の共通領域ファイル及びアプリ保存値を削除しますか？";
								String[] items = new String[] {
										"Yes", "No"
								};
								DialogUtils.createDialog(mActivity, onClickListener, title, null, items);
							}
						}, deviceUser);

					} catch (Exception e) {
						Logger.error(TAG, "confirmDelete " + e.getMessage());
					}
				}
			}

		};

		final String message = getString(ResourceIdsString.confirmDeleteMessage);

		// Only the positive button starts the delete; any other button just closes the dialog.
		DialogUtils.showMessage(this, onClickListener, message);

	}

	/**
	 * Shows a yes/no dialog. Only the positive button kills the process through exitApp.
	 */
	private void confirmExit() {
		Logger.debug(TAG, "confirmExit");
		DialogUtils.ClickListener onClickListener = new DialogUtils.ClickListener() {
			@Override
			public void onClick(int whichButton) {
				if (whichButton == DialogInterface.BUTTON_POSITIVE) {
					exitApp();
				}
			}
		};

		final String message = getString(ResourceIdsString.confirmExitMessage);
		DialogUtils.showMessage(this, onClickListener, message);
	}

	/**
	 * Must run before setContentView, because requestWindowFeature only takes effect before
	 * content is added. It also registers this activity as the application's current one and
	 * creates the ad manager the first time any activity reaches here.
	 */
	private void initActivity(boolean isRHome) {

		// The detector uses this activity as its listener, so onLongPress below receives long
		// presses forwarded from onTouchEvent.
		if (mGestureDetector == null) {
			mGestureDetector = new GestureDetector(this, this);
		}

		mActivity = this;
		mApplication = (SgpApplication) getApplication();
		mRes = getResource();
		if (mApplication == null) {
			finish();
		}
		mApplication.setCurrentActivity(this);

		if (mApplication.getAdManager() == null) {
			Logger.debug(TAG, "onCreate setAdManager");
			mApplication.setAdManager(this);
		}

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		// onCreate always passes true, so the activity gets no title bar.
		if (isRHome) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
	}

	private void menuPushAction() {

		Logger.debug(TAG, "menuPushAction");
		String message = "★test_push_message★";
		SgpNotificationUtil.generateNotification(getApplicationContext(), message);
	}

	/**
	 * Toggles the debug overlay. The first show adds the fragment to contentView and pushes it on
	 * the back stack; later toggles only hide or show the same instance. commitAllowingStateLoss
	 * keeps the commit from throwing if the state was already saved.
	 */
	private void menuShowAnalyze() {
		if (showDebugFragment) {

			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.hide(debugFragment);
			transaction.commitAllowingStateLoss();

			showDebugFragment = false;

		} else {

			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			if (debugFragment == null) {
				Logger.debug(TAG, "new debugFragment");
				debugFragment = new DebugFragment();
				transaction.add(ResourceIdsMain.contentView, debugFragment, "debugFragment");
				transaction.addToBackStack(null);
			} else {
				transaction.show(debugFragment);
			}
			transaction.commitAllowingStateLoss();

			showDebugFragment = true;
		}
	}

	private void menuShowCounter() {

		// A static flag, so the toggle is shared by every instance of this activity type.
		isMenuShowheartCounter = !isMenuShowheartCounter;

		Logger.debug(TAG, "menuShowCounter isMenuShowheartCounter = " + isMenuShowheartCounter);

	}

	private void returnCaller(int resultCode) {
		setResult(resultCode, null);
		finish();
	}

	/**
	 * Lets the user pick a web host from the VM manager's members, or "default" to reset it.
	 * Nothing happens when there are no members.
	 */
	private void showWebDebug() {

		Logger.info(TAG, "showWebDebug");
		final VmManager vmManager = getVM();
		if (!vmManager.hasVmMembers()) {
			return;
		}

		if (mSendName == null) {
			mSendName = mRes.getResourceString("LOG_SEND_NAME");
		}

		String sendName = mSendName.toUpperCase();

		int memberNums = vmManager.getMemberSize();
		Logger.info(TAG, "showWebDebug memberNums = " + memberNums);
		// items holds one more entry than outHost because index 0 is "default"; list index i+1
		// maps to outHost[i].
		String[] items = new String[memberNums + 1];
		final String[] outHost = new String[memberNums];
		items[0] = "default";
		String[] names = vmManager.getMembers();
		for (int i = 0; i < memberNums; i++) {

			// In developer mode every name gets a "vm-" prefix unless it already has one, e.g.
			// "abc" becomes "vm-abc", and that prefixed name is used in the host URL.
			if (getResource().isDeveloper()
					&& !names[i].startsWith("vm-")) {
				names[i] = "vm-" + names[i];
			}

			outHost[i] = "https://" + names[i] + ".webhost.example/" + sendName + "/";
			items[i + 1] = names[i];
			Logger.error(TAG, "showWebDebug names = " + names[i]);
		}

		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("web host 選択ダイアログ")
				.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Logger.debug(TAG, "whichButton = " + whichButton);
						// The choice applies as soon as a row is tapped; the OK button below only
						// logs. Choosing row 2 with members ["a","b"] sets outHost[1].
						if (whichButton == 0) {
							vmManager.reset();
							Logger.info(TAG, "setVmHost null");
						} else {
							vmManager.setVmHost(outHost[whichButton - 1]);
						}

					}
				})
				.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Logger.debug(TAG, "OK whichButton = " + whichButton);
					}
				})
				.show();
	}

	/**
	 * Builds and shows the version dialog from a layout inflated without a parent; any exception
	 * is logged and no dialog appears.
	 */
	@SuppressLint("InflateParams")
	private void viewVersion() {
		Logger.debug(TAG, "viewVersion");
		try {
			String title = getResource().getResourceString("APP_NAME");

			LayoutInflater inflater = LayoutInflater.from(this);
			View linearLayout = inflater.inflate(ResourceIdsLayout.versionDialog, null);

			AppInfo appInfo = AppInfo.getInstance(this);
			int versionCode = appInfo.getVersionCode();
			String versionName = appInfo.getVersionName();

			// With version name X and code 34 the text becomes "Version X  (build 34)"; the build
			// part is left out when the code is 0 or less. Locale.US keeps the digits Western.
			String version = String.format("Version %s", versionName);
			if (versionCode > 0) {
				version += String.format(Locale.US, "  (build %d)", versionCode);
			}

			TextView textView = (TextView) linearLayout.findViewById(ResourceIdsMain.versionText);
			textView.setText(version);

			final String invitationCode = mApplication.getInvitationCode();

			// With no invitation code, its label and divider are hidden, and the text view keeps
			// its layout default.
			if (!TextUtils.isEmpty(invitationCode)) {
				textView = (TextView) linearLayout.findViewById(ResourceIdsMain.invitationCodeText);
				textView.setText(invitationCode);
			} else {
				TextView invitationCodeLabel = (TextView) linearLayout.findViewById(ResourceIdsMain.invitationCodeLabel);
				invitationCodeLabel.setVisibility(View.GONE);

				View divider = linearLayout.findViewById(ResourceIdsMain.invitationDivider);
				divider.setVisibility(View.GONE);
			}

			textView = (TextView) linearLayout.findViewById(ResourceIdsMain.paymentNoText);
			final String paymentNo = "";

			if (!TextUtils.isEmpty(paymentNo)) {
				textView.setText(paymentNo);
			} else {
				View paymentNoLabel = linearLayout.findViewById(ResourceIdsMain.paymentNoLabel);
				paymentNoLabel.setVisibility(View.GONE);
				textView.setVisibility(View.GONE);
			}

			Button button = (Button) linearLayout.findViewById(ResourceIdsMain.copyButton);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Copies the invitation code as a plain-text clip whose label is the code
					// itself, then shows a notice.
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData.Item item = new ClipData.Item(invitationCode);
					String[] mimeType = new String[] {
						ClipDescription.MIMETYPE_TEXT_PLAIN
					};
					ClipData cd = new ClipData(new ClipDescription(invitationCode, mimeType), item);
					clipboard.setPrimaryClip(cd);
					String message = getString(ResourceIdsString.invitationCodeCopied);
					DialogUtils.showNotice(mActivity, message);
				}
			});

			String buttonLabel = getString(android.R.string.ok);
			DialogUtils.showDialog(this, null, null, title, new String[] {
				buttonLabel
			}, linearLayout);
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		}

	}

	/**
	 * The auth code is masked as "****" in the log. The connect call is made only when the
	 * application already has an ad manager.
	 */
	protected void TapjoyConnect(String sdkKey, String authCode) {
		Logger.error(TAG, "TapjoyConnect authCode = " + (authCode != null ? "****" : null));
		if (mApplication.getAdManager() != null) {
			mApplication.getAdManager().connectTapjoy(getApplicationContext(), sdkKey, authCode);
			Logger.warning(TAG, "connectTapjoy");
		}
	}

	/**
	 * Flips the static progress flag shared by all activities. onOptionsItemSelected then calls
	 * invalidateOptionsMenu so the star icon is redrawn.
	 */
	public void changeProgress() {
		boolean result = SgpResource.isProgressShow;
		Logger.debug(TAG, "changeProgress result isShow " + !result);
		SgpResource.isProgressShow = !result;
	}

	/**
	 * Turns Google SKU details into a JSON object of the form {sku: {"name": ..., "price": ...}},
	 * adding to callBackList or to a new object when it is null. A null map returns callBackList
	 * unchanged, which may be null. A JSONException on one SKU is logged, and the loop moves on to
	 * the next SKU.
	 */
	protected JSONObject createCallBackList(HashMap<String, SkuDetailsWrapper> googleDataMap, JSONObject callBackList) {
		if (googleDataMap == null) {
			Logger.debug(TAG, "createCallBackList googleDataMap null");
			return callBackList;
		}
		if (callBackList == null) {
			callBackList = new JSONObject();
		}

		for (String skuKey : googleDataMap.keySet()) {
			JSONObject cpointObj = new JSONObject();
			SkuDetailsWrapper skuItem = googleDataMap.get(skuKey);
			try {
				String name = skuItem.getDescription();
				// The description is cut before its first "(" unless "(" is at index 0 or absent:
				// "100 Coins (Game)" becomes "100 Coins " with the trailing space kept.
				final int indexOf = name.indexOf("(");
				if (indexOf > 0) {
					name = name.substring(0, indexOf);
				}
				cpointObj.put("name", name);
				cpointObj.put("price", skuItem.getPrice());
				callBackList.put(skuItem.getSku(), cpointObj);
			} catch (JSONException e) {
				Logger.error(TAG, "createCallBackList JSONException");
				e.printStackTrace();
			}
		}

		return callBackList;
	}

	String createPurchaseAPI() {

		return getUrlMaker().getPurchaseUrl();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Logger.debug(TAG, "dispatchKeyEvent");
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				if (event.getAction() == KeyEvent.ACTION_UP) {
					backCallerActivity();
				}
				return true;
			default:
				break;
		}
		return super.dispatchKeyEvent(event);
	}

	protected void doExit() {
		exitApp();
	}

	/** ストアの新しいバージョンへ案内する */
	public void downloadNewVersion() {
		Logger.debug(TAG, "downloadNewVersion()");

		final String message = getString(ResourceIdsString.newVersionMessage);

		DialogUtils.ClickListener clickListener = new DialogUtils.ClickListener() {
			@Override
			public void onClick(int which) {
				Uri uri = Uri.parse("https://play.google.com/store/apps/details?id="
						+ getApplication().getPackageName());
				Logger.debug(TAG, "downloadNewVersion uri " + uri);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				it.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(it);

				releaseWake();
				finish();
				Process.killProcess(Process.myPid());
			}
		};

		DialogUtils.showOkWithTitle(this, clickListener, message, mRes.getResourceString("APP_NAME"));
	}

	/**
	 * Clears the screen-on flag, moves the whole task to the background and then kills this
	 * process.
	 */
	protected void exitApp() {
		Logger.debug(TAG, "exitApp");

		releaseWake();
		moveTaskToBack(true);

		Process.killProcess(Process.myPid());
	}

	/**
	 * Cached after the first read. If onCreate has not run yet, it fills mApplication itself.
	 */
	public String getAuthCode() {

		if (mAuthCode == null) {
			if (mApplication == null) {
				mApplication = (SgpApplication) getApplication();
			}
			mAuthCode = mApplication.getAuthCode();
		}

		return mAuthCode;
	}

	public boolean getCrashlytics() {
		boolean ret = false;

		if (mApplication != null) {
			ret = mApplication.getCrashlytics();
		}

		return ret;
	}

	public String getGsUrl() {
		return getUrlMaker().getGsUrl();
	}

	public boolean getIsAdsShow() {
		return this.isAdsShow;
	}

	public boolean getNowPurchase() {
		return nowPurchase;
	}

	/**
	 * Returns the application's shared resource, caching it. It also fills mApplication if that is
	 * still null, which getUrlMaker relies on.
	 */
	public SgpResource getResource() {
		if (mRes == null) {
			if (mApplication == null) {
				mApplication = (SgpApplication) getApplication();
			}

			mRes = mApplication.getResource();
		}
		return mRes;
	}

	/**
	 * getResource() is evaluated before mApplication is read in the argument list, so mApplication
	 * is set by the time getVMManager is called.
	 */
	public GsUrlBuilder getUrlMaker() {
		if (mMaker == null) {
			mMaker = new GsUrlBuilder(getResource(), mApplication.getVMManager());
		}
		return mMaker;
	}

	protected String getUserAgent() {
		if (mUserAgent == null) {
			mUserAgent = SgpUtility.getUserAgent(this);
		}
		return mUserAgent;
	}

	public VmManager getVM() {
		return mApplication.getVMManager();
	}

	public String getAppId() {
		return mAppId;
	}

	/**
	 * The call is passed straight to the helper; the listener gets the SKU details, filtered by
	 * the platform price data.
	 */
	protected void googleDataJson(BillingHelper purchaseHelper, BillingHelper.SkuDetailsListener skuListener,
			JSONObject pfTermPrice) {
		purchaseHelper.getProductListFromGoogle(skuListener, pfTermPrice);

	}

	public boolean isActivityForeground() {

		return mApplication.isActivityForeground();
	}

	/**
	 * Keeps the screen on until releaseWake; onPause always clears the flag again.
	 */
	public void lockWake() {

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}

	/**
	 * For each pending purchase whose SKU appears in callBackList, builds receipt data with the
	 * listed price and logs phase 601. It then schedules a sendHandler on the main looper for one
	 * second later. Purchases whose SKU is missing, or whose data builder returns null, are
	 * skipped. A JSONException on one purchase moves the loop on to the next.
	 */
	protected void makeRecovery(BillingHelper purchaseHelper, ArrayList<PurchaseData> purchaseList,
			JSONObject callBackList) {

		Logger.info(TAG, "makeRecovery");
		// One ReceiptSender serves all purchases. It is created from the application's auth code
		// and term ID with empty billing-version and server strings.
		if (mReceiptSender == null) {
			String authCode = mApplication.getAuthCode();
			String mGooglePlayBillingVersion = "";
			String mPurchaseServer = "";
			mReceiptSender = new ReceiptSender(this, authCode, mApplication.getTermId(), mGooglePlayBillingVersion,
					mPurchaseServer);
		}

		for (PurchaseData purchase : purchaseList) {
			try {

				String sku = purchase.getSku();
				Logger.info(TAG, "makeRecovery purchase.getSku() = " + sku);

				if (callBackList.has(sku)) {
					JSONObject skuItem = callBackList.getJSONObject(sku);
					final String price = skuItem.getString("price");

					String mSendData = PurchaseDataBuilder.makeData(purchase, price);
					if (mSendData != null) {
						// Fills mSendName, mAuthCode and mTermId, which the log call below and the
						// sendHandler callbacks read.
						paramSetting();
						String phase = "601";
						sendLogTask(mSendName, mAuthCode, purchase.getSku(), "", phase, purchase.getOrderId(), null,
								null, null);
						if (mReceiptSender == null) {
							String mGooglePlayBillingVersion = "";
							String mPurchaseServer = "";
							mReceiptSender = new ReceiptSender(mActivity, mAuthCode, mTermId,
									mGooglePlayBillingVersion, mPurchaseServer);
						}

						Handler handler = new Handler(Looper.getMainLooper());

						// Every purchase in this loop is posted with the same one-second delay, so
						// the sends run back to back in list order.
						handler.postDelayed(new sendHandler(purchaseHelper, purchase, mSendData), 1000);

					}

				} else {
					Logger.info(TAG, "makeRecovery not sku");
				}
			} catch (JSONException e) {
				Logger.debug(TAG, "makeRecovery JSONException");
				e.printStackTrace();
			}
		}

	}

	/**
	 * Sends one purchase's receipt through the shared mReceiptSender, then logs the result and
	 * consumes the item. Log phases follow the path taken: 701 after the receipt reply, 801 before
	 * consuming, 901 on a consume success with status 201, 913 on a consume failure or any other
	 * status, and 912 when no consumption is requested.
	 */
	protected class sendHandler implements Runnable {

		public BillingHelper helper;
		public PurchaseData mPurchase;
		public String mSendData;

		public sendHandler(BillingHelper helper, PurchaseData mPurchase, String mSendData) {
			this.helper = helper;
			this.mPurchase = mPurchase;
			this.mSendData = mSendData;
		}

		@Override
		public void run() {
			// The order ID is set on the shared sender just before its send, because the one
			// sender is used for every purchase.
			mReceiptSender.setOrderId(mPurchase.getOrderId());
			mReceiptSender.sendReceipt(new ReceiptSender.ReceiptCallback() {
				@Override
				public void onReceiptAPIFinished(final int status, boolean consumption, String msg) {

					if (mPurchase == null) {
						String phase = "911";
						sendLogTask(mSendName, mAuthCode, mPurchase.getSku(), "", phase, mPurchase.getOrderId(),
								String.valueOf(status), null, null);
						return;
					}

					Logger.debug(TAG, "onReceiptSendFinished status " + status + " toConsume = " + consumption);

					String phase = "701";
					sendLogTask(mSendName, mAuthCode, mPurchase.getSku(), "", phase, mPurchase.getOrderId(),
							String.valueOf(status), null, null);

					// Nothing is consumed when the helper is null; the method just logs a warning
					// and returns.
					if (consumption) {
						if (helper == null) {
							Logger.warning(TAG, "mReceiptSender.sendReceipt null == helper");
							return;
						}

						phase = "801";
						sendLogTask(mSendName, mAuthCode, mPurchase.getSku(), "", phase, mPurchase.getOrderId(),
								String.valueOf(status), null, null);

						helper.consumeItem(mPurchase, new BillingHelper.ConsumeListener() {

							@Override
							public void onItemConsumeListenerFailure() {
								String phase = "913";
								sendLogTask(mSendName, mAuthCode, mPurchase.getSku(), "", phase,
										mPurchase.getOrderId(), String.valueOf(status), String.valueOf(false), null);
							}

							@Override
							public void onItemConsumeListenerSucceeded() {

								// Only status 201 reports the purchase to the ad manager, using
								// the recorded price or 0 when no record exists.
								if (status == 201) {
									PurchaseInfo skuRecord = null;
									if (mPfSkuRecordHash != null && mPfSkuRecordHash.size() > 0) {
										skuRecord = mPfSkuRecordHash.get(mPurchase.getSku());
									}
									if (skuRecord == null) {
										skuRecord = new PurchaseInfo();
										skuRecord.sku = mPurchase.getSku();
										skuRecord.price = 0;
									}
									String phase = "901";
									if (mApplication.getAdManager() != null) {
										Logger.debug(TAG, "購入結果をAdManagerに通知 skuRecord.sku = " + skuRecord.sku
												+ " skuRecord.price " + skuRecord.price);
										mApplication.getAdManager().trackPurchase(mActivity,
												mApplication.getAuthCode(),
												skuRecord.sku, skuRecord.price);
									}
									sendLogTask(mSendName, mAuthCode, mPurchase.getSku(), "", phase,
											mPurchase.getOrderId(), String.valueOf(status), null, null);
								} else {
									String phase = "913";
									sendLogTask(mSendName, mAuthCode, mPurchase.getSku(), "", phase,
											mPurchase.getOrderId(), String.valueOf(status), null, null);
								}

							}
						});
					} else {
						phase = "912";
						sendLogTask(mSendName, mAuthCode, mPurchase.getSku(), "", phase, mPurchase.getOrderId(),
								String.valueOf(status), null, null);
					}
				}
			}, createPurchaseAPI(), mSendData);
		}
	}

	/**
	 * Clears the ads-showing flag and forwards the callback name only when this is the WebView
	 * activity.
	 */
	public void offTapjoyShow(String cb) {
		Logger.debug(TAG, "offTapjoyShow name = " + cb);
		isAdsShow = false;

		if (this instanceof SgpWebviewActivity) {
			((SgpWebviewActivity) this).execTapjoyCb(cb);
		}
	}

	/**
	 * Every subclass gets the window setup and the cached fields from initActivity before it does
	 * its own setup.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.info(TAG, "onCreate");

		initActivity(true);
	}

	/**
	 * Builds the options menu. Debug mode adds a delete-user item with ID 1, which
	 * onOptionsItemSelected sends to its final else branch. The top screen and the WebView screen
	 * each show their own subset of items, mostly only in non-release builds. The web-debug item
	 * is always hidden.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(ResourceIdsMenu.optionsMenu, menu);

		if (getResource().getDebugMode()) {
			menu.add(Menu.NONE, 1, Menu.NONE, getString(ResourceIdsString.menuDeleteUser))
					.setIcon(android.R.drawable.ic_menu_delete);
		}

		MenuItem to_top = menu.findItem(ResourceIdsMain.menuToTop);
		MenuItem web_debug = menu.findItem(ResourceIdsMain.menuWebDebug);
		MenuItem push = menu.findItem(ResourceIdsMain.menuPush);
		MenuItem webHost = menu.findItem(ResourceIdsMain.menuWebHost);
		MenuItem counter = menu.findItem(ResourceIdsMain.menuCounter);
		MenuItem analyze = menu.findItem(ResourceIdsMain.menuAnalyze);
		MenuItem offerwall = menu.findItem(ResourceIdsMain.menuOfferwall);
		MenuItem noCoinsOfferwall = menu.findItem(ResourceIdsMain.menuNoCoins);
		MenuItem reload = menu.findItem(ResourceIdsMain.menuReload);
		MenuItem voice = menu.findItem(ResourceIdsMain.menuVoice);
		MenuItem showProgress = menu.findItem(ResourceIdsMain.menuProgress);

		// The star icon shows the current state of the static progress flag.
		if (SgpResource.isProgressShow && showProgress != null) {

			showProgress.setIcon(android.R.drawable.btn_star_big_on);
		} else {

			showProgress.setIcon(android.R.drawable.btn_star_big_off);
		}

		SgpResource res = this.getResource();
		boolean isRelease = res.isRelease();
		boolean develop = res.isDeveloper();
		int svNo = res.getSvno();
		Logger.warning(TAG, "isRelease = " + isRelease + " isDevelop = " + develop + " svno = " + svNo);

		if (this instanceof SgpTopActivity) {
			Logger.debug(TAG, "SgpTopActivity");

			if (to_top != null) {
				to_top.setVisible(false);
			}

			if (push != null) {
				push.setVisible(!isRelease);
			}

			if (webHost != null) {
				webHost.setVisible(!isRelease);
			}
			if (offerwall != null) {
				offerwall.setVisible(false);
			}

			if (noCoinsOfferwall != null) {
				noCoinsOfferwall.setVisible(false);
			}

			if (counter != null) {
				counter.setVisible(develop);
			}

			if (analyze != null) {
				analyze.setVisible(!isRelease);
			}

			if (showProgress != null) {
				showProgress.setVisible(!isRelease);
			}

			if (voice != null) {
				voice.setVisible(false);
			}

		}

		if (this instanceof SgpWebviewActivity) {
			if (to_top != null) {
				to_top.setVisible(!isRelease);
			}
			if (push != null) {
				push.setVisible(!isRelease);
			}
			if (webHost != null) {
				webHost.setVisible(false);
			}
			if (counter != null) {
				counter.setVisible(!isRelease);
			}
			if (analyze != null) {
				analyze.setVisible(!isRelease);
			}
			if (offerwall != null) {
				offerwall.setVisible(!isRelease);
			}
			if (noCoinsOfferwall != null) {
				noCoinsOfferwall.setVisible(!isRelease);
			}
			if (showProgress != null) {
				showProgress.setVisible(!isRelease);
			}
			if (voice != null) {
				// The voice item can appear only for app IDs "96" and "103", and only in
				// non-release builds; those are the only IDs that have a voice branch in
				// onOptionsItemSelected.
				if (mAppId.equals("96") || mAppId.equals("103")) {
					voice.setVisible(!isRelease);
				} else {
					voice.setVisible(false);
				}

			}
		}

		if (web_debug != null) {
			web_debug.setVisible(false);
		}

		if (reload != null) {
			reload.setVisible(!isRelease);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	/**
	 * The detector reports long presses here, which opens the options menu on devices without a
	 * menu key.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		mActivity.openOptionsMenu();
	}

	/**
	 * Runs the action for the chosen item and always returns true. Any ID not matched above,
	 * including the debug delete item with ID 1, goes to confirmDelete.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Logger.debug(TAG, "onOptionsItemSelected");
		if (item.getItemId() == ResourceIdsMain.menuVersion) {
			viewVersion();
		} else if (item.getItemId() == ResourceIdsMain.menuExit) {

			confirmExit();

		} else if (item.getItemId() == ResourceIdsMain.menuToTop) {

			// Only the WebView screen acts on this item. It restarts the top activity with
			// CLEAR_TOP and a TO_TOP extra, cleans its own views and finishes.
			if (this instanceof SgpWebviewActivity) {
				Intent intent = new Intent(getApplication(), SgpTopActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TO_TOP", true);
				startActivity(intent);

				ViewCleaner.clean(findViewById(ResourceIdsMain.contentView));
				ViewCleaner.clean(findViewById(ResourceIdsMain.baseLayout));

				finish();
			}

		} else if (item.getItemId() == ResourceIdsMain.menuWebDebug
				|| item.getItemId() == ResourceIdsMain.menuReload) {
			// no action for these items

		} else if (item.getItemId() == ResourceIdsMain.menuPush) {

			menuPushAction();

		} else if (item.getItemId() == ResourceIdsMain.menuWebHost) {

			showWebDebug();

		} else if (item.getItemId() == ResourceIdsMain.menuOfferwall) {

			mApplication.getAdManager().showOfferWall("launchOfferwall");

		} else if (item.getItemId() == ResourceIdsMain.menuNoCoins) {

			mApplication.getAdManager().showOfferWall("noCoins");

		} else if (item.getItemId() == ResourceIdsMain.menuCounter) {

			menuShowCounter();

		} else if (item.getItemId() == ResourceIdsMain.menuAnalyze) {

			menuShowAnalyze();

		} else if (item.getItemId() == ResourceIdsMain.menuProgress) {
			changeProgress();
			invalidateOptionsMenu();
		} else if (item.getItemId() == ResourceIdsMain.menuVoice) {

			if (mAppId.equals("96")) {
				// rInt falls between 1 and 180, and 39 is bumped to 40. The zero padding gives
				// four digits: 7 becomes "n5_v_0007", 45 becomes "n5_v_0045" and 123 becomes
				// "n5_v_0123".
				Random random = new Random();
				int rInt = random.nextInt(180);
				rInt++;
				if (rInt == 39) {
					rInt++;
				}

				if (rInt < 10) {
					new AppJsBridge(mActivity).playSe("n5_v_000" + rInt);
				} else if (rInt < 100) {
					new AppJsBridge(mActivity).playSe("n5_v_00" + rInt);
				} else {
					new AppJsBridge(mActivity).playSe("n5_v_0" + rInt);
				}
			} else if (mAppId.equals("103")) {

				String[] ranVoice = new String[] {
						"04", "08", "15", "19", "20"
				};

				Random random = new Random();
				// Picks one of the five suffixes with equal odds; for example, index 2 plays
				// "voice_001_00015_00".
				int rInt = random.nextInt(5);
				String str = ranVoice[rInt];

				new AppJsBridge(mActivity).playSe("voice_001_000" + str + "_00");

			}

		} else {
			confirmDelete();
		}
		return true;
	}

	@Override
	public void onPause() {
		// Clears the screen-on flag whenever the activity leaves the foreground.
		releaseWake();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// A touch consumed by the gesture detector stops here. Only a long press acts, because the
		// other listener callbacks return false.
		if (mGestureDetector != null) {
			if (mGestureDetector.onTouchEvent(event)) {
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void openOptionsMenu() {
		// The size bits are masked out of screenLayout. When they exceed LARGE, the shared
		// Configuration is set to LARGE while the platform opens the menu, and the saved value is
		// put back right after.
		Configuration config = getResources().getConfiguration();
		int screenLayout = config.screenLayout;
		int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (screenSize > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = screenLayout;
		} else {
			super.openOptionsMenu();
		}
	}

	/**
	 * Fills each identity field from resources or the application only while it is still null, so
	 * repeated calls keep the first values. mRes is created directly here when it is missing.
	 */
	protected void paramSetting() {

		if (mRes == null) {
			mRes = new SgpResource(this);
		}

		if (mAppId == null) {
			mAppId = mRes.getResourceString("APPID");
		}
		if (mAppName == null) {
			mAppName = mRes.getResourceString("APP_NAME");
		}
		if (mSendName == null) {
			mSendName = mRes.getResourceString("LOG_SEND_NAME");
		}

		Logger.info(TAG, "paramSetting before mAuthCode = " + (mAuthCode != null ? "****" : null));
		if (mAuthCode == null) {
			mAuthCode = mApplication.getAuthCode();
		}
		Logger.info(TAG, "paramSetting mAuthCode = " + (mAuthCode != null ? "****" : null));

		Logger.info(TAG, "paramSetting before mTermId = " + mTermId);
		if (mTermId == null) {
			mTermId = mApplication.getTermId();
		}
		Logger.info(TAG, "paramSetting mTermId = " + mTermId);

	}

	public void releaseWake() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public void restartPlay() {
		Logger.debug(TAG, "restartPlay");
	}

	/**
	 * Stores the page URL and, once per activity, the WebView's Chrome version as Crashlytics keys
	 * when Crashlytics is on. A URL that starts with the home URL is stored without that prefix,
	 * so the home URL plus "game/top" is stored as "game/top".
	 */
	public void sendCrashlytics(String url, String uaString) {

		Logger.info(TAG, "sendCrashlytics url " + url);
		Logger.info(TAG, "sendCrashlytics uaString " + uaString);
		if (mApplication != null) {
			if (mApplication.getCrashlytics()) {
				if (!TextUtils.isEmpty(url)) {
					String home = getGsUrl();
					if (!TextUtils.isEmpty(home) && url.startsWith(home)) {
						url = url.substring(home.length());
					}
				} else {
					// An empty URL becomes "", which setCrashlyticsParam ignores, so any earlier
					// "url" key stays as it was.
					url = "";
				}

				setCrashlyticsParam("url", url);
				Logger.info(TAG, "sendCrashlytics url " + url);
				if (!isSendWebVersion) {
					if (!TextUtils.isEmpty(uaString)) {
						// "Chrome" must appear after index 0. The text from there is cut at the
						// first space, so "... Chrome/<version> Mobile ..." stores
						// "Chrome/<version>".
						int pos = uaString.indexOf("Chrome");
						if (pos > 0) {
							String[] versionStr = uaString.substring(pos, uaString.length()).split(" ");
							if (versionStr != null && versionStr.length > 0) {
								setCrashlyticsParam("webView", versionStr[0]);
								isSendWebVersion = true;
								Logger.info(TAG, "sendCrashlytics webView " + versionStr[0]);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the log query from the given fields and hands it to a new PurchaseLogTask. The result
	 * is not observed here, and nulls are passed on to the query builder.
	 */
	protected void sendLogTask(String mSendName, String mAuthCode, String sku, String inAppItemId, String phase,
			String orderId, String status, String mustSend, String exCode) {
		Logger.error(TAG, "sendLogTask phase : " + phase);
		String url = PurchaseQueryBuilder.buildQuery(mSendName, mAuthCode, sku, inAppItemId, phase, orderId, status,
				mustSend, exCode);
		PurchaseLogTask task = new PurchaseLogTask();
		task.execute(url);
	}

	/**
	 * Needs the application's ad manager to exist, because the activity is passed on to it as
	 * well.
	 */
	public void setActivity(SgpBaseActivity activity) {

		mActivity = activity;

		mApplication.getAdManager().setActivity(activity);

	}

	/**
	 * A null or empty key or value is skipped. Exceptions from Crashlytics are logged, not thrown.
	 */
	public void setCrashlyticsParam(String key, String value) {
		try {
			if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
				FirebaseCrashlytics.getInstance().setCustomKey(key, value);
				Logger.info(TAG, "setString key " + key + " value " + value);
			}
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		}

	}

	protected void showMessageDialog(String message) {
		DialogUtils.showNoticeWithTitle(this, message, null);
	}

	public void showRefreshRate() {

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display dpy = wm.getDefaultDisplay();

		float dpyRate = dpy.getRefreshRate();
		Logger.debug(TAG, "showRefreshRate = " + dpyRate);

	}

	public void toastShow(String message) {

		Logger.isEnabled();
	}

	/**
	 * The audience callback is delivered only when this is the WebView activity; on other screens
	 * it is logged and dropped.
	 */
	public void webAudienceCallBack(String audienceflg, boolean showPopup) {
		if (this instanceof SgpWebviewActivity) {
			((SgpWebviewActivity) this).sendWebAudienceCB(audienceflg, showPopup);
		} else {
			Logger.error(TAG, "webAudienceCallBack not SgpWebViewActivity");
		}
	}

}
