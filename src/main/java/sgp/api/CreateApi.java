package sgp.api;

import org.json.JSONException;
import org.json.JSONObject;

import app.http.JsonPostTask;
import com.solrodex.sgp.TermUserInfo;
import debuglog.Logger;

public class CreateApi extends BaseApi{
    static String TAG2 = "c";

    public CreateApi(String path, String server, String deviceId) {
        this.path = path;
        host = server;
        this.deviceId = deviceId;
    }

    public void create(final ApiListener listener, final TermUserInfo info){
        // The body is built before the task starts, so later changes to info do not affect this
        // request.
        String request = buildRequestBody(info);
        Logger.info(TAG2, "SgpCreateAPI " + path);
        JsonPostTask task = new JsonPostTask(host);
        task.setListener(new JsonPostTask.JsonPostListener() {
            @Override
            public void onPostJsonFinished(JSONObject response) {
                int status = 0;
                try {
                    if (response != null) {
                        Logger.debug(TAG2, "startPlay onPostJsonFinished jsonObject = " + response.toString(4));
                    }
                    // A missing status or a null response becomes 0 and is passed to onError; a
                    // non-integer status throws ClassCastException, which is not caught here.
                    status = response != null && response.has("status") ? (Integer)response.get("status") : 0;
                    // Only 201 counts as success for creation.
                    if( status ==  201 /*정상*/) {
                        // A 201 without "entry" calls neither onFinished nor onError, so the
                        // caller gets no callback.
                        if(response.has("entry")) {
                            TermUserInfo info = new TermUserInfo((JSONObject) response.get("entry"));

                            Logger.debug(TAG2, "CREATE_SUCCESS");
                            if(listener != null) {
                                listener.onFinished(status, info);
                            }
                        }
                    }else{
                        // Unlike the other branches this does not check listener for null.
                        listener.onError(status);
                    }
                } catch (JSONException e) {
                    Logger.error(TAG2, e.getMessage());
                    if(listener != null) {
                        // 424 is the local code for a response that could not be read as expected.
                        listener.onError(424);
                    }
                }
            }
        });
        task.execute(path, request);
    } //end of create()
}
