/*
 * Holds a term user's identifiers, invitation code and numeric settings, built either from a
 * server JSON entry or from four caller-supplied strings. Fields default to null, unlike
 * DeviceUserInfo's empty strings, and DeviceUserInfo copies only the non-empty ones. The JSON
 * constructor requires non-empty termId and authCode and parses userType, playLimit and status
 * from string values. The changed flag is only ever set to false and is read only by toString.
 */
package com.solrodex.sgp;

import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TermUserInfo {
    private String termId = null;
    private String authCode = null;
    private String googleId = null;
    private String facebookId = null;
    private String invitationCode = null;
    private int userType = 0;
    private long playLimit = 0;
    private int status = 0;
    private boolean changed = false;
    public boolean isContinue = false;

    /**
     * 戻り値用コンストラクタ
     */
    public TermUserInfo(JSONObject entryData) throws JSONException {
        reset();
        // The value is stored before the check; a missing key throws from get, while an empty
        // string throws this message.
        if (TextUtils.isEmpty(this.termId = (String) entryData.get("termId"))) {
            throw new JSONException("termId is null");
        }
        if (TextUtils.isEmpty(this.authCode = (String) entryData.get("authCode"))) {
            throw new JSONException("authCode is null");
        }
        if (!entryData.isNull("googleId")) {
            this.googleId = (String) entryData.get("googleId");
        }
        if (!entryData.isNull("invitationCode")) {
            this.invitationCode = (String) entryData.get("invitationCode");
        }
        // Reads the key facebook_id, not the facebookId key that DeviceUserInfo's JSON constructor
        // reads.
        if (!entryData.isNull("facebook_id")) {
            this.facebookId = (String) entryData.get("facebook_id");
        }
        if (!entryData.isNull("userType")) {
            // Expects a numeric string such as "3"; a JSON number fails the String cast and a
            // non-numeric string throws NumberFormatException.
            this.userType = Integer.parseInt((String) entryData.get("userType"));
        }
        if (!entryData.isNull("playLimit")) {
            this.playLimit = Long.parseLong((String) entryData.get("playLimit"));
        }
        if (!entryData.isNull("status")) {
            this.status = Integer.parseInt((String) entryData.get("status"));
        }
    }

    /**
     * 設定用コンストラクタ
     */
    public TermUserInfo(String termId, String authCode, String googleId, String facebookId) {
        reset();
        this.termId = termId;
        this.authCode = authCode;
        this.googleId = googleId;
        this.facebookId = facebookId;
        this.invitationCode = null;
        setChanged(false);
        isContinue = false;
    }

    private void reset() {
        this.termId = null;
        this.authCode = null;
        this.googleId = null;
        this.facebookId = null;
        this.invitationCode = null;
        this.userType = 0;
        this.playLimit = 0;
        this.status = 0;
        setChanged(false);
        isContinue = false;
    }

    private boolean isChanged() {
        return changed;
    }

    private void setChanged(boolean changed) {
        this.changed = changed;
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

    public String getInvitationCode() {
        return invitationCode;
    }

    public String getTermId() {
        return termId;
    }

    public long getPlayLimit() {
        return playLimit;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // playLimit and status are left out of this text.
        return String.format(Locale.US, "termId :%s, authCode :%s, googleId :%s, facebookId : %s, invitationId : %s, mUserType :%d, isChange :%b,isContinue :%b", termId, authCode, googleId, facebookId, invitationCode, userType, isChanged(), isContinue);
    }
}
