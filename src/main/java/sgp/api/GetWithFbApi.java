/*
 * Fetches a user record from the configured path using the shared body and maps the reply to
 * ApiListener. A 200 reply with an entry returns the parsed record, 404 finishes with the caller's
 * info, and other statuses go to onError.
 */
package sgp.api;

import org.json.JSONException;
import org.json.JSONObject;

import app.http.JsonPostTask;
import com.solrodex.sgp.TermUserInfo;
import debuglog.Logger;

public class GetWithFbApi extends BaseApi {
    static String TAG = "GetWithFbApi";

    public GetWithFbApi(String path, String userAgent, String deviceId) {
        this.path = path;
        this.userAgent = userAgent;
        this.deviceId = deviceId;
    }

    public void getWithFb(final ApiListener listener, final TermUserInfo termInfo){
        String request = buildRequestBody(termInfo);
        Logger.info(TAG, "SgpGetWithFBAPI " + path);
        JsonPostTask task = new JsonPostTask(userAgent);
        task.setListener(new JsonPostTask.JsonPostListener() {
            @Override
            public void onPostJsonFinished(JSONObject response) {
                int status = 0;
                try {
                    if (response != null) {
                        Logger.debug(TAG, "SgpGetWithFBAPI onPostJsonFinished jsonObject = " + response.toString(4));
                    }
                    // Replies that are null or lack status are treated as status 0.
                    status = response != null && response.has("status") ? (Integer)response.get("status") : 0;
                    if( status == 200 /*정상*/) {
                        // If a 200 reply has no entry, the listener hears nothing.
                        if(response.has("entry")) {
                            TermUserInfo userInfo = new TermUserInfo((JSONObject) response.get("entry"));
                            if(listener != null) {
                                listener.onFinished(status, userInfo);
                            }
                        }
                    }else if(status == 404){
                        // A 404 is reported through onFinished with the termInfo that was sent,
                        // not as an error, so callers tell found from not found by the status
                        // alone.
                        listener.onFinished(status, termInfo);
                    }else{
                        listener.onError( status );
                    }
                } catch (JSONException e) {
                    // Any JSON read failure is turned into 424.
                    Logger.error(TAG, e.getMessage());
                    if(listener != null) {
                        listener.onError(424);
                    }
                }
            }
        });
        task.execute(path, request);
    }
}
