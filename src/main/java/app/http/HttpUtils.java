/*
 * Static helpers for building HTTP requests with HttpURLConnection. openConnection creates the
 * connection, and configureConnection sets the method, the X-SOL-UA header and the input/output
 * flags. buildQuery encodes parameters as a form body, and readStream turns a response body into
 * one string. openConnection and configureConnection both return null on failure, so callers can
 * chain them and test once, as HttpGetTask does.
 */
package app.http;

import android.content.Context;

import com.solrodex.sgp.SgpUtility;

import debuglog.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * httpリクエストを送るユーティリティクラス
 */
public abstract class HttpUtils {
    final static String TAG = "HttpUtils";

    /**
     * ストリームから文字列に変換
     * @param in InputStream
     * @return body
     */
    public static String readStream(InputStream in) throws IOException
    {
        // The reader uses the platform default charset, and readLine drops line terminators, so
        // "a\nb" comes back as "ab". Closing the reader also closes the given stream.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        StringBuilder builder = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        reader.close();
        return builder.toString();
    }

    /**
     * コネクション生成
     * @param url URL
     * @return HttpURLConnection
     */
    public static HttpURLConnection openConnection(String url)
    {
        HttpURLConnection connection = null;
        try {
            URL requestUrl = new URL(url);
            // Both branches return the same object; the https test is case-sensitive. A malformed
            // URL or a failure to open gives null.
            if (url.startsWith("https")) {
                connection = (HttpsURLConnection) requestUrl.openConnection();
            } else {
                connection = (HttpURLConnection) requestUrl.openConnection();
            }
        } catch (IOException e) {
            return null;
        }
        return connection;
    }

    /**
     * リクエストヘッダーを設定
     * @return Map
     */
    public static Map createHeaders(Context context)
    {
        Map headers = new HashMap();
        headers.put("X-SOL-UA", SgpUtility.getUserAgent(context));
        return headers;
    }

    /**
     * クエリ生成
     * @param params HashMap
     * @return クエリ
     */
    public static String buildQuery(HashMap params)
    {
        StringBuilder postData = new StringBuilder();
        try {
            // HashMap order is unspecified, so the order of parameters in the result can vary
            // between runs.
            Set set = params.keySet();
            Iterator i = set.iterator();

            boolean first = true;
            while(i.hasNext()) {
                // charsetはUTF-8固定
                String key = (String) i.next();
                if (first) {
                    first = false;
                } else {
                    postData.append("&");
                }
                postData.append(URLEncoder.encode(key, "UTF-8"));
                // A null value emits the key alone: {a:"x y", b:null} yields a=x+y and b joined by
                // &. Keys and values must be Strings, or a ClassCastException follows.
                if (params.get(key) != null) {
                    postData.append("=");
                    postData.append(URLEncoder.encode((String) params.get(key), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG, "makeQuery UnsupportedEncodingException");
        }

        return postData.toString();
    }

    /**
     * コネクション設定
     * @param connection URLConnection
     * @param method メソッド
     * @param userAgent userAgent
     * @return http設定
     */
    public static HttpURLConnection configureConnection(HttpURLConnection connection, String method, String userAgent)
    {
        // Null input gives null, so a failed openConnection passes straight through.
        if (connection == null || method == null) {
            Logger.debug(TAG, "setConnection return null");
            return null;
        }

        try {
            if (userAgent != null) {
                connection.setRequestProperty("X-SOL-UA", userAgent);
            }
            connection.setRequestMethod(method);
            connection.setDoInput(true);
            // Output stays off for GET, which HttpURLConnection would otherwise send as POST.
            connection.setDoOutput(!"GET".equals(method));
        }
        catch (ProtocolException e) {
            connection.disconnect();
            connection = null;
        }
        return connection;
    }
}
