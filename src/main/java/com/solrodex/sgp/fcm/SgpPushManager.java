/*
 * Registers an FCM device token with the game server. startTask runs register on an AsyncTask;
 * register gathers the auth code and terminal id from SgpApplication, builds the endpoint with
 * GsUrlBuilder and the form body with PushBodyBuilder, and postDeviceToken sends them as a form
 * POST. Failures are logged and turned into a false result instead of being thrown.
 */
package com.solrodex.sgp.fcm;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.common.GsUrlBuilder;
import com.solrodex.sgp.common.PushBodyBuilder;

import app.http.HttpUtils;
import debuglog.Logger;

import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;

public class SgpPushManager {

	private static final String TAG = SgpPushManager.class.getSimpleName();

	private Context mContext = null;
	private AsyncTask<String, Void, Boolean> mRegisterTask;
	
	public SgpPushManager(Context mContext){
		this.mContext = mContext;
	}
	
	private static void postDeviceToken(String post_url, String body) throws IOException {
		// body contains the auth code, so it is not logged
		Logger.debug(TAG, "postDeviceToken" + " endpoint = " + post_url);
		HttpURLConnection urlConnection = HttpUtils.openConnection(post_url);
		try {
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
			PrintStream output = new PrintStream(urlConnection.getOutputStream());
			output.print(body);
			output.close();
			int status = urlConnection.getResponseCode();
			Logger.info(TAG, "status = " + status);
			// Only 200 and 201 count as success; any other status, e.g. 400, becomes an
			// IOException that register reports as false.
			if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED) {
				throw new IOException("Post failed with error code "+ status);
			}
		} finally {
			if (urlConnection != null) {
				// Runs on success and on failure alike, so the connection is released either way.
				urlConnection.disconnect();
			}
		}
	}
	
	public static boolean register(Context context, String deviceToken) {
		boolean result = true;
		// A null context or an empty token skips the request, and the result stays true.
		if (context != null && !TextUtils.isEmpty(deviceToken)) {
			try {
				// The application context must be an SgpApplication; otherwise the cast throws and
				// is caught below as a failed registration.
				SgpApplication app = ((SgpApplication)context.getApplicationContext());
				String authCode = app.getAuthCode();
				String termId = app.getTermId();
				GsUrlBuilder urlBuilder = new GsUrlBuilder(app.getResource());
				String url = urlBuilder.getDeviceTokenRegistUrl();
				String body = PushBodyBuilder.build(deviceToken, authCode, termId);
				postDeviceToken(url, body);
			} catch (Exception e) {
				Logger.error(TAG, "register Failed: " + e.getMessage());
				result = false;
			}
		}

		return result;
	}

	public void startTask(final String deviceToken) {
		// The network call runs on the AsyncTask's worker thread, and its boolean result is only
		// logged.
		mRegisterTask = new AsyncTask<String, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(String... param) {
				boolean isRegist = register(mContext, deviceToken);
				Logger.info(TAG, "doInBackground isRegist " + isRegist);
				return isRegist;
			}
		};
		mRegisterTask.execute(deviceToken);
	}

}
