/*
 * Holds the app-wide identity and device state for the process: the auth code, Google and Facebook
 * ids, terminal id, device-user record and a device warning code, plus lazily built resource, VM,
 * sound and analytics helpers. Identity values are cached in fields and persisted to the app-area
 * file through SgpUtility, and getGoogleId reloads them from that file while no auth code is
 * cached. When resources report staging and the VM manager is in VM mode, the auth and device-user
 * accessors go to VmManager instead of the fields. isActivityForeground depends on the tracker
 * that onCreate registers.
 */
package com.solrodex.sgp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;

import com.solrodex.sgp.activity.SgpBaseActivity;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.common.SoundManager;
import com.solrodex.sgp.common.VmManager;

import debuglog.Logger;

import java.math.BigInteger;
import java.security.MessageDigest;

public class SgpApplication extends Application
{

	final static String TAG = SgpApplication.class.getSimpleName();

	/**
	 * Null until onCreate creates and registers it.
	 */
	private ActivityTracker mSgpActivityLifecycleHandler;

	// エミュレータ・バーチャルアプライアンス 判定文字列
	private static final int	WARNING_DEVICE_NORMAL	= 0;
	/**
	 * getWarningDevice picks one of these codes and caches it as a decimal string, so 9 is stored
	 * as "9".
	 */
	private static final int	WARNING_DEVICE_VM_SIM	= 1;
	private static final int	WARNING_DEVICE_ROOTED	= 9;

	/**
	 * Set by setCurrentActivity; showAlertDialog only shows a dialog while this is non-null.
	 */
	private Activity		mApplicationActivity = null;
	/**
	 * Null means not yet loaded from the app-area file; getTermId stores "" after a failed or
	 * empty load, so that load is not retried.
	 */
	private	String			mTermId				= null;
	/**
	 * Null means not yet loaded; getGoogleId treats null as the signal to read all three ids from
	 * the app-area file.
	 */
	private	String			mAuthCode			= null;
	private	String			mInvitationCode		= null;
	private	String			mGoogleId			= null;
	private	String			mFacebookId			= null;

	private boolean			isCrashlytics		= false;			// Crashlytics有効・無効（Fabric有効時のみ有効）
	/**
	 * Only onCreate reads this, where true forces the logger on regardless of the resource debug
	 * mode.
	 */
	public	boolean			isDebug				= false;			// アプリ実行中デバッグモードへ変更可能

	private AnalyticsManager	mAdManager          = null;
	private SgpResource			mRes;
	private VmManager           mVMManager          = null;
	private SoundManager		mSoundManager		= null;

	/**
	 * Null until setDeviceUser or getDeviceUser fills it; getAuthCode and getTermId treat null as
	 * uninitialised and show a dialog or end the process.
	 */
	private DeviceUserInfo		mDeviceUser			= null;

	private String				mWarningDevice		= null;

	/**
	 * Counts resumes and pauses across every activity of the app; the app counts as foreground
	 * while resumes outnumber pauses, e.g. 3 resumes and 2 pauses gives true.
	 */
	private static final class ActivityTracker implements ActivityLifecycleCallbacks {
		private int resumedCount;
		private int pausedCount;

		@Override
		public void onActivityCreated(Activity activity, Bundle bundle) {}

		@Override
		public void onActivityDestroyed(Activity activity) {}

		@Override
		public void onActivityPaused(Activity activity) {
			pausedCount++;
			Logger.debug(TAG, "SgpActivity paused :" + pausedCount);
		}

		@Override
		public void onActivityResumed(Activity activity) {
			resumedCount++;
			Logger.debug(TAG, "SgpActivity resumed :" + resumedCount);
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

		@Override
		public void onActivityStarted(Activity activity) {}

		@Override
		public void onActivityStopped(Activity activity) {}

		public boolean isActive(){
			Logger.debug(TAG, "SgpActivity is Active :" + (resumedCount > pausedCount));
			return (resumedCount > pausedCount);
		}
	}

	/**
	 * termInfo must be non-null; its three values are passed on unchanged.
	 */
	public void setAuthCode(TermUserInfo termInfo)
	{
		setAuthCode(termInfo.getAuthCode(), termInfo.getGoogleId(), termInfo.getFacebookId() );
	}
	/**
	 * Updates the cached ids and writes them to the app-area file only when something changed,
	 * except in staging VM mode, where the auth code and Facebook id go to VmManager and nothing
	 * is cached.
	 */
	private void setAuthCode(String authCode, String googleId, String facebookId)
	{
		// Staging用VM起動時はユーザ情報をVMマネージャへ渡す為、処理を分岐
		if(getResource().isStaging()){
			VmManager vm = getVMManager();
			if(vm.isVmMode()){
				vm.setTrialAuth(this,authCode,facebookId);
				return;
			}
		}

		// An empty auth code leaves all cached values as they are.
		if (TextUtils.isEmpty(authCode))
		{
			Logger.info(TAG, "setAuthCode:authCode is empty");
			return;
		}
		boolean updateFlg = false;
		// With the same auth code, an empty incoming id never clears a stored one; e.g. stored
		// Google id "a" and incoming "" keeps "a", while incoming "b" replaces it and forces a
		// write.
		if (mAuthCode != null &&  mAuthCode.equals(authCode))
		{
			Logger.info(TAG, "setAuthCode:authCode is not change");
			if(!TextUtils.isEmpty(googleId))
			{
				if (TextUtils.isEmpty(mGoogleId))
				{
					updateFlg = true;
					Logger.info(TAG, "setAuthCode:new GoogleId " + googleId );
					mGoogleId = googleId;

				}
				else if (!mGoogleId.equals(googleId))
				{
					updateFlg = true;
					Logger.info(TAG, "setAuthCode:new GoogleId update before "+ mGoogleId + " after " + googleId );
					mGoogleId = googleId;
				}
			}

			if(!TextUtils.isEmpty(facebookId))
			{
				if (TextUtils.isEmpty(mFacebookId))
				{
					updateFlg = true;
					Logger.info(TAG, "setAuthCode:new facebookID " + facebookId );
					mFacebookId = facebookId;
				}
				else if (!mFacebookId.equals(facebookId))
				{
					updateFlg = true;
					Logger.info(TAG, "setAuthCode:new facebookID update before "+ mFacebookId + " after " + facebookId );
					mFacebookId = facebookId;
				}
			}

			// Nothing differed, so the file write is skipped.
			if(!updateFlg)
			{
				Logger.info(TAG, "!updateFlg return");
				return;
			}
		}
		else {
			// A new auth code replaces both ids as given, including null.
			mAuthCode = authCode;
			mGoogleId = googleId;
			mFacebookId = facebookId;
		}

		// Null ids become "" so later reads of the fields see empty strings, not null.
		if(mGoogleId == null)
		{
			mGoogleId = "";
		}
		if(mFacebookId == null)
		{
			mFacebookId = "";
		}

		try
		{
			Logger.info(TAG, "setAuthCode:set:" + mAuthCode + " googleID:" + mGoogleId + " facebookID:" + mFacebookId);
			// Write failures, including a pattern rejection in SgpUtility, are only logged; the
			// fields keep their new values.
			SgpUtility.setAuthCode(this,mAuthCode,mGoogleId,mFacebookId);
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		}
	}

	/**
	 * Reports an emulator only while logging is enabled, matching a product name that starts with
	 * "vbox" or equals "sdk" or "google_sdk".
	 */
	private boolean isAvm()
	{
		// リリースでは常にfalse
		if(Logger.isEnabled() == false)
		{
			return false;
		}

		boolean isAvm = false;

		String product = Build.PRODUCT;

		if (product.indexOf("vbox") == 0) {
			isAvm = true;
		} else if (product.equals("sdk") || product.equals("google_sdk")) {
			isAvm = true;
		}

		return isAvm;
	}

	public boolean canCreateNewId()
	{
		// getAuthCode may show the alert dialog when no device user is set, and then yields "",
		// which counts as empty here.
		boolean isEmpty = TextUtils.isEmpty(getAuthCode());
		Logger.debug(TAG, "canCreateNewId = " + isEmpty);
		return isEmpty;
	}

	/**
	 * Ends the app's own process immediately; callers should not expect to continue.
	 */
	protected void exitApp( )
	{
		Logger.debug(TAG, "exitApp Process.myPid " + Process.myPid());
		Process.killProcess(Process.myPid());
	}
	public AnalyticsManager getAdManager() {
		return mAdManager;
	}

	/**
	 * DeviceUserがnullの時（未初期化のとき）はSHA1のアンドロイドID
	 *
	 * @return SHA1アンドロイドIDまたはDeviceUser.getAndroidID
	 */
	public String getAndroidIdHash() {
		String androidID;
		// SHA-1 over the platform-default bytes of ANDROID_ID, read as an unsigned BigInteger and
		// printed with %040x so a 20-byte digest always yields 40 hex digits, even when its
		// leading bytes are zero. Any failure returns "". Once a device user is set, its stored id
		// is returned instead.
		if (mDeviceUser == null) {
			try {
				androidID = android.provider.Settings.Secure
						.getString(getContentResolver(),
								android.provider.Settings.Secure.ANDROID_ID);
				final MessageDigest digest = MessageDigest.getInstance("SHA-1");
				final byte[] digestBytes = digest.digest(androidID.getBytes());
				final BigInteger bigInt = new BigInteger(1, digestBytes);
				androidID = String.format("%040x", bigInt);
				return androidID;
			} catch (Exception e) {
				Logger.logException(e, TAG, "getAndroidIdHash: " + e.getMessage());
				return "";
			}
		}
		else {
			return mDeviceUser.getAndroidId();
		}
	}

	public String getAuthCode()
	{
		// Staging用VM起動時にユーザ情報をVMマネージャから取得する
		if(getResource().isStaging()){
			VmManager vm = getVMManager();
			if(vm.isVmMode()){
				// The VM array holds the auth code at [0] and the Facebook id at [1]; the Facebook
				// id is cached even when the auth code is empty, and null is returned when the
				// array is short or the auth code is empty.
				String id[] = vm.getTrialAuth(this);
				if(id != null && id.length > 1)
				{
					if(!TextUtils.isEmpty(id[1]))
					{
						mFacebookId = id[1];
					}
					if(!TextUtils.isEmpty(id[0]))
					{
						return id[0];
					}
				}
				return null;
			}
		}
		// An empty code from the device user is logged but still returned.
		if (mDeviceUser != null) {
			String pfAuthCode = mDeviceUser.getAuthCode();
			if (TextUtils.isEmpty(pfAuthCode)) {
				Exception e = new Exception("pfAuthCode is empty");
				Logger.logException(e, TAG, "pfAuthCode is empty");
			}
			return pfAuthCode;
		}else{
			// With no device user, the error is recorded and a dialog is shown if an activity is
			// known; the method then returns "".
			Logger.recordError(TAG, "getAuthCode DeviceUser information not initialized.");
			// もしmDeviceUserがnullなら、ダイアログ表示後、下記のreturnを実行する
			showAlertDialog();
		}

		return "";
	}

	public boolean getCrashlytics()
	{
		return isCrashlytics;
	}

	public DeviceUserInfo getDeviceUser()
	{
		// Staging用VM起動時にユーザ情報をVMマネージャから取得する
		if(getResource().isStaging()){
			VmManager vm = getVMManager();
			if(vm.isVmMode()){
				// In VM mode a fresh record is built on every call and nothing is cached; null is
				// returned if construction throws.
				DeviceUserInfo ret = null;
				try {
					ret = new DeviceUserInfo(getAndroidIdHash(),
							mRes.getResourceString("APPID"),
							"",	"", "", "", 0);
				}catch(Exception e){
					e.printStackTrace();
				}
				return ret;
			}
		}
		// Built once and cached; if construction throws, the field stays null and the next call
		// tries again.
		if( mDeviceUser == null )
		{
            try {
				mDeviceUser = new DeviceUserInfo(getAndroidIdHash(),
                        mRes.getResourceString("APPID"),
						"",	"", "", "", 0);
			} catch (Exception e) {
				e.printStackTrace();
				mDeviceUser = null;
			}

		}
		return mDeviceUser;
	}

	public String getFacebookId()
	{
		return mFacebookId;
	}

	public String getGoogleId()
	{
		// Loads the auth code, Google id and Facebook id from the file as [0], [1] and [2]; the
		// file split drops trailing empty fields, hence the length checks. If the load leaves
		// mAuthCode null, every call reloads.
		if (null == mAuthCode)
		{
			try
			{
				String id[] = SgpUtility.getAuthCode(this);
				mAuthCode = id[0];
				if (id.length > 1) {
					mGoogleId = id[1];
				}
				else {
					mGoogleId = null;
				}
				if (id.length > 2) {
					mFacebookId = id[2];
				}
				else {
					mFacebookId = null;
				}
			} catch (Exception e) {
				mAuthCode = null;
				mGoogleId = null;
			}
			if (null == mGoogleId) {
				mGoogleId = "";
			}
		}
		return mGoogleId;
	}

	/**
	 * GSパラメータ用文字列生成
	 *
	 * @param prefix
	 * @return GSパラメータ用文字列
	 */
	public String getGsParam(String prefix) {
		// e.g. prefix "?", auth "abc" and term "t1" give
		// "?opensocial_owner_id=abc&sgp_term_id=t1&sgp_market_type=2". Either getter may show a
		// dialog or end the process when no device user is set.
		String pfAuthCode = getAuthCode();
		// 端末IDの取得
		String pfTermId = getTermId();
		StringBuilder sb = new StringBuilder();
		if (null != prefix && 0 < prefix.length()) {
			sb.append(prefix);
		}
		sb.append("opensocial_owner_id=").append(pfAuthCode);
		sb.append("&sgp_term_id=").append(pfTermId);
		sb.append("&sgp_market_type=").append("2");
		return sb.toString();
	}

	public String getInvitationCode()
	{
		return mInvitationCode;
	}
	public SgpResource getResource() {
		// onCreate normally fills this first; this covers calls that come before it.
		if(mRes == null){
			mRes = new SgpResource(this);
		} return mRes;
	}

	/**
	 * 音声管理機能のインスタンスを取得
	 *<pre>アプリ起動時に1つだけ作成される仕様</pre>
	 * @return サウンド管理機能
	 */
	public SoundManager getSoundManager(SgpBaseActivity activity)
	{
		// The first caller's activity builds the single instance; later callers get the same
		// instance whatever activity they pass.
		if( mSoundManager == null )
		{
			mSoundManager = new SoundManager(activity);
			Logger.debug(TAG, "new SgpSoundManager");
		}
		return mSoundManager;
	}

	public String getTermId()
	{
		// The device user's term id wins; the locally stored one is used only when that one is
		// empty and the local one is not.
		if( mDeviceUser != null )
		{
			String pfTermId = mDeviceUser.getTermId();

			if( mTermId == null )
			{
				try
				{
					mTermId = SgpUtility.getTermId(this);

				} catch (Exception e) {
					mTermId = null;
				}

				if(mTermId == null)
				{
					mTermId = "";
				}
			}

			// e.g. PF "" and local "abc" returns "abc"; PF "" and local "" returns "".
			if( TextUtils.isEmpty(pfTermId) && !TextUtils.isEmpty(mTermId))
			{
				Logger.debug(TAG, "getTermId Local " + mTermId);
				return mTermId;
			}
			else
			{
				Logger.debug(TAG, "getTermId PF " + pfTermId);
				return pfTermId;
			}
		}
		else
		{
			Logger.recordError(TAG, "getTermId DeviceUser information not initialized.");
			exitApp();
			return "";
		}
	}

	public VmManager getVMManager() {
		if( mVMManager == null )
		{
			mVMManager = new VmManager();
		} return mVMManager;
	}

	/**
	 * 個体判別
	 *@return 個体の種類を示す文字列
	 */
	public String getWarningDevice()
	{
		if(mWarningDevice == null)
		{
			// The emulator check comes first, so an emulator reports 1 even if the native
			// modified-device check would also match.
			int deviceType = isAvm() ? WARNING_DEVICE_VM_SIM :
									   (SgpUtility.checkRemodeling(getApplicationContext())
							            		? WARNING_DEVICE_ROOTED
							            		: WARNING_DEVICE_NORMAL);
			mWarningDevice = String.valueOf(deviceType);
		}
		return mWarningDevice;
	}

	public boolean isActivityForeground(){
		return mSgpActivityLifecycleHandler.isActive();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		Logger.debug(TAG, "onCreate");

		// If getResource already built mRes, this block is skipped and the logger is not
		// configured here.
		if(mRes == null)
		{
			mRes = new SgpResource(this);

			if (isDebug)
				Logger.setEnabled(true);
			else
				Logger.setEnabled(mRes.getDebugMode());
		}

		// Facebook event logging is activated only when the FACEBOOK_APPID resource is non-empty.
		if(!TextUtils.isEmpty(mRes.getResourceString("FACEBOOK_APPID"))) {

			// activity の計測のため設定
            com.facebook.appevents.AppEventsLogger.activateApp(this);

			Logger.debug(TAG, "Facebook 初期化");
		}

		boolean fabricMode = mRes.getFabricMode();

		Logger.warning(TAG, "isFabricMode = "+fabricMode);

		if(fabricMode)
		{
			getPackageName();

			// Crashlytics を有効化
			isCrashlytics = true;

			Logger.setCrashlyticsEnabled(true);

		}

		// Registered last, so the counters start at zero from this point.
		mSgpActivityLifecycleHandler = new ActivityTracker();
		registerActivityLifecycleCallbacks(mSgpActivityLifecycleHandler);
	}

	public void setAdManager( SgpBaseActivity activity )
	{
		// Only the first call creates and initializes the manager, using that caller's activity.
		if( mAdManager == null )
		{
			mAdManager = new AnalyticsManager();
			mAdManager.initialize(activity);
		}
	}

	/**
	 * 現在アクティブな Activity を保持
	 * @param activity	最前面の Activity
	 */
	public void setCurrentActivity(Activity activity) {
		this.mApplicationActivity = activity;
	}

	public void setDeviceUser( DeviceUserInfo deviceUser)
	{
		// Staging用VM起動時は保持しない
		if(getResource().isStaging()){
			VmManager vm = getVMManager();
			if(vm.isVmMode()){
				return;
			}
		}

		mDeviceUser = deviceUser;
	}

	public void setFacebookId(String facebookId) {
		mFacebookId = facebookId;
	}

	public void setGoogleId(String id)
	{
		// Empty or unchanged ids are ignored. The new id is persisted with the current auth code;
		// if that code is null or empty, SgpUtility throws, the error is logged, and the field
		// keeps the new id.
		if (TextUtils.isEmpty(id)) {
			return;
		}
		if (null != mGoogleId && 0 == mGoogleId.compareTo(id)) {
			return;
		}

		mGoogleId = id;

		try
		{
			SgpUtility.setAuthCode(this, mAuthCode, mGoogleId, mFacebookId);

		} catch (Exception e) {
			Logger.error(TAG, "setGoogleId Exception");
		}

	}

	public void setInvitationCode(String invitationCode)
	{
		mInvitationCode = invitationCode;
	}

	public void setTermId(String termId)
	{
		// A blank id is ignored, and an unchanged one skips the write; write errors are logged and
		// the field keeps the new value.
		if(termId == null || termId.trim().length() == 0)
		{
			Logger.info(TAG, "setTermId null");
			return;
		}

		if(mTermId != null && 0 == mTermId.compareTo(termId))
		{
			Logger.info(TAG, "setTermId 更新なし");
			return;
		}

		mTermId = termId;

		try
		{
			SgpUtility.setTermId(this,mTermId);
			Logger.debug(TAG, "setTermId 更新 = " + mTermId);
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		}

	}

	/**
	 * Alertダイアログを表示
	 */
	public void showAlertDialog() {
		// Without a known activity, only the error is logged. Otherwise a message-only dialog is
		// shown, and an exception is built just to log the stack of the caller.
		if (mApplicationActivity == null) {
			Exception e = new Exception("Activity is null");
			Logger.logException(e, TAG, "Activity is null.");
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mApplicationActivity);
		builder.setMessage("Please close the app.");
		AlertDialog alertDialog = builder.create();
		alertDialog.show();

		Exception e = new Exception("showAlertDialog is called");
		Logger.logException(e, TAG, "showAlertDialog is called");
	}

}
