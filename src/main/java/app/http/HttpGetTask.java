/*
 * Performs a single HTTP GET off the main thread and hands a JSONObject to a callback on the UI
 * thread. doInBackground converts the execute arguments to strings and calls fetch. fetch opens
 * and configures the connection through HttpUtils, reads the body for 200 or 201 responses, and
 * packs the outcome under "status" and, when there is a body, "entry". onPostExecute then passes
 * that object to deliverResult. The callback must be set before the task finishes, or the result
 * is dropped.
 */
package app.http;

import android.os.AsyncTask;

import debuglog.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * httpGet
 */
public class HttpGetTask extends AsyncTask {
    static final String TAG = "HttpGetTask";

    private Callback callback = null;
    private String userAgent = null;

    public interface Callback {
        void onResult(JSONObject json_result);
    }

    public HttpGetTask(String ua) {
        super();
        userAgent = ua;
    }

    /**
     * Only urls[0] is used, and an empty argument array throws ArrayIndexOutOfBoundsException.
     * Status 0 marks a failed connection or read, so an unreachable host gives {"status":0}.
     */
    protected JSONObject fetch(String... urls) {
        JSONObject result = null;
        Logger.debug(TAG, "doInBackground");
        // A failed open or configure yields a null connection, reported like a network failure.
        HttpURLConnection connection = HttpUtils.configureConnection(HttpUtils.openConnection(urls[0]), "GET", userAgent);
            try {
                if (connection == null) {
                    throw new IOException("no connection for " + urls[0]);
                }
                int status = connection.getResponseCode();
                Logger.debug(TAG, "connection status = " + status);
                if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED) {
                    InputStream in = connection.getInputStream();
                    String entry = HttpUtils.readStream(in);
                    try {
                        // 余計な改行文字を削除
                        entry = entry.replaceAll("\n", "");
                        // A blank body yields only the status, e.g. {"status":201}; otherwise the
                        // text is stored under "entry".
                        if (entry.trim().length() == 0) {
                            result = new JSONObject();
                        } else {
                            result = new JSONObject();
                            result.put("entry", entry);
                        }
                        result.put("status", status);
                    }
                    catch (Exception e) {
                        Logger.error(TAG, e.getMessage());
                    }
                    finally {
                        // An IOException from close reaches the outer handler, which replaces the
                        // result with status 0.
                        if (in != null) {
                            in.close();
                            Logger.debug(TAG, "inputStream.close");
                        }
                    }
                } else {
                    // Any other code, such as 404, is reported as {"status":404} without reading
                    // the body.
                    Logger.debug(TAG, "default status = " + status);
                    result = new JSONObject();
                    result.put("status", status);
                }
            }
            catch (IOException e) {
                try {
                    result = new JSONObject();
                    result.put("status", 0);
                } catch (JSONException e1) {
                    Logger.error(TAG, e1.getMessage());
                }
            }
            catch (JSONException e) {
                Logger.error(TAG, e.getMessage());
            }
            finally {
                if (connection != null) {
                    connection.disconnect();
                    Logger.debug(TAG, "connection.disconnect");
                }
            }

        return result;
    }

    protected void deliverResult(JSONObject json_result)
    {
        Logger.debug(TAG, "onPostExecute");
        if (this.callback != null) {
            this.callback.onResult(json_result);
        }
    }

    public void setCallback(Callback cb)
    {
        this.callback = cb;
    }

    /**
     * Every argument must be a String, or the typed copy throws ArrayStoreException.
     */
    protected Object doInBackground(Object... urls) {
        return this.fetch(Arrays.copyOf(urls, urls.length, String[].class));
    }
    protected void onPostExecute(Object result) {
        this.deliverResult((JSONObject) result);
    }
}
