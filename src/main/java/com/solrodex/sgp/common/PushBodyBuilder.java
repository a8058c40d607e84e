/*
 * Builds the URL-encoded form body for push token registration; a null auth code or term id is
 * sent as an empty value, and the market type is always 2.
 */
package com.solrodex.sgp.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Form body of the push token registration.
 */
public abstract class PushBodyBuilder {

	public static String build(String token, String authCode, String termId) throws UnsupportedEncodingException {
		return "device_token=" + URLEncoder.encode(token, "UTF-8")
				+ "&opensocial_owner_id=" + URLEncoder.encode(authCode == null ? "" : authCode, "UTF-8")
				+ "&sgp_term_id=" + URLEncoder.encode(termId == null ? "" : termId, "UTF-8")
				+ "&sgp_market_type=2";
	}
}
