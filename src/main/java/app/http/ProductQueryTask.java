/*
 * Posts a fixed product query for one app id to a URL given at construction and reports the
 * filtered result to a listener. fetchProduct runs on the background thread through
 * doInBackground; it sends the JSON built by createParam and keeps only the response entries whose
 * own status is 0. onPostExecute passes the result to deliverResult, which reads its status with
 * getStatusCode so the listener gets both a code and the object. The request is built from the url
 * and appId fields, not from the execute arguments.
 */
package app.http;

import android.os.AsyncTask;

import debuglog.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductQueryTask extends AsyncTask {
    static final String TAG		                = "d";
    private String		url		                = null;
    private String		userAgent	            = null;
    private String      appId                   = null;
    private ProductQueryListener mListener		= null;
    
    public interface ProductQueryListener {
        
        void onPfProductGetFinished(int status , JSONObject j);
    }
    
    public ProductQueryTask(String url , String appId, String userAgent) {
        super();
        this.userAgent  	= userAgent;
        this.url 			= url;
        this.appId          = appId;
    }

    /**
     * Builds the request body as an object with appId set to the given id, key set to productid
     * and marketType set to the string 2; a JSONException yields null instead of a string.
     */
    private String createParam(String appId) {
        
        JSONObject json = new JSONObject();  
        try {
            json.put("appId", appId);
            json.put("key", "productid");
            json.put("marketType", "2");
        } catch (JSONException e) {
            
            Logger.debug(TAG, "createParam JSONException");
            e.printStackTrace();
            json = null;
        }
        
        return null != json ? json.toString() : null;
    }
    
    /**
     * Returns the object's integer "status", or -1 when the object is null or has no integer
     * status, so a body that fails to parse and an IOException both reach the listener as -1.
     */
    private int getStatusCode(JSONObject json) {

        int sc = -1;
        if ( null != json ) {
            try {
                sc = json.getInt("status");
            } catch ( JSONException e ) {
                Logger.error(TAG, "getSatusCode");
            }
        }
        
        return sc;
    }
    
    protected JSONObject fetchProduct(String... StrParam) {
        JSONObject json = null;

        final String param = createParam(appId);

        HttpURLConnection con = HttpUtils.openConnection(this.url);
        Logger.info(TAG, "connection mUrl = " + url + " mUserAgent = " + this.userAgent);
        con = HttpUtils.configureConnection(con, "POST", this.userAgent);

        try {
            // A null connection is turned into an IOException so it takes the same path as a
            // network failure and yields status -1.
            if ( null == con ) {
                throw new IOException("no connection for " + this.url);
            }

            /* Passes the request parameters to the given URL. */
            PrintStream ps = new PrintStream(con.getOutputStream());
            ps.print(param);
            ps.close();

            /* Connects to the given URL, using the method and parameters 
            specified by the URLConnection object. */

            int status = con.getResponseCode();
            Logger.debug(TAG, "connection status = " + status);

            // Any code but 200 returns an object holding only that status; the finally block still
            // disconnects on this early return.
            if ( HttpURLConnection.HTTP_OK != status ) {

                json    = new JSONObject();
                json.put("status", status);
                return json;
            }

            InputStream in = con.getInputStream();
            String data = HttpUtils.readStream(in);
            try {
                String filterData = data.replaceAll("\n", "");
                if ( 0 == filterData.trim().length() ) {
                    
                    json = new JSONObject();
                
                } else {
                    
                    // Expects an object with an "entry" array: for entries with statuses 0, 3 and
                    // 0 the result is {"entry":[first, third],"status":200}. Only the filtered
                    // array is kept, and any other top-level keys in the response are dropped.
                    JSONObject      parsed      = new JSONObject(filterData);
                    
                    /* Keeps only the entries whose status is 0. */
                    JSONArray       jaFilter    = new JSONArray();
                    JSONArray       ja          = parsed.getJSONArray("entry");
                    JSONObject      jo          = null;
                    int             iLen        = ja.length();
                    int             i;
                    
                    for ( i = 0; i < iLen; ++i ) {
                        
                        jo = ja.getJSONObject(i);
                        if ( 0 == jo.getInt("status") ) {
                            
                            jaFilter.put(jo);
                        }
                    }
                    json = new JSONObject();
                    json.put("entry", jaFilter);
                }
                json.put("status", status);
                
                in.close();

            }  catch ( Exception e ) {

                // Invalid JSON, a missing "entry" array or an entry without an integer status
                // lands here and leaves json null, so the listener receives -1 and null.
                Logger.error(TAG, e.getMessage());
            }

        } catch (IOException e) {

            json = new JSONObject();
            Logger.error(TAG, "IOException = " + e.getMessage());
            try {
                json.put("status", -1);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        } catch (JSONException e) {
            Logger.error(TAG, "JSONException = " + e.getMessage());
            e.printStackTrace();
        } finally {
            if ( null != con ) {
                con.disconnect();
            }
        }

        return json;
    }
   
    protected void deliverResult(JSONObject j) {
        
        final int               sc  = getStatusCode(j);
        
        if ( mListener != null ) {
            mListener.onPfProductGetFinished(sc , j);
        }
    }
    
    @Override
    protected Object doInBackground(Object... params) {
        return fetchProduct(Arrays.copyOf(params, params.length, String[].class));
    }
    
    public void setListener(ProductQueryListener listener) {
        mListener = listener;
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((JSONObject) result);
    }
}
