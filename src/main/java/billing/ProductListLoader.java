/*
 * Starts an HTTP request for the product list through ProductQueryTask and parses a JSON reply
 * into a map from product id to PurchaseInfo. requestProductList builds the URL from the
 * PAYMENT_URL resource and sends APPID and the user agent; the listener receives the result.
 * parseProductList accepts only status 200. Any other status, and any JSON error, releases the
 * loader's state, including the context that requestProductList needs.
 */
package billing;

import android.content.Context;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.common.SgpResource;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.http.ProductQueryTask;
import billing2.PurchaseInfo;
import debuglog.Logger;

// 商品リスト取得クラス
public class ProductListLoader {
    static final String TAG = "ProductListLoader";
    private ArrayList productIds = null;
    private HashMap productMap = null;
    private Context context = null;

    // コンストラクタ
    public ProductListLoader(Context context) {
        if (context != null) {
            this.context = context;
        }
    }

    private void release() {
        Logger.debug(TAG, "destroy");
        context = null;
        productIds = null;
        productMap = null;
    }

    /**
     * Returns -1 when "status" is missing; the value must be a JSON integer to pass the Integer
     * cast.
     */
    private int parseStatus(JSONObject obj) {
        int result_code = -1;
        try {
            result_code = (Integer) obj.get("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result_code;
    }

    /**
     * Any status other than 200 releases the loader's state; the message is not used.
     */
    private void handleError(int status, String errMessage) {

        if (status != 200) {
            release();
        }
    }

    /**
     * Each call starts with fresh collections. Status 200 returns the filled map. Any other
     * status, a null obj (status -1) or a JSONException calls release, which sets productMap to
     * null, so the method then returns null.
     */
    public HashMap parseProductList(JSONObject obj) {
        Logger.info(TAG, "conversionAllPfData");
        int result_code = -1;
        productMap = new HashMap();
        productIds = new ArrayList();

        try {
            if (obj != null) {
                result_code = parseStatus(obj);
            }

            Logger.info(TAG, "conversionAllPfData status = " + result_code);

            if (result_code == 200) {
                // Status 200 without "entry" returns an empty map.
                if (obj.has("entry")) {
                    JSONArray entryArray = (JSONArray) obj.get("entry");

                    // エントリー要素ごとにパース作業を繰り返す
                    if (entryArray != null) {
                        for (int i = 0; i < entryArray.length(); i++) {
                            JSONObject entryObject = entryArray.getJSONObject(i);

                            PurchaseInfo itemData = new PurchaseInfo();

                            if (entryObject.has("productId")) {
                                itemData.sku = entryObject.getString("productId");
                            }

                            // プロダクトIdがあるものにすること

                            if (itemData.sku != null) {
                                if (entryObject.has("price")) {
                                    itemData.price = Integer.parseInt(entryObject.getString("price"));
                                }
                                if (entryObject.has("coin")) {
                                    itemData.coin = Integer.parseInt(entryObject.getString("coin"));
                                }

                                if (entryObject.has("status")) {
                                    itemData.status = Integer.parseInt(entryObject.getString("status"));
                                }

                                productMap.put(itemData.sku, itemData);
                                productIds.add(itemData.sku);
                            }
                        }
                    }
                }
            } else if (result_code == 404) {
                handleError(404, "404 error");
            } else {
                handleError(result_code, null);
            }
        } catch (JSONException e) {
            Logger.error(TAG, "JSONException" + e.getMessage());
            handleError(-1, null);
        }
        return productMap;
    }

    /**
     * Asynchronous; the result goes to the listener. "get" is appended to PAYMENT_URL with no
     * separator, so the resource must end with whatever separator it needs.
     */
    public void requestProductList(final ProductQueryTask.ProductQueryListener listener) {
        String userAgent = SgpUtility.getUserAgent(context);

        SgpResource sgpRes = new SgpResource(context);
        String appId = sgpRes.getResourceString("APPID");

        // 遷移先URLを求める
        String baseUrl = sgpRes.getResourceString("PAYMENT_URL");
        String productListUrl = baseUrl + "get";

        // 商品リスト取得実行
        final ProductQueryTask task = new ProductQueryTask(productListUrl, appId, userAgent);
        task.setListener(listener);
        task.execute();
    }

}
