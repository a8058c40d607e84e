/*
 * Sends only the session fields of a TermUserInfo to the configured path and reports the outcome
 * through ApiListener. A 201 reply counts as success and hands back the caller's own info; any
 * other status is reported as an error.
 */
package sgp.api;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.http.JsonPostTask;
import com.solrodex.sgp.TermUserInfo;
import debuglog.Logger;

public class LinkApi extends BaseApi {
    static String TAG = "LinkApi";

    public LinkApi(String path, String userAgent, String deviceId) {
        this.path = path;
        this.userAgent = userAgent;
        this.deviceId = deviceId;
    }

    public void link(final ApiListener listener, final TermUserInfo info){
        HashMap params = new HashMap();
        // Unlike buildRequestBody, this body omits warningDevice and marketType. It holds termId
        // plus whichever of authCode, googleId and facebookId are set.
        String request = toQueryString(addSessionParams(params, info));
        Logger.info(TAG, "SgpLinkAPI " + path);
        JsonPostTask task = new JsonPostTask(userAgent);
        task.setListener(new JsonPostTask.JsonPostListener() {
            @Override
            public void onPostJsonFinished(JSONObject response) {
                int status = 0;
                try {
                    if (response != null) {
                        Logger.debug(TAG, "SgpLinkAPI onPostJsonFinished jsonObject = " + response.toString(4));
                    }
                    // A null reply or a missing status yields 0, which is passed to onError.
                    status = response != null && response.has("status") ? (Integer)response.get("status") : 0;
                    if( status == 201 /*正常連携*/) {
                        if(listener != null) {
                            // The response entry is not read; the listener receives the same info
                            // object that was sent.
                            listener.onFinished(status, info);
                        }
                    }else{
                        if (listener != null) {
                            listener.onError(status);
                        }
                    }
                } catch (JSONException e) {
                    // JSON read errors are reported as 424.
                    Logger.error(TAG, e.getMessage());
                    if(listener != null) {
                        listener.onError(424);
                    }
                }
            }
        });
        task.execute(path, request);
    } //end of link()
}
