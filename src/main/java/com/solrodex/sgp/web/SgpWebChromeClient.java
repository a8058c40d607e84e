/*
 * Bridges the game page's JavaScript dialogs to native code. Strings passed to alert() act as
 * commands that are dispatched to AppJsBridge or to the hosting SgpWebviewActivity.
 * confirm("get_sound") reads the sound setting back as a boolean, and any other confirm() shows a
 * native OK/Cancel dialog. Console messages go to the Logger by level. Every alert is confirmed
 * after dispatch, even when a handler throws, so the page's script is released.
 */
package com.solrodex.sgp.web;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.solrodex.sgp.activity.SgpBaseActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.common.SgpResource;

import app.webbridge.AppJsBridge;
import debuglog.Logger;

class SgpWebChromeClient extends WebChromeClient {

  static final String TAG = "SgpWebChromeClient";

  /**
   * Bridge that receives the sound, BGM, SE, clipboard, account and ad commands.
   */
  private AppJsBridge settings = null;
  private final SgpWebviewActivity activity;

  public SgpWebChromeClient(SgpWebviewActivity activity, AppJsBridge settings) {
    super();
    this.activity = activity;
    this.settings = settings;
  }

  @Override
  public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
    // Logged unconditionally; the level-specific lines below run only when the Logger is enabled.
    Logger.info(TAG, "onConsoleMessage message = " + consoleMessage.message());

    if (Logger.isEnabled() && consoleMessage.message() != null) {
      if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
        Logger.error(TAG, "message = " + consoleMessage.message());
      } else if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
        Logger.warning(TAG, "message = " + consoleMessage.message());
      } else {
        Logger.debug(TAG, "message = " + consoleMessage.message());
      }
    }
    // Returning false lets WebView also apply its default console handling.
    return false;
  }

  @Override
  public boolean onJsAlert(WebView view, String url, String message,
                           final JsResult result) {
    if (message != null) {
      // Messages beginning with "heartbeat" skip the debug log and the script debug view; other
      // messages also appear in that view when progress display is on.
      if (message.indexOf("heartbeat") != 0) {
        Logger.debug(TAG, "onJsAlert message " + message);
        //デバッグ用のViewに表示させる処理を追加する
        if (SgpResource.isProgressShow && activity != null) {
          if (activity.mWebScriptDebugView != null) {
            activity.mWebScriptDebugView.setText(message);
            activity.mWebScriptDebugView.invalidate();
          }
        }
      }
    }
    // Commands are tested in order: exact names use compareTo, prefixed ones use indexOf(...) ==
    // 0, and anything unmatched falls through to the heartbeat branch or, with an "SGP" prefix, to
    // the SDK event branch.
    try {
      // JSからのコマンドを処理する
      if (message.compareTo("regist_account") == 0) {
        settings.registAccount();
      } else if (message.compareTo("change_account") == 0) {
        settings.changeAccount();
      } else if (message.compareTo("start_billing") == 0) {
        //スタート通知は執行しない。

      } else if (message.compareTo("sound_on") == 0) {
        settings.setSound(true);
      } else if (message.compareTo("sound_off") == 0) {
        settings.setSound(false);
      } else if (message.indexOf("play_bgm:") == 0) {
        // "play_bgm:" is 9 characters, so "play_bgm:title" passes "title"; the play_se and
        // to_clipboard branches strip their 8- and 13-character prefixes the same way.
        String bgmName = message.substring(9);
        settings.playBgm(bgmName);
      } else if (message.compareTo("stop_bgm") == 0) {
        settings.stopBgm();
      } else if (message.indexOf("play_se:") == 0) {
        String seName = message.substring(8);
        settings.playSe(seName);
      } else if (message.compareTo("stop_se") == 0) {
        settings.stopSe();
      } else if (message.indexOf("to_clipboard:") == 0) {
        String text = message.substring(13);
        settings.copyToClipboard(text);

      } else if (message.compareTo("view_offer_wall") == 0) {
      } else if (message.compareTo("restart") == 0) {
        activity.restartPlay();

        //表示履歴を削除させる処理を呼び出す
      } else if (message.compareTo("clear_history") == 0) {
        ((SgpWebView) view).clearHistory();
      } else if (message.compareTo("enable_backbutton") == 0) {
      }
      //情報取得系の処理
      else if (message.indexOf("get_purchaseList") == 0) {
        Logger.debug(TAG, "JS_GET_PURCHASE_LIST");
        activity.getPurchaseListCallBack((SgpWebView) view);
      } else if (message.indexOf("execPurchase") == 0) {
        Logger.debug(TAG, "JS_EXEC_PURCHASE");
        // Skips the 12-letter "execPurchase" plus one separator, e.g. "execPurchase:item1" gives
        // "item1".
        String param = message.substring(13);
        Logger.debug(TAG, "execPurchase message = " + message + " param = " + param);
        activity.toExecPurchaseCallBack(param);
        Logger.debug(TAG, "toExecPurchaseCallBack param = " + param);
      } else if (message.indexOf("goToTop") == 0) {
        activity.toTopActivity((SgpWebView) view);
        Logger.debug(TAG, "goToTop");
        settings.stopBgm();
      } else if (message.compareTo("tutorial_clear") == 0) {
        Logger.info(TAG, "JS_SEND_TUTORIAL_END_EVENT");
        settings.closeAd();
        settings.showRewardAd();
      } else if (!message.startsWith("SGP")) {
        //ハートカウンター処理
        if (message.indexOf("heartbeat") == 0) {
          // Skips "heartbeat" plus one separator, e.g. "heartbeat:5" gives "5"; a non-numeric
          // value keeps -1 and a value below 1 fails the check, so heartBeat is not called.
          String param = message.substring(10);
          int heartBeatCounter = -1;
          try {
            heartBeatCounter = Integer.parseInt(param);
          } catch (NumberFormatException nfe) {
          }
          if (heartBeatCounter > 0) {
            activity.heartBeat(heartBeatCounter);
            if (SgpBaseActivity.isMenuShowheartCounter) {
              Toast toast = Toast.makeText(activity, param, Toast.LENGTH_SHORT);
              toast.show();
            }
          }

        } else {
          //取り合えずログだけ
          Logger.debug(TAG, "message = " + message);
        }
      } else {
        // Drops "SGP" plus one separator, e.g. "SGP:adjust:evt" leaves "adjust:evt", whose
        // 7-character "adjust:" prefix is then cut to pass "evt".
        String sgpEventName = message.substring(4);
        Logger.debug(TAG, "SGP sgpEventName = " + sgpEventName);

        if (sgpEventName.startsWith("tapjoy")) {
          // Drops "tapjoy" and one separator character, e.g. "tapjoy:offer" gives "offer".
          String param = sgpEventName.substring(7);
          Logger.debug(TAG, "Tapjoy showOfferWall param = " + param);

          activity.showOfferWall(param);

        } else if (sgpEventName.indexOf("game_status:") == 0) {
          String param = sgpEventName.substring(12);
          Logger.debug(TAG, "FacebookCustomEvent JS_SDK_LOG param = " + param);

          settings.loadAd(param);

        } else if(sgpEventName.startsWith("adjust:")) {
          String param = sgpEventName.substring(7);
          settings.showAd(param);

        }

      }
    } finally {
      // finallyはreturnしたら実行される
      result.confirm();
    }

    //Jsの処理は終わったのでtrueを返す
    return true;
  }

  @Override
  public boolean onJsConfirm(WebView view, String url, String message,
                             final JsResult result) {

    // Stays false only if something throws before a branch is chosen; the finally block then
    // cancels the result so the page's confirm() returns false.
    boolean isFinished = false;

    try {
      if (message.compareTo("get_sound") == 0) {
        boolean on = false;
        if (settings != null) {
          on = settings.getSound();
        }
        isFinished = true;
        // The page's confirm("get_sound") returns true when sound is on, and false when it is off
        // or no bridge is set.
        if (on) {
          result.confirm();
        } else {
          result.cancel();
        }
      } else {
        // Marked finished before the dialog is shown because the answer arrives later from a
        // button listener; cancelling in finally would end the prompt early.
        isFinished = true;
        // Not cancelable: the page's script waits until one of the two buttons answers it.
        new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                  }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                  }
                })
                .create()
                .show();
      }

    } finally {
      if (!isFinished) {
        // finallyはreturnしたら実行される
        result.cancel();
      }
    }

    // True tells WebView that this client has taken over the dialog, so it shows none of its own.
    return isFinished;
  }

}
