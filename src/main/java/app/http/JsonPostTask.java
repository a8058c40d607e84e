/*
 * Sends an HTTP POST on a background thread and hands the response body, parsed as a JSON object,
 * to a listener on the main thread. doInBackground converts the execute arguments to strings for
 * fetchJson, and onPostExecute passes its result to deliverResult. The result carries a "status"
 * key set from the response code, or 0 when the request throws, unless a successful body fails to
 * parse, in which case it is null. The listener is read only when the task finishes, so
 * setListener must be called before then.
 */
package app.http;

import android.os.AsyncTask;

import debuglog.Logger;

import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonPostTask extends AsyncTask {

    static final String TAG             = "JsonPostTask";
    private String      userAgent       = null;
    private JsonPostListener mListener  = null;
    
    public interface JsonPostListener {
        
        void onPostJsonFinished(JSONObject j);
    }
    
    public JsonPostTask(String agent) {
        super();
        this.userAgent  = agent;

    }

    /**
     * Expects at least one string: [0] is the URL and is read before the try, so an empty argument
     * list throws out of this method; [1] is an optional request body, written before the response
     * code is read.
     */
    protected JSONObject fetchJson(String... StrParam) {
        JSONObject jo           = null;
        HttpURLConnection con   = HttpUtils.openConnection(StrParam[0]);
        
        con = HttpUtils.configureConnection(con, "POST", this.userAgent);
        
        try {
            
            String POST_Data = (StrParam.length > 1) ? StrParam[1] : null;
            if ( POST_Data != null ) {

                /* Passes data (if any) to the given URL. */
                Logger.info(TAG, "POST_Data = " + POST_Data);
                PrintStream ps = new PrintStream(con.getOutputStream());
                ps.print(POST_Data);
                ps.close();
            }
            
            /* Connects to the given URL, using the method and parameters 
            specified by the URLConnection object. */
            
            final int status = con.getResponseCode();
            Logger.warning(TAG, "connection status = " + status);
            
            // Only 200, 201 and 202 read the body; any other code yields an object holding just
            // that status.
            switch ( status ) {
                case HttpURLConnection.HTTP_OK :
                case HttpURLConnection.HTTP_ACCEPTED :
                case HttpURLConnection.HTTP_CREATED:
                    
                    InputStream in = con.getInputStream();
                    String data = HttpUtils.readStream(in);
                    String filterData = null;
                    try {
                        
                        // Newlines are removed before parsing and a blank body becomes an empty
                        // object, so {"a":1} plus a newline with code 200 yields
                        // {"a":1,"status":200}; a "status" key sent in the body is overwritten.
                        filterData = data.replaceAll("\n", "");
                        if ( 0 == filterData.trim().length() ) {
                            
                            jo = new JSONObject();
                        
                        } else {
                        
                            jo = new JSONObject(filterData);
                        }
                        
                        jo.put("status", status);

                    }  catch ( Exception e ) {

                        // A body that is not valid JSON leaves jo null, so the listener receives
                        // null rather than a status.
                        Logger.error(TAG, e.getMessage());
                    } finally {
                        
                        if ( null != in ) {
                            
                            in.close();
                        }
                    }
                    
                    break;
                    
                default:
                    Logger.debug(TAG, "default status = " + status);
                    jo = new JSONObject();
                    jo.put("status", status);
                
                    break;
            }

            
        } catch (Exception e) {
            
            // Any exception from the request or its streams, including one thrown while closing
            // the input stream, replaces the result with an object whose status is 0.
            jo = new JSONObject();
            try {
                
                jo.put("status", 0);
                
            } catch ( JSONException je ) {
                
                Logger.error(TAG, je.getMessage());
            }
            
        } finally {
            if ( null != con ) {
                con.disconnect();
            }
        }

        return jo;
    }
   
    protected void deliverResult(JSONObject j) {

        // toString(4) pretty-prints with a four-space indent for the log only; the listener is
        // still called when the result is null.
        if ( null != j ) {
            try {

                Logger.info(TAG, "onPostExecute = " + j.toString(4));
            } catch ( JSONException e ) {

                e.printStackTrace();
            }
        }
        
        if ( null != mListener ) {
            
            mListener.onPostJsonFinished(j);
        }
    }
    
    public void setListener(JsonPostListener listener) {
        
        mListener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // Arrays.copyOf with String[].class throws ArrayStoreException if any execute argument is
        // not a String.
        return fetchJson(Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((JSONObject) result);
    }
}
