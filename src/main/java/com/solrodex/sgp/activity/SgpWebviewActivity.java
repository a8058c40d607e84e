/*
 * Hosts a WebView page that drives in-app billing, ads and a heartbeat watchdog by calling into
 * this activity, and answers the page by running JavaScript built by JsCallbacks. onCreate
 * restores the device user, loads the intent URL and starts billing setup. The product list path
 * fetches the platform list and then store details, keeps the SKUs both share, sends them to the
 * page and caches them in webSendJson, whose prices the purchase path reads later. A purchase runs
 * the store flow, sends the receipt, may consume the item and logs each step through sendLogTask
 * before at most one result script goes back to the page. The page must keep calling heartBeat: a
 * one-second timer counts down on the UI thread, and when it runs out a reload dialog is offered.
 */
package com.solrodex.sgp.activity;

import billing.BillingHelper;
import billing.ProductListLoader;
import billing.PurchaseData;
import billing.PurchaseDataBuilder;
import billing.ReceiptSender;

import billing2.PurchaseInfo;
import billing2.SkuDetailsWrapper;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.device.ViewCleaner;
import app.http.ProductQueryTask;
import app.webbridge.JsCallbacks;

import com.solrodex.sgp.DeviceUserInfo;
import com.solrodex.sgp.ResourceIdsLayout;
import com.solrodex.sgp.ResourceIdsMain;
import com.solrodex.sgp.ResourceIdsString;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.web.SgpWebView;

import debuglog.Logger;

import dialog.DialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView画面Activity
 */
public class SgpWebviewActivity extends SgpBaseActivity {

    static final String TAG = SgpWebviewActivity.class.getSimpleName();
    private static final int PER_REQUEST_CODE_WEB = 3;
    BillingHelper mPurchaseHelper;
    /**
     * Passed with every launchPurchaseFlow call; onActivityResult here only logs whatever request
     * code comes back.
     */
    private static final int REQUEST_CODE = 2;
    /**
     * Static, so every instance of this activity shares it. It is armed by toExecPurchaseCallBack
     * and cleared by the first execPurchaseCallBack that posts a script, so at most one result
     * reaches the page per purchase request.
     */
    private static boolean purchaseCallBackSemaphore = false;
    /**
     * Current WebView. execPurchaseCallBack, webClean and toTopActivity reassign it from their
     * view argument, and most script and sound paths skip their work while it is null.
     */
    SgpWebView mWebView = null;
    /**
     * Kept after loading so both reload dialogs can load the same URL again.
     */
    private String mUrl = null; // WebViewで開くURL
    /**
     * Last non-null product list sent to the page, read as webSendJson[productId].price during a
     * purchase and reused by recoveryReceipt so it can skip a new fetch.
     */
    JSONObject webSendJson = null;
    /**
     * Created with the activity on the UI thread, so ticks posted to it may update views and show
     * dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Fires MyTimer once per HEARTBEAT_PERIOD. reloadTimer replaces it each time, because a
     * cancelled Timer cannot be scheduled again.
     */
    private Timer mytimer = null;

    /**
     * Ticks since the last reset. reloadTimer starts it at -1, so the immediate first tick brings
     * it to 0.
     */
    private int mHeartBeatCount = 0;
    /**
     * Countdown length in ticks, set by the last reloadTimer call.
     */
    private int mHeartBeatTimer = 0;

    private TextView mCurrentHeartBeatView = null;
    private TextView mTimerLengthView = null;

    /**
     * Ticks since the last reloadTimer. Once it passes 3, the heartbeat length text is cleared.
     */
    private int debugCount = 0;

    /**
     * Milliseconds between ticks, so each tick is one second.
     */
    public static final long HEARTBEAT_PERIOD = 1000;
    public static final int HEARTBEAT_DEFAULT_TIMEOUT = 20;

    /**
     * Dialog from either reload method. It stays set until closeReloadDialog runs, and the tick
     * skips the countdown while it is non-null.
     */
    private AlertDialog mReloadDialog = null;
    /**
     * Checked by both dialog methods, so only one reload dialog is built at a time.
     */
    private boolean isShowReloadDialog = false;
    /**
     * Ticks left before timeout, recomputed on each tick as mHeartBeatTimer minus mHeartBeatCount;
     * webClean resets it to the default.
     */
    private int CurrentHeartBeatCount = HEARTBEAT_DEFAULT_TIMEOUT;
    private boolean isExit = false;
    /**
     * Set by toTopActivity and cleared in onCreate. While it is set, onStop leaves WebView timers
     * running.
     */
    private boolean toTopFlg = false;

    /**
     * Host label, built only once and only for non-release VM runs.
     */
    private TextView mVMHostView = null;

    /**
     * view setting
     */
    public TextView mWebLoadDebugView = null;
    /**
     * Rebuilt on each debugViewSetting call. setLoadText writes the load view, and clearDebugView
     * empties both.
     */
    public TextView mWebScriptDebugView = null;

    private static void PurchaseCallBackSemaphore() {
        // Flips the flag instead of setting it. toExecPurchaseCallBack sets it to true, and the
        // first execPurchaseCallBack that sees true sets it back to false.
        purchaseCallBackSemaphore = !purchaseCallBackSemaphore;
    }

    /**
     * WebView Layout設定
     */
    private void settingWebView(String url) {
        Logger.debug(TAG, "settingWebView");

        // Needs setContentView to have run first, because the WebView is looked up in the
        // activity's layout.
        mWebView = (SgpWebView) findViewById(ResourceIdsMain.webView);

        // WebView取得に失敗したとき
        if (mWebView == null) {
            // 終了
            doExit();
            // Returns right after doExit, so mUrl is not stored and nothing is loaded.
            return;
        }
        mWebView.setVerticalScrollbarOverlay(true); // 縦スクロールバーを内側に食い込ませる
        mWebView.attach(this);
        // A zero-alpha color makes the WebView background fully transparent, so the layout behind
        // shows wherever the page draws nothing.
        mWebView.setBackgroundColor(Color.parseColor("#00000000"));

        // 初期Sound処理
        mWebView.gameSettings.setSound(mWebView.gameSettings.getSound());

        mUrl = url;

        // Loading starts here. The page's heartBeat calls then drive the countdown that onResume
        // first starts through continueWeb.
        mWebView.loadUrlWithExtraHeaders(mUrl);
    }

    /**
     * デバッグログ用view設定
     */
    private void debugViewSetting(boolean isVm, String url) {
        // Runs only for non-release resources (see onCreate). It adds overlay text views to the
        // root layout, stacked by top margin: heartbeat text at 0, timer length at 50, host at
        // 100, load text at 200 and script text at 500.
        Logger.debug(TAG, "debugViewSetting isVm " + isVm + " url " + url);
        if (mCurrentHeartBeatView == null) {
            mCurrentHeartBeatView = new TextView(this);
            mCurrentHeartBeatView.setTextColor(Color.WHITE);
        }
        mCurrentHeartBeatView.setText("");
        RelativeLayout relative = (RelativeLayout) findViewById(ResourceIdsMain.rootLayout);
        relative.addView(mCurrentHeartBeatView);

        if (mTimerLengthView == null) {
            mTimerLengthView = new TextView(this);
            mTimerLengthView.setTextColor(Color.RED);
        }
        RelativeLayout.LayoutParams timerLengthlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        timerLengthlp.setMargins(0, 50, 0, 0);
        timerLengthlp.addRule(RelativeLayout.ALIGN_BOTTOM);
        relative.addView(mTimerLengthView, timerLengthlp);
        mTimerLengthView.setText("");

        // VMの時のみホスト名を表示
        if (mVMHostView == null && isVm) {

            final RelativeLayout.LayoutParams vm_lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            String tmpHost = "";

            if (url.contains("hotfixes")) {
                tmpHost = "hotfixes";
            } else {
                tmpHost = url.substring(8, url.indexOf("."));
            }

            mVMHostView = new TextView(this);
            mVMHostView.setTextColor(Color.RED);
            vm_lp.setMargins(0, 100, 0, 0);
            relative.addView(mVMHostView, vm_lp);
            mVMHostView.setText(tmpHost);
            mVMHostView.setTextSize(14);
            mVMHostView.invalidate();
        }

        // The old load and script views go to ViewCleaner before new ones replace them, so each
        // call builds these two views afresh instead of reusing them.
        if (mWebLoadDebugView != null) {
            ViewCleaner.cleanTextView(mWebLoadDebugView);
            Logger.debug(TAG, "debugViewSetting cleanTextView");
        }

        mWebLoadDebugView = new TextView(this);
        RelativeLayout.LayoutParams mWebLoadTextlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        mWebLoadDebugView.setBackgroundColor(Color.WHITE);
        mWebLoadDebugView.setTextColor(Color.RED);
        mWebLoadTextlp.setMargins(0, 200, 0, 0);
        relative.addView(mWebLoadDebugView, mWebLoadTextlp);
        mWebLoadDebugView.setTextSize(10);
        mWebLoadDebugView.invalidate();

        if (mWebScriptDebugView != null) {
            ViewCleaner.cleanTextView(mWebScriptDebugView);
            Logger.debug(TAG, "mWebScriptDebugView cleanTextView");
        }

        mWebScriptDebugView = new TextView(this);
        RelativeLayout.LayoutParams mWebScriptTextlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        mWebScriptTextlp.setMargins(0, 500, 0, 0);

        relative.addView(mWebScriptDebugView, mWebScriptTextlp);
        mWebScriptDebugView.setBackgroundColor(Color.WHITE);
        mWebScriptDebugView.setTextColor(Color.BLUE);
        mWebScriptDebugView.setTextSize(10);
        mWebScriptDebugView.invalidate();
    }

    /**
     * 購入可能アイテム一覧をWeb側のコールバックへ渡す
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void execGetPurchaseListCb(SgpWebView view, JSONObject json) {
        Logger.debug(TAG, "execGetPurchaseListCb start");

        // A failed fetch (null) keeps the prices of the last list for later purchases.
        if (json != null) {
            webSendJson = json;
        }
        // With no view nothing can be sent, so the user is offered a reload dialog instead. The
        // cache update above has already happened by this point.
        if (view == null) {
            showReloadDialog();
            Logger.error(TAG, "execGetPurchaseListCb webView is null showReloadDialog");
            return;
        }

        final WebView webView = view;
        // The script is built even when json is null, so a failed fetch still answers the page
        // callback.
        final String finalScript = JsCallbacks.purchaseListCallbackScript(json);
        Logger.info(TAG, "execGetPurchaseListCb script = " + finalScript);

        // post runs the script on the WebView's thread, so billing and network callbacks can reach
        // the page through this method.
        webView.post(new Runnable() {
            public void run() {
                webView.evaluateJavascript(finalScript, null);
            }
        });
    }


    /**
     * Converts a raw billing or receipt status with callbackReturnStatus, for example 201 to 100
     * or 447 to 905, and sends it to the page with the product id and transaction text. The view
     * argument replaces mWebView even when null; with no view nothing is sent and sound stays
     * paused. Only the first call after toExecPurchaseCallBack armed the static flag posts its
     * script. Later calls, until the next purchase request, only resume sound.
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    final void execPurchaseCallBack(SgpWebView view, String id, int status, String txId) {
        Logger.debug(TAG, "execPurchaseCallBack productId = " + id + " status = " + status + " param = " + txId);
        final String finalScript;
        // Runs before the null check, so nowPurchase is cleared even when nothing is sent.
        int responseStatus = callbackReturnStatus(status);
        mWebView = view;
        if (view != null) {
            finalScript = JsCallbacks.purchaseCallbackScript(id, responseStatus, txId);
            Logger.info(TAG, "sendScript = " + finalScript);
            if (purchaseCallBackSemaphore) {
                PurchaseCallBackSemaphore();
                final WebView webView = view;

                webView.post(new Runnable() {
                    public void run() {
                        webView.evaluateJavascript(finalScript, null);
                    }
                });
            }
            resumeSound();
        }
    }

    /**
     * Runs the script from tapjoyCallbackScript directly on mWebView without post, unlike the
     * purchase callbacks, so it must be called on the WebView's thread. Sound resumes even when
     * there is no view.
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void execTapjoyCb(String eventResult) {
        final String script = JsCallbacks.tapjoyCallbackScript(eventResult);

        Logger.debug(TAG, "execTapjoyCb param = " + eventResult + " script = " + script);
        if (mWebView != null) {
            mWebView.evaluateJavascript(script, null);
        }
        resumeSound();
    }

    /**
     * Tells the page whether an ad placement was shown. It does nothing without a WebView and,
     * like execTapjoyCb, evaluates directly without post.
     */
    public void sendWebAudienceCB(String placementID, boolean isShow) {
        Logger.info(TAG, "sendWebAudienceCB placementID:isShow = " + placementID + ":" + isShow);
        if (mWebView == null) {
            return;
        }

        final String script = JsCallbacks.fanCallbackScript(placementID, isShow);

        Logger.error(TAG, "FB webAudienceCallBack placementID:isShow = " + placementID + ":" + isShow);
        mWebView.evaluateJavascript(script, null);

        Logger.info(TAG, "evaluateJavascript " + (char) 9733 + " script = " + script);
    }


    /**
     * Returns the value of a now_time_override query parameter from the WebView's current URL, or
     * an empty string for release resources or when the parameter is absent. The URL is split at
     * every ? and &, and the text after the 18 characters of now_time_override= is taken. For a
     * URL ending ?a=1&now_time_override=X, the pieces are the base, a=1 and now_time_override=X,
     * which gives X. Needs mRes and mWebView set, as onCreate does.
     */
    private String getTimeOverride() {
        String nowTime = "";
        if (!mRes.isRelease()) {
            String url = mWebView.getUrl();
            if (!TextUtils.isEmpty(url) && url.contains("now_time_override")) {
                for (String param : url.split("[?&]")) {
                    if (param.startsWith("now_time_override=")) {
                        nowTime = param.substring(18);
                        break;
                    }
                }
            }
        }
        return nowTime;
    }

    /**
     * Entry point for a purchase request from the page. A null product id is answered at once with
     * -1005, which the page receives as 200, and a missing billing helper is answered with 900.
     * Otherwise sound pauses, step 101 is logged and the store flow starts. Each outcome below
     * ends in execPurchaseCallBack and a sendLogTask step code, and all of them reuse the time
     * override read once here.
     */
    public void toExecPurchaseCallBack(final String productId) {
        // Armed before any branch, so whichever path answers first can post its script.
        purchaseCallBackSemaphore = true;

        if (productId == null) {
            execPurchaseCallBack(mWebView, null, -1005, null);
        } else {

            paramSetting();
            if (mPurchaseHelper != null) {
                pauseSound();

                // Cleared again by the first callbackReturnStatus call in whichever branch
                // answers.
                nowPurchase = true;
                Logger.debug(TAG, "mPurchaseHelper.inAppPurchase");

                final String timeOverride = getTimeOverride();
                sendLogTask(mSendName, mAuthCode, productId, timeOverride, "101", null, null, null, null);
                mPurchaseHelper.launchPurchaseFlow(new BillingHelper.PurchaseListener() {
                    public void onPurchaseFinished(int status, String msg, final PurchaseData purchase) {
                        Logger.debug(TAG, "onPurchaseFinished status = " + status + " msg = " + msg);
                        if (purchase != null) {
                            Logger.debug(TAG, "null != purchase");
                            // The price defaults to 0 and is read from
                            // webSendJson[productId].price. A missing entry throws JSONException,
                            // which is printed and keeps the default, so a purchase made before
                            // any product list was cached is sent with price 0.
                            String price = "0";
                            if (null != webSendJson) {
                                try {
                                    JSONObject jObj = webSendJson.getJSONObject(productId);
                                    price = jObj.getString("price");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // priceを付加した送信データを作成
                            String senderData = PurchaseDataBuilder.makeData(purchase, price);

                            // Neither the receipt call nor consumption happens on this path.
                            if (null == senderData) {
                                Logger.error(TAG, "null == senderData");
                                execPurchaseCallBack(mWebView, productId, 900, null);
                                sendLogTask(mSendName, mAuthCode, productId, timeOverride, "514", purchase.getOrderId(), null, null, "900");
                            } else {
                                sendLogTask(mSendName, mAuthCode, productId, timeOverride, "201", purchase.getOrderId(), null, null, null);
                                // ReceiptSender sends senderData with createPurchaseAPI(). Its
                                // callback returns a status, whether to consume, and a parameter
                                // for the page.
                                ReceiptSender sender = new ReceiptSender(mActivity, mAuthCode, mTermId, timeOverride, purchase.getOrderId());
                                sender.sendReceipt(new ReceiptSender.ReceiptCallback() {
                                    @Override
                                    public void onReceiptAPIFinished(final int status, final boolean toConsume, final String param) {
                                        Logger.debug(TAG, "onReceiptSendFinished status " + status + " toConsume = " + toConsume + " param = " + param);
                                        sendLogTask(mSendName, mAuthCode, productId, timeOverride, "301", purchase.getOrderId(), String.valueOf(status), null, null);
                                        // Consumption follows whenever the receipt callback asks
                                        // for it, whatever the status. Status 201 only selects
                                        // step 401 over 411 here and, after consuming, selects the
                                        // ad tracking and step 501 over 516.
                                        if (toConsume) {
                                            if (status == 201) {
                                                sendLogTask(mSendName, mAuthCode, productId, timeOverride, "401", purchase.getOrderId(), String.valueOf(status), null, null);
                                            } else {
                                                sendLogTask(mSendName, mAuthCode, productId, timeOverride, "411", purchase.getOrderId(), String.valueOf(status), null, null);

                                            }
                                            mPurchaseHelper.consumeItem(purchase, new BillingHelper.ConsumeListener() {
                                                @Override
                                                public void onItemConsumeListenerSucceeded() {
                                                    if (status == 201) {
                                                        PurchaseInfo skuRecord = null;
                                                        // The tracked price comes from the platform records
                                                        // parsed in getPurchaseListCallBack or
                                                        // recoveryReceipt. A SKU absent from them is tracked
                                                        // with price 0.
                                                        if (mPfSkuRecordHash != null && 0 < mPfSkuRecordHash.size()) {
                                                            skuRecord = mPfSkuRecordHash.get(purchase.getSku());
                                                        }
                                                        if (skuRecord == null) {
                                                            skuRecord = new PurchaseInfo();
                                                            skuRecord.sku = purchase.getSku();
                                                            skuRecord.price = 0;
                                                        }
                                                        if (mApplication.getAdManager() != null) {
                                                            Logger.debug(TAG, "購入結果をAdManagerに通知 skuRecord.sku = " + skuRecord.sku + " skuRecord.price " + skuRecord.price);
                                                            mApplication.getAdManager().trackPurchase(mActivity, mApplication.getAuthCode(),
                                                                    skuRecord.sku, skuRecord.price);
                                                        }
                                                    }

                                                    // The page gets the receipt status and param whether
                                                    // or not the status is 201.
                                                    execPurchaseCallBack(mWebView, purchase.getSku(), status, param);
                                                    if (status == 201) {
                                                        sendLogTask(mSendName, mAuthCode, productId, timeOverride, "501", purchase.getOrderId(), String.valueOf(status), null, String.valueOf(callbackReturnStatus(status)));
                                                    } else {
                                                        sendLogTask(mSendName, mAuthCode, productId, timeOverride, "516", purchase.getOrderId(), String.valueOf(status), null, String.valueOf(callbackReturnStatus(status)));
                                                    }
                                                }

                                                @Override
                                                public void onItemConsumeListenerFailure() {
                                                    // When consumption fails, the page still gets the
                                                    // receipt result, but no step code is logged.
                                                    execPurchaseCallBack(mWebView, purchase.getSku(), status, param);
                                                }
                                            });
                                        } else {
                                            // 消費しなくていいもの、また、エラーあり
                                            Logger.info(TAG, "productId = " + productId + " status = " + status);
                                            // Nothing is consumed here. The page gets the
                                            // requested product id rather than the purchase SKU,
                                            // and no transaction param.
                                            execPurchaseCallBack(mWebView, productId, status, null);
                                            sendLogTask(mSendName, mAuthCode, productId, timeOverride, "515", purchase.getOrderId(), String.valueOf(status), null, String.valueOf(callbackReturnStatus(status)));
                                        }
                                    }
                                }, createPurchaseAPI(), senderData);
                            }

                        } else {
                            Logger.debug(TAG, "purchase is null");
                            execPurchaseCallBack(mWebView, productId, 900, null);
                            sendLogTask(mSendName, mAuthCode, productId, timeOverride, "513", null, String.valueOf(status), null, String.valueOf(callbackReturnStatus(status)));
                        }
                    } // PurchaseFinished

                    @Override
                    public void onPurchaseError(int status, String t) {
                        Logger.debug(TAG, "onPurchaseError status = " + status + " msg = " + t);
                        // -1005 and 905 are passed on to the page, converted to 200 and 905, with
                        // step 502. Any status other than these and 7 is sent as 900.
                        if (status == -1005) {
                            execPurchaseCallBack(mWebView, productId, status, null);
                            sendLogTask(mSendName, mAuthCode, productId, timeOverride, "502", null, null, null, String.valueOf(callbackReturnStatus(status)));
                        } else if (status == 905) {
                            execPurchaseCallBack(mWebView, productId, status, null);
                            sendLogTask(mSendName, mAuthCode, productId, timeOverride, "502", null, null, null, String.valueOf(callbackReturnStatus(status)));

                        } else if (status == 7) {
                            // 購買済みエラーの場合リカバリー処理を行う
                            Logger.info(TAG, "アイテム所持");
                            // Recovery runs only when purchases exist and a product list is
                            // cached. Either way, the page then gets -1005 (converted to 200) and
                            // step 511 is logged.
                            mPurchaseHelper.getPurchases(new BillingHelper.PurchasesListener() {

                                public void getPurchasesData(ArrayList<PurchaseData> mPurchaseList) {
                                    if (mPurchaseList != null && mPurchaseList.size() > 0) {
                                        if (webSendJson != null) {
                                            makeRecovery(mPurchaseHelper, mPurchaseList, webSendJson);
                                            Logger.info(TAG, "makeRecovery");
                                        }
                                    }
                                    execPurchaseCallBack(mWebView, productId, -1005, null);
                                    sendLogTask(mSendName, mAuthCode, productId, timeOverride, "511", null, null, null, String.valueOf(callbackReturnStatus(status)));
                                }
                            });
                        } else {
                            execPurchaseCallBack(mWebView, productId, 900, null);
                            sendLogTask(mSendName, mAuthCode, productId, timeOverride, "512", null, null, null, String.valueOf(callbackReturnStatus(status)));
                        }

                    }
                }, REQUEST_CODE, productId);
            } else execPurchaseCallBack(mWebView, productId, 900, null);
        }
    }

    /**
     * Maps a raw status to the code sent to the page: 200 and 201 give 100, 447 and 905 give 905,
     * 437 gives 904, 446 and 430 give 902, 500 and 999 give 903, -1005 gives 200, and anything
     * else gives 900. Every call also clears nowPurchase, including calls made only to build a log
     * string.
     */
    public int callbackReturnStatus(int status) {
        int responseStatus = 200;
        Logger.info(TAG, "callbackReturnStatus  status = " + status);
        switch (status) {
            case 200:
            case 201:
                responseStatus = 100;
                break;
            case 447:
                responseStatus = 905;
                break;
            case 437:
                responseStatus = 904;
                break;
            case 446:
                responseStatus = 902;
                break;
            case 430:
                responseStatus = 902;
                break;
            case 905:
                responseStatus = 905;
                break;
            case 500:
                responseStatus = 903;
                break;
            case -1005:
                responseStatus = 200;
                break;
            case 999:
                responseStatus = 903;
                break;
            default:
                responseStatus = 900;
                break;
        }
        Logger.debug(TAG, "callbackReturnStatus status " + status + " responceStatus = " + responseStatus);
        nowPurchase = false;
        return responseStatus;
    }

    /**
     * オファーウォール表示
     */
    public void showOfferWall(String param) {
        Logger.debug(TAG, "showOfferWall = " + param);

        //サウンド停止
        pauseSound();
        // While this flag is set, onResume skips restarting the heartbeat and onStart resumes the
        // WebView instead of sound. endAds clears it.
        isAdsShow = true;
        mApplication.getAdManager().showOfferWall(param);
    }

    /**
     * BILLING復旧
     */

    public void recoveryBilling() {
        // Public entry to googleRecovery, which hands any purchases still held by the store to
        // recoveryReceipt.
        Logger.debug(TAG, "recoveryBilling");
        googleRecovery();
    }

    /**
     * 課金ヘルパーの初期化
     */
    private void setUpPurchaseHelper() {
        // The field is set before setup completes and stays set even if setup fails, so later null
        // checks only show that setup was started. A failure shows a short toast; success is only
        // logged.
        Logger.debug(TAG, "setUpPurchaseHelper");
        mPurchaseHelper = new BillingHelper(this);

        mPurchaseHelper.setup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFailed(int status, String msg) {
                Logger.debug(TAG, "onSetupFailed status " + status + " meg " + msg);
                Toast.makeText(mActivity, "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSetupFinished(int status, String msg) {
                Logger.debug(TAG, "onIabSetupFinished status " + status + " meg " + msg);
            }
        });
    }

    /**
     * 未保存のGoogle情報を復旧する
     */
    private void googleRecovery() {
        // With no helper, one is created and the purchase query waits for setup to finish; if
        // setup fails, nothing is queried. With a helper, the query runs at once. In both cases a
        // non-empty list goes to recoveryReceipt, and an empty or null list is ignored.
        Logger.debug(TAG, "googleRecovery");
        if (null == mPurchaseHelper) {
            mPurchaseHelper = new BillingHelper(this);

            mPurchaseHelper.setup(new BillingHelper.SetupListener() {
                public void onSetupFinished(int status, String msg) {
                    Logger.debug(TAG, "onIabSetupFinished status " + status + " meg " + msg);
                    mPurchaseHelper.getPurchases(new BillingHelper.PurchasesListener() {

                        public void getPurchasesData(ArrayList<PurchaseData> mPurchaseList) {
                            if (mPurchaseList != null && mPurchaseList.size() > 0) {
                                Logger.info(TAG, "Google未保存データ存在  レシート保存後リカバー");
                                recoveryReceipt(mPurchaseList);
                            }
                        }
                    });
                }

                @Override
                public void onSetupFailed(final int status, String msg) {
                    Logger.debug(TAG, "onSetupFailed status = " + status);
                }
            });
        } else {
            mPurchaseHelper.getPurchases(new BillingHelper.PurchasesListener() {

                public void getPurchasesData(ArrayList<PurchaseData> mPurchaseList) {
                    if (mPurchaseList != null && mPurchaseList.size() > 0) {
                        Logger.info(TAG, "Google未保存データ存在  レシート再送信");
                        recoveryReceipt(mPurchaseList);
                    }
                }
            });
        }
    }

    /**
     * GoogleIABからリスト取得
     */
    public void getPurchaseListCallBack(final SgpWebView view) {
        // Answers the page's product list request in two steps: the platform list from
        // ProductListLoader, then store details through googleDataJson. A missing helper, a
        // non-200 platform status or a details error each ends in execGetPurchaseListCb with null.
        Logger.info(TAG, "getPurchaseListCallBack start");

        if (mPurchaseHelper == null) {
            Logger.debug(TAG, "getPurchaseListCallBack null is mPurchaseHelper");
            execGetPurchaseListCb(view, null);
            return;
        }

        // Created once and shared with recoveryReceipt.
        if (mPfmanager == null) {
            //プロダクトリストから取得
            mPfmanager = new ProductListLoader(SgpWebviewActivity.this);
        }

        mPfmanager.requestProductList(new ProductQueryTask.ProductQueryListener() {
            @Override
            public void onPfProductGetFinished(int status, JSONObject jsonInfo) {
                if (status != 200) {
                    Logger.debug(TAG, "onPfProductGetFinished eroor");
                    execGetPurchaseListCb(view, null);
                    Logger.debug(TAG, "to execGetPurchaseListCb");
                } else {
                    // The parsed platform records are kept in mPfSkuRecordHash for price lookup
                    // when a purchase is tracked.
                    mPfSkuRecordHash = mPfmanager.parseProductList(jsonInfo);
                    BillingHelper.SkuDetailsListener listener = new BillingHelper.SkuDetailsListener() {
                        @Override
                        public void onGetSkuDetailsFinished(String msg, HashMap<String, SkuDetailsWrapper> skus) {
                            // Only SKUs known to both sides reach the page. Store details for a, b
                            // and c with platform records for b, c and d give b and c.
                            HashMap<String, SkuDetailsWrapper> intersect = new HashMap<String, SkuDetailsWrapper>();
                            for (String key : skus.keySet()) {
                                if (mPfSkuRecordHash.containsKey(key)) {
                                    intersect.put(key, skus.get(key));
                                }
                            }
                            JSONObject json = createCallBackList(intersect, null);
                            Logger.info(TAG, "to execGetPurchaseListCb");
                            execGetPurchaseListCb(view, json);

                        }

                        // On this error the page gets the same empty answer as when the platform
                        // list fails.
                        public void onGetSkuDetailsError(int status, String msg) {
                            Logger.debug(TAG, "onGetSkuDetailsError. status : " + status);
                            execGetPurchaseListCb(view, null);
                        }
                    };

                    // googleDataJson receives the helper, this listener and the platform JSON. The
                    // list itself is sent from the listener.
                    googleDataJson(mPurchaseHelper, listener, jsonInfo);
                }
            }
        });

    }


    /**
     * リカバー処理
     */
    private void recoveryReceipt(final ArrayList<PurchaseData> mPurchaseList) {
        // makeRecovery needs the product list, so a cached webSendJson is used directly; otherwise
        // the list is fetched as in getPurchaseListCallBack, cached and then used. Unlike that
        // path, nothing is sent to the page here. A failed fetch or a details error only logs, and
        // the purchases are left unhandled.
        Logger.debug(TAG, "recoveryReceipt");
        if (webSendJson == null) {
            if (mPfmanager == null) {
                mPfmanager = new ProductListLoader(SgpWebviewActivity.this);
            }
            mPfmanager.requestProductList(new ProductQueryTask.ProductQueryListener() {
                @Override
                public void onPfProductGetFinished(int status, JSONObject jsonInfo) {
                    Logger.debug(TAG, "onPfProductGetFinished status = " + status);

                    if (status != 200) {
                        Logger.debug(TAG, "onPfProductGetFinished eroor");
                    } else {
                        mPfSkuRecordHash = mPfmanager.parseProductList(jsonInfo);
                        BillingHelper.SkuDetailsListener listener = new BillingHelper.SkuDetailsListener() {
                            @Override
                            public void onGetSkuDetailsFinished(String msg, HashMap<String, SkuDetailsWrapper> skus) {
                                Logger.debug(TAG, "onGetSkuDetailsFinished. msg : " + msg);
                                HashMap<String, SkuDetailsWrapper> intersect = new HashMap<String, SkuDetailsWrapper>();
                                for (String key : skus.keySet()) {
                                    if (mPfSkuRecordHash.containsKey(key)) {
                                        intersect.put(key, skus.get(key));

                                    }
                                }
                                JSONObject json = createCallBackList(intersect, null);
                                // A null list leaves the cache empty and skips recovery.
                                if (null != json) {
                                    webSendJson = json;
                                    makeRecovery(mPurchaseHelper, mPurchaseList, webSendJson);
                                }
                            }

                            public void onGetSkuDetailsError(int status, String msg) {
                                Logger.debug(TAG, "onGetSkuDetailsError. status : " + status);
                            }
                        };
                        googleDataJson(mPurchaseHelper, listener, jsonInfo);
                    }
                }
            });

        } else {
            Logger.info(TAG, "Google未保存データ存在");
            makeRecovery(mPurchaseHelper, mPurchaseList, webSendJson);

        }
    }


    /**
     * Runs on the Timer's own thread once per second and starts a short thread whose only job is
     * to post the tick to handler.
     */
    private class MyTimer extends TimerTask {
        public void run() {
            new MyThread().start();
        }
    }

    /**
     * Posts the tick body to the UI thread, where the heartbeat views and dialogs may be touched.
     */
    private class MyThread extends Thread {
        public void run() {
            handler.post(new Runnable() {
                @SuppressLint("SetTextI18n")
                public void run() {
                    mHeartBeatCount++;
                    debugCount++;

                    // While a reload dialog is up, each tick skips the countdown, and closes the
                    // dialog once Retry has been chosen.
                    if (null != mReloadDialog) {
                        if (!isShowReloadDialog) {
                            Logger.info(TAG, "MyThread closeReloadDialog");
                            closeReloadDialog();
                        }
                    } else {

                        // With the default of 20, reloadTimer sets the count to -1. The first tick
                        // makes it 0 at once, so this value is 20. The twenty-second tick, 21
                        // seconds later, makes it -1 and triggers the timeout below.
                        CurrentHeartBeatCount = mHeartBeatTimer - mHeartBeatCount;

                        // isMenuShowheartCounter chooses between showing the countdown and
                        // blanking both texts.
                        if (SgpBaseActivity.isMenuShowheartCounter) {
                            if (null != mCurrentHeartBeatView) {
                                mCurrentHeartBeatView.setText("CurrentHeartBeatCount = " + CurrentHeartBeatCount + " TimerLength = " + mHeartBeatTimer);
                                mCurrentHeartBeatView.invalidate();
                            }
                            Logger.info(TAG, "reloadTimer mHeartBeatCount = " + mHeartBeatCount);

                            // debugCount counts from the last reloadTimer. The length text written
                            // by heartBeat therefore survives three ticks and is cleared on the
                            // fourth, three seconds after the heartbeat.
                            if (debugCount > 3) {
                                if (null != mTimerLengthView) {
                                    mTimerLengthView.setText("");
                                    mTimerLengthView.invalidate();
                                }
                            }
                        } else {
                            //非表示モード
                            if (null != mCurrentHeartBeatView) {
                                mCurrentHeartBeatView.setText("");
                                mCurrentHeartBeatView.invalidate();
                            }
                            if (null != mTimerLengthView) {
                                mTimerLengthView.setText("");
                                mTimerLengthView.invalidate();
                            }
                        }

                        if (CurrentHeartBeatCount < 0) {
                            Logger.info(TAG, "MyThread CurrentHeartBeatCount = " + CurrentHeartBeatCount);
                            // The dialog needs a WebView to reload into, so with none the
                            // countdown simply stops.
                            if (null != mWebView) {
                                Logger.debug(TAG, "null != mWebView showSelectReloadDialog");
                                showSelectReloadDialog();
                            } else {
                                Logger.debug(TAG, "null == mWebView not showSelectReloadDialog");
                            }
                            // Cancel the current running timer
                            mytimer.cancel();
                            // The timer stays cancelled until reloadTimer runs again, through
                            // heartBeat, continueWeb or the dialog's non-positive choice.
                            debugCount = 0;
                            mHeartBeatCount = 0;
                        }
                    }
                }
            });
        }
    }

    /**
     * WebViewKeyDownEvent
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Every path returns super.dispatchKeyEvent. ENABLE_WEB_BACK, read from resources on each
        // back-key release, and canGoBack only decide whether the closing log line is written.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            boolean enableWebBack = (new SgpResource(this).getBooleanValue("ENABLE_WEB_BACK"));
            if (enableWebBack) {
                Logger.debug(TAG, "EnableWebBack() true");
                if (mWebView != null) {
                    boolean isCanBack = mWebView.canGoBack();
                    if (isCanBack) {
                        return super.dispatchKeyEvent(event);
                    }
                }
            }
        }

        Logger.debug(TAG, "super.dispatchKeyEvent(e)");
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void doExit() {
        // Exits requested from this class, a missing WebView or the reload dialog's cancel, get
        // exitApp's full cleanup.
        exitApp();
    }

    /**
     * WebView Sound Setting
     */
    public void pauseSound() {
        // Both sound methods do nothing until the WebView and its gameSettings exist.
        if (null != mWebView) {
            if (null != mWebView.gameSettings) {
                Logger.debug(TAG, "pauseSound");
                mWebView.gameSettings.pauseSound();
            }
        }
    }

    public void resumeSound() {
        if (null != mWebView) {
            if (null != mWebView.gameSettings) {
                Logger.warning(TAG, "resumeSound");
                mWebView.gameSettings.resumeSound();
            }
        }
    }

    /**
     * WebViewLifeCycle
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys read here match those written in onSaveInstanceState, so a recreated activity
        // rebuilds the device user before anything below reads it.
        if (null != savedInstanceState) {
            String androidId = savedInstanceState.getString("DUK_ANDROIDID");
            String appId = savedInstanceState.getString("DUK_APPID");
            String termId = savedInstanceState.getString("DUK_TERMID");
            String authCode = savedInstanceState.getString("DUK_AUTHCODE");
            String googleId = savedInstanceState.getString("DUK_GOOGLEID");
            String facebookId = savedInstanceState.getString("DUK_FACEBOOKID");
            int status = savedInstanceState.getInt("DUK_STATUS");

            try {
                DeviceUserInfo deviceUserInfo = new DeviceUserInfo(androidId, appId, termId, authCode, googleId, facebookId, status);
                mApplication.setDeviceUser(deviceUserInfo);
            } catch (Exception e) {
                // If building the user fails, getDeviceUser() here may still hold the previous
                // value or null. exitApp ends the app, and onCreate goes no further.
                Logger.logException(e, TAG, "onCreate saveInstanceState Failure: " + e.getMessage() + " / " + mApplication.getDeviceUser());
                exitApp();
                return;
            }
            Logger.recordError(TAG, "onCreate saveInstanceState Success: " + mApplication.getDeviceUser().toString());
        }

        // The layout must be set before settingWebView and debugViewSetting look up their views in
        // it.
        setContentView(ResourceIdsLayout.webviewActivity);

        paramSetting();

        Intent intent = getIntent();
        if (null != intent) {
            mUrl = intent.getStringExtra("URL"); // Intent からURLを取得
            Logger.debug(TAG, "onCreate url = " + mUrl);
        }

        settingWebView(mUrl);

        // A fresh activity has no helper yet, so billing setup starts here while the page loads.
        if (mPurchaseHelper == null) {
            Logger.debug(TAG, "onCreate mPurchaseHelper null to setUpPurchaseHelper");
            setUpPurchaseHelper();
        }

        // mRes is set after the page has started loading; getTimeOverride reads it later, during
        // purchases.
        mRes = getResource();
        if (!mRes.isRelease()) {
            debugViewSetting(getVM().isVm(), getVM().getUrl());
        }
        //Activityセット
        setActivity(this);
        // Cleared so that onStop pauses WebView timers again for this instance.
        toTopFlg = false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(TAG, "onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();

        Logger.debug(TAG, "onResume isExit = " + isExit);
        if (!isExit) {
            // The ad manager is pointed at this activity on every resume.
            if (mApplication.getAdManager() != null) {
                mApplication.getAdManager().setActivity(this);
            }

            if (null != mWebView) {

                try {
                    // WebView.onResume is called through reflection. Any exception, including
                    // NoSuchMethodException, is printed and ignored.
                    mWebView.getClass().getMethod("onResume").invoke(mWebView);
                    Logger.info(TAG, "to WebView onResume");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Logger.debug(TAG, "onResume isAdsShow = " + isAdsShow);
            // While ads show, the countdown is not restarted here. The page's next heartBeat, or a
            // later resume after endAds, starts it.
            if (!isAdsShow) {
                Logger.debug(TAG, "onResume to continueWeb");
                continueWeb();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the device user's fields under the keys onCreate reads back; getDeviceUser() must
        // be non-null here.
        Logger.debug(TAG, "onSaveInstanceState : " + mApplication.getDeviceUser().toString());
        outState.putString("DUK_ANDROIDID", mApplication.getDeviceUser().getAndroidId());
        outState.putString("DUK_APPID", mApplication.getDeviceUser().getAppId());
        outState.putString("DUK_TERMID", mApplication.getDeviceUser().getTermId());
        outState.putString("DUK_AUTHCODE", mApplication.getDeviceUser().getAuthCode());
        outState.putString("DUK_GOOGLEID", mApplication.getDeviceUser().getGoogleId());
        outState.putString("DUK_FACEBOOKID", mApplication.getDeviceUser().getFacebookId());
        outState.putInt("DUK_STATUS", mApplication.getDeviceUser().getStatus());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {

        super.onStart();
        Logger.debug(TAG, "onStart");

        // While ads show, the WebView is resumed instead of sound, so sound stays paused until
        // endAds.
        if (isAdsShow) {
            if (null != mWebView) {

                try {
                    mWebView.getClass().getMethod("onResume").invoke(mWebView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Logger.warning(TAG, "onStart isAdsShow");
        } else {
            resumeSound();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (null != mGestureDetector) {
            if (mGestureDetector.onTouchEvent(event)) {
                Logger.debug(TAG, "onTouchEvent");
                return true;
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onStop() {

        super.onStop();
        Logger.debug(TAG, "onStop");
        if (null != mWebView) {
            // pauseTimers acts on every WebView in the process. It is skipped once toTopActivity
            // has cleaned this WebView and started the top activity.
            if (!toTopFlg) {
                mWebView.pauseTimers();
            }
        }
        stopTimers();

    }

    @Override
    public void onPause() {

        Logger.debug(TAG, "onPause");

        // Pausing the WebView, sound and heartbeat here means no countdown runs in the background.
        // onResume starts a fresh one unless ads are showing.
        if (null != mWebView) {
            try {
                mWebView.getClass().getMethod("onPause").invoke(mWebView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        pauseSound();
        stopTimers();
        super.onPause();
    }

    @Override
    public void onDestroy() {


        Logger.debug(TAG, "onDestroy");
        // Sound is released before webClean destroys the WebView whose gameSettings holds it.
        if (null != mWebView) {
            if (null != mWebView.gameSettings) {
                mWebView.gameSettings.releaseSound();
            }
        }

        webClean(mWebView);

        if (null != mPurchaseHelper) {
            Logger.debug(TAG, "onDestroy mPurchaseHelper.dispose()");

            mPurchaseHelper.dispose();
            mPurchaseHelper = null;
        }
        stopTimers();
        super.onDestroy();
    }

    /**
     * タイマー動作停止
     */
    private void stopTimers() {
        // Cancels without clearing the field. reloadTimer builds a new Timer when counting
        // restarts.
        Logger.debug(TAG, "stopTimers");
        if (mytimer != null) {
            mytimer.cancel();
            Logger.info(TAG, "mytimer.cancel");
        }
        mHeartBeatCount = 0;
    }

    /**
     * WebViewクリア
     */
    private void webClean(SgpWebView view) {
        // Reassigns mWebView to the given view first. It then detaches the clients and the context
        // menu, removes the view from its parent and destroys it.
        mWebView = view;
        Logger.debug(TAG, "webClean");

        if (null != mWebView) {
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            unregisterForContextMenu(mWebView);

            try {
                ViewGroup vg = (ViewGroup) (mWebView.getParent());

                if (vg != null) vg.removeView(mWebView);

            } catch (Exception e) {
                Logger.error(TAG, "clear webView fail");
                e.printStackTrace();
            } finally {
                // Runs in finally, so the WebView is destroyed even when removing it from its
                // parent throws.
                mWebView.destroy();
                Logger.debug(TAG, "webClean finally");
            }
            Logger.debug(TAG, "webClean finish");
        } else {
            Logger.debug(TAG, "webClean null");
        }

        // The heartbeat stops with the page, and the remaining count returns to the default of 20.
        stopTimers();
        CurrentHeartBeatCount = HEARTBEAT_DEFAULT_TIMEOUT;
    }


    /**
     * アプリ終了
     */
    @Override
    protected void exitApp() {
        // Base exit runs first, then the sound, WebView and billing cleanup also done in
        // onDestroy, then finish. doExit and a failed state restore in onCreate both lead here.
        super.exitApp();
        Logger.debug(TAG, "exitApp");
        if (null != mWebView) {
            if (null != mWebView.gameSettings) {
                mWebView.gameSettings.releaseSound();
            }
        }

        webClean(mWebView);

        if (null != mPurchaseHelper) {
            Logger.debug(TAG, "onDestroy mPurchaseHelper.dispose");

            mPurchaseHelper.dispose();
            mPurchaseHelper = null;
        }

        // finish
        finish();
    }

    /**
     * JSからのハートビートでタイマーを再設定する
     */
    public void heartBeat(int timerLength) {

        // Called with a countdown length in one-second ticks. For example, heartBeat(30) restarts
        // the count, and the timeout dialog appears 31 seconds later unless another heartBeat
        // comes first.
        if (SgpBaseActivity.isMenuShowheartCounter) {
            //表示モード
            if (null != mTimerLengthView) {
                mTimerLengthView.setText("heartBeat = " + timerLength);
                mTimerLengthView.setTextSize(14);
                mTimerLengthView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                mTimerLengthView.invalidate();
            }
        }

        reloadTimer(timerLength);
    }

    /**
     * リロードダイアログ
     */
    public void showReloadDialog() {

        // Offered when the product list cannot be sent for lack of a WebView. The positive choice
        // clears the flag and reloads mUrl but leaves the dialog in mReloadDialog for the next
        // tick to dismiss. Any other choice closes it and exits.
        Logger.debug(TAG, "showReloadDialog mUrl = " + mUrl);

        if (isShowReloadDialog) {
            Logger.debug(TAG, "isShowReloadDialog true return");
            return;
        }

        isShowReloadDialog = true;
        String[] items = {getResources().getString(ResourceIdsString.reloadRetry), getResources().getString(android.R.string.cancel)};
        mReloadDialog = DialogUtils.createDialog(this, new DialogUtils.ClickListener() {
            @Override
            public void onClick(int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    isShowReloadDialog = false;
                    mWebView.loadUrlWithExtraHeaders(mUrl);
                } else {
                    closeReloadDialog();
                    doExit();
                }
            }
        }, getString(ResourceIdsString.reloadErrorMessage), null, items);
    }

    /**
     * リロードダイアログ
     */

    private void showSelectReloadDialog() {

        // Shown by the tick when the countdown runs out. The positive choice closes the dialog and
        // reloads mUrl, and the countdown stays stopped until reloadTimer runs again. The other
        // choice restarts the default 20-tick countdown.
        Logger.debug(TAG, "showSelectReloadDialog");

        // Shares isShowReloadDialog with showReloadDialog, so neither dialog opens over the other.
        if (isShowReloadDialog) {
            Logger.debug(TAG, "showSelectReloadDialog true return");
            return;
        }

        isShowReloadDialog = true;
        String[] items = {getString(ResourceIdsString.reloadSelectReload), getString(ResourceIdsString.reloadSelectContinue)};
        mReloadDialog = DialogUtils.createDialog(this, new DialogUtils.ClickListener() {
            @Override
            public void onClick(int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    closeReloadDialog();
                    mWebView.loadUrlWithExtraHeaders(mUrl);
                } else {
                    reloadTimer(HEARTBEAT_DEFAULT_TIMEOUT);
                    closeReloadDialog();
                }
            }
        }, getString(ResourceIdsString.reloadSelectMessage), null, items);
    }


    /**
     * リロードダイアログ破棄用メソッド
     */
    private void closeReloadDialog() {

        // Any exception from dismiss is ignored. The field and the flag are cleared in every case,
        // so either dialog can be shown again.
        Logger.info(TAG, "closeReloadDialog");
        if (null != mReloadDialog) {
            try {
                mReloadDialog.dismiss();
            } catch (Exception e) { // Do Nothing
            }

            mReloadDialog = null;
        }

        isShowReloadDialog = false;
    }


    /**
     * Restarts the countdown from timerLength. The first tick runs at once (delay 0) and moves the
     * count from -1 to 0, so the full length is shown first; the tick holds the timeout
     * arithmetic.
     */
    private void reloadTimer(int timerLength) {

        mHeartBeatCount = -1;
        debugCount = 0;
        mHeartBeatTimer = timerLength;

        // A cancelled Timer cannot take new tasks, so the old one is cancelled and a new one is
        // always made.
        if (mytimer != null) {

            // Cancel the current running timer
            mytimer.cancel();
            mytimer = null;
        }
        if (mytimer == null) {
            // Create a new timer and make the timer to fire the method at every
            // second
            mytimer = new Timer();
        }

        // Set the schedule function
        mytimer.schedule(new MyTimer(), 0, HEARTBEAT_PERIOD);
    }


    public void clearDebugView() {
        Logger.info(TAG, "clearDebugView " + SgpResource.isProgressShow);

        // Views not yet created, as with release resources, are skipped.
        if (null != mWebLoadDebugView) {
            mWebLoadDebugView.setText("");
            mWebLoadDebugView.invalidate();
        }

        if (null != mWebScriptDebugView) {
            mWebScriptDebugView.setText("");
            mWebScriptDebugView.invalidate();
        }
    }


    public void setLoadText(String text) {

        Logger.debug(TAG, "setText " + text);
        // Empty or null text leaves the previous text in place.
        if (null == mWebLoadDebugView || TextUtils.isEmpty(text)) return;
        mWebLoadDebugView.setText(text);
        mWebLoadDebugView.invalidate();
    }

    public void continueWeb() {

        // Restarts the default 20-tick countdown. onResume calls it when no ad is showing.
        Logger.debug(TAG, "continueWeb");
        reloadTimer(HEARTBEAT_DEFAULT_TIMEOUT);
    }

    public void startAds() {
        // Same flag and sound effect as showOfferWall, without opening an offer wall; endAds
        // reverses both.
        pauseSound();
        isAdsShow = true;
    }

    public void endAds() {
        isAdsShow = false;
        resumeSound();
    }

    public void toTopActivity(SgpWebView view) {


        // Sets toTopFlg first, so the onStop that follows finish leaves WebView timers running. It
        // then cleans the given view, disposes the helper and starts SgpTopActivity with TO_TOP
        // set to true. CLEAR_TOP brings an existing SgpTopActivity forward and closes the
        // activities above it in its task.
        Logger.debug(TAG, "toTopActivity");
        toTopFlg = true;

        if (null != view) {
            mWebView = view;
            webClean(view);
            Logger.debug(TAG, "view.webClean");
        }

        if (null != mPurchaseHelper) {
            mPurchaseHelper.dispose();
            Logger.debug(TAG, "mPurchaseHelper dispose");
        }

        Intent intent = new Intent(getApplication(), SgpTopActivity.class);
        intent.putExtra("TO_TOP", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

}
