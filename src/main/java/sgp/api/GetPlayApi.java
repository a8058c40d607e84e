/*
 * Requests play data for a TermUserInfo at the configured path and relays the JSON reply to
 * ApiListener. A 200 reply with an entry produces a TermUserInfo parsed from that entry, and other
 * statuses produce an onError call.
 */
package sgp.api;

import org.json.JSONException;
import org.json.JSONObject;

import app.http.JsonPostTask;
import com.solrodex.sgp.TermUserInfo;
import debuglog.Logger;

public class GetPlayApi extends BaseApi {
    static String TAG = "GetPlayApi";
    public GetPlayApi(String path, String userAgent, String deviceId) {
        this.path = path;
        this.userAgent = userAgent;
        this.deviceId = deviceId;
    }

    public void getPlay(final ApiListener listener, final TermUserInfo info){
        // Uses the BaseApi body: warningDevice, marketType 2 and the session fields.
        String request = buildRequestBody(info);
        Logger.info(TAG, "startGetPlay " + path);
        JsonPostTask task = new JsonPostTask(userAgent);
        task.setListener(new JsonPostTask.JsonPostListener() {
            @Override
            public void onPostJsonFinished(JSONObject response) {
                int status = 0;
                try {
                    if (response != null) {
                        Logger.debug(TAG, "startGetPlay onPostJsonFinished jsonObject = " + response.toString(4));
                    }
                    // Status falls back to 0 for a null reply or one without the field; for
                    // example, an empty object gives onError(0).
                    status = response != null && response.has("status") ? (Integer)response.get("status") : 0;
                    if( status == 200 /*정상*/) {
                        // A 200 reply without entry ends with no callback.
                        if(response.has("entry")) {
                            TermUserInfo userInfo = new TermUserInfo((JSONObject) response.get("entry"));
                            if(listener != null) {
                                listener.onFinished(status, userInfo);
                            }
                        }
                    }else{
                        listener.onError( status );
                    }
                } catch (JSONException e) {
                    // A JSONException is logged and passed on as 424.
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
