/*
 * Connects the app's activities to Facebook app events, Adjust attribution, Firebase purchase
 * logging and Tapjoy offer-wall placements, all keyed by the user's auth code. initialize must run
 * first: it stores the activity and reads the service keys from SgpResource, then creates the
 * Facebook logger, starts Adjust, and asks a server for the Tapjoy placement names. connectTapjoy
 * later connects through connectListener, which requests content for those names.
 * placementListener then fills the shared placements map, and showOfferWall reads that map to
 * show, re-request or hide an offer. resumeTapjoy reconnects through resumeConnectListener, which
 * reloads only the one placement name stored in currentPlacementName.
 */
package com.solrodex.sgp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solrodex.sgp.activity.SgpBaseActivity;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.common.NetworkUtils;
import com.solrodex.sgp.common.SgpResource;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSetUserIDListener;
import com.tapjoy.TJStatus;
import com.tapjoy.Tapjoy;

import app.http.JsonPostTask;
import debuglog.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONObject;

public class AnalyticsManager {
    /**
     * Passes each application activity's pause and resume to Adjust so its session timing follows
     * the foreground state; initialize registers it right after Adjust.onCreate, and the other
     * callbacks do nothing.
     */
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivityCreated(Activity activity,
                                      Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity,
                                                Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /**
     * Filled from activity.getResource() by several methods when still null, so the activity must
     * be set before any of them runs.
     */
    public SgpResource resource;
    /**
     * Sent as the Tapjoy user ID and as the auth_code Adjust parameter; setAuthCode, connectTapjoy
     * and trackPurchase overwrite it, and both connect listeners fetch it from SgpApplication when
     * it is still null.
     */
    public String authCode;
    static final String TAG = "AnalyticsManager";


    /**
     * Set in initialize whenever an Adjust token exists, even if the Adjust setup threw; every
     * Adjust event method returns early while it is false.
     */
    private boolean adjustEnabled = false;
    /**
     * Created in initialize or lazily by the two Facebook event methods when an app id exists;
     * trackPurchase only uses it once it has been created.
     */
    private AppEventsLogger facebookLogger = null;

    /**
     * The current screen, used for resources, network checks, dialogs and hideTapjoyOffer;
     * setActivity replaces it.
     */
    private SgpBaseActivity activity = null;

    /**
     * Null until the placement-list response arrives, and reset to null on a non-200 status or a
     * parse error; connectListener requests content for these names.
     */
    public String[] placementNames = null;
    /**
     * Maps a placement name to its TJPlacement; onRequestSuccess adds an entry only while content
     * is available and removes it otherwise.
     */
    public HashMap placements = null;
    /**
     * Together with adjustTutorialSent, makes the launch and tutorial events fire at most once per
     * instance.
     */
    public boolean adjustLaunchSent = false;
    public boolean adjustTutorialSent = false;
    public String achievedLevel = null;
    /**
     * Written by resumeTapjoy and read by resumeConnectListener to pick the single placement to
     * reload after reconnecting.
     */
    public String currentPlacementName = null;

    /**
     * Read from the activity in initialize; only when true does trackPurchase also log paid
     * purchases to Firebase Analytics.
     */
    private boolean crashlyticsEnabled = false;

    /**
     * Shared listener for Tapjoy.setUserID calls; it only logs whether the ID was accepted.
     */
    private TJSetUserIDListener userIdListener = new TJSetUserIDListener() {
        @Override
        public void onSetUserIDSuccess() {
            Logger.info(TAG, "Tapjoy.onSetUserIDSuccess");
        }

        @Override
        public void onSetUserIDFailure(String message) {
            Logger.warning(TAG, String.format("Tapjoy.onSetUserIDFailure %s", message));
        }
    };

    /**
     * Checks only that the file exists, not what it holds, so a saved "false" also counts as
     * already answered and skips the consent dialog.
     */
    private boolean hasBelowConsentAgeFlag() {
        File f = new File(this.activity.getApplicationContext().getFilesDir(), "TapjoyBelowConsentAge");
        return f.exists();
    }

    /**
     * Writes Boolean.toString of the answer, "true" or "false", replacing any earlier file; I/O
     * errors are logged and recorded, and the file may then be missing so the dialog would appear
     * again.
     */
    private void saveBelowConsentAgeFlag(Boolean flag) {
        File f;
        FileOutputStream fileOutputStream;
        try {
            f = new File(this.activity.getApplicationContext().getFilesDir(), "TapjoyBelowConsentAge");
            fileOutputStream = new FileOutputStream(f);
            fileOutputStream.write(flag.toString().getBytes());
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            Logger.logException(e, TAG, e.toString());
            Logger.recordError(TAG, e.getMessage());
        } catch (IOException e) {
            Logger.logException(e, TAG, e.toString());
            Logger.recordError(TAG, e.getMessage());
        }
    }

    /**
     * Runs after resumeTapjoy reconnects. It repeats the setup from connectListener, hides the
     * offer UI for currentPlacementName, then requests content for just that name; the result
     * reaches placementListener, which updates the map.
     */
    private TJConnectListener resumeConnectListener = new TJConnectListener() {
        // TAPJOY's resume タップジョイ 再開 リスナー
        @Override
        public void onConnectSuccess() {
            Logger.warning(TAG, "Tapjoy resume onConnectSuccess mCurrentPlacementName = " + currentPlacementName);
            if (resource == null) {
                resource = activity.getResource();
            }
            Tapjoy.setDebugEnabled(!resource.isRelease()); // TapJoyのログ表示制御

            if (authCode == null) {
                SgpApplication app = (SgpApplication) activity.getApplication();
                authCode = app.getAuthCode();
            }
            Tapjoy.setUserID(authCode, userIdListener); // タップジョイ固有のユニークIDを設定する

            Tapjoy.optOutAdvertisingID(activity, true);

            if (placements == null) {
                placements = new HashMap<String, TJPlacement>();
            }
            hideTapjoyOffer(currentPlacementName);

            String name = currentPlacementName;
            // A null name means resumeTapjoy was called without a placement, so only the
            // connection and user ID are restored.
            if (null != name) {
                try{
                    TJPlacement placement = Tapjoy.getPlacement(name, placementListener);
                    Tapjoy.setUserID(authCode, userIdListener); // タップジョイ固有のユニークIDを設定する
                    placement.requestContent();
                }catch (Exception e){
                    Logger.error(TAG, "resume onConnectSuccess Exception");
                }
            }
        }
    };

    /**
     * Runs after the first connect from connectTapjoy. Once the user ID is set and the advertising
     * ID opted out, it preloads every fetched placement so offers are ready before the user asks.
     */
    private TJConnectListener connectListener = new TJConnectListener() {
        // TAPJOYの接続状態リスナー
        @Override
        public void onConnectSuccess() {
            //広告枠未表示は、コネクションができたら広告枠をあらかじめ表示させるようにする。
            if (resource == null) {
                resource = activity.getResource();
            }
            Tapjoy.setDebugEnabled(!resource.isRelease()); // TapJoyのログ表示制御

            if (authCode == null) {
                SgpApplication app = (SgpApplication) activity.getApplication();
                authCode = app.getAuthCode();
            }
            Tapjoy.setUserID(authCode, userIdListener); // タップジョイ固有のユニークIDを設定する
            Tapjoy.optOutAdvertisingID(activity, true);
            // Read only for the log line below.
            String senderId = resource.getResourceString("GCM_SENDER_ID");

            Logger.warning(TAG, "Tapjoy onConnectSuccess setUserID = " + authCode + " senderId = " + senderId);
            if (placements == null) {
                placements = new HashMap<String, TJPlacement>();
            }
            // If connect finishes before the placement-list response, nothing is preloaded;
            // showOfferWall then creates placements on demand.
            if (null != placementNames && 0 < placementNames.length) {
                // One try covers the whole loop, so an exception on one name skips the requests
                // for every name after it.
                try {
                    for (String name : placementNames) {
                        Logger.info(TAG, "** name ** " + name);
                        TJPlacement placement = Tapjoy.getPlacement(name, placementListener);
                        Tapjoy.setUserID(authCode, userIdListener); // タップジョイ固有のユニークIDを設定する
                        placement.requestContent();
                    }
                }catch (Exception e){
                    Logger.error(TAG, "onConnectSuccess Exception");
                }
            }
        }
    };

    /**
     * Shared by every placement this class creates; the request callbacks keep the placements map
     * in line with whether content is available.
     */
    private TJPlacementListener placementListener = new TJPlacementListener() {
        // TAPJOYの広告枠リスナー

        @Override
        public void onClick(TJPlacement tjplacement) {

        }

        @Override
        public void onRequestSuccess(TJPlacement tjplacement) {
            String name = tjplacement.getName();
            Logger.warning(TAG, "mTJPlacementListener onRequestSuccess " + name);
            // For example, a success for placement A with content puts A in the map; a later
            // success for A without content removes it, so showOfferWall takes its not-cached path
            // and requests again.
            if (tjplacement.isContentAvailable()) {
                // 有効なコンテンツがある
                Logger.info(TAG, "onRequestSuccess put");
                placements.put(name, tjplacement);
            } else {
                // 無効なコンテンツ
                Logger.info(TAG, "onRequestSuccess !isContentAvailable remove");
                placements.remove(name);
            }
        }

        @Override
        public void onRequestFailure(TJPlacement tjplacement, TJError error) {
            // A failed request is only logged; any existing map entry for that name stays as it
            // was.
            Logger.info(TAG, "onRequestFailure error: " + error.message);
        }

        @Override
        public void onContentReady(TJPlacement tjplacement) {
            Logger.info(TAG, "onContentReady tjplacement.getName(): " + tjplacement.getName());
        }

        @Override
        public void onContentShow(TJPlacement placement) {
            Logger.info(TAG, "onContentShow = " + placement.getName());
        }

        // After the user closes an offer, the same placement is requested again so a fresh offer
        // is loaded for the next showOfferWall, and the web view's offer state is cleared.
        @Override
        public void onContentDismiss(TJPlacement tjplacement) {
            Logger.info(TAG, "onContentDismiss for tjplacement " + tjplacement.getName());
            Tapjoy.setUserID(authCode, new TJSetUserIDListener() {
                @Override
                public void onSetUserIDSuccess() {
                }

                @Override
                public void onSetUserIDFailure(String message) {
                }
            }); // タップジョイ固有のユニークIDを設定する

            tjplacement.requestContent();
            Logger.info(TAG, "onContentDismiss offTapjoyShows");
            hideTapjoyOffer(tjplacement.getName());
        }

        @Override
        public void onPurchaseRequest(TJPlacement tjplacement, TJActionRequest request, String productId) {
            Logger.debug(TAG, "Tapjoy onPurchaseRequest");
        }

        @Override
        public void onRewardRequest(TJPlacement tjplacement, TJActionRequest request, String itemId, int quantity) {
        }
    };

    /**
     * Needs a non-null activity, which it also stores. Order is Facebook, then Adjust, then the
     * Tapjoy placement list; it does not connect Tapjoy, which connectTapjoy does separately.
     */
    public void initialize(SgpBaseActivity activity) {
        Logger.info(TAG, "Create");
        this.activity = activity;
        Context context = activity.getApplicationContext();

        if (resource == null) {
            resource = this.activity.getResource();
        }

        crashlyticsEnabled = this.activity.getCrashlytics();

        //最初に FACEBOOK_APPID
        final String facebookAppId = resource.getResourceString("FACEBOOK_APPID");
        // The logger is created only when a Facebook app id is configured; otherwise
        // facebookLogger stays null and purchase logging skips Facebook.
        if (!TextUtils.isEmpty(facebookAppId)) {
            Logger.debug(TAG, "create FACEBOOK_APPID facebookAppId " + facebookAppId);
            facebookLogger = AppEventsLogger.newLogger(context);
        }

        //次に　ADJUST_APP_TOKEN
        String adjustToken = resource.getResourceString("ADJUST_APP_TOKEN");
        Logger.debug(TAG, "AdjustToken = " + adjustToken);
        if (!TextUtils.isEmpty(adjustToken)) {
            resource.getSvno();
            try {
                final boolean isRelease = resource.isRelease();
                // Release builds report to Adjust's production environment and others to sandbox.
                // The log level is VERBOSE whenever a debugger is attached, otherwise ASSERT for
                // release and ERROR for the rest. For example, a release build under a debugger
                // gets production with VERBOSE.
                String env = isRelease ? AdjustConfig.ENVIRONMENT_PRODUCTION : AdjustConfig.ENVIRONMENT_SANDBOX;
                final boolean isDebugger = Debug.isDebuggerConnected();
                Logger.debug(TAG, "Adjust isDebugger = " + isDebugger + " isRelease = " + isRelease);

                LogLevel lvl;
                if (isDebugger) lvl = LogLevel.VERBOSE;
                else if (isRelease) lvl = LogLevel.ASSERT;
                else lvl = LogLevel.ERROR;
                Logger.debug(TAG, "Adjust level = " + lvl);
                AdjustConfig config = new AdjustConfig(this.activity, adjustToken, env);
                config.setLogLevel(lvl);
                Adjust.onCreate(config);
                // Registered only after onCreate succeeds, so pause and resume are never forwarded
                // to an unconfigured Adjust.
                activity.getApplication().registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
            } catch (Exception e) {
                Logger.error(TAG, "Exception Adjust " + e.toString());
            }
            // Outside the try, so a failed setup still marks Adjust as enabled.
            adjustEnabled = true;
        }

        // さいごに TAPJOY_SDK_KEY
        String tapjoySdkKey = resource.getResourceString("TAPJOY_SDK_KEY");
        // The list is fetched once, only when a Tapjoy key exists and no names are stored yet.
        if (!TextUtils.isEmpty(tapjoySdkKey)) {
            if (null == placementNames) {
                Logger.debug(TAG, "create getPlacementList");
                fetchPlacementList(context);
            }
        }

    }

    /**
     * Posts to the Tapjoy API URL from the activity's URL maker, then parses the placement list in
     * the callback. For example, a placement value of ["A","B"] loses its brackets to give
     * "A","B", is split at commas, and loses its quotes to give A and B. Spaces after commas are
     * kept, and "[]" gives one empty name.
     */
    public void fetchPlacementList(Context context) {
        if (null == context) {
            Logger.info(TAG, "getPlacementList null == context");
        }
        final String URL_TAPJOY_API = activity.getUrlMaker().getTapjoyApiUrl();
        Logger.info(TAG, "tapjoyApi = " + URL_TAPJOY_API);

        JsonPostTask postTask = new JsonPostTask(SgpUtility.getUserAgent(context));

        postTask.setListener(new JsonPostTask.JsonPostListener() {
            @Override
            public void onPostJsonFinished(JSONObject jsonObject) {

                int status = -1;
                try {
                    if (jsonObject.has("status")) {
                        // A status that is not an Integer makes this cast throw, which the catch
                        // below turns into a null list.
                        status = (int) jsonObject.get("status");
                    }

                    // Any status other than 200 clears the names; a 200 reply without data keeps
                    // the previous value.
                    if (200 == status) {
                        // dataを確認する
                        if (jsonObject.has("data")) {
                            JSONObject data = (JSONObject) jsonObject.get("data");
                            String placementList = data.getJSONObject("tapjoy").getString("placement");
                            if (placementList != null) {
                                String listStr = placementList.replaceAll("\\[", "");
                                listStr = listStr.replaceAll("\\]", "");
                                String[] placements = listStr.split(",");
                                int length = placements.length;
                                // split always returns at least one element, so this check passes
                                // even for an empty list.
                                if (0 < length) {
                                    placementNames = new String[length];
                                    for (int i = 0; i < length; i++) {
                                        String item = placements[i];
                                        item = item.replaceAll("\"", "");

                                        placementNames[i] = item;
                                    }
                                }
                            }
                        }
                    } else {
                        placementNames = null;
                    }
                } catch (Exception e) {
                    placementNames = null;
                }
            }
        });
        // placementNames changes only when the listener above is called back, not when this call
        // returns.
        postTask.execute(URL_TAPJOY_API);
    }

    /**
     * A null activity is ignored, so the previous one stays in use.
     */
    public void setActivity(SgpBaseActivity activity) {
        if (null != activity) {
            Logger.debug(TAG, "setActivity " + activity.getClass().getSimpleName());
            this.activity = activity;
        }
    }

    public void setAuthCode(String code) {
        this.authCode = code;
    }

    /**
     * Always stores authCode, but connects only with a key and a network. If Tapjoy is already
     * connected it just updates the user ID, and connectListener does not run again.
     */
    public void connectTapjoy(Context context, String tapjoySdkKey, String authCode) {
        Logger.info(TAG, "connectTapjoy tapjoyKey = " + tapjoySdkKey + " authCode = " + authCode);
        setAuthCode(authCode);
        if (!TextUtils.isEmpty(tapjoySdkKey) && NetworkUtils.isNetworkAvailable(activity)) {
            /* Start Tapjoy */
            if (!Tapjoy.isConnected()) {
                Hashtable data = new Hashtable();
                data.put("TJC_OPTION_ALLOW_LEGACY_ID_FALLBACK", "true");
                // Non-release builds also enable SDK logging and pass the auth code as a connect
                // option.
                if (!resource.isRelease()) {
                    data.put("TJC_OPTION_ENABLE_LOGGING", "true");
                    Logger.info(TAG, "connectTapjoy ENABLE_LOGGING true *****");
                    data.put("TJC_OPTION_USER_ID", authCode);
                    Logger.info(TAG, String.format("connectTapjoy USER_ID %s *****", authCode));
                }
                Logger.info(TAG, "***** Tapjoy connect実行 *****");
                Tapjoy.connect(context, tapjoySdkKey, data, connectListener);
            } else {
                Logger.error(TAG, "***** Tapjoy connect 済み setUserId = " + authCode);
                Tapjoy.setUserID(authCode, userIdListener);
            }
        }
    }

    /**
     * Creates the logger from the activity if an app id exists but initialize did not create one;
     * with no logger the event is dropped.
     */
    public void sendFacebookTutorialEndEvent() {
        Logger.debug(TAG, "FacebookSendTutorialEndEvent");
        String facebookAppId = resource.getResourceString("FACEBOOK_APPID");
        if (!TextUtils.isEmpty(facebookAppId)) {
            if (null==facebookLogger){
                facebookLogger = AppEventsLogger.newLogger(activity);
            }
        }
        if (null != facebookLogger) {
            // fb_mobile_tutorial_completion
            float valueToSum = 1.0f;
            // Adds 1.0 to the summed value of the completed-tutorial event.
            facebookLogger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL, valueToSum);
            Logger.debug(TAG, "AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL");
        }
    }

    /**
     * Stores the level, then sends it to Facebook as the level parameter of an achieved-level
     * event, creating the logger on demand like the tutorial method.
     */
    public void logFacebookAchievedLevel(String achievedLevel) {

        String facebookAppId = resource.getResourceString("FACEBOOK_APPID");
        this.achievedLevel = achievedLevel;
        if (!TextUtils.isEmpty(facebookAppId)) {
            if (null == facebookLogger) {
                facebookLogger = AppEventsLogger.newLogger(activity);
            }
        }
        if (null != facebookLogger) {
            // EVENT_NAME_ACHIEVED_LEVEL
            Logger.info(TAG, "send EVENT_NAME_ACHIEVED_LEVEL eventValue = " + achievedLevel);

            Bundle parameters = new Bundle();

            parameters.putString(AppEventsConstants.EVENT_PARAM_LEVEL, achievedLevel);

            facebookLogger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, parameters);
        }
    }

    /**
     * Sends at most once: the flag is set only after a tutorial token is found and the event is
     * tracked, so a missing token lets a later call try again. The authCode parameter, not the
     * field, is attached.
     */
    public void sendAdjustTutorialClearEvent(String authCode) {
        Logger.debug(TAG, "ADJUST_TUTORIAL_CLEAR isAdjust " + adjustEnabled + " isAdjustTutorialSend " + adjustTutorialSent);
        if (!adjustEnabled) return;
        if (!adjustTutorialSent) {
            String tutorialID = activity.getResource().getResourceString("ADJUST_TUTORIAL_CLEAR");
            Logger.debug(TAG, "tutorialID = " + tutorialID + " authCode " + authCode);
            if (!TextUtils.isEmpty(tutorialID)) {
                AdjustEvent clearEvent = new AdjustEvent(tutorialID);
                clearEvent.addCallbackParameter("auth_code", authCode);
                Adjust.trackEvent(clearEvent);
                adjustTutorialSent = true;
                Logger.warning(TAG, "AdjustSendTutorialEndEvent send");
            }
        }
    }

    /**
     * Also one-shot; the auth_code parameter is added only when code is non-empty.
     */
    public void sendAdjustLaunchEvent(String code) {
        Logger.debug(TAG, "AdjustSendLaunchEvent isAdjust = " + adjustEnabled + " isAdjustLaunch = " + adjustLaunchSent + " authCode " + code);
        if (!adjustEnabled) return;
        if (!adjustLaunchSent) {
            String launchToken = activity.getResource().getResourceString("ADJUST_LAUNCH");
            if (!TextUtils.isEmpty(launchToken)) {
                AdjustEvent launch = new AdjustEvent(launchToken);
                if (!TextUtils.isEmpty(code)) launch.addCallbackParameter("auth_code", code);

                Adjust.trackEvent(launch);
                adjustLaunchSent = true;
                Logger.debug(TAG, "AdjustSendLaunchEvent send");
            }
        }
    }

    /**
     * Unlike the launch and tutorial events this can repeat; it returns early when Adjust is
     * disabled or the token is empty.
     */
    public void trackCustomEvent(String eventToken, String authCode) {
        Logger.debug(TAG, "ADJUST_CUSTOM_EVENT eventToken " + eventToken + " authCode " + authCode);
        if (!adjustEnabled) return;
        if (TextUtils.isEmpty(eventToken)) return;

        AdjustEvent customEvent = new AdjustEvent(eventToken);
        customEvent.addCallbackParameter("auth_code", authCode);
        Adjust.trackEvent(customEvent);
        Logger.warning(TAG, "ADJUST_CUSTOM_EVENT " + eventToken + " send");

    }

    /**
     * Sends a new-user install through trackPurchase using the product id "NewUser" and price 0,
     * so trackPurchase takes its registration branch.
     */
    public void trackNewUserInstall(SgpBaseActivity activity, String code) {
        Logger.debug(TAG, "install NewUser authCode " + code);
        trackPurchase(activity, code, "NewUser", 0);
    }

    /**
     * Reconnects on every call, even if Tapjoy is already connected, through
     * resumeConnectListener; the name is stored even when no connect happens.
     */
    public void resumeTapjoy(Context context, String tapjoySdkKey, String name) {
        Logger.error(TAG, "resumeTapjoy tapjoyKey = " + tapjoySdkKey + " currentPlacementName = " + name);
        currentPlacementName = name;
        if (!TextUtils.isEmpty(tapjoySdkKey) && NetworkUtils.isNetworkAvailable(activity)) {
            Hashtable data = new Hashtable();
            data.put("TJC_OPTION_ALLOW_LEGACY_ID_FALLBACK", "true");
            if (!resource.isRelease()) {
                data.put("TJC_OPTION_ENABLE_LOGGING", "true");
                Logger.info(TAG, "connectTapjoy ENABLE_LOGGING true *****");
                data.put("TJC_OPTION_USER_ID", authCode);
                Logger.info(TAG, String.format("connectTapjoy USER_ID %s *****", authCode));
            }
            Logger.info(TAG, "***** Tapjoy connect実行 resume *****");
            Tapjoy.connect(context, tapjoySdkKey, data, resumeConnectListener);
        }
    }

    public void releaseTapjoy(Context context) {
    }

    /**
     * Needs both code and productId non-null. For product "gem" at 120, Facebook gets a 120 JPY
     * purchase, Adjust gets the custom event with 120 JPY revenue, and Firebase gets a purchase
     * worth 120.0. "NewUser" instead sends Facebook's registration event and the Adjust new-user
     * token, and nothing to Firebase.
     */
    public void trackPurchase(SgpBaseActivity activity, String code, String productId, int price) {
        Logger.debug(TAG, "finishedPurchase sku = " + productId + " price " + price);
        setAuthCode(code);
        if (authCode != null && productId != null) {
            SgpResource res = activity.getResource();

            // Exact, case-sensitive match against the id that trackNewUserInstall passes.
            boolean isNewUser = productId.compareTo("NewUser") == 0;
            Logger.debug(TAG, "finishedPurchase isNewUser = " + isNewUser);
            if (isNewUser) {
                if (facebookLogger != null) {
                    // Each service has its own try so a failure in one still lets the later
                    // services log the event.
                    try {
                        facebookLogger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);
                        Logger.debug(TAG, "finishedPurchase EVENT_NAME_COMPLETED_REGISTRATION");
                    } catch (Exception e) {
                    }
                }
            } else {
                if (facebookLogger != null) {
                    try {
                        // Locale.JAPAN resolves to the JPY currency, the same currency Adjust and
                        // Firebase receive below.
                        facebookLogger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(Locale.JAPAN));
                        Logger.debug(TAG, "finishedPurchase logPurchase = " + price);
                    } catch (Exception e) {
                    }
                }
            }
            if (adjustEnabled) {
                try {
                    if (isNewUser) {
                        String newUserEventId = res.getResourceString("ADJUST_NEWUSER_EVENT_TOKEN");
                        AdjustEvent event = new AdjustEvent(newUserEventId);
                        event.addCallbackParameter("auth_code", authCode);
                        Adjust.trackEvent(event);
                        Logger.debug(TAG, "finishedPurchase Adjust isNewUser");
                    } else {
                        String trackingId = res.getResourceString("ADJUST_CUSTOM_EVENT_TOKEN");
                        AdjustEvent event = new AdjustEvent(trackingId);
                        event.addCallbackParameter("auth_code", authCode);
                        event.setRevenue(price, "JPY");
                        Adjust.trackEvent(event);
                        Logger.debug(TAG, "finishedPurchase Adjust eventId = " + trackingId);
                    }
                } catch (Exception e) {
                }
            }
            if (crashlyticsEnabled && !isNewUser) {
                Logger.warning(TAG, "Crashlytics logPurchase  " + productId + " price = " + price);
                try {
                    // Takes the Firebase instance from the stored activity, not from the activity
                    // argument.
                    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this.activity);
                    Bundle itemBundle = new Bundle();
                    itemBundle.putString("item_name", productId);

                    Bundle param = new Bundle();
                    param.putString("affiliation", "Google Store");
                    param.putString("currency", Currency.getInstance("JPY").toString());
                    // The single item carries only the product id as item_name.
                    param.putParcelableArray("items", new Bundle[]{itemBundle} );
                    param.putDouble("value", price);

                    analytics.logEvent(FirebaseAnalytics.Event.PURCHASE, param);
                }catch (Exception e){
                }
            }
        }
    }

    /**
     * Uses the activity argument for the application and resources but starts the next screen
     * through the stored activity. The opening movie plays only when a new ID can be created and
     * an OPENING_MOVIE value exists; otherwise the top screen opens. If the application is null
     * nothing starts.
     */
    public void openStartScreen(Activity activity, Intent intent) {
        Logger.debug(TAG, "installed");
        SgpApplication app = (SgpApplication) activity.getApplication();
        SgpResource resource = new SgpResource(activity);
        Intent i = null;
        if (app != null) {
            String opening = resource.getResourceString("OPENING_MOVIE");

            if (app.canCreateNewId() && !TextUtils.isEmpty(opening)) {
                i = new Intent(this.activity.getApplication(), SgpMovieActivity.class);
            } else {
                i = new Intent(this.activity.getApplication(), SgpTopActivity.class);
            }
            // Clears any of these screens already above it in the task instead of stacking another
            // copy.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.activity.startActivity(i);
        }
    }

    /**
     * Shows the named offer only if Tapjoy is connected and the cached placement has content
     * ready. Every other path starts a request or reconnect and calls hideTapjoyOffer, so the user
     * must ask again once placementListener has cached the new content.
     */
    public void showOfferWall(String name) {
        Logger.info(TAG, "selectShowOfferWall name = " + name);
        if (resource == null) {
            resource = activity.getResource();
        }
        String tapjoySdkKey = resource.getResourceString("TAPJOY_SDK_KEY");
        if (!TextUtils.isEmpty(tapjoySdkKey)) {
            Logger.info(TAG, "selectShowOfferWall tapjoySdkKey = " + tapjoySdkKey);
            if (NetworkUtils.isNetworkAvailable(activity)) {
                if (Tapjoy.isConnected()) {
                    if (placements == null) {
                        placements = new HashMap<String, TJPlacement>();
                    }
                    boolean isContained = placements.containsKey(name);
                    Logger.info(TAG, "ShowPlacement isContained = " + isContained + " name = " + name);
                    // A cached placement whose content is not ready is re-requested the same way
                    // whether or not content is available; only the log level differs.
                    if (isContained) {
                        TJPlacement placement = (TJPlacement) placements.get(name);
                        String placementName = placement.getName();
                        if (placement.isContentReady()) {
                            Logger.info(TAG, "ShowPlacement isContentReady showContent " + placementName);
                            placement.showContent();
                        } else {
                            if (placement.isContentAvailable()) {
                                Logger.info(TAG, "ShowPlacement isContentAvailable requestContent " + placementName);
                                Tapjoy.setUserID(authCode, userIdListener); // タップジョイ固有のユニークIDを設定する
                                placement.requestContent();
                                hideTapjoyOffer(placement.getName());
                            } else {
                                Logger.warning(TAG, "ShowPlacement not isContentAvailable " + placementName);
                                Tapjoy.setUserID(authCode, userIdListener); // タップジョイ固有のユニークIDを設定する
                                placement.requestContent();
                                hideTapjoyOffer(placement.getName());
                            }
                        }
                    } else {
                        // Not cached yet, so a new placement is requested; onRequestSuccess adds
                        // it to the map if it has content, and the next call can show it.
                        TJPlacement placement = Tapjoy.getPlacement(name, placementListener);
                        Tapjoy.setUserID(authCode, new TJSetUserIDListener() {
                            @Override
                            public void onSetUserIDSuccess() {
                            }

                            @Override
                            public void onSetUserIDFailure(String message) {
                            }
                        }); // タップジョイ固有のユニークIDを設定する
                        placement.requestContent();
                        hideTapjoyOffer(name);
                    }
                } else {
                    // Reconnecting through resumeTapjoy reloads only this name, which matches what
                    // the user asked for.
                    resumeTapjoy(activity.getApplicationContext(), tapjoySdkKey, name);
                    Logger.debug(TAG, "!Tapjoy.isConnected resumeTapjoy");
                    hideTapjoyOffer(name);
                }
            } else {
                Logger.info(TAG, "selectShowOfferWall !NetworkUtils.isConnected");
                hideTapjoyOffer(name);
            }
        } else {
            Logger.info(TAG, "selectShowOfferWall not TAPJOY_SDK_KEY");
            hideTapjoyOffer(name);
        }
    }

    /**
     * Asks the consent-age question once, then opens the offer wall either way; while the flag
     * file exists the dialog is skipped and the offer is shown directly.
     */
    public void confirmConsentAndShow(String name) {
        if (hasBelowConsentAgeFlag()) {
            // already in flag set
            showOfferWall(name);
        } else {
            // need ConfirmConsentText
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

            // Setting Dialog Title
            alertDialog.setTitle(ResourceIdsString.consentDialogTitle);

            // Setting Dialog Message
            alertDialog.setMessage(ResourceIdsString.consentDialogMessage);

            // Setting Positive "Yes" Button
            alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                // "Yes" saves the answer and tells Tapjoy the user is not below the consent age
                // before showing the offer.
                public void onClick(DialogInterface dialog, int which) {
                    saveBelowConsentAgeFlag(false);
                    Tapjoy.getPrivacyPolicy().setBelowConsentAge(TJStatus.FALSE);
                    showOfferWall(name);
                }
            });

            // Setting Negative "NO" Button
            alertDialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                // "No" saves the answer and marks the user as below the consent age in Tapjoy's
                // privacy policy, then still shows the offer.
                public void onClick(DialogInterface dialog, int which) {
                    saveBelowConsentAgeFlag(true);
                    Tapjoy.getPrivacyPolicy().setBelowConsentAge(TJStatus.TRUE);
                    showOfferWall(name);
                }
            });

            // Showing Alert Message
            alertDialog.show();
        }
    }

    /**
     * Only a SgpWebviewActivity has offer UI to reset, so on any other screen this only logs.
     */
    public void hideTapjoyOffer(String name){
        Logger.warning(TAG, "offTapjoyShows name = "+name);
        if (this.activity instanceof SgpWebviewActivity) {
            activity.offTapjoyShow(name);
            Logger.debug(TAG, "no Tapjoy offTapjoyShow");
        }
    }

}
