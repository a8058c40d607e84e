/*
 * Sends the shared request body to the configured path through a JsonPostTask and reports the
 * reply through ApiListener. A 201 reply with an entry delivers the server's user record, and any
 * other status is passed on as an error.
 */
package sgp.api;

import org.json.JSONException;
import org.json.JSONObject;

import app.http.JsonPostTask;
import com.solrodex.sgp.TermUserInfo;
import debuglog.Logger;

public class CreateOnlyFbApi extends BaseApi {
    static String TAG = "CreateOnlyFbApi";
    public CreateOnlyFbApi(String path, String userAgent, String deviceId) {
        this.path = path;
        this.userAgent = userAgent;
        this.deviceId = deviceId;
    }

    public void createOnlyFb(final ApiListener listener, final TermUserInfo info){
        // The same body as the other BaseApi calls; only path and user agent differ.
        String request = buildRequestBody(info);
        Logger.info(TAG, "SgpCreateOnlyFBAPI " + path);
        JsonPostTask task = new JsonPostTask(userAgent);
        task.setListener(new JsonPostTask.JsonPostListener() {
            @Override
            public void onPostJsonFinished(JSONObject response) {
                int status = 0;
                try {
                    if (response != null) {
                        Logger.debug(TAG, "SgpCreateOnlyFBAPI onPostJsonFinished jsonObject = " + response.toString(4));
                    }
                    // Status defaults to 0 when the reply is null or lacks the field, so such
                    // replies reach onError(0).
                    status = response != null && response.has("status") ? (Integer)response.get("status") : 0;
                    if( status == 201 /*정상*/) {
                        // Without entry, a 201 reply produces no callback at all.
                        if(response.has("entry")) {
                            // The listener gets a record parsed from entry, not the info that was
                            // passed in.
                            TermUserInfo userInfo = new TermUserInfo((JSONObject) response.get("entry"));
                            if(listener != null) {
                                listener.onFinished(status, userInfo);
                            }
                        }
                    }else{
                        listener.onError( status );
                    }
                } catch (JSONException e) {
                    // Parse failures log the message and are mapped to 424 for the listener.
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
