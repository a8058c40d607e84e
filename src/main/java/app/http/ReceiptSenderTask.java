/*
 * Posts a receipt as a form-encoded body off the main thread and hands the outcome to a callback
 * on the UI thread. The constructor captures the owner id, terminal id and optional time override.
 * doInBackground passes the URL and payload strings to sendReceipt, which builds the parameter
 * map, writes it with HttpUtils.buildQuery and reads the JSON reply. onPostExecute then calls
 * deliverResult, which invokes the callback only if setCallback was called.
 */
package app.http;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.solrodex.sgp.SgpUtility;

import debuglog.Logger;

import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 領収書送信タスク
 */
public
class ReceiptSenderTask extends AsyncTask {
    static final String TAG = "ReceiptSenderTask";
    private Context context;
    private String authCode;
    private String termId;
    private String nowTimeOverride;
    /**
     * Used for both the connect and read timeouts, in milliseconds (30 seconds each).
     */
    private final int timeoutMs = 30000;
    private Callback callback = null;
    
    public
    interface Callback
    {
        void onResult(JSONObject json);
    }
    
    public ReceiptSenderTask(Context context, String authCode, String termId, String nowTimeOverride)
    {
        this.context = context;
        this.authCode = authCode;
        this.termId = termId;
        this.nowTimeOverride = nowTimeOverride;
    }
    
    /**
     * args[0] is the URL and args[1] is the payload sent as "param". The result is null if no
     * connection could be opened, {"status":201,"data":...} on success, {"status":code} for other
     * codes, and {"status":-1} after an IO or JSON error.
     */
    protected JSONObject sendReceipt(String... args)
    {
        // 接続URL
        HttpURLConnection connection = HttpUtils.openConnection(args[0]);
        if (connection == null) {
            Logger.info(TAG, "null connection");
            return null;
        }
        connection.setReadTimeout(timeoutMs);
        connection.setConnectTimeout(timeoutMs);
        try {
            if (SgpUtility.getUserAgent(this.context) != null) {
                connection.setRequestProperty("X-SOL-UA", SgpUtility.getUserAgent(this.context));
            }
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
        }
        catch (ProtocolException e) {
            connection.disconnect();
            connection = null;
        }
        
        Logger.info(TAG, "mAuthCode = " + this.authCode + " mTermId = " + this.termId);
        
        HashMap<String, String> params = new HashMap();
        params.put("opensocial_owner_id", authCode);
        params.put("sgp_market_type", "2");
        params.put("sgp_term_id", termId);
        // The override is sent only when it is non-null and non-empty.
        if (!TextUtils.isEmpty(nowTimeOverride)) {
            params.put("now_time_override", nowTimeOverride);
        }
        params.put("param", args[1]);

        String responseData = null;
        JSONObject resultJson = null;
        try {
            String query = HttpUtils.buildQuery(params);
            // Opening the output stream starts the request. The body must be fully written and
            // closed before getResponseCode reads the reply.
            PrintStream ps = new PrintStream(connection.getOutputStream());
            ps.print(query);
            ps.close();
            int status = ((HttpURLConnection) connection).getResponseCode();
            Logger.info(TAG, "responseData status = " + status);

            resultJson = new JSONObject();
            resultJson.put("status", status);
            if (status == 201) {
                responseData = HttpUtils.readStream(connection.getInputStream());
                Logger.info(TAG, "responseData = " + responseData);
                // A 201 reply must be a JSON object with a "data" string, so {"data":"abc"} gives
                // {"status":201,"data":"abc"}. A missing key throws JSONException, and the result
                // becomes status -1.
                JSONObject json = new JSONObject(responseData);
                resultJson.put("data", json.getString("data"));
            }
        } catch (IOException | JSONException e) {
            resultJson = null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (resultJson == null) {
            resultJson = new JSONObject();
            try {
                resultJson.put("status", -1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Logger.info(TAG, "SgpGMReceiptSenderTask = " + resultJson.toString());
        return resultJson;
    }
    protected void deliverResult(JSONObject result) {
        if (this.callback != null) {
            this.callback.onResult(result);
        }
    }
    
    public void setCallback(Callback cb) {
        this.callback = cb;
    }
    
    protected
    Object doInBackground(Object[] args) {
        return sendReceipt(Arrays.copyOf(args, args.length, String[].class));
    }
    
    protected
    void onPostExecute(Object result) {
        deliverResult((JSONObject)result);
    }
}
