/*
 * Posts the standard request body for a TermUserInfo to the configured path and turns the JSON
 * reply into ApiListener calls. Status 201 with an entry yields a new TermUserInfo built from that
 * entry, and other statuses go to onError.
 */
package sgp.api;

import org.json.JSONException;
import org.json.JSONObject;

import app.http.JsonPostTask;
import com.solrodex.sgp.TermUserInfo;
import debuglog.Logger;

public class CreateApi extends BaseApi{
    static String TAG = "CreateApi";

    public CreateApi(String path, String userAgent, String deviceId) {
        this.path = path;
        this.userAgent = userAgent;
        this.deviceId = deviceId;
    }

    public void create(final ApiListener listener, final TermUserInfo info){
        // The body is built before the task starts, so later changes to info do not alter this
        // request.
        String request = buildRequestBody(info);
        Logger.info(TAG, "SgpCreateAPI " + path);
        JsonPostTask task = new JsonPostTask(userAgent);
        task.setListener(new JsonPostTask.JsonPostListener() {
            @Override
            public void onPostJsonFinished(JSONObject response) {
                int status = 0;
                try {
                    if (response != null) {
                        Logger.debug(TAG, "startPlay onPostJsonFinished jsonObject = " + response.toString(4));
                    }
                    // A null reply, or one without status, counts as 0 and then falls to the error
                    // branch.
                    status = response != null && response.has("status") ? (Integer)response.get("status") : 0;
                    if( status ==  201 /*정상*/) {
                        // A 201 reply lacking entry triggers neither listener method.
                        if(response.has("entry")) {
                            TermUserInfo info = new TermUserInfo((JSONObject) response.get("entry"));

                            Logger.debug(TAG, "CREATE_SUCCESS");
                            if(listener != null) {
                                listener.onFinished(status, info);
                            }
                        }
                    }else{
                        listener.onError(status);
                    }
                } catch (JSONException e) {
                    // A JSONException while reading the reply is reported to the listener as 424
                    // rather than as any code from the server.
                    Logger.error(TAG, e.getMessage());
                    if(listener != null) {
                        listener.onError(424);
                    }
                }
            }
        });
        task.execute(path, request);
    } //end of create()
}
