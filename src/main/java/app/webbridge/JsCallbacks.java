/*
 * Builds JavaScript call strings that hand native results back to page callback functions. String
 * arguments go through JSONObject.quote, which makes each one a valid double-quoted JS string
 * literal. String.valueOf turns a null argument into the text null before it is quoted. The
 * purchase-list builder instead escapes the JSON into a single-quoted literal.
 */
package app.webbridge;

import org.json.JSONObject;

public abstract class JsCallbacks {
    public static String purchaseCallbackScript(String response, int responseCode, String purchaseInfo) {
        // The response code is passed as a string. For example, "ok" and 0 give "ok","0".
        String args = JSONObject.quote(String.valueOf(response)) + ",\"" + responseCode + "\"";
        args = args + ", " + JSONObject.quote(String.valueOf(purchaseInfo));
        // With purchaseInfo "{}" the result is execPurchaseCb("ok","0", "{}");.
        args = String.format("$solmare.nativeUtils.execPurchaseCb(%s);", args);
        return args;
    }

    public static String tapjoyCallbackScript(String tapjoyUDID) {
        String script = JSONObject.quote(String.valueOf(tapjoyUDID));
        script = String.format("$solmare.nativeUtils.execTapjoyCb(%s);", script);
        return script;
    }

    public static String fanCallbackScript(String placement, boolean success) {
        String script;
        // On success the callback gets 'show', otherwise an empty string.
        if(success) {
            script = "show";
        }
        else {
            script = "";
        }

        // The placement is double-quoted and the status single-quoted.
        script = "$solmare.nativeUtils.callFanCb(" + JSONObject.quote(String.valueOf(placement)) + ",\'" + script + "\')";
        return script;
    }

    public static String purchaseListCallbackScript(JSONObject purchases) {
        String script = "";
        if(purchases != null) {
            // Brackets become spaces, and backslashes and single quotes are escaped so the JSON
            // fits in a single-quoted JavaScript string.
            String response = purchases.toString().replaceAll("\\[", " ").replaceAll("\\]", " ").replace("\\", "\\\\").replaceAll("\'", "\\\\\'");
            // For example, {"a":[1]} becomes {"a": 1 } inside single quotes.
            script = String.format("$solmare.nativeUtils.getPurchaseListCb(\'%s\')", response);
        }
        else {
            // A null list passes an empty string: getPurchaseListCb('').
            script = "$solmare.nativeUtils.getPurchaseListCb(\'" + script + "\')";
        }

        return script;
    }
}
