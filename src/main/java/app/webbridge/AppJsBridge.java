/*
 * Gives a web view JavaScript-callable sound controls, plus clipboard and ad helpers, all tied to
 * one activity. The constructor gets the application and its sound manager once. Each sound method
 * except releaseSound checks for a null manager and does nothing, or returns false, without one.
 * On Android, only the @JavascriptInterface methods are reachable from page script.
 * copyToClipboard, pauseSound, resumeSound, releaseSound and the ad methods lack it, so only
 * native code can call them. The ad methods pass their arguments to the application's ad manager,
 * in some cases with its auth code.
 */
package app.webbridge;

import android.content.Context;
import android.text.ClipboardManager;
import android.webkit.JavascriptInterface;

import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.activity.SgpBaseActivity;
import com.solrodex.sgp.common.SoundManager;

import debuglog.Logger;

/**
 * Bridge exposing sound, clipboard and ad controls to the web view.
 */
public class AppJsBridge {
    private static final String TAG = "AppJsBridge";
    private SgpBaseActivity activity;
    private SgpApplication app = null;
    private SoundManager soundManager = null;

    public AppJsBridge(SgpBaseActivity activity) {
        this.app = null;
        this.soundManager = null;
        this.activity = activity;
        this.app = (SgpApplication) activity.getApplication();
        // Without an application, the sound manager stays null and every guarded sound call does
        // nothing.
        if(this.app != null && this.soundManager == null) {
            this.soundManager = this.app.getSoundManager(activity);
        }
    }

    @JavascriptInterface
    public void changeAccount() {
    }

    @JavascriptInterface
    public void registAccount() {
    }

    /**
     * Not exposed to script. It logs the text at debug level and writes it through the older
     * android.text ClipboardManager.
     */
    public void copyToClipboard(String message) {
        Logger.debug(TAG, "toClipboard message " + message);
        ((ClipboardManager) this.activity.getSystemService(Context.CLIPBOARD_SERVICE)).setText(message);
    }

    @JavascriptInterface
    public boolean getSound() {
        // Returns false when there is no manager.
        return this.soundManager != null && this.soundManager.isSoundOn(this.activity);
    }

    @JavascriptInterface
    public void playBgm(String name) {
        // The one-argument overload always loops the track.
        Logger.debug(TAG, "playBgm name = " + name);
        if(this.soundManager != null) {
            this.soundManager.playBgm(name, true);
        }
    }

    @JavascriptInterface
    public void playSe(String name) {
        if(this.soundManager != null) {
            // For app ids "96" and "103", the current sound effect is stopped before the new one
            // starts. Other ids start the new effect without stopping the current one.
            if(this.activity.getAppId().equals("96") || this.activity.getAppId().equals("103")) {
                this.stopSe();
            }

            this.soundManager.playSe(name);
        }
    }

    public void pauseSound() {
        if(this.soundManager != null) {
            this.soundManager.onActivityPaused();
        }
    }

    @JavascriptInterface
    public void playBgm(String name, boolean isLoop) {
        Logger.debug(TAG, "playBgm name = " + name + " isLoop = " + isLoop);
        if(this.soundManager != null) {
            this.soundManager.playBgm(name, isLoop);
        }
    }

    public void releaseSound() {
        // Stops everything and drops the manager, so every guarded sound call after this does
        // nothing.
        this.soundManager.stopAll();
        this.soundManager = null;
    }

    public void resumeSound() {
        if(this.soundManager != null) {
            this.soundManager.resumeBgm();
        }
    }

    @JavascriptInterface
    public boolean setSound(boolean enabled) {
        // Returns false without a manager, and the manager's own result otherwise.
        return this.soundManager != null && this.soundManager.setSoundEnabled(this.activity, enabled, true);
    }

    @JavascriptInterface
    public void stopBgm() {
        Logger.debug(TAG, "stopBgm()");
        if(this.soundManager != null) {
            this.soundManager.stopBgm();
        }
    }

    @JavascriptInterface
    public void stopSe() {
        if(this.soundManager != null) {
            this.soundManager.stopSe();
        }
    }

    public void showAd(String placement) {
        // Passes the placement and the application's auth code to the ad manager's custom-event
        // call.
        this.app.getAdManager().trackCustomEvent(placement, this.app.getAuthCode());
    }

    public void showRewardAd() {
        this.app.getAdManager().sendAdjustTutorialClearEvent(this.app.getAuthCode());
    }

    public void loadAd(String placement) {
        this.app.getAdManager().logFacebookAchievedLevel(placement);
    }

    public void closeAd() {
        this.app.getAdManager().sendFacebookTutorialEndEvent();
    }
}
