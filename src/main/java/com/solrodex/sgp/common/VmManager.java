package com.solrodex.sgp.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Staging VM hosts: the host names the server lists, the host chosen from them, and the trial
 * account used on each host. VM mode is on only while a host is chosen; the trial accounts are
 * kept on the device.
 */
public class VmManager {

	private static final String PREFS_NAME = "sgp_vm";

	private String[] mMembers = null;
	private String mVmHost = null;

	/**
	 * Keeps a copy; names must not be null.
	 */
	public void setUrlList(String[] names) {
		mMembers = names.clone();
	}

	public boolean hasVmMembers() {
		return getMemberSize() > 0;
	}

	public int getMemberSize() {
		return mMembers == null ? 0 : mMembers.length;
	}

	/** A copy, so callers may rewrite the names they show. */
	public String[] getMembers() {
		return mMembers == null ? new String[0] : mMembers.clone();
	}

	public void setVmHost(String serverUrl) {
		mVmHost = serverUrl;
	}

	/**
	 * Leaves VM mode; the host list and the kept trial accounts stay.
	 */
	public void reset() {
		mVmHost = null;
	}

	public boolean isVm() {
		return mVmHost != null;
	}

	public boolean isVmServer() {
		return isVm();
	}

	public boolean isVmMode() {
		return isVm();
	}

	public boolean isReleaseServer() {
		return !isVm();
	}

	public String getServerUrl() {
		return mVmHost;
	}

	public String getUrl() {
		return mVmHost;
	}

	/**
	 * Keys are the chosen host plus ":auth" or ":facebook"; with no host chosen they start with
	 * "null". Null values are stored as empty strings, and an empty account code later reads as no
	 * account.
	 */
	public void setTrialAuth(Context context, String authCode, String facebookId) {
		prefs(context).edit()
				.putString(mVmHost + ":auth", authCode == null ? "" : authCode)
				.putString(mVmHost + ":facebook", facebookId == null ? "" : facebookId)
				.apply();
	}

	/**
	 * @return {account code, Facebook id} of the chosen host, or null when none is kept
	 */
	public String[] getTrialAuth(Context context) {
		SharedPreferences prefs = prefs(context);
		String authCode = prefs.getString(mVmHost + ":auth", null);
		if (TextUtils.isEmpty(authCode)) {
			return null;
		}
		return new String[] { authCode, prefs.getString(mVmHost + ":facebook", "") };
	}

	/**
	 * Removes the trial accounts of every host and leaves VM mode; the host list stays.
	 */
	public void clearVmData(Context context) {
		prefs(context).edit().clear().apply();
		reset();
	}

	private SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
