/*
 * Posts a receipt JSON string to a URL through ReceiptSenderTask, using the auth code, user id and
 * shop id given at construction. The server reply becomes one ReceiptCallback call with the
 * status, a success flag and optional data. Statuses 201, 430, 437 and 446 count as success, and
 * only 201 carries "data". The order id appears only in exception logs, and setOrderId can change
 * it between sends.
 */
package billing;

import android.content.Context;

import org.json.JSONObject;

import app.http.ReceiptSenderTask;
import debuglog.Logger;

/** Class to send a receipts. **/
public class ReceiptSender {
    static final String TAG = "ReceiptSender";

    private Context mContext;
    private String mAuthCode;
    private String mUserId;
    private String mShopId;
    private String mOrderId;

    /**
     * コンストラクタ
     */
    public ReceiptSender(final Context context, final String authCode, final String userId,
                         final String shopId, String orderId) {
        mContext = context;
        mAuthCode = authCode;
        mUserId = userId;
        mShopId = shopId;
        mOrderId = orderId;
    }

    /**
     * レシート送信のロジックの入り口
     *
     * @param url     URL
     * @param jsonStr パラメータ
     */
    public void sendReceipt(final ReceiptCallback callback,
                            final String url, final String jsonStr) {
        Logger.debug(TAG, "sendGMReceiptTaskStart url = " + url + " sendData = " + jsonStr);

        final ReceiptSenderTask task = new ReceiptSenderTask(mContext, mAuthCode, mUserId, mShopId);
        task.setCallback(new ReceiptSenderTask.Callback() {

            // 送信完了時コールバック
            @Override
            public void onResult(JSONObject json) {

                Logger.debug(TAG, "onSendFinished json = " + json);
                int resultCode = -1;
                boolean isReceiptCheckFinishOK = false;
                String receiptDataT = null;

                try {
                    // A null reply reaches the callback as status -1 and false.
                    if (json == null) {
                        throw new NullJsonException();
                    }
                    // ステータスコードを取得する
                    resultCode = Integer.parseInt(json.getString("status"));
                    Logger.debug(TAG, "sendGMSaveReceiptTaskStart status " + resultCode);
                    // Example: 201 with data gives (201, true, data), while 500 gives (500, false,
                    // null).
                    switch (resultCode) {
                        case 437:
                        case 446:
                        case 430:
                            isReceiptCheckFinishOK = true;
                            break;

                        case 201:
                            // ステータスが201の時はdataを取得する
                            receiptDataT = json.getString("data");
                            Logger.debug(TAG, "sendGMSaveReceiptTaskStart param " + receiptDataT);
                            isReceiptCheckFinishOK = true;
                            break;

                        default:
                            isReceiptCheckFinishOK = false;
                            break;
                    }
                    if (callback != null) {
                        callback.onReceiptAPIFinished(resultCode, isReceiptCheckFinishOK, receiptDataT);
                    }
                } catch (final NullJsonException e) {
                    Logger.error(TAG, "onSendFinished SgpNullSetJsonDataException");
                    if (callback != null) {
                        callback.onReceiptAPIFinished(resultCode, isReceiptCheckFinishOK, null);
                    }
                    Logger.logException(e, TAG,
                            String.format("SgpNullSetJsonDataException / orderId : %s / status: %d",
                                    mOrderId,
                                    resultCode));
                } catch (final Exception e) {
                    Logger.error(TAG, "onSendFinished Exception");
                    if (callback != null) {
                        callback.onReceiptAPIFinished(resultCode, isReceiptCheckFinishOK, null);
                    }
                    Logger.logException(e, TAG,
                            String.format("Exception / orderId : %s / status: %d / JSON: %s",
                                    mOrderId,
                                    resultCode,
                                    json.toString()));
                }
            }
        });
        task.execute(url, jsonStr);
    }

    /**
     * OrderId設定
     *
     * @param orderId OrderId
     */
    public void setOrderId(final String orderId) {
        // Changes only the order id written to exception logs for later replies.
        mOrderId = orderId;
    }

    /**
     * レシート送信Callback
     */
    public interface ReceiptCallback {
        /**
         * receiptData is non-null only for status 201.
         */
        void onReceiptAPIFinished(int resultCode, boolean isReceiptCheckFinishOK, String receiptData);
    }

    /**
     * Marks a null reply so it is logged apart from other failures.
     */
    private class NullJsonException extends Exception {
    }
}
