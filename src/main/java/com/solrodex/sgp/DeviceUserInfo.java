/*
 * Holds one device user's identifiers plus a status code, built from a server JSON entry, from
 * explicit strings, or from an androidId and appId combined with a TermUserInfo. Each constructor
 * resets every field to an empty string first, then requires a non-empty androidId and throws
 * otherwise. Other identifiers are copied only when present and non-empty, so no getter returns
 * null; DeviceUserClient relies on this when it calls equals on androidId and appId. There are no
 * setters, so values are fixed after construction.
 */
package com.solrodex.sgp;

import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUserInfo {
	private String androidId = "";
	private String appId = "";
	private String termId = "";
	private String authCode = "";
	private String googleId = "";
	private String facebookId = "";
	private int status = 0;

    /**
     * 戻り値用コンストラクタ
     */
	public DeviceUserInfo(JSONObject deviceUser, int status) throws JSONException {
    	// status comes from the argument, not from the JSON; each present value must be a JSON
    	// string, since any other type fails the String cast with ClassCastException rather than
    	// JSONException.
    	reset();
        if(!deviceUser.isNull("androidId")) {
            androidId = (String) deviceUser.get("androidId");
        }
    	// Checked after reading, so a missing key, a JSON null or "" all throw here.
    	if(TextUtils.isEmpty(androidId)){
        	throw new JSONException("androidId is empty");
    	}
    	if(!deviceUser.isNull("appId")) {
            appId = (String) deviceUser.get("appId");
        }
        if(!deviceUser.isNull("termId")) {
	        termId = (String) deviceUser.get("termId");
	    }
	    if(!deviceUser.isNull("authCode")) {
	        authCode = (String) deviceUser.get("authCode");
	    }
	    // A JSON null googleId is skipped, so the field stays empty instead of failing on the
	    // String cast; the other keys are skipped the same way.
	    if(deviceUser.has("googleId") && !deviceUser.get("googleId").equals(null)) {
			googleId = (String)deviceUser.get("googleId");
		}
        if(!deviceUser.isNull("facebookId")) {
            facebookId = (String) deviceUser.get("facebookId");
        }
        this.status = status;
	}


    /**
     * Throws a plain Exception for a null or empty androidId; null or empty optional arguments
     * leave their fields as empty strings.
     */
    public DeviceUserInfo (String androidId, String appId, String termId, String authCode, String googleId, String facebookId, int status) throws Exception {
        reset();

        if(TextUtils.isEmpty(androidId)){
            throw new Exception("androidId is empty");
        }
        this.androidId = androidId;

        if(!TextUtils.isEmpty(appId)) {
            this.appId = appId;
        }

        if(!TextUtils.isEmpty(termId)) {
            this.termId = termId;
        }

        if(!TextUtils.isEmpty(authCode)) {
            this.authCode = authCode;
        }

        if(!TextUtils.isEmpty(googleId)) {
            this.googleId = googleId;
        }

        if(!TextUtils.isEmpty(facebookId)) {
            this.facebookId = facebookId;
        }

        this.status = status;
    }

    /**
     * termUser must be non-null; its null fields, the TermUserInfo default, become empty strings
     * here.
     */
    public DeviceUserInfo(String androidId,String appId, TermUserInfo termUser, int status) throws Exception {
        reset();

        if(TextUtils.isEmpty(androidId)){
            throw new Exception("androidId is empty");
        }
        this.androidId = androidId;

        if(!TextUtils.isEmpty(appId)) {
            this.appId = appId;
        }

        if(!TextUtils.isEmpty(termUser.getTermId())) {
            this.termId = termUser.getTermId();
        }

        if(!TextUtils.isEmpty(termUser.getAuthCode())) {
            this.authCode = termUser.getAuthCode();
        }

        if(!TextUtils.isEmpty(termUser.getGoogleId())) {
            this.googleId = termUser.getGoogleId();
        }

        if(!TextUtils.isEmpty(termUser.getFacebookId())) {
            this.facebookId = termUser.getFacebookId();
        }

        this.status = status;
    }


	private void reset() {
		androidId = "";
        appId ="";
		termId = "";
		authCode = "";
		googleId = "";
		facebookId = "";
        status = 0;
	}


	public String getAndroidId() {
		return androidId;
	}


    public String getAppId() {
        return appId;
    }


	 public String getAuthCode() {
        return authCode;
    }


    public String getFacebookId() {
        return facebookId;
    }


	public String getGoogleId() {
		return googleId;
	}

    public Integer getStatus() {
        return status;
    }

	public String getTermId() {
		return termId;
	}

	@Override
	public String toString() {
		// Locale.US keeps the %d digits ASCII whatever the device locale.
		return String.format(Locale.US, "androidId : %s, appId :%s, termId :%s, authCode :%s, googleId :%s, facebookId : %s, status :%d", androidId, appId, termId, authCode, googleId, facebookId, status);
	}
}
