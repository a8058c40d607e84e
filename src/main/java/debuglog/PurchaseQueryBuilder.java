/*
 * Builds a URL query string for a purchase log from its fields, joining the pairs with "&". app,
 * object=purchase, auth_code, market_type=2 and phase are always present. item_id,
 * now_time_override, order_id, api_code, consume and callback_code appear only when non-empty, in
 * that fixed order. Values are appended exactly as passed, and a null required value appears as
 * the text "null".
 */
package debuglog;

import android.text.TextUtils;

public abstract class PurchaseQueryBuilder {

    final static String TAG = "PurchaseQueryBuilder";

    /**
     * Example: appId "a1", authCode "c9", phase "start" and all optional fields null give
     * "app=a1&object=purchase&auth_code=c9&market_type=2&phase=start". Any exception while
     * building is logged, and null is returned instead of a partial string.
     */
    public static String buildQuery(String appId, String authCode, String itemCode, String nowTimeOverride, String phase, String orderId, String apiCode, String consume, String callbackCode) {
        StringBuffer _queryString;
        try {
            _queryString = new StringBuffer();
            _queryString
                    .append("app")
                    .append("=")
                    .append(appId);
            appendSeparator(_queryString)
                    .append("object")
                    .append("=")
                    .append("purchase");
            appendSeparator(_queryString)
                    .append("auth_code")
                    .append("=")
                    .append(authCode);
            appendSeparator(_queryString)
                    .append("market_type")
                    .append("=")
                    .append("2");
            if (!TextUtils.isEmpty(itemCode)) {
                appendSeparator(_queryString)
                        .append("item_id")
                        .append("=")
                        .append(itemCode);
            }
            if (!TextUtils.isEmpty(nowTimeOverride)) {
                appendSeparator(_queryString)
                        .append("now_time_override")
                        .append('=')
                        .append(nowTimeOverride);
            }
            appendSeparator(_queryString)
                    .append("phase")
                    .append("=")
                    .append(phase);
            if (!TextUtils.isEmpty(orderId)) {
                appendSeparator(_queryString)
                        .append("order_id")
                        .append("=")
                        .append(orderId);
            }
            if (!TextUtils.isEmpty(apiCode)) {
                appendSeparator(_queryString)
                        .append("api_code")
                        .append("=")
                        .append(apiCode);
            }
            if (!TextUtils.isEmpty(consume)) {
                appendSeparator(_queryString)
                        .append("consume")
                        .append("=")
                        .append(consume);
            }
            if (!TextUtils.isEmpty(callbackCode)) {
                appendSeparator(_queryString)
                        .append("callback_code")
                        .append("=")
                        .append(callbackCode);
            }
        } catch (Exception e) {
            Logger.error(TAG, "LogMakeQuery Exception");
            return null;
        }
        return _queryString.toString();
    }

    /**
     * Writes the "&" that goes before a key and returns the same buffer, so the key and value can
     * be chained onto it. The first pair is written without it, so the result never starts with
     * "&".
     */
    static StringBuffer appendSeparator(StringBuffer queryString) {
        queryString.append("&");
        return queryString;
    }
}
