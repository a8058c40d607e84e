/*
 * Sends one purchase log request off the main thread. doInBackground opens the log URL with the
 * query attached, and onPostExecute logs the HTTP status on the main thread. As an AsyncTask, each
 * instance can be executed only once.
 */
package debuglog;

import android.os.AsyncTask;

import app.http.HttpUtils;

import java.net.HttpURLConnection;

public class PurchaseLogTask extends AsyncTask<String, Void, Integer> {

    final static String TAG = "PurchaseLogTask";

    final String logUrl = "https://log.publisher.example/app/purchase_action.php";

    /**
     * Only the first query is used, appended after "?". The result is the response code, or -1
     * when no query is given, the connection cannot be opened, or reading the code throws. An
     * opened connection is always disconnected in the finally block.
     */
    protected Integer sendLog(String... logQueries) {
        Integer _status = -1;
        if (logQueries != null && logQueries.length > 0) {
            String LOG_API = logUrl + "?" + logQueries[0];
            Logger.warning(TAG, "LOG_API = " + LOG_API);
            HttpURLConnection connection = HttpUtils.openConnection(LOG_API);
            if (connection != null) {
                try {
                    _status = connection.getResponseCode();
                    Logger.warning(TAG, "LOG_STATUS connection status = " + _status);
                } catch (Exception e) {
                    Logger.error(TAG, "Exception");
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            } else {
                Logger.error(TAG, "connection null");
            }
        }
        return _status;
    }


    protected void logResponseStatus(Integer status) {
        Logger.debug(TAG, "onPostExecute status = " + status);
    }

    @Override
    protected Integer doInBackground(String... logQueries) {
        return sendLog(logQueries);
    }

    @Override
    protected void onPostExecute(Integer status) {
        logResponseStatus(status);
    }
}
