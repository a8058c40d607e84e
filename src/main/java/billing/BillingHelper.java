/*
 * Wraps the Play Billing client for one-time ("inapp") products. setup builds a client with this
 * object as its purchase listener and connects asynchronously. After that, product details are
 * queried from a JSON list of product ids and cached by id, and a purchase flow is launched from
 * those cached details. Purchase-flow results arrive through onPurchasesUpdated and reach the
 * PurchaseListener stored at launch as PurchaseData. Owned purchases can also be listed or
 * consumed. Operations first check isBillingReady and otherwise return early, and dispose ends the
 * connection and drops the activity and listener references.
 */
package billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.solrodex.sgp.SgpApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import billing2.SkuDetailsWrapper;
import debuglog.Logger;

/**
 * Registered as the client's purchase listener in startSetup, so every purchase-flow result comes
 * back through onPurchasesUpdated.
 */
public class BillingHelper implements PurchasesUpdatedListener {

    private static final String TAG = "BillingHelper";

    // The item type of the current purchase flow
    private String purchaseType;

    /**
     * Must be non-null at construction; used to build the client and to launch the billing flow,
     * and cleared by dispose.
     */
    private Activity activity;

    private SgpApplication application = null;

    /**
     * Set true only when a connection succeeds and reset by dispose; consumeItem checks it through
     * checkSetupDone.
     */
    private boolean setupDone = false;
    private boolean setupInProgress = false;
    /**
     * Once true, connection callbacks that arrive later return without changing any state.
     */
    private boolean disposed = false;

    private long lastTimestamp = 0;

    private HashMap skuDetailsCache = null;

    private ArrayList purchaseList = null;

    private HashMap purchaseCache = null;

    /**
     * Written only by the connection callbacks: true after a successful setup, false after a
     * disconnect; isBillingReady needs it together with the client's own ready state.
     */
    private boolean connected;
    private String packageName;
    private BillingClient billingClient;
    /**
     * Replaced on each launchPurchaseFlow, so asynchronous results in handlePurchaseResult go to
     * the listener of the latest launch.
     */
    private PurchaseListener purchaseListener;

    /**
     * Maps product id to SkuDetails and is replaced as a whole after each successful details
     * query; launchPurchaseFlow looks its product up here.
     */
    HashMap skuDetailsById = null;

    /**
     * Maps product id to SkuDetailsWrapper from the same query; it is the same map handed to the
     * SkuDetailsListener.
     */
    HashMap skuInfoById = null;

    /**
     * A null activity throws RuntimeException; the application is cast to SgpApplication and its
     * package name is kept for logging.
     */
    public BillingHelper(Activity activity) {

        if (activity == null) {
            throw new RuntimeException();
        } else {
            this.activity = activity;
        }
        application = (SgpApplication) activity.getApplication();
        packageName = application.getPackageName();
    }

    /**
     * disposedチェック メンバー変数が初期化されていないのに処理が行われているかチェックする
     */
    private void checkNotDisposed() {

        // Only logs; the caller goes on running after dispose.
        if (this.disposed) {
            Logger.error(TAG, "checkNotDisposed mDisposed == true ");

        }
    }

    private void checkSetupDone(String operation) {
        // Only logs and never throws, so the IllegalStateException catch in consumeItem is never
        // reached from here.
        if (!setupDone) {
            Logger.error(TAG, "Illegal state for operation (" + operation + "): IAB helper is not set up.");
        }
    }

    /**
     * False before setup (no client yet), and after a disconnect even if the client object still
     * exists.
     */
    private boolean isBillingReady() {
        boolean ret = false;
        if (this.billingClient == null) {
            ret = false;
        } else {
            ret = this.billingClient.isReady() && this.connected;
        }

        return ret;
    }

    /**
     * An already set-up helper reports code 333 to the listener; startSetup runs in either case.
     */
    public void setup(SetupListener listener) {

        this.checkNotDisposed();

        if (this.setupDone && listener != null) {
            listener.onSetupFailed(333, "IAB helper is already set up.");
        }

        startSetup(listener);
    }

    /**
     * Replaces any existing client with a new one that has pending purchases enabled for one-time
     * products; the outcome is delivered later to the listener.
     */
    public void startSetup(SetupListener listener) {
        // BillingClient を開始する処理
        billingClient = BillingClient.newBuilder(this.activity)
                .setListener(this) // コールバック設定
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (disposed) {
                    return;
                }
                // Response code 0 is the billing library's OK; any other code is passed to
                // onSetupFailed unchanged.
                if (billingResult.getResponseCode() != 0) {
                    if (listener != null) {
                        listener.onSetupFailed(billingResult.getResponseCode(), "Error checking for billing v3 support.");
                    }

                    setupInProgress = false;
                } else {
                    // The only place connected and setupDone become true, so isBillingReady can
                    // only turn true after this callback.
                    connected = true;
                    setupDone = true;
                    disposed = false;
                    if (listener != null) {
                        listener.onSetupFinished(0, "Setup successful.");
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Logger.debug(TAG, "Billing service disconnected.");
                // No reconnect is started here; isBillingReady stays false until setup runs again.
                connected = false;
            }
        });
    }

    /**
     * The listener gets null when billing is not ready or the query fails, and otherwise a list
     * that may be empty; the listener must be non-null.
     */
    public void getPurchases(PurchasesListener listener) {
        Logger.debug(TAG, "getPurchasesData");
        if (!isBillingReady()) {
            listener.getPurchasesData(null);
            return;
        }
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List purchases) {
                        if (result.getResponseCode() != 0) {
                            Logger.debug(TAG,
                                    String.format("getPurchasesData invalid response.BillingResult.ResponseCode:%d", result.getResponseCode()));
                            listener.getPurchasesData(null);
                            return;
                        }

                        ArrayList results = new ArrayList();
                        for (Purchase purchase : (List<Purchase>) purchases) {
                            if (isPurchaseInvalid(purchase)) {
                                continue;
                            }
                            results.add(new PurchaseData("inapp", purchase));
                        }
                        listener.getPurchasesData(results);
                    }
                });
    }

    /**
     * Purchase state 1 is PURCHASED, so pending purchases are dropped, as are purchases whose
     * order id is empty or whitespace only.
     */
    private boolean isPurchaseInvalid(Purchase purchase) {
        // 購入済みでない、またはデータが空のものは無効とする
        return (purchase.getPurchaseState() != 1) || purchase.getOrderId().isBlank();
    }

    // Google Play から商品情報を取得する
    public void getProductListFromGoogle(SkuDetailsListener listener, JSONObject ngpSkuDetailsJson) {
        Logger.debug(TAG, "getProductListFromGoogle");
        querySkuDetails(3, packageName, "inapp", listener, ngpSkuDetailsJson);
        Logger.debug(TAG, "getProductListFromGoogle mPackageName = " + packageName);
    }

    /**
     * Queries details for the productId of each element in the "entry" array of the JSON. When
     * billing is not ready it returns before the listener is called.
     */
    public void querySkuDetails(final int requestCode, final String packageName, final String itemType, final SkuDetailsListener listener, final JSONObject ngpSkuDetailsJson){

        List productLists = new ArrayList();

        if (!isBillingReady()) {
            return;
        }

        // A JSONException keeps the ids read so far; for example, if entry 2 lacks productId, only
        // entries 0 and 1 are queried.
        try {
            JSONArray itemEntries = ngpSkuDetailsJson.getJSONArray("entry");
            if (itemEntries != null) {

                // エントリー要素ごとにパース作業を繰り返す
                for (int i = 0; i < itemEntries.length(); i++) {
                    JSONObject itemEntry = itemEntries.getJSONObject(i);
                    String productId = itemEntry.getString("productId");
                    productLists.add(productId);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(productLists).setType("inapp");

        billingClient.querySkuDetailsAsync(
                builder.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List skuDetailsList) {

                        if(skuDetailsList == null) {
                            return;
                        }

                        Logger.debug(TAG,skuDetailsList.toString());

                        int code;
                        HashMap googSkuData = new HashMap();
                        HashMap googSkuDetailsData = new HashMap();

                        try {
                            code = billingResult.getResponseCode();
                            Logger.debug(TAG,"code = " + code);
                            // On success both maps are filled from the same list keyed by SKU; a
                            // repeated SKU keeps its last entry.
                            if (code == 0) {
                                SkuDetails sgSkuDetails;
                                SkuDetailsWrapper sdWrapper;

                                for (Object detailsData : skuDetailsList) {
                                    sgSkuDetails = (SkuDetails) detailsData;
                                    googSkuDetailsData.put(sgSkuDetails.getSku(), sgSkuDetails);
                                    sdWrapper = new SkuDetailsWrapper("inapp", sgSkuDetails);
                                    googSkuData.put(sgSkuDetails.getSku(), sdWrapper);
                                }
                                Logger.info(TAG, "googSkuData sizes = " + googSkuData.size());
                                // 取得結果を保持する
                                skuDetailsById = googSkuDetailsData;
                                skuInfoById = googSkuData;

                                listener.onGetSkuDetailsFinished("Successs", googSkuData);
                                return;
                            } else {
                                Logger.error(TAG, "code その他");
                                //失敗時
                                listener.onGetSkuDetailsError(code, "Failed");
                                return;
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Logger.debug(TAG, "getProductListFromGoogle Exception");
                            // Exceptions inside the try are reported to the listener as code
                            // -1000.
                            code = -1000;
                            listener.onGetSkuDetailsError(code, "Failed");
                        }

                    }
                });

    }

    /**
     * 課金開始
     */
    public void launchPurchaseFlow(PurchaseListener listener, final int requestCode,final String productId){

        Logger.debug(TAG,"inAppPurchase productId = " + productId + " requestCode = " + requestCode);
        if(!isBillingReady()){
            return;
        }

        this.purchaseType = "inapp";
        this.purchaseListener = listener;

        // skuDetailsById is null until a details query has succeeded, so querySkuDetails must have
        // completed first.
        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                .setSkuDetails(
                        (SkuDetails) this.skuDetailsById.get(productId)
                ).build();
        int responseCode = billingClient.launchBillingFlow(this.activity, purchaseParams).getResponseCode();
        Logger.debug(TAG,"inAppPurchase responseCode = " + responseCode);

        // Only the immediate launch result is checked here; the purchase outcome comes later
        // through onPurchasesUpdated.
        if (responseCode != 0) {
            Logger.error(TAG, "Unable to buy item, Error response: " + responseCode);
            if (this.purchaseListener != null) {
                this.purchaseListener.onPurchaseError(responseCode, "Unable to buy item, Error response");
            }
        }

    }

    /**
     * Called by the billing client for each purchase-flow result; it hands the work on to
     * handlePurchaseResult.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        handlePurchaseResult(billingResult, purchases);
    }

    /**
     * On OK, a null or empty list gives -1002, each invalid purchase gives 905, and each valid one
     * gives onPurchaseFinished with PurchaseData built from its original JSON and signature. On
     * any other response code, see the mapping below.
     */
    public void handlePurchaseResult (BillingResult billingResult, List purchases) {

        this.checkNotDisposed();

        if (billingResult.getResponseCode() == 0) {
            // 正常値でレシートデータの取得が出来た場合
            if(purchases == null || purchases.size() == 0) {
                Logger.error(TAG, "handleActivityResult data == null");
                if (purchaseListener != null) {
                    purchaseListener.onPurchaseError(-1002, "Null data in IAB result");
                    Logger.debug(TAG, "mPurchaseListener != null");
                }
                return;
            }

            for (Purchase purchase : (List<Purchase>) purchases) {
                PurchaseData purchaseData = null;
                if (isPurchaseInvalid(purchase)) {
                    // エラーにする
                    if (purchaseListener != null) {
                        purchaseListener.onPurchaseError(905, "Failed to parse purchase data.");
                    }
                    continue;
                }

                if (billingResult.getResponseCode() == 0) {
                    // 内部で json データを解析する挙動が発生するのでTry-Catchを使用してエラーをハンドリングする
                    try {
                        purchaseData = new PurchaseData(this.purchaseType,purchase.getOriginalJson(), purchase.getSignature(), purchase);
                        purchaseData.getSku();
                    } catch (JSONException e) {
                        Logger.error(TAG, "onPurchaseError Failed to parse purchase data JSONException.");
                        e.printStackTrace();
                        if (purchaseListener != null) {
                            purchaseListener.onPurchaseError(-1002, "Failed to parse purchase data.");
                        }

                    }

                    if (purchaseListener != null) {
                        purchaseListener.onPurchaseFinished(0, "Success", purchaseData);
                        Logger.debug(TAG, "onPurchaseFinished RESULT_OK");
                    }
                } else if (billingResult.getResponseCode() == 1) {
                    // これ、本来ここに来ることはない。
                    if (purchaseListener != null) {
                        purchaseListener.onPurchaseError(-1005, "User canceled.");
                    }
                } else {
                    if (purchaseListener != null) {
                        purchaseListener.onPurchaseError(-1006, "Unknown purchase response.");
                    }

                }
            }
        } else {

            if (purchaseListener != null) {
                // Response 1 is USER_CANCELED and maps to -1005; any other failure, for example 7,
                // maps to -1000.
                int errorCode = billingResult.getResponseCode() != 1 ? -1000 : -1005;
                purchaseListener.onPurchaseError(errorCode, "Null data in IAB result");
            }
        }
    }

    /**
     * 消費プロセス
     */
    public void consumeItem(final PurchaseData purchaseInfo,final ConsumeListener listener){
        Logger.debug(TAG,"consumeItem purchase = " + purchaseInfo.getSku());
        if(!isBillingReady()){
            return;
        }
        this.checkNotDisposed();
        try{
            this.checkSetupDone("consume");
        }catch(IllegalStateException e){
            Logger.error(TAG,"consumeItem IllegalStateException");
            return;
        }
        if(!purchaseInfo.itemType.equals("inapp")){
            Logger.error(TAG,"consumeItem IabException "
                    + "Items of type '" + purchaseInfo.itemType + "' can't be consumed.");
            return;
        }
        final String token = purchaseInfo.getToken();
        final String sku = purchaseInfo.getSku();
        // A missing token or SKU is only logged; the request goes on, using the token of the
        // wrapped Purchase.
        if(token == null || token.equals("") || sku == null || sku.equals("")){
            Logger.error(TAG,"consumeItem is missing token = " + token + " sku = " + sku
                    + " ");
        }

        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseInfo.getPurchase().getPurchaseToken()).build();
        ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == 0) {
                // Handle the success of the consume operation.
                    Logger.debug(TAG, "Successfully consumed sku: " + sku);
                    listener.onItemConsumeListenerSucceeded();
                } else {
                    Logger.debug(TAG, String.format("Failure consumed sku:%s, ResponseCode:%d.", sku, billingResult.getResponseCode()));
                    listener.onItemConsumeListenerFailure();
                }
            }
        };

        // The outcome arrives later in the listener above, with the SKU captured for logging.
        billingClient.consumeAsync(consumeParams, consumeResponseListener);
    }

    /**
     * The connection ends only when billing is ready, and the finally block clears the references
     * even if endConnection throws. Because disposed stays true, a later setup never finishes: the
     * connection callback returns early.
     */
    public void dispose() {
        this.setupDone = false;

        try {
            if (this.isBillingReady() && this.billingClient != null) {
                this.billingClient.endConnection();
            }
        } catch (Exception e) {
            Logger.debug(TAG, "dispose Exception");
        } finally {
            this.disposed = true;
            this.application = null;
            this.purchaseListener = null;
            this.activity = null;
        }
    }

    /**
     * Success gets a map of product id to wrapper; failure gets the billing response code or
     * -1000.
     */
    public interface SkuDetailsListener {
    public void onGetSkuDetailsFinished(String result ,HashMap<String, SkuDetailsWrapper> skuInfo);
        void onGetSkuDetailsError(int code, String result);
    }

    /**
     * Error codes passed here are the launch response code, -1002, 905, -1005 or -1000.
     */
    public interface PurchaseListener {
        public void onPurchaseFinished(int responseCode, String message, PurchaseData purchaseData);

        public void onPurchaseError(int errorCode, String errorMessage);
    }

    /**
     * IAB Helper setup will complete asynchronously. If your app needs to do
     * something once setup is complete, pass an implementation of this
     * interface to BillingHelper.setup.
     */
    public interface SetupListener {

        /**
         * Called when setup is complete.
         *@param result The result of the setup process.
         */
        public void onSetupFinished(int result, String message);


        /**
         * Receives 333 for a repeated setup, or the client's response code.
         */
        public void onSetupFailed(int errorCode, String errorMessage);
    }

    /**
     * The callbacks carry no arguments, so the caller must remember which purchase it consumed.
     */
    public interface ConsumeListener{
        public void onItemConsumeListenerSucceeded();
        public void onItemConsumeListenerFailure();
    }

    /**
     * null means billing was not ready or the query failed, while an empty list means no valid
     * purchases.
     */
    public interface PurchasesListener {
        public void getPurchasesData(ArrayList<PurchaseData> results);
    }
}
