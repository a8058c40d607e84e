/*
 * Posts an optional body to a URL on a background thread and turns a response shaped like a JSON
 * array of strings into a string array for a listener. doInBackground converts the execute
 * arguments for fetchUrls, and onPostExecute forwards its result through deliverUrls. The listener
 * receives null when the response code is not 200 or an IOException occurs.
 */
package app.http;

import android.os.AsyncTask;

import debuglog.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.util.Arrays;

public class UrlListTask extends AsyncTask {

    static final String     TAG                 = "UrlListTask";
    private String          userAgent           = null;
    private UrlListListener mListener           = null;
    
    public interface UrlListListener {
        
        void onPostJsonFinished(String[] urls);
    }
    
    public UrlListTask(String agent) {
        super();
        userAgent  = agent;
    }

    /**
     * Argument [0] is the URL and is read before the try, so at least one string is required; [1],
     * when present, is written as the request body. Only IOException is caught, so other
     * exceptions leave this method.
     */
    protected String[] fetchUrls(String... StrParam) {
        
        HttpURLConnection con   = HttpUtils.openConnection(StrParam[0]);
        String[] urls              = null;
        
        Logger.warning(TAG, "doInBackground url = " + StrParam[0]);
        con = HttpUtils.configureConnection(con, "POST", this.userAgent);
        
        try {
            if ( null == con ) {
                throw new IOException("no connection for " + StrParam[0]);
            }
            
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
            
            // Only 200 produces URLs; every other code leaves urls null.
            switch ( status ) {
                case HttpURLConnection.HTTP_OK :
                    
                    InputStream in = con.getInputStream();
                    String data = HttpUtils.readStream(in);
                    Logger.warning(TAG, "connection success data = " + data);

                    /* Strips the JSON array syntax and splits the list into URLs. */
                    String filterData   = data.replaceAll("\\[", "")
                                               .replaceAll("\\]", "")
                                               .replaceAll("\"", "");
                    
                    // With limit 0 trailing empty strings are dropped, but an empty list such as
                    // [] still yields one empty string.
                    urls = filterData.split(",", 0);
                    int i       = 0;
                    int iLen    = urls.length;
                    
                    for ( i = 0; i < iLen; ++i ) {
                        
                        Logger.warning(TAG, "connection success urls = " + urls[i]);
                    }

                    break;
                    
                default:
                    Logger.debug(TAG, "default status = " + status);
                    break;
            }

            
        } catch (IOException e) {
            
            // A failed request yields null.
            
        } finally {
            if ( null != con ) {
                con.disconnect();
            }
        }

        return urls;
    }
   
    protected void deliverUrls(String[] urls) {

        if ( null != mListener ) {
            
            mListener.onPostJsonFinished(urls);
        }
    }
    
    public void setListener(UrlListListener listener) {
        
        mListener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // Arrays.copyOf with String[].class throws ArrayStoreException if any execute argument is
        // not a String.
        return fetchUrls(Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverUrls((String[]) result);
    }
}
