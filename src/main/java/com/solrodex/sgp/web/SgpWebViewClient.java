/*
 * Drives the app's dedicated browser view: it reacts to the WebView's page start, page finish,
 * resource load and error events, and decides which URLs stay inside it. A page start stops the
 * previous wait task and starts a new one last; a page finish stops it again, restores visibility
 * and may probe a title-less page as JSON. An error hides the view and retries the failed URL
 * unless the address is unreachable. Every callback casts the view to SgpWebView, so attaching
 * this client to any other WebView type throws ClassCastException.
 */
package com.solrodex.sgp.web;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.http.HttpGetTask;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.common.NetworkUtils;
import com.solrodex.sgp.common.SgpResource;

import debuglog.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 専用ブラウザ用クライアント
 */
class SgpWebViewClient extends WebViewClient {

    final static String TAG = "SgpWebViewClient";

    private final SgpWebviewActivity activity;

    private String vmUrl = null;
    private boolean clearHistory = false;
    /**
     * Set after the first finished page, so the activity's heartbeat is started only once for each
     * client instance.
     */
    private boolean heartBeatSent = false;

    /**
     * Holds the view from the latest callback; each callback reassigns it before using it.
     */
    private SgpWebView webView = null;

    public SgpWebViewClient(SgpWebviewActivity activity) {
        this.activity = activity;
    }

    /**
     * Hides the view and calls stopWaitTask, then splits the description on "::". For
     * "net::ERR_CONNECTION_REFUSED" the second part is ERR_CONNECTION_REFUSED, so failingUrl is
     * loaded again. For "net::ERR_ADDRESS_UNREACHABLE" nothing is reloaded, and the view stays
     * hidden until onPageFinished shows it. A description without "::" is only logged, and a null
     * description skips both steps.
     */
    public void handleError(WebView view, int errorCode, String description, String failingUrl, String fromTitle) {

        Logger.error(TAG, "errorReceived errorCode = " + errorCode + " desctiption = " + description + " failingUrl = " + failingUrl);

        webView = (SgpWebView) view;

        webView.stopWaitTask();

        webView.setVisibility(View.INVISIBLE);

        if (description != null) {
            String[] error = description.split("::");

            if (error != null && error.length > 1) {

                // ERR_ADDRESS_UNREACHABLE 以外なら再読み込みする
                if (!error[1].equals("ERR_ADDRESS_UNREACHABLE")) {
                    if (Logger.isEnabled()) {
                        Logger.info(TAG, "loadUrlWithExtraHeaders");
                    }
                    webView.loadUrlWithExtraHeaders(failingUrl);
                }

            } else {
                if (Logger.isEnabled()) {
                    Logger.error(TAG, "error == null");
                }
            }
        }
    }

    /**
     * Older error callback; its code and description go to handleError unchanged.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (Logger.isEnabled()) {
            Logger.debug(TAG, "onReceivedError errorCode = " + errorCode + " failingUrl = " + failingUrl);
        }
        handleError(view, errorCode, description, failingUrl, "onReceivedError");
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Logger.error(TAG, "errorReceived");
        // This overload is called for subresource failures too; only the page's own failure is
        // handled, so a failed image or script leaves the page as it is.
        if (!request.isForMainFrame()) {
            return;
        }
        String description = error.getDescription().toString();
        // エラーコードの取得
        int errorCode = error.getErrorCode();
        // エラーURLの取得
        String failingUrl = request.getUrl().toString();

        handleError(view, errorCode, description, failingUrl, "onReceivedError M");
    }

    /**
     * While progress display is on, the URL of each loaded resource is shown as loading text.
     * Favicon requests and null URLs are skipped.
     */
    @Override
    public void onLoadResource(WebView view, String url) {
        if (SgpResource.isProgressShow) {
            if (url != null && !url.contains("favicon.ico")) {
                activity.setLoadText(url);
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (Logger.isEnabled()) {
            Logger.debug(TAG, "onPageFinished url = " + url);
        }

        webView = (SgpWebView) view;

        webView.setOverlayVisible(false);

        activity.clearDebugView();

        // Undoes the hiding done in handleError, but only while the network is reported available;
        // otherwise the view stays invisible.
        if (webView.getVisibility() != View.VISIBLE && NetworkUtils.isNetworkAvailable(activity)) {
            webView.setVisibility(View.VISIBLE);
        }

        webView.stopWaitTask();

        // onPageFinished runs for every loaded page, so this flag limits the heartbeat to the
        // first one.
        if (!heartBeatSent) {
            activity.heartBeat(SgpWebviewActivity.HEARTBEAT_DEFAULT_TIMEOUT);
            heartBeatSent = true;
        }

        clearHistory = false;
        webView.requestFocus(View.FOCUS_DOWN);

        if (clearHistory) {
            webView.clearHistory();
        }

        // A page with no title, whose URL begins with the activity's base URL and is not a file:
        // URL, is fetched again by HttpGetTask, and the response is read as JSON.
        if (webView.getTitle() == null && url.indexOf(activity.getGsUrl()) == 0 && url.indexOf("file:") != 0) {
            Logger.debug(TAG, "not title" + url);

            final HttpGetTask task = new HttpGetTask(SgpUtility.getUserAgent(activity));
            task.setCallback(new HttpGetTask.Callback() {
                @Override
                public void onResult(JSONObject json) {
                    Logger.debug(TAG, "onGetJsonFinished");
                    int status = 0;
                    boolean isNotFound = false;
                    try {
                        if (json.has("status")) {
                            status = (int) json.get("status");
                        } else {
                            status = 0;
                        }
                        // A missing status counts as 0 and therefore as not found. Only 499
                        // triggers an action, downloadNewVersion; 200, 404 and the other codes
                        // only change what is logged. For example, {"status":404} sets isNotFound
                        // to true.
                        if (status == 200) {
                            if (json.has("entry")) {
                                if (((String) json.get("entry")) == null) {
                                    isNotFound = true;
                                }
                            }
                        } else if (status == 404) {
                            isNotFound = true;
                        } else if (status == 499) {
                            activity.downloadNewVersion();
                        } else {
                            isNotFound = true;
                        }

                        if (isNotFound) {
                            Logger.debug(TAG, "isNotFound status = " + status);
                        }
                    } catch (JSONException e) {
                        Logger.debug(TAG, "JSONException");
                    }
                    Logger.debug(TAG, "onGetJsonFinished status = " + status + " isNotFound = " + isNotFound);
                }
            });
            task.execute(new String[]{url});
        }
        super.onPageFinished(webView, url);
    }

    /**
     * Each page start is reported to sendCrashlytics with its URL and user agent. The pending wait
     * task is then stopped before updateWakeLock and recoverIfMypage run, and a fresh one is
     * started last.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Logger.info(TAG, "onPageStarted url = " + url);

        webView = (SgpWebView) view;
        if (activity != null) {
            activity.sendCrashlytics(url, view.getSettings().getUserAgentString());
        }

        webView.stopWaitTask();
        this.clearHistory = false;

        super.onPageStarted(webView, url, favicon);

        webView.updateWakeLock(url);

        webView.recoverIfMypage(url);

        webView.startWaitTask();
    }

    /**
     * Returning false keeps the URL in this WebView; returning true stops the WebView from loading
     * it.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // URLの制御
        this.webView = (SgpWebView) view;

        vmUrl = activity.getGsUrl();

        // vmUrl is normally the activity's base URL. In non-release builds that use a VM server,
        // it is that server's URL instead.
        if (!activity.getResource().isRelease() && activity.getVM().isVmServer()){
            vmUrl = activity.getVM().getServerUrl();
            if (Logger.isEnabled()) {
                Logger.debug(TAG, "isVMServer " + vmUrl);
            }
        }
        // 自局ドメインのURL
        if (url.startsWith(vmUrl)) {
            // URLs under vmUrl stay here. When the network is reported unavailable, they are also
            // passed to loadUrlWithExtraHeaders.
            if (NetworkUtils.isNetworkAvailable(activity)) {
            } else {
                webView.loadUrlWithExtraHeaders(url);
            }
            return false;
        } else {
            try {
                // 外部アプリで開く
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Any other URL goes to whichever app handles ACTION_VIEW. NO_HISTORY keeps that
                // app's screen out of the back stack once the user leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // 標準ブラウザを開く
                if (Logger.isEnabled()) {
                    Logger.debug(TAG, "標準ブラウザで開く url = " + url);
                }
                activity.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                // 開けるアプリが無ければストアへの遷移を試みる
            } catch (Exception e) {
                // Other failures end here without a store lookup; only ActivityNotFoundException
                // falls through to the code below.
                return true;
            }

            String id = null;

            if (url.startsWith("kakaolink://")) {
                Logger.debug(TAG, "kakaolink://");
                id = "com.kakao.talk";
            } else {
                if (url.startsWith("sol")) {
                    // ホスト
                    String host = "://game.publisher.example";
                    int schemeEnd = -1;
                    if (url.indexOf(host) > 0) {
                        // スキームの終わりの位置
                        schemeEnd = url.indexOf(":");
                        try {
                            if (schemeEnd > 0) {
                                // For a URL whose scheme is "solabc", indexOf(":") is 6,
                                // substring(3, 6) is "abc", and the id becomes
                                // "com.example.game.android.abc".
                                id = "com.example.game.android." + url.substring(3, schemeEnd);
                                Logger.debug(TAG, "id = " + id);
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            }

            if (id != null) {
                try {
                    Logger.debug(TAG, "GooglePlayへ遷移");
                    // Opens the Play Store details page for the derived id and drops any failure.
                    // True is returned either way, so the WebView never loads the external URL.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    activity.startActivity(intent);
                } catch (Exception e) {
                }
            }
            return true;
        }
    }
}
