/*
 * Hosts the game page for SgpWebviewActivity. attach wires in the activity, the AppJsBridge and
 * the custom clients, and page loads then go through loadUrlInternal, which checks the network and
 * adds headers. A watchdog started by startWaitTask polls a shared deadline on a background
 * AsyncTask and offers a reload dialog if the deadline passes before stopWaitTask clears it. The
 * UI thread and the worker thread reach the deadline through synchronized methods. Back navigation
 * returns to SgpTopActivity.
 */
package com.solrodex.sgp.web;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.solrodex.sgp.ResourceIdsMain;
import com.solrodex.sgp.ResourceIdsString;
import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.common.NetworkUtils;

import app.device.AppInfo;
import app.http.HttpUtils;
import app.webbridge.AppJsBridge;
import debuglog.Logger;
import dialog.DialogUtils;

import java.util.Calendar;
import java.util.Map;

public class SgpWebView extends WebView {

  static final String TAG = SgpWebView.class.getSimpleName();

  private SgpWebviewActivity activity = null;
  public AppJsBridge gameSettings = null;
  private String[] wakeLockUrls = null;
  private LinearLayout overlayLayout;
  private Context appContext = null;
  private AlertDialog reloadDialog = null;
  private StartTimeTask waitTask = null;
  /**
   * Milliseconds allowed between startWaitTask and stopWaitTask before the reload dialog is
   * offered.
   */
  private final int reloadDelayMs = 2000;
  /**
   * Absolute wall-clock time in milliseconds at which the watchdog fires; 0 means no wait is
   * pending.
   */
  private long deadline = 0;
  private volatile long cachedDeadline;
  private SgpWebView thisView = null;

  public SgpWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.appContext = context.getApplicationContext();
    thisView = this;
  }

  private class StartTimeTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Polls every 100 ms: a deadline of 0 ends the loop with false, and a current time past it
     * ends the loop with true. E.g. a start at t=10000 sets 12000, and without a stop the loop
     * exits just after 12000.
     */
    protected Boolean doInBackground(Void... params) {
      cachedDeadline = 0;
      boolean deadlinePassed = false;

      while(true) {
        cachedDeadline = getStartTime();

        if (cachedDeadline == 0) {
          break;
        }

        if (Calendar.getInstance().getTimeInMillis() > cachedDeadline) {
          deadlinePassed = true;
          break;
        }

        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }

      // Re-reads the deadline, so a stop that cleared it right after the loop still yields false.
      cachedDeadline = getStartTime();

      return deadlinePassed && cachedDeadline != 0;
    }

    protected void onPostExecute(Boolean deadlinePassed) {
      updateDebugDialog(deadlinePassed);
    }
  }

  private void dismissReloadDialog() {
    if (reloadDialog != null) {
      try {
        reloadDialog.dismiss();
      } catch (Exception e) {
        // Nothing toDo.
      }
      reloadDialog = null;
    }
  }

  private synchronized void clearStartTime() {
    Logger.debug(TAG, "clearStartTime");
    deadline = 0;
  }

  private synchronized void setDeadline() {
    // With no dialog showing, each call pushes the deadline 2000 ms past now; with one showing, 0
    // makes the watchdog end at once with false.
    if (reloadDialog == null) {
      deadline = Calendar.getInstance().getTimeInMillis() + reloadDelayMs;
    } else {
      deadline = 0;
    }
  }

  private synchronized long getStartTime() {
    return deadline;
  }

  private void loadUrlInternal(String url, boolean isRecovery){
    Logger.debug(TAG, "loadUrlWithExtraHeaders isRecovery = " + isRecovery);
    // Without a network nothing loads, and the activity shows its reload dialog instead.
    if (NetworkUtils.isNetworkAvailable(appContext) == true) {
      Map<String, String> extraHeaders = HttpUtils.createHeaders(activity);
      // A recovery load does not load the URL here; it hands over to the activity's billing
      // recovery.
      if(isRecovery){
        activity.recoveryBilling();
      }
      else{
        // Both branches load the same URL with the same headers; the non-release branch only adds
        // debug logging.
        if(activity.getVM().isReleaseServer() == true){
          loadUrl(url, extraHeaders);
        } else {
          Logger.debug(TAG, "loadUrlWithExtraHeaders SERVER_DEBUG url = " + url);
          Logger.debug(TAG, "gsUrl = " + activity.getGsUrl());
          loadUrl(url, extraHeaders);
        }
      }
    } else {
      Logger.debug(TAG, "mActivity.showReloadDialog");
      activity.showReloadDialog();
    }
  }

  private synchronized void updateDebugDialog(boolean showDialog) {
    if (showDialog) {
      // The dialog is built once while it exists; its positive button reloads this view and any
      // other button leaves it alone.
      if (reloadDialog == null) {
        String[] buttons = new String[2];
        buttons[0] = activity.getApplicationContext().getString(ResourceIdsString.reload_button);
        buttons[1] = activity.getApplicationContext().getResources().getString(android.R.string.cancel);
        String messageStr = activity.getString(ResourceIdsString.reload_message);

        reloadDialog = DialogUtils.createDialog(activity,
                new DialogUtils.ClickListener() {
                  @Override
                  public void onClick(int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        try {
                          thisView.reload();
                        } catch (Exception e) {
                          // Nothing toDo.
                        }
                        break;
                      default:
                        break;
                    }
                  }
                },
                messageStr,
                null,
                buttons);
      }
    } else {
      activity.clearDebugView();
    }

    // Clearing waitTask lets the next startWaitTask launch a fresh watchdog.
    if(waitTask != null){
      waitTask = null;
    }
  }

  private void setupWebView(){

    Logger.debug(TAG,"webViewSeting");

    this.setVerticalScrollbarOverlay(true);

    //プラグインを有効にする
    this.getSettings().setPluginState(WebSettings.PluginState.ON);

    //ブラウザ機能を有効にする
    this.getSettings().setJavaScriptEnabled(true);

    this.getSettings().setDomStorageEnabled(true);

    // Enable remote debugging via chrome://inspect
    if ((activity.getResource().isRelease() == false) && AppInfo.isReady()) {
      Logger.error(TAG, "setWebContentsDebuggingEnabled");
      WebView.setWebContentsDebuggingEnabled(true);
    }

    // The database path, mixed-content mode and third-party cookies are set only when
    // AppInfo.isSupported() is false, the last two also requiring isAvailable().
    if(AppInfo.isSupported() == false) {
      String path = activity.getApplicationContext().getDir("localstorage", Context.MODE_PRIVATE).getPath();
      Logger.debug(TAG, "webViewSeting databasePath = " + path);
      this.getSettings().setDatabasePath(path);
      if(AppInfo.isAvailable()) {
        this.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
      }
    }

    this.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
    this.getSettings().setSupportMultipleWindows(false);
  }

  /**
   * URLがマイページの場合はリカバリー処理を行う
   * @param url 対象URL
   */
  public void recoverIfMypage(String url) {
    if (url.indexOf("data:") == 0){
      return;
    }

    boolean isRecovery = false;
    if(url.indexOf("mypage") > 0){
      isRecovery = true;
      Logger.info(TAG, "url.indexOf(mypage) isRecovery true");
    }
    Logger.debug(TAG, "isRecovery = " + isRecovery);

    if(isRecovery) {
      loadUrlInternal(url, isRecovery);
    }
  }

  /**
   * 戻る操作時はトップ画面へ遷移する
   */
  @Override
  public void goBack() {
    // Back always starts SgpTopActivity, with CLEAR_TOP removing activities above an existing
    // instance, and finishes the hosting activity.
    Intent intent = new Intent(activity.getApplicationContext(), SgpTopActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    activity.startActivity(intent);
    activity.finish();
  }

  public void updateWakeLock(String url) {
    if (url.indexOf("data:") == 0){
      return;
    }

    if (wakeLockUrls != null && wakeLockUrls.length > 0) {
      for (String wakeLock : wakeLockUrls) {
        // The first list entry found anywhere in the URL takes the wake lock and returns;
        // otherwise, including a null or empty list, the lock is released.
        if (url.contains(wakeLock)) {
          activity.lockWake();
          return;
        }
      }
    }
    activity.releaseWake();
  }

  public void attach(SgpWebviewActivity activity) {

    // Only the first activity passed is kept; later calls reuse it but still rerun setup and
    // install fresh clients around the same bridge.
    if (this.activity == null) {
      this.activity = activity;
    }

    //initialize settings
    setupWebView();

    if (gameSettings == null) {
      //instance of AppJsBridge for comunicate with js
      gameSettings = new AppJsBridge(this.activity);
    }

    setWebViewClient(new SgpWebViewClient(this.activity));

    //set comunicate with js
    setWebChromeClient(new SgpWebChromeClient(this.activity, gameSettings));

    setOnLongClickListener(new OnLongClickListener() {

      @Override
      public boolean onLongClick(View v) {
        SgpWebView.this.activity.openOptionsMenu();
        // Returning false leaves the long press unconsumed, so WebView's own handling still runs.
        return false;
      }
    });
  }

  public void setOverlayVisible(boolean visible) {
    if (overlayLayout == null) {
      // Looked up lazily and cached; while it is not found, the lookup repeats on each call.
      overlayLayout = (LinearLayout) activity.findViewById(ResourceIdsMain.overlay_layout);
    }

    if (visible) {
      if (overlayLayout != null && overlayLayout.getVisibility() != View.VISIBLE) {
        overlayLayout.setVisibility(View.VISIBLE);
        overlayLayout.postInvalidate();
      }
    } else {
      if (overlayLayout != null && overlayLayout.getVisibility() == View.VISIBLE) {
        overlayLayout.setVisibility(View.GONE);
        overlayLayout.postInvalidate();
      }
    }
  }

  public void loadUrlWithExtraHeaders (String url) {
    loadUrlInternal(url, false);
  }

  @Override
  public void onResume() {
    super.onResume();

    Logger.info(TAG, "onResume");

    resumeTimers();
  }

  public void startWaitTask() {
    // The deadline is refreshed first, so a call while a watchdog runs only extends its wait; a
    // new task starts only when none is running, after any old dialog is dismissed.
    setDeadline();
    if (waitTask == null) {
      dismissReloadDialog();
      waitTask = new StartTimeTask();
      waitTask.execute();
    }
  }

  public void stopWaitTask() {
    // Clearing the deadline makes a running watchdog end with false, which clears the activity's
    // debug view.
    clearStartTime();
    dismissReloadDialog();
  }
}
