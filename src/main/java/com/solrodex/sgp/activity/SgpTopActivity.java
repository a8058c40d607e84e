/*
 * Runs the top screen: it checks network and storage at startup, wires the my page, movie and
 * Facebook login controls, and places them after the first layout pass so they fit a 1920x1080
 * area inside the base view. Tapping my page or logging in to Facebook calls one of the account
 * APIs (create, get-play, get-only-fb, create-only-fb, get-with-fb or link). Each API listener
 * stores the returned user and status in mPfUser_fromStartPlay and mStatus_fromStartPlay and then
 * registers a device user. The matching device-user listener checks the play limit, saves the
 * account values and calls playContinue, which opens SgpWebviewActivity and finishes this screen.
 * isEventStarted blocks a second tap or login while a request is in flight, and isStarted lets
 * playContinue launch only once. When an auth code is already stored, onCreate also starts a
 * purchase recovery that resends receipts.
 */
package com.solrodex.sgp.activity;

import sgp.api.ApiListener;
import sgp.api.CreateApi;
import sgp.api.CreateOnlyFbApi;
import sgp.api.GetOnlyFbApi;
import sgp.api.GetPlayApi;
import sgp.api.GetWithFbApi;
import sgp.api.LinkApi;

import billing.BillingHelper;
import billing.BillingHelper.SkuDetailsListener;
import billing.ProductListLoader;
import billing.PurchaseData;

import billing2.SkuDetailsWrapper;

import dialog.DialogUtils;
import dialog.DialogUtils.ClickListener;

import app.http.ProductQueryTask;
import app.http.UrlListTask;

import app.device.AppInfo;
import app.device.ViewCleaner;

import debuglog.Logger;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.ResourceIdsLayout;
import com.solrodex.sgp.ResourceIdsString;
import com.solrodex.sgp.ResourceIdsMain;
import com.solrodex.sgp.DeviceUserInfo;
import com.solrodex.sgp.DeviceUserClient;
import com.solrodex.sgp.DeviceUserClient.DeviceUserListener;
import com.solrodex.sgp.TermUserInfo;
import com.solrodex.sgp.common.GsUrlBuilder;
import com.solrodex.sgp.common.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * TOP画面アクティビティ
 */
@SuppressLint("NewApi")
public class SgpTopActivity extends SgpBaseActivity {

    final static String TAG = "SgpTopActivity";
    /**
     * Request code for the movie screen. onActivityResult matches it to release the tap lock and
     * clear the movie button's activated state.
     */
    public static final int REQUEST_CODE_TOP = 2;
    public static final int PER_REQUEST_CODE_TOP = 2;
    /**
     * Codes passed to terminalStatus, each choosing a message whose dialog exits the app on OK.
     * PLAY_LIMIT follows a positive play limit from the server, and PLAY_NOT_SD follows a failed
     * storage check in continueCreate.
     */
    private final int PLAY_LIMIT = 98;
    private final int PLAY_STOP = 99;
    private final int PLAY_NOT_SD = 97;

    /**
     * Base view, looked up once in layoutSetting. setupImageView later shrinks it with margins so
     * that the area inside keeps 1920x1080 proportions.
     */
    private RelativeLayout mTopBase;
    private ImageButton mMyPageBtn;
    private ImageButton mMovieBtn;
    /**
     * Becomes true after the first global-layout callback, so setupImageView runs once even though
     * layoutSetting may be called several times and registers a listener on each call.
     */
    private boolean isViewSetting = false;
    /**
     * Size of the base view as first measured. Each value is read only while it is still zero,
     * because the margins applied in setupImageView shrink the view, and reading it again would
     * letterbox a size that is already letterboxed.
     */
    private int baseWidth = 0;
    private int baseHeight = 0;
    /**
     * fbボタン
     */
    private LoginButton facebookLoginBtn = null;
    /**
     * Facebook user id sent when a connection retry replays a linked request. doFacebookLogout
     * clears it.
     */
    private String mFacebookId=null;
    /**
     * Created once. onActivityResult hands it the login result, and it then calls the callback
     * registered on the login button.
     */
    private CallbackManager callbackManager;

    /**
     * Callback list built from the product list and the SKU details. Once it is set, later
     * recovery runs skip the product and SKU queries and reuse it.
     */
    private JSONObject mWebSendJson = null;
    /**
     * Both flags come from intent extras in continueCreate. The next onResume consumes them,
     * resuming WebView timers and then resetting both flags.
     */
    private boolean toTopFlg = false;
    private boolean mStartByFCM = false;
    /* 処理中制御バッファ */
    private boolean isEventStarted=false;
    /**
     * Set by the first playContinue call, so the web screen is started and this activity finished
     * only once, even if several callbacks reach playContinue. isEventStarted, just above, is the
     * separate tap lock shared by the buttons, the login callback and the retry dialog.
     */
    private boolean isStarted=false;
    /**
     * Measured width of the Facebook button container. It is read once for app id "96" and reused
     * on later layouts.
     */
    private int facebookWidth=0;
    /**
     * Status and user from the latest account API response. The API listener stores them before
     * the device-user round trip, and the device-user listener reads them afterwards to decide
     * whether to save the account and continue.
     */
    private int mStatus_fromStartPlay=0;
    private TermUserInfo mPfUser_fromStartPlay = null;

    /**
     * GS共通エラー処理
     * エラーコードに応じたメッセージを表示し、未定義のエラーコードの場合はアプリを終了します。
     * 
     * @param hed
     *            eg.GS
     * @param status
     */
    private void afterError(final String hed, int status) {
        // Non-startup variant: OK exits only for codes that set the exit flag, and for all other
        // codes it just closes the dialog.
        afterError(hed, status, false);
    }

    /**
     * Shows the message for a server or network status and decides what OK does. findViews runs
     * first so the buttons and layout are wired behind the dialog. Status 499 shows no dialog and
     * goes straight to downloadNewVersion.
     */
    private void afterError(final String hed, int status, final boolean isStart) {
        Logger.error(TAG, "afterError hed = " + hed+" status = " + status+" isStart = "+isStart);

        String msg;
        boolean exitFlg = false;
        boolean retryFlg = false;
        findViews();
        switch (status) {
        // Status 0 means no connection. The code line is the header plus "000", so "GS" gives
        // "CODE:GS000". The app exits on OK only in the startup variant.
        case 0:// ネットワーク接続しない場合
            msg = getString(ResourceIdsString.stringIdLowerW)
                    + String.format("\nCODE:%s000", hed);
            if(isStart)exitFlg=true;
            break;
        // 433 is a link registration error. It also logs out of Facebook, so the stored id is
        // cleared before the user tries again.
        case 433:
            msg = getString(ResourceIdsString.stringIdLowerX);
            Logger.debug(TAG, "433 紐付き登録エラー" + " msg " + msg);
            doFacebookLogout();
            break;
        case 432:
            msg = getString(ResourceIdsString.stringIdLowerO);
            break;
        case 434:
            Logger.debug(TAG, "招待コード不正エラー");
            msg = getString(ResourceIdsString.stringIdLowerU);
            break;
        case 404:
            msg = getString(ResourceIdsString.stringIdLowerN);
            Logger.debug(TAG, "404 " + " msg " + msg);
            break;
        case 499:
            Logger.debug(TAG, "旧バージョン");
            downloadNewVersion();
            return;
        // Any unlisted status shows a generic message and always exits on OK. A positive status is
        // zero-padded to three digits with Locale.US: hed "GS" with status 7 gives "CODE:GS007",
        // and status 500 gives "CODE:GS500". Status 0 has its own case, so only a negative status
        // reaches the fixed code SGPWA01.
        default:
            msg = getString(ResourceIdsString.stringIdLowerY);
            if (status > 0) {
                msg += String.format(Locale.US, "\nCODE:%s%03d", hed, status);
            } else {
                msg += String.format("\nCODE:SGPWA01");
            }
            exitFlg = true;
            break;
        }
        Logger.debug(TAG, "retryFlg retryFlg = "+retryFlg +" exitFlg = "+exitFlg);
        final boolean exitFlg_ = exitFlg;
        // On OK the app exits when flagged. Otherwise, in the startup variant, the tap lock is
        // released and continueCreate runs again so the buttons work once more.
        DialogUtils.showOk(mActivity, new ClickListener() {

            @Override
            public void onClick(int which) {
                if(exitFlg_) {
                    doExit();
                }else if(isStart) {
                    isEventStarted = false;
                    continueCreate();
                }
            }
        }, msg);
    }

    /**
     * GS共通エラー処理
     * @param status
     * @param actFlg
     */
    private void afterTaskError(int status, boolean actFlg) {
        // Routes a failed account API call. Status 0 (no connection) releases the lock and offers
        // a retry that replays the same kind of request, with actFlg telling whether it was
        // Facebook-linked. Status 555 (maintenance) still opens the web screen through
        // playContinue. Any other status logs out of Facebook and goes to afterError in startup
        // mode with header "GS". There, 404, 432, 433 and 434 show their message and rerun
        // continueCreate, while for example 401 shows "CODE:GS401" and exits.
        Logger.debug(TAG, "afterTaskError status = " + status +" isFacebook = "+ actFlg+" isEventStarted = "+isEventStarted);
        if (status == 0) { // 外部のWEBとの接続が出来ない場合
            isEventStarted=false;
            checkConnectDialogShows(actFlg);
        }else if(status == 555) { // メンテナンス中
            Logger.debug(TAG, "メンテナンス中");
            playContinue();
        }else {
            doFacebookLogout();
            afterError("GS", status, true);
        }
    }

    /**
     * DeviceUserのerror時の処理
     * @param status
     */
    private void afterTaskErrorOnDeviceUser(int status) {
        // Handles a failed device-user registration. Status 555 (maintenance) continues to the web
        // screen, and every other status shows one fixed message and exits on OK.
        Logger.debug(TAG, "deviceuser/set onError = " + status);
        if(status == 555) { // メンテナンス中
            Logger.debug(TAG, "メンテナンス中");
            playContinue();
            return;
        }
        DialogUtils.showOk(mActivity, new ClickListener() {

            @Override
            public void onClick(int which) {
                doExit();
            }
        }, getString(ResourceIdsString.stringIdLowerS));
    }

    /* ネットワーク未接続時の確認ダイアログ */
    private void checkConnectDialogShow() {
        // The positive button retries continueCreate. Any other answer, including cancel, exits
        // the app.
        Logger.debug(TAG, "checkConnectDialogShow");
        final String[] items = { getString(ResourceIdsString.stringIdLowerG), getString(android.R.string.cancel) };

        DialogUtils.createDialog(SgpTopActivity.this, new ClickListener() {
            @Override
            public void onClick(int which) {
                if (which == Dialog.BUTTON_POSITIVE) {
                    continueCreate();
                } else {
                    doExit();
                }
            }
        }, getString(ResourceIdsString.stringIdLowerW), null, items);
    }

    /**
     * 接続エラー時の再試行確認ダイアログ
     * @param actFlg
     */
    private void checkConnectDialogShows(final boolean actFlg) {
        // Offered after an account request failed with status 0. The positive button replays the
        // request, and any other answer exits.
        Logger.debug(TAG, "checkConnectDialogShows isFacebook = "+actFlg);
        final String[] items = { getString(ResourceIdsString.stringIdLowerG), getString(android.R.string.cancel) };
        
        DialogUtils.createDialog(SgpTopActivity.this, new ClickListener() {
            @Override
            public void onClick(int which) {
                if (which == Dialog.BUTTON_POSITIVE) {
            		Logger.error(TAG, "checkConnectDialogShows isEventStarted true");
            		// Locks the buttons before the replay, because afterTaskError released the
            		// lock when it opened this dialog.
            		isEventStarted = true;
            		
            		if(actFlg) {
            			// A linked replay reuses the Facebook id saved by the login callback, and
            			// a plain replay sends no id.
            			mFacebookId = mApplication.getFacebookId();
            		}else {
            			mFacebookId = null;
            		}
                    
                    String authCode = mApplication.getAuthCode();
                    if(mTermId == null) {
                        mTermId = mApplication.getTermId();
                    }
                    TermUserInfo pfUser = new TermUserInfo(
                            mApplication.getTermId(),
                            authCode, null, mFacebookId);

                    GsUrlBuilder urlMaker = getUrlMaker();
                    // Uses the same routing as the original requests. With Facebook it calls
                    // get-with-fb when mAuthCode is set and get-only-fb otherwise. Without
                    // Facebook it calls create when no auth code is stored and get-play otherwise.
                    if (actFlg) {
                    	String getApi = urlMaker.getGetApiUrl();
                        if (!TextUtils.isEmpty(mAuthCode)) {
                        	//紐付き情報取得
                            Logger.info(TAG, "SgpGetWithFBAPI user = " + pfUser);
                        	new GetWithFbApi(getApi, getUserAgent(), mApplication.getWarningDevice())
                                    .getWithFb(getWithFBListener, pfUser);
                            
                        } else {
                            //GS情報初期取得(FB連携のみ)
                            Logger.info(TAG, "SgpGetOnlyFBAPI user = " + pfUser);
                            new GetOnlyFbApi(getApi, getUserAgent(), mApplication.getWarningDevice())
                            		.getOnlyFb(getOnlyFBAPIListener, pfUser);
                        }
                    } else {
                        if (TextUtils.isEmpty(authCode)) {
							//初回起動アクセス
                            Logger.info(TAG, "SgpCreateAPI start");
                            String getApi = urlMaker.getCreateApiUrl();
                            new CreateApi(getApi, getUserAgent(), mApplication.getWarningDevice())
                                    .create(createAPIListener, pfUser);
                            
                        } else {
							//２回目以降アクセス時
                            Logger.info(TAG, "SgpGetAPI start");
                            String getApi = urlMaker.getGetApiUrl();
                            new GetPlayApi(getApi, getUserAgent(), mApplication.getWarningDevice())
                                    .getPlay(getAPIListener, pfUser);
                            
                        }
                    }
                } else {
                    doExit();
                }
            }
        }, getString(ResourceIdsString.stringIdLowerW), null, items);
    }

    /**
     * Checks the network before startup. Without a connection, a retry/cancel dialog is shown
     * instead of running continueCreate.
     */
    private void checkConnected() {
        Logger.debug(TAG, "checkConnected");
        if (NetworkUtils.isNetworkAvailable(SgpTopActivity.this)) {
        	continueCreate();
        } else {
            checkConnectDialogShow();
        }
    }

    /**
     * Startup checks and view wiring. It also runs again after a retry or after a non-exiting
     * error dialog.
     */
    private void continueCreate() {
        Logger.debug(TAG, "continueCreate");
        if (!NetworkUtils.isNetworkAvailable(SgpTopActivity.this)) {
            checkConnectDialogShow();
        }
        try {

            /* 端末のストレージからの必要ファイル容量の判定 */
            try {
                // A storage shortage arrives as an exception. It becomes the PLAY_NOT_SD dialog,
                // which exits on OK, and the rest of startup is skipped.
                SgpUtility.checkStorage(SgpTopActivity.this);
            } catch (Exception e) {
                terminalStatus(PLAY_NOT_SD);
                Logger.debug(TAG, "checkStorage false");
                return;
            }

            findViews();

            // The TO_TOP and StartByFCM extras are read here, and onResume acts on them.
            Intent intent = getIntent();
            if (intent != null) {
                toTopFlg = intent.getBooleanExtra("TO_TOP", false);
                mStartByFCM = intent.getBooleanExtra("StartByFCM", false);
                Logger.warning(TAG, "intent toTopFlg = " + toTopFlg + " mStartByFCM = " + mStartByFCM);
            }

        } catch (Exception e) {
            // Errors here are logged and shown as a dialog only when logging is enabled, so with
            // logging off startup continues without any message.
            Logger.error(TAG, "continueCreate Exception");
            if (Logger.isEnabled()) {
                showMessageDialog("SgpTopActivity.continueCreate : error :" + e.getMessage());
            }
        
        }
    }

    /**
     * 広告SDK起動処理。
     * @param authCode
     */
    private void installAdManager(String authCode) {
        // Called only on paths that created a new account. It creates the ad manager on first use
        // and then reports the install with the new auth code.
        Logger.debug(TAG, "installAdManager");
        if (mApplication.getAdManager() == null) {
            mApplication.setAdManager(this);
        }

        mApplication.getAdManager().trackNewUserInstall(this, authCode);
    }

    /**
     * 紐付き用Facebook Widgetの作成
     */
    private void createFaceBookFunction() {
        // Creates the callback manager and registers the login callback once. Because the button
        // is cached, repeated findViews calls do not stack callbacks.
        if (callbackManager == null) {

            callbackManager = CallbackManager.Factory.create();
        }
        if(facebookLoginBtn == null) {
            facebookLoginBtn = (LoginButton)findViewById(ResourceIdsMain.mainIdUpperI);
            facebookLoginBtn.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // On a successful login, the Facebook id is stored in the application so a
                    // later retry can reuse it. Then get-with-fb is called if an auth code exists,
                    // or get-only-fb if not.
                    Logger.info(TAG, "onSuccess isEventStarted = "+isEventStarted);
                	/* 二重処理制御 */
                	if(isEventStarted)return;
                	isEventStarted = true;

                    /*
                     * 既存の「AuthCode」の有無で呼び出すAPIを切り替える。
                     */
                    AccessToken accessToken = loginResult.getAccessToken();
                    String id = accessToken.getUserId();
                    mApplication.setFacebookId(id);
                    Logger.debug(TAG,"onSuccess facebookId = "+id);

                    // Fills the cached auth code and terminal id from the application on first
                    // use, and keeps values that are already held.
                    if(mAuthCode == null) {
                        mAuthCode = mApplication.getAuthCode();
                    }
                    if(mTermId == null) {
                        mTermId = mApplication.getTermId();
                    }
                    GsUrlBuilder urlMaker = getUrlMaker();
                    TermUserInfo pfUser = new TermUserInfo(
                    		mTermId, mAuthCode, null, id);

                    String getApi = urlMaker.getGetApiUrl();

                    if (!TextUtils.isEmpty(mAuthCode)) {
                        //紐付き情報取得
                        Logger.info(TAG, "SgpGetWithFBAPI");
                        new GetWithFbApi(getApi, getUserAgent(), mApplication.getWarningDevice())
                                .getWithFb(getWithFBListener, pfUser);
                    } else {
                        //GS情報初期取得(FB連携のみ)
                        Logger.info(TAG, "SgpGetOnlyFBAPI");
                        new GetOnlyFbApi(getApi, getUserAgent(), mApplication.getWarningDevice())
                        		.getOnlyFb(getOnlyFBAPIListener, pfUser);
                    }
                }

                // Cancel and error both log out, so no half-finished Facebook id stays stored.
                @Override
                public void onCancel() {
                	Logger.debug(TAG,"Facebook onCancel");
                    doFacebookLogout();
                }

                @Override
                public void onError(FacebookException e) {
                	Logger.error(TAG,"Facebook onError");
                    doFacebookLogout();
                }
            });

        }
    }

    /**
     * ムービーボタンの作成
     */
    private void createMovieFunction() {
        // setOnClickListener replaces the previous handler, so calling this again does not add a
        // second one.
        if(mMovieBtn == null) {
            
            mMovieBtn = (ImageButton)findViewById(ResourceIdsMain.mainIdUpperC);
        }
        mMovieBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lock taken here is released in onActivityResult when the movie screen
                // returns.
                Logger.info(TAG, "createMovieFunction isEventStarted = "+isEventStarted);

                /* 二重処理制御 */
            	if(isEventStarted)return;

                mMovieBtn.setActivated(true);
                isEventStarted = true;
                // The movie screen is started for a result with REQUEST_CODE_TOP so that its
                // return can be matched. It is also given the menu-list request code and the
                // FORTOP flag.
                Intent tIntent = new Intent(SgpTopActivity.this, SgpMovieActivity.class);
            	tIntent.putExtra("FORTOP",true);
                tIntent.putExtra(SgpMovieActivity.INTENT_KEY_REQUEST_CODE, SgpMovieActivity.REQUEST_CODE_VALUE_CALL_MENU_LIST);
            	startActivityForResult(tIntent, REQUEST_CODE_TOP);
            }
        });
    }

    /**
     * マイページボタンの作成
     */
    @SuppressLint("ClickableViewAccessibility")
    private void createStartFunction() {
        // Clears the activated state on every call, so a rerun after an error dialog shows the
        // button as idle again.
        if(mMyPageBtn == null) {
            mMyPageBtn = (ImageButton)findViewById(ResourceIdsMain.mainIdUpperD);
        }
        mMyPageBtn.setActivated(false);
        mMyPageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "createStartFunction isEventStarted = "+isEventStarted);

                /* 二重処理制御 */
            	if(isEventStarted)return;

                mMyPageBtn.setActivated(true);
                isEventStarted = true;

                // No Facebook id is sent on this path. An empty stored auth code means a first
                // launch and calls the create API; otherwise get-play fetches the existing
                // account.
                String authCode = mApplication.getAuthCode();
                TermUserInfo pfUser = new TermUserInfo(
                		mApplication.getTermId(), authCode, null, null);
                Logger.debug(TAG, "mMyPageBtn click user = " + pfUser);

                GsUrlBuilder urlMaker = getUrlMaker();
                if (TextUtils.isEmpty(authCode)) {
                	//初回起動アクセス
                    Logger.info(TAG, "SgpCreateAPI start");
                    String getApi = urlMaker.getCreateApiUrl();
                    new CreateApi(getApi, getUserAgent(), mApplication.getWarningDevice())
                    .create(createAPIListener, pfUser);
                    
                } else {
                    //２回目以降アクセス時
                    Logger.info(TAG, "SgpGetAPI start");
                    String getApi = urlMaker.getGetApiUrl();
                    new GetPlayApi(getApi, getUserAgent(), mApplication.getWarningDevice())
                            .getPlay(getAPIListener, pfUser);
                    
                }

            }
        });
    }
    /**
     * TOP URLを作成する。
     * AppIdがある場合はGSパラメータを付与する。
     * 
     * @return
     */
    private String createTopUrl() {
        // Builds the top page URL for the web screen. The app id is loaded from resource APPID on
        // first use. With an empty id the bare top URL is returned; otherwise the result of
        // getGsParam("?") is appended.
        GsUrlBuilder urlMaker = getUrlMaker();
        if (mAppId == null) {
        	mAppId = mRes.getResourceString("APPID");
        }
        
        String topUrl;
        if (TextUtils.isEmpty(mAppId)) {
            topUrl = urlMaker.getTopUrl();
        } else {
            topUrl = urlMaker.getTopUrl() + mApplication.getGsParam("?");
        }

        Logger.info(TAG, "createTopUrl topUrl = " + topUrl);
        return topUrl;
    }
    
    /**
     * Viewを設定する。
     */
    private void findViews() {
        // Wires the three controls and then always runs layoutSetting, even when wiring throws.
        // Wiring errors appear as a dialog only when logging is enabled.
        Logger.debug(TAG, "findViews");
        try {
            // My Page(Top)ボタン
        	createStartFunction();
            // ムービーボタン
        	createMovieFunction();
            //紐付き用Facebook Widget作成
            createFaceBookFunction();
        } catch (Exception e) {
            if (Logger.isEnabled()) {
                showMessageDialog("SgpTopActivity.findViews error :" + e.getMessage());
            }
        
        }
        layoutSetting();
    }

    /**
     * レイアウトの各コントロール位置設定
     */
    @Deprecated
    private void layoutSetting() {
        // The first call looks up the base view, applies the background drawable named by resource
        // TOP_KEY_VISUAL when that name is non-empty, and switches the view to a software layer.
        Logger.debug(TAG, "layoutSetting isViewSetting = " + isViewSetting);
        if (mTopBase == null) {
        	Logger.debug(TAG, "layoutSetting null == mTopBase");
        	
            mTopBase = (RelativeLayout) findViewById(ResourceIdsMain.mainIdUpperU);
            if (mRes == null) mRes = getResource();

            String name = mRes.getResourceString("TOP_KEY_VISUAL");
            Logger.debug(TAG, "layoutSetting name = " + name);
            if (!TextUtils.isEmpty(name)) {
                Drawable drawable = mRes.getResourceDrawable(name);
                mTopBase.setBackground(drawable);
                Logger.debug(TAG, "mTopBase setBackground");
            }
            mTopBase.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        }
        
        // Each call adds a one-shot global-layout listener that removes itself after its first
        // callback, and isViewSetting keeps setupImageView to a single run across listeners.
        // AppInfo.isCompatible chooses between removeOnGlobalLayoutListener and the older
        // removeGlobalOnLayoutListener.
        if (mTopBase != null) {
        	//レイアウト再描画後の処理
        	mTopBase.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        		
        		@Override
        		public void onGlobalLayout() {
        			if (!isViewSetting) {
        				setupImageView();
        				isViewSetting = true;
        			}
                    if (AppInfo.isCompatible()) {
                    	mTopBase.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                    	mTopBase.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
        		}
        	});
        }
    }
    /**
     * Keeps the current margin when it is positive and smaller than the computed one; otherwise it
     * returns the computed one. For adj 100: now 40 gives 40, now 0 gives 100, and now 150 gives
     * 100. An existing positive margin therefore acts as an upper limit.
     */
    private int calcFbBtnMargin(int now,int adj) {
        if(now >0 && now <adj) {
            return now;
        }else {
            return adj;
        }
    }

    /**
     * Runs after the first layout pass, when the base view has a size. It fits a 1920x1080 content
     * area into the base view with margins, then sizes and places the Facebook, my page and movie
     * buttons as fractions of that area, taken from resource strings.
     */
    private void setupImageView(){
    	Logger.debug(TAG, "setupImageView");
        
        ViewGroup.MarginLayoutParams basePar = (ViewGroup.MarginLayoutParams) mTopBase.getLayoutParams();
        
        mRes = getResource();
    	if(baseWidth == 0) {
    		baseWidth = mTopBase.getWidth();
    	}
    	if(baseHeight == 0) {
    		baseHeight = mTopBase.getHeight();
    	}
    	
        final Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float density = metrics.density;
        
        Logger.debug(TAG, "density "+density);

        
        // Compares the base aspect ratio with 1920/1080. A 1920x1200 base (aspect 1.6) is taller,
        // so offsetY = (1200 - 1920*1080/1920)/2 = 60. A 2400x1080 base (about 2.22) is wider, so
        // offsetX = (2400 - 1080*1920/1080)/2 = 240. An equal aspect leaves both offsets at 0.
        double baseAspect = (double)baseWidth/baseHeight;
        int offsetX = 0;
        int offsetY = 0;
        
        if((double)1920/1080 > baseAspect) {
        	Logger.debug(TAG, "上下に余白");
            //導き出した値の小数点以下を丸める
            offsetY = (int)((baseHeight - ((double)baseWidth*1080/1920))/2);
        }
        else if ((double)1920/1080 < baseAspect)
        {
            Logger.debug(TAG, "左右に余白");
            //導き出した値の小数点以下を丸める
            offsetX = (int)((baseWidth - ((double)baseHeight*1920/1080))/2);
        }
        //上下左右に余白
        basePar.setMargins(offsetX, offsetY, offsetX, offsetY);
        
        int width_ = baseWidth - offsetX*2;
        int height_ = baseHeight - offsetY*2;

        //紐付きボタン位置調整
        if(mRes.getResourceString("FACEBOOK_BTN_X") != null && 
        		mRes.getResourceString("FACEBOOK_BTN_Y") != null) {
        	
            // FACEBOOK_BTN_X and FACEBOOK_BTN_Y must parse as doubles and are fractions of the
            // content area. For example, x 0.8 and y 0.1 in a 1920x1080 area give w 1536 and h
            // 108.
            double x = Double.parseDouble(mRes.getResourceString("FACEBOOK_BTN_X"));
            double y = Double.parseDouble(mRes.getResourceString("FACEBOOK_BTN_Y"));

            int w=(int)(width_*x);
            int h=(int)(height_*y);
            
        	LinearLayout fbbtn = (LinearLayout)findViewById(ResourceIdsMain.mainIdLowerQ);
        	
        	ViewGroup.MarginLayoutParams fbbtnPar = (ViewGroup.MarginLayoutParams) fbbtn.getLayoutParams();
        	// App id "96" uses its own formula: the top margin is w and the right margin is
        	// baseWidth - h - facebookWidth - 15 dp. App id "83" measures the right margin from
        	// the full base width. All others measure it from the content width, for example 1920
        	// - 1536 = 384, with both margins passed through calcFbBtnMargin.
        	if(AppInfo.isAppIdMatch(mRes, "96")) {
                if(facebookWidth == 0) {
                    facebookWidth = fbbtn.getWidth();
                }
                Logger.warning(TAG, "APP_NSEF facebookWidth = "+facebookWidth);
                fbbtnPar.setMargins(0, w, baseWidth - h - facebookWidth - (int) (density * 15.0F), 0);
        	}else if(AppInfo.isAppIdMatch(mRes, "83")) {
                fbbtnPar.setMargins(0,
                        calcFbBtnMargin(fbbtnPar.topMargin,h),
                        calcFbBtnMargin(fbbtnPar.rightMargin, (baseWidth - w)), 0);
        	}else {
                fbbtnPar.setMargins(0,
                        calcFbBtnMargin(fbbtnPar.topMargin,h),
                        calcFbBtnMargin(fbbtnPar.rightMargin, (width_ - w)), 0);
            }
        	fbbtn.setLayoutParams(fbbtnPar);
        } else {
            // Without coordinates the container is made invisible, but it still takes up its space
            // in the layout.
            LinearLayout fbbtn = (LinearLayout)findViewById(ResourceIdsMain.mainIdLowerQ);
            // フェースブックボタンを非表示にしておく。
            fbbtn.setVisibility(View.INVISIBLE);
        }
        

        //マイページボタン位置調整
        if(mMyPageBtn == null) {
            
            // Looked up here if it has not yet been wired, so the sizing below has a view to work
            // on.
            mMyPageBtn = (ImageButton)findViewById(ResourceIdsMain.mainIdUpperD);
        }
        
        //マイページボタンサイズ調整
        if(mRes.getResourceString("MYPAGE_BTN_BASE_WIDTH") != null && 
        		mRes.getResourceString("MYPAGE_BTN_BASE_HEIGHT") != null) {
        	
            // Base sizes are in 1920x1080 units and are scaled to the content area, so a base
            // width of 400 becomes 400*1440/1920 = 300 in a 1440-wide area. New FrameLayout params
            // replace the old ones, so sizing must come before the margin step below, which reads
            // the params back.
            int width = Integer.parseInt(mRes.getResourceString("MYPAGE_BTN_BASE_WIDTH"));
            int height = Integer.parseInt(mRes.getResourceString("MYPAGE_BTN_BASE_HEIGHT"));
             
        	FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
        			(int)(width*width_/1920.0), 
        			(int)(height*height_/1080.0));
        	mMyPageBtn.setLayoutParams(lp);
        	
        }
        
        if(mRes.getResourceString("MYPAGE_BTN_X") != null && 
        		mRes.getResourceString("MYPAGE_BTN_Y") != null) {
        	
            // The position is a fraction of the content area, written as left and top margins, so
            // x 0.5 in a 1920-wide area gives a left margin of 960. The right and bottom margins
            // are set to zero.
            double x = Double.parseDouble(mRes.getResourceString("MYPAGE_BTN_X"));
            double y = Double.parseDouble(mRes.getResourceString("MYPAGE_BTN_Y"));
            
	        ViewGroup.MarginLayoutParams flowPar = (ViewGroup.MarginLayoutParams) mMyPageBtn.getLayoutParams();
	        flowPar.setMargins((int)(width_*x), (int)(height_*y), 0, 0);
	        mMyPageBtn.setLayoutParams(flowPar);
	        
        }
        if(mMovieBtn == null) {
            
            mMovieBtn = (ImageButton)findViewById(ResourceIdsMain.mainIdUpperC);
        }
        
        //ムービーボタンサイズ調整
        if(mRes.getResourceString("MOVIE_BTN_BASE_WIDTH") != null && 
        		mRes.getResourceString("MOVIE_BTN_BASE_HEIGHT") != null) {
        	
            // Same 1920x1080 scaling as the my page button.
            int width = Integer.parseInt(mRes.getResourceString("MOVIE_BTN_BASE_WIDTH"));
            int height = Integer.parseInt(mRes.getResourceString("MOVIE_BTN_BASE_HEIGHT"));
             
        	FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
        			(int)(width*width_/1920.0), 
        			(int)(height*height_/1080.0));
        	mMovieBtn.setLayoutParams(lp);
        	
        }
        
        if(mRes.getResourceString("MOVIE_BTN_X") != null && 
        		mRes.getResourceString("MOVIE_BTN_Y") != null) {
        	
            double x = Double.parseDouble(mRes.getResourceString("MOVIE_BTN_X"));
            double y = Double.parseDouble(mRes.getResourceString("MOVIE_BTN_Y"));
            ViewGroup.MarginLayoutParams flowPar = (ViewGroup.MarginLayoutParams) mMovieBtn.getLayoutParams();
	        flowPar.setMargins((int)(width_*x), (int)(height_*y), 0, 0);
	        mMovieBtn.setLayoutParams(flowPar);
	        
        } else {
            // Unlike the my page button, the movie button is hidden when its coordinates are
            // missing.
            mMovieBtn.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * 端末状態に応じた起動中断処理
     * @param viewNo
     */
    private void terminalStatus(int viewNo) {
    	// Unknown codes do nothing. Each known code calls startupError, whose dialog exits the
    	// app.
    	Logger.debug(TAG, "terminalStatus viewNo = "+viewNo);
        try {
            switch (viewNo) {
                case PLAY_LIMIT:// プレイ制限
                    startupError(ResourceIdsString.stringIdLowerV);
                    break;

                case PLAY_STOP:// プレイ停止
                    startupError(ResourceIdsString.stringIdLowerZ);
                    break;

                case PLAY_NOT_SD:// 端末のストレージからの必要ファイル容量の判定
                    startupError(ResourceIdsString.stringIdLowerT);
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            if (Logger.isEnabled()) {
                showMessageDialog("SgpTopActivity.terminalStatus: error :" + e.getMessage());
            }
        
        }
    }
    /**
     * 起動時、中断メッセージを描画
     * 
     * @param msgId
     */
    private void startupError(int msgId) {
        // findViews runs first so the screen is set up behind the dialog. OK always exits.
        Logger.debug(TAG, "startupError msgId = "+msgId);
        findViews();
        DialogUtils.showOk(mActivity, new ClickListener() {

            @Override
            public void onClick(int which) {
                doExit();
            }
        }, getString(msgId));
    }

    /**
     * 動画Activityが閉じた時、またはFacebookログインの結果を受け取る
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(TAG, "onActivityResult requestCode = "+requestCode+" resultCode = "+resultCode);
		// The movie screen returning, whether it played to its end (result 2) or was left with
		// Back, frees the buttons again.
		if(REQUEST_CODE_TOP == requestCode ) {
        	
			Logger.debug(TAG, "for SgpMovieActivity");
        	isEventStarted = false;
			super.onActivityResult(requestCode, resultCode, data);
            if(mMovieBtn == null) {
                
                mMovieBtn = (ImageButton)findViewById(ResourceIdsMain.mainIdUpperC);
            }
            if(mMovieBtn != null){
            	mMovieBtn.setActivated(false);
            }
        }else if(requestCode == 64206) {
        	try {
        		
        		super.onActivityResult(requestCode, resultCode, data);
        		//FACE BOOK ログイン
        		callbackManager.onActivityResult(requestCode, resultCode, data);
        	}catch(Exception e) {
        		if (Logger.isEnabled()) {
                    showMessageDialog("SgpTopActivity.onActivityResult: error :" + e.getMessage());
                }
        		// A failure while handling the login result falls into the default branch of
        		// afterError, which shows "CODE:AP500" and exits on OK.
        		Logger.debug(TAG,"afterError(AP, 500)");
        		afterError("AP", 500);

        	}
        }
    }

    /**
     * Activityの初回起動時にcall
     * 
     * @param savedInstanceState
     *            Activityの状態を復元するパラメーター
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The content view must be set before layoutSetting looks up its views.
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate");
        setContentView(ResourceIdsLayout.layoutIdD);
        layoutSetting();

        // Starts with no Facebook id and both locks clear, so a retry does not reuse an id stored
        // by an earlier run.
        mApplication.setFacebookId(null);
        isEventStarted=false;
        isStarted=false;
        
        // checkConnected reaches continueCreate, which wires the buttons before the remaining
        // setup below.
        checkConnected();
        paramSetting();

        String authCode = mApplication.getAuthCode();
        Logger.warning(TAG, "onCreate authCode " + (TextUtils.isEmpty(authCode) ? "empty" : "set"));

        // With a stored auth code, purchases are checked for receipts to resend. A helper is
        // created only if none exists, and onDestroy disposes it.
        if (!TextUtils.isEmpty(authCode)) {
            if (mPurchaseHelper == null) {
            	Logger.info(TAG, "to setUpRecovery");
            	setUpRecovery();
            }
        }
        
        //起動毎アプリサービスの再送信
        mApplication.getAdManager().sendAdjustLaunchEvent(authCode);
        
        //リリース版以外ではAPI疎通確認
        if (! mRes.isRelease()) {
            // Builds other than release check API reachability by posting to the VM URL, when one
            // is configured.
            String vmurl = getUrlMaker().getVmUrl();
            if (!TextUtils.isEmpty(vmurl)) {
                vmUrlpost(vmurl);
            }
        }
    }

    /**
     * Posts one URL in the background. A non-empty returned array replaces the VM's URL list,
     * while null or empty leaves the list as it was.
     */
    private void vmUrlpost(String api) {
        Logger.debug(TAG, "vmUrlpost api = " + api);
        UrlListTask vmtask = new UrlListTask(getUserAgent());
        vmtask.setListener(new UrlListTask.UrlListListener() {
            @Override
            public void onPostJsonFinished(String[] data) {
                Logger.debug(TAG, "vmUrlpost onPostJsonFinished");
                if (data != null && data.length > 0) {
                    getVM().setUrlList(data);
                }
            }
        });

        String[] vmapis = {api};
        vmtask.execute(vmapis);
    }

    /**
     * Activityが破棄された時にcall
     * 
     */
    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        // Disposes the billing helper and clears the field, so setUpRecovery's null check creates
        // a new one next time.
        if (mPurchaseHelper != null) {
            mPurchaseHelper.dispose();

            mPurchaseHelper = null;
        }
        super.onDestroy();
    }
    

    

    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Logger.warning(TAG, "onResume isEventStarted isEventStarted = "+isEventStarted+" isViewSetting = "+isViewSetting);
    	
    	// Runs only for a TO_TOP or StartByFCM start. Both flags are cleared so that later resumes
    	// skip this step.
    	if(toTopFlg || mStartByFCM) {
    		Logger.debug(TAG, "onResume = "+toTopFlg+" mStartByFCM = "+mStartByFCM);
            webViewResumeTimers();
    		toTopFlg = false;
    		mStartByFCM = false;
    	}
    
    }
    /**
     * Facebookログアウト処理
     * 
     */
    public void doFacebookLogout() {
        // Logs out through LoginManager and clears both the application copy and the local copy of
        // the id, so later retries send no id.
        Logger.info(TAG, "doFacebookLogout isEventStarted = "+isEventStarted);

        LoginManager.getInstance().logOut();
        mApplication.setFacebookId(null);
        mFacebookId=null;
    }

    /**
     * RECOVERY
     */
    private void setUpRecovery() {
        // Resends purchase receipts: setup first, then a purchase query, which stops when there
        // are no purchases. With purchases it uses the cached mWebSendJson if present. Otherwise
        // it loads the product list, queries SKU details, keeps only SKUs in that list, builds the
        // callback list, caches it and calls makeRecovery.
        final SgpTopActivity mAct = this;
        mPurchaseHelper = new BillingHelper(this);
        mPurchaseHelper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(int result, String message) {
                mPurchaseHelper.getPurchases(new BillingHelper.PurchasesListener() {
                    @Override
                    public void getPurchasesData(final ArrayList<PurchaseData> purchases) {
                        if (purchases != null) {
                            Logger.info(TAG, "Googleデータ存在 size = " + purchases.size());
                        }

                        if (purchases == null || purchases.size() == 0) {
                            Logger.info(TAG, "Googleデータ無し リトライ処理終了");
                        } else {
                            Logger.info(TAG, "Googleデータ存在 レシート再送信");
                            if (mWebSendJson != null) {
                                Logger.debug(TAG, "mWebSendJson 存在 makeRecoveryData");
                                makeRecovery(mPurchaseHelper, purchases, mWebSendJson);
                            } else {
                                if (mPfmanager == null) {
                                    mPfmanager = new ProductListLoader(mActivity);
                                }
                                mPfmanager.requestProductList(new ProductQueryTask.ProductQueryListener() {
                                    @Override
                                    public void onPfProductGetFinished(int status, JSONObject json) {
                                        Logger.debug(TAG, "onPfProductGetFinished status = "+status);
                                        // A product list status other than 200 ends recovery with
                                        // only a log line.
                                        if (status != 200) {
                                        	Logger.debug(TAG, "onPfProductGetFinished eroor");
                                        } else {

                                            mPfSkuRecordHash = mPfmanager.parseProductList(json);
                                            SkuDetailsListener skuClistener = new SkuDetailsListener() {

                                                @Override
                                                public void onGetSkuDetailsError(int status, String errMsg) {
                                                    Logger.debug(TAG, "onGetSkuDetailsError. status : " + status);
                                                }

                                                @Override
                                                public void onGetSkuDetailsFinished(String msg,
                                                        HashMap<String, SkuDetailsWrapper> map) {
                                                    Logger.debug(TAG, "onGetSkuDetailsFinished. msg : " + msg);
                                                    // Keeps only SKUs present in the product list:
                                                    // details for A, B and C with products A and C give
                                                    // a map of A and C. A null callback list stops
                                                    // recovery without caching anything.
                                                    HashMap<String, SkuDetailsWrapper> purchaseSymbolMap = new HashMap<String, SkuDetailsWrapper>();
                                                    for (String key : map.keySet()) {
                                                        if (mPfSkuRecordHash.containsKey(key)) {
                                                            purchaseSymbolMap.put(key, map.get(key));
                                                        }
                                                    }
                                                    JSONObject preSendJson = createCallBackList(purchaseSymbolMap, null);
                                                    if (preSendJson != null) {
                                                        mWebSendJson = preSendJson;
                                                        Logger.info(TAG, "mWebSendJson 取得  makeRecoveryData");
                                                        makeRecovery(mPurchaseHelper, purchases, mWebSendJson);
                                                    }
                                                }
                                            };
                                            googleDataJson(mPurchaseHelper, skuClistener, json);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }

            @Override
            public void onSetupFailed(int status, String error) {
                // Status 3 replaces the setup error text with a localized message, and other
                // statuses show the error text as given.
                String msg = error;
                if (status == 3)
                    msg = mAct.getString(ResourceIdsString.stringIdLowerP);
                showBillingErrorDialog(msg);
                Logger.debug(TAG, "showBillingErrorDialog");
                layoutSetting();

            }
        });

    }

    /**
     * BillErrorDialog
     */
    private void showBillingErrorDialog(String msg) {
        // The single OK button releases the tap lock.
        Logger.debug(TAG, "showBillingErrorDialog message = "+msg);
        final String[] items = { "OK" };

        DialogUtils.createDialog(this, new ClickListener() {
            @Override
            public void onClick(int which) {
                if (which == Dialog.BUTTON_POSITIVE) {
                    isEventStarted = false;
                }
            }
        }, msg, null, items);

    }

    /**
     * Handles the result of the first-launch create API. The returned user is kept in
     * mPfUser_fromStartPlay and registered as a device user with the hashed Android id, the APPID
     * resource and 0. mDeviceUserListener_fromCreateAPI continues from there.
     */
    private final ApiListener createAPIListener = new ApiListener() {

        @Override
        public void onError(int status) {
            Logger.error(TAG,"createAPIListener onError status = "+ status);
            afterTaskError(status, false);
        }

        @Override
        public void onFinished(final int status, TermUserInfo data) {
            Logger.info(TAG,"createAPIListener onFinished status = "+ status);
            
            mPfUser_fromStartPlay=data;
            try {

                DeviceUserInfo deviceUser = new DeviceUserInfo(mApplication.getAndroidIdHash(), mRes.getResourceString("APPID"), mPfUser_fromStartPlay, 0);

                DeviceUserClient deviceUserClient = new DeviceUserClient(mApplication);
                deviceUserClient.setDeviceUser(mDeviceUserListener_fromCreateAPI, deviceUser);

            } catch (Exception e) {
                // A failure while building or sending the registration shows a fixed message with
                // "(onStart)" appended and exits on OK.
                Logger.error(TAG, "SgpTopActivity->createAPIListener onFinished: error:"+e.getMessage());
                DialogUtils.showOk(mActivity, new ClickListener() {

                    @Override
                    public void onClick(int which) {
                        doExit();
                    }
                }, getString(ResourceIdsString.stringIdLowerS) + "(onStart)");
            }

        }
    };
    
    /**
     * After a new account is registered, saves the term id, auth code and invitation code, reports
     * the install, connects the SDK when its key resource is non-empty, and opens the web screen.
     * No play-limit check is made on this path.
     */
    private DeviceUserListener mDeviceUserListener_fromCreateAPI  =  new DeviceUserListener() {

        @Override
        public void onError(int status) {
            afterTaskErrorOnDeviceUser(status);
        }

        @Override
        public void onFinish(DeviceUserInfo data) {
            Logger.debug(TAG, "deviceuser/set onFinish = "+data.toString());
            mApplication.setDeviceUser(data);
            try {

                mApplication.setTermId(mPfUser_fromStartPlay.getTermId());
                
                mApplication.setAuthCode(mPfUser_fromStartPlay);
                
                //invitation code
                mApplication.setInvitationCode(mPfUser_fromStartPlay.getInvitationCode());

                String authCode = mPfUser_fromStartPlay.getAuthCode();
                Logger.debug(TAG, "新規、広告SDK installAdManager");
                // install AdManager
                installAdManager(authCode);

                String tapjoySdk_Key = mRes.getResourceString("TAPJOY_SDK_KEY");
                if(!TextUtils.isEmpty(tapjoySdk_Key)) {
                    TapjoyConnect(tapjoySdk_Key, authCode);
                    Logger.warning(TAG, "TapjoyConnect");
                }
                
                playContinue();

            } catch (Exception e) {
                // Errors release the lock so the buttons can be tapped again. A dialog appears
                // only with logging enabled.
                isEventStarted=false;
                if (Logger.isEnabled()) {
                    showMessageDialog("createAPIListener : error :" + e.getMessage());
                }
            
            }
        }
    };
    
    /**
     * Handles the result of get-play for an existing auth code. Registration goes to
     * mDeviceUserListener_fromGetAPI.
     */
    private final ApiListener getAPIListener = new ApiListener() {

        @Override
        public void onError(int status) {
            Logger.debug(TAG,"getAPIListener onError status = "+ status);
            afterTaskError(status, false);
            
        }

        @Override
        public void onFinished(final int status, TermUserInfo data) {
            Logger.warning(TAG, "SgpGetAPI getAPIListener onFinished");
            mPfUser_fromStartPlay=data;
            try {

                DeviceUserInfo deviceUser = new DeviceUserInfo(mApplication.getAndroidIdHash(), mRes.getResourceString("APPID"), mPfUser_fromStartPlay, 0);

                DeviceUserClient deviceUserClient = new DeviceUserClient(mApplication);
                deviceUserClient.setDeviceUser(mDeviceUserListener_fromGetAPI, deviceUser);

            } catch (Exception e) {
                Logger.error(TAG, "SgpTopActivity->getAPIListener onFinished: error:"+e.getMessage());
                DialogUtils.showOk(mActivity, new ClickListener() {

                    @Override
                    public void onClick(int which) {
                        doExit();
                    }
                }, getString(ResourceIdsString.stringIdLowerS) + "(onStart)");
            }

        }
    };
    private DeviceUserListener mDeviceUserListener_fromGetAPI  =  new DeviceUserListener() {

        @Override
        public void onError(int status) {
            afterTaskErrorOnDeviceUser(status);
        }

        @Override
        public void onFinish(DeviceUserInfo data) {
            Logger.debug(TAG, "deviceuser/set onFinish = "+data.toString());
            mApplication.setDeviceUser(data);
            try {

                //プレイ制限判定
                long playTime = mPfUser_fromStartPlay.getPlayLimit();
                
                // A positive play limit blocks startup with the PLAY_LIMIT dialog, which exits;
                // zero or negative continues. The auth code is not saved again here, since it is
                // the one already stored.
                if (playTime > 0) {
                    Logger.info(TAG, "プレイ制限");
                    terminalStatus(PLAY_LIMIT);
                } else {

                    mApplication.setTermId(mPfUser_fromStartPlay.getTermId());
                    
                    //invitation code
                    mApplication.setInvitationCode(mPfUser_fromStartPlay.getInvitationCode());
                    String tapjoySdk_Key = mRes.getResourceString("TAPJOY_SDK_KEY");
                    if(!TextUtils.isEmpty(tapjoySdk_Key)) {
                        TapjoyConnect(tapjoySdk_Key, mPfUser_fromStartPlay.getAuthCode());
                        Logger.warning(TAG, "TapjoyConnect");
                    }
                    
                    playContinue();

                }

            } catch (Exception e) {
                isEventStarted=false;
                if (Logger.isEnabled()) {
                    showMessageDialog("getAPIListener error :" + e.getMessage());
                }
            
            }
        }
    };
    /**
     * Handles a Facebook login without a stored auth code. Status 404 switches to create-only-fb
     * with the same user data and registers no device user yet. Any other status registers the
     * device user.
     */
    private final ApiListener getOnlyFBAPIListener = new ApiListener() {

        @Override
        public void onError(int status) {
            Logger.debug(TAG,"getOnlyFBListener onError status = "+ status);
            afterTaskError(status, true);
        }

        @Override
        public void onFinished(int status, TermUserInfo data) {
            Logger.info(TAG,"getOnlyFBAPIListener onFinished pfUser = " + data);
            mStatus_fromStartPlay=status;
            mPfUser_fromStartPlay=data;

            if (mStatus_fromStartPlay == 404) {
                // 404 の場合
                String getApi = getUrlMaker().getCreateApiUrl();
                Logger.warning(TAG, "SgpGetOnlyFBAPI → 404 → SgpCreateOnlyFBAPI");
                new CreateOnlyFbApi(getApi, getUserAgent(),
                        mApplication.getWarningDevice()).createOnlyFb(createOnlyFBListener, mPfUser_fromStartPlay);

            } else {
            	
                try {

                    DeviceUserInfo deviceUser = new DeviceUserInfo(mApplication.getAndroidIdHash(), 
                            mRes.getResourceString("APPID"), mPfUser_fromStartPlay, 0);
                    DeviceUserClient deviceUserClient = new DeviceUserClient(mApplication);
                    deviceUserClient.setDeviceUser(mDeviceUserListener_fromGetOnlyFBAPI, deviceUser);
                    
                } catch (Exception e) {
                    Logger.error(TAG, "SgpTopActivity->getOnlyFBAPIListener onFinished: error:"+e.getMessage());
                    DialogUtils.showOk(mActivity, new ClickListener() {

                        @Override
                        public void onClick(int which) {
                            doExit();
                        }
                    }, getString(ResourceIdsString.stringIdLowerS) + "(onStart)");
                }
            }

        }
    };
    
    private DeviceUserListener mDeviceUserListener_fromGetOnlyFBAPI  =  new DeviceUserListener() {

        @Override
        public void onError(int status) {
            afterTaskErrorOnDeviceUser(status);
        }

        @Override
        public void onFinish(DeviceUserInfo data) {
            Logger.debug(TAG,"deviceuser/set onFinish = "+data.toString());
            mApplication.setDeviceUser(data);
            try {

                //プレイ制限判定
                long playTime = mPfUser_fromStartPlay.getPlayLimit();
                // A positive play limit logs out and shows the exiting PLAY_LIMIT dialog. Only
                // status 200 saves the account and continues; any other status saves nothing and
                // does not proceed.
                if (playTime > 0) {
                    Logger.info(TAG, "getOnlyFBListener onFinished プレイ制限");
                    doFacebookLogout();
                    terminalStatus(PLAY_LIMIT);
                } else {

                    if (mStatus_fromStartPlay == 200) {

                        mApplication.setTermId(mPfUser_fromStartPlay.getTermId());
                        mApplication.setAuthCode(mPfUser_fromStartPlay);
                        //invitation code
                        mApplication.setInvitationCode(mPfUser_fromStartPlay.getInvitationCode());
                        String tapjoySdk_Key = mRes.getResourceString("TAPJOY_SDK_KEY");
                        if(!TextUtils.isEmpty(tapjoySdk_Key)) {
                            TapjoyConnect(tapjoySdk_Key, mPfUser_fromStartPlay.getAuthCode());
                            Logger.warning(TAG, "TapjoyConnect");
                        }
                        
                        playContinue();
                    }
                }
            } catch (Exception e) {
                isEventStarted=false;
                doFacebookLogout();
                if (Logger.isEnabled()) {
                    showMessageDialog("getOnlyFBListener error :" + e.getMessage());
                }
            
            }
        }
    };

    /**
     * Handles the result of create-only-fb, reached when get-only-fb returned 404.
     */
    private final ApiListener createOnlyFBListener = new ApiListener() {
        @Override
        public void onError(int status) {
            Logger.debug(TAG,"createOnlyFBListener onError status = "+ status);
            afterTaskError(status, true);
        }

        @Override
        public void onFinished(final int status, TermUserInfo data) {
            Logger.info(TAG,"SgpCreateOnlyFBAPI onFinished pfUser = " + data);
            mStatus_fromStartPlay=status;
            mPfUser_fromStartPlay=data;
            
            try {

                DeviceUserInfo deviceUser = new DeviceUserInfo(mApplication.getAndroidIdHash(), mRes.getResourceString("APPID"), mPfUser_fromStartPlay, 0);

                DeviceUserClient deviceUserClient = new DeviceUserClient(mApplication);
                deviceUserClient.setDeviceUser(mDeviceUserListener_fromCreateOnlyFBAPI, deviceUser);

            } catch (Exception e) {
                Logger.error(TAG, "SgpTopActivity->createOnlyFBListener onFinished: error:"+e.getMessage());
                DialogUtils.showOk(mActivity, new ClickListener() {

                    @Override
                    public void onClick(int which) {
                        doExit();
                    }
                }, getString(ResourceIdsString.stringIdLowerS) + "(onStart)");
            }

        }
    };
    
    private DeviceUserListener mDeviceUserListener_fromCreateOnlyFBAPI  =  new DeviceUserListener() {

        @Override
        public void onError(int status) {
            afterTaskErrorOnDeviceUser(status);
        }

        @Override
        public void onFinish(DeviceUserInfo data) {
            Logger.debug(TAG,"deviceuser/set onFinish = "+data.toString());
            mApplication.setDeviceUser(data);
            try {

                //プレイ制限判定
                long playTime = mPfUser_fromStartPlay.getPlayLimit();
                if (playTime > 0) {
                    Logger.info(TAG, "createOnlyFBListener onFinished プレイ制限");
                    doFacebookLogout();
                    terminalStatus(PLAY_LIMIT);
                } else {

                    // Only status 201 saves the new account, reports the install and continues;
                    // other statuses do not proceed.
                    if (mStatus_fromStartPlay == 201) {
                        mApplication.setTermId(mPfUser_fromStartPlay.getTermId());
                        
                        mApplication.setAuthCode(mPfUser_fromStartPlay);
                        //invitation code
                        mApplication.setInvitationCode(mPfUser_fromStartPlay.getInvitationCode());
                        String authCode = mPfUser_fromStartPlay.getAuthCode();
                        Logger.debug(TAG, "SgpCreateOnlyFBAPI 新規、広告SDK installAdManager");
                        // install AdManager
                        installAdManager(authCode);
                        
                        String tapjoySdk_Key = mRes.getResourceString("TAPJOY_SDK_KEY");
                        if(!TextUtils.isEmpty(tapjoySdk_Key)) {
                            TapjoyConnect(tapjoySdk_Key, authCode);
                            Logger.warning(TAG, "createOnlyFBListener TapjoyConnect");
                        }
                        
                        playContinue();
                        
                        
                    }
                }
            } catch (Exception e) {
                isEventStarted=false;
                doFacebookLogout();
                if (Logger.isEnabled()) {
                    showMessageDialog("createOnlyFBListener error :" + e.getMessage());
                }
            
            }
        }
    };

    /**
     * Handles a Facebook login with a stored auth code. Status 404 calls the link API, with no
     * warning-device value, instead of registering.
     */
    private final ApiListener getWithFBListener = new ApiListener() {

        @Override
        public void onError(int status) {
            Logger.debug(TAG,"getWithFBListener onError status = "+ status);
            afterTaskError(status, true);
        }

        @Override
        public void onFinished(int status, TermUserInfo data) {
            Logger.info(TAG,"getWithFBListener onFinished pfUser = " + data);
            mStatus_fromStartPlay=status;
            mPfUser_fromStartPlay=data;
            try {

                DeviceUserInfo devUser = new DeviceUserInfo(mApplication.getAndroidIdHash(), mRes.getResourceString("APPID"), mPfUser_fromStartPlay, 0);
                String oldAuthCode = mApplication.getAuthCode();
                String newAuthCode = mPfUser_fromStartPlay.getAuthCode();
                if (mStatus_fromStartPlay == 404) {
                    // 404
                    GsUrlBuilder urlMaker = getUrlMaker();
                    String userAgent = getUserAgent();
                    String api = urlMaker.getLinkApiUrl();
                    Logger.info(TAG, "SgpGetWithFBAPI → 404 → SgpLinkAPI");
                    new LinkApi(api, userAgent, null).link(linkListener, mPfUser_fromStartPlay);
                    
                } else if (mStatus_fromStartPlay == 200
                        && !TextUtils.isEmpty(oldAuthCode)
                        && !TextUtils.isEmpty(newAuthCode)
                        && oldAuthCode.compareTo(newAuthCode) != 0) {
                    // A 200 whose auth code differs from the stored one asks before overwriting:
                    // stored "A" with returned "B" shows the dialog. A matching code, an empty
                    // code or another status registers directly.
                    Logger.debug(TAG,"**既存AuthCodeあり：変更あり**");
                
                    // 上書き確認
                    DialogUtils.showOkCancel(mActivity, new ClickListener() {
                        @Override
                        public void onClick(int which) {
                            if (which == Dialog.BUTTON_POSITIVE) {
                                DeviceUserClient deviceUserClient = new DeviceUserClient(mApplication);
                                deviceUserClient.setDeviceUser(mDeviceUserListener_fromWithFBAPI, devUser);
                            
                            } else {//上書きキャンセルなので、更新していない状態にする。
                            	// Cancel leaves the stored account untouched: the button goes
                            	// idle, the lock is released and Facebook is logged out.
                            	Logger.debug(TAG, "上書きキャンセル、更新なし");
                                //ボタンのアクティブ状態を戻す。
                                mMyPageBtn.setActivated(false);
                                isEventStarted=false;
                                doFacebookLogout();
                            }
                        }
                    }, getString(ResourceIdsString.stringIdLowerK), getString(ResourceIdsString.stringIdUpperC));
                } else {
                    Logger.debug(TAG,"**既存AuthCodeあり：変更なし**");
                    DeviceUserClient deviceUserClient = new DeviceUserClient(mApplication);
                    deviceUserClient.setDeviceUser(mDeviceUserListener_fromWithFBAPI, devUser);
                }
            } catch (Exception e) {
                Logger.error(TAG, "SgpTopActivity->createOnlyFBListener onFinished: error:"+e.getMessage());
                DialogUtils.showOk(mActivity, new ClickListener() {

                    @Override
                    public void onClick(int which) {
                        doExit();
                    }
                }, getString(ResourceIdsString.stringIdLowerS) + "(onStart)");
            }
        }
    };
    
    private DeviceUserListener mDeviceUserListener_fromWithFBAPI  =  new DeviceUserListener() {

        @Override
        public void onError(int status) {
            afterTaskErrorOnDeviceUser(status);
        }

        @Override
        public void onFinish(DeviceUserInfo data) {
            Logger.debug(TAG,"deviceuser/set onFinish = "+data.toString());
            // Both auth codes are read before setDeviceUser stores the new device user.
            String oldAuthCode = mApplication.getAuthCode();
            String newAuthCode = data.getAuthCode();
            mApplication.setDeviceUser(data);
            try {

                //プレイ制限判定
                long playTime = mPfUser_fromStartPlay.getPlayLimit();
                if (playTime > 0) {
                    Logger.info(TAG, "getWithFBListener onFinished プレイ制限");
                    doFacebookLogout();
                    terminalStatus(PLAY_LIMIT);
                } else {

                    // When the codes match, the stored auth code is kept and only the term id and
                    // invitation code are saved. When they differ or the stored code is empty, the
                    // new auth code is saved. With the SDK key set, the new code is also passed to
                    // an existing ad manager before connecting.
                    if (!TextUtils.isEmpty(oldAuthCode) && oldAuthCode.compareTo(newAuthCode) == 0) {
                        Logger.debug(TAG, "**既存AuthCodeあり：変更なし**");
                        mApplication.setTermId(mPfUser_fromStartPlay.getTermId());
                        //invitation code
                        mApplication.setInvitationCode(mPfUser_fromStartPlay.getInvitationCode());
                        String tapjoySdk_Key = mRes.getResourceString("TAPJOY_SDK_KEY");
                        if(!TextUtils.isEmpty(tapjoySdk_Key)) {
                            TapjoyConnect(tapjoySdk_Key, newAuthCode);
                            Logger.debug(TAG, "SgpGetWithFBAPI getWithFBListener TapjoyConnect");
                        }
                        
                        playContinue();
                    } else {
                        Logger.debug(TAG,"**既存AuthCodeあり：変更あり**");
                        mApplication.setTermId(mPfUser_fromStartPlay.getTermId());
                        
                        String authCode = mPfUser_fromStartPlay.getAuthCode();
                        mApplication.setAuthCode(mPfUser_fromStartPlay);
                        //invitation code
                        mApplication.setInvitationCode(mPfUser_fromStartPlay.getInvitationCode());

                        String tapjoySdk_Key = mRes.getResourceString("TAPJOY_SDK_KEY");
                        if(!TextUtils.isEmpty(tapjoySdk_Key)) {
                            if(mApplication.getAdManager() != null){
                                mApplication.getAdManager().setAuthCode(authCode);
                            }
                            
                            TapjoyConnect(tapjoySdk_Key, authCode);
                            Logger.warning(TAG, "getWithFBListener TapjoyConnect");
                        }
                        
                        playContinue();

                    }

                }
            } catch (Exception e) {
                isEventStarted=false;
                doFacebookLogout();
                if (Logger.isEnabled()) {
                    showMessageDialog("getWithFBListener error :" + e.getMessage());
                }
            
            }
        }
    };

    /**
     * WebView画面を起動する
     * 
     */
    private void playContinue() {
        // Opens the web screen once. isStarted is set before any other work, so later calls from
        // other callbacks return immediately.
        Logger.info(TAG,"playContinue isEventStarted "+isEventStarted+" isStarted = "+isStarted);
        
        try {

            if(isStarted) {
                Logger.debug(TAG,"playContinue return");
            	return;
            }
            isStarted=true;
            String url = createTopUrl();

            Intent intent = new Intent(getApplicationContext(), SgpWebviewActivity.class);

            intent.putExtra("URL", url);
            Logger.debug(TAG, "url: = " + url);
            // The intent is built on the application context with NEW_TASK and CLEAR_TOP, and
            // finish then closes the top screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Two views of this screen are passed to ViewCleaner before leaving.
            ViewCleaner.clean(findViewById(ResourceIdsMain.mainIdLowerC));
            ViewCleaner.clean(findViewById(ResourceIdsMain.mainIdUpperH));
            // When enabled, the auth code and terminal id are attached to crash reports as custom
            // keys.
            if (mApplication.getCrashlytics()) {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.setCustomKey("auth", mApplication.getAuthCode());
                crashlytics.setCustomKey("term", mApplication.getTermId());
            }

            startActivity(intent);
            finish();

        } catch (Exception e) {
            if (Logger.isEnabled()) {
                showMessageDialog("SgpTopActivity.playContinue: error :" + e.getMessage());
            }
        
        }
    }

    /**
     * Handles the result of the link API. The status is kept and registration goes to
     * mDeviceUserListener_fromlinkListener.
     */
    private final ApiListener linkListener = new ApiListener() {

        @Override
        public void onError(int status) {
            Logger.debug(TAG, "linkListener onError status = " + status);
            afterTaskError(status, true);
        }

        @Override
        public void onFinished(final int status, TermUserInfo data) {
            Logger.info(TAG,"SgpLinkAPI linkListener onFinished pfUser = " + data);
            mStatus_fromStartPlay=status;
            mPfUser_fromStartPlay=data;
            try {
                DeviceUserInfo deviceUser = new DeviceUserInfo(mApplication.getAndroidIdHash(), mRes.getResourceString("APPID"), mPfUser_fromStartPlay, 0);

                DeviceUserClient deviceUserClient = new DeviceUserClient(mApplication);
                deviceUserClient.setDeviceUser(mDeviceUserListener_fromlinkListener, deviceUser);

            } catch (Exception e) {
                Logger.error(TAG, "SgpTopActivity->createOnlyFBListener onFinished: error:"+e.getMessage());
                DialogUtils.showOk(mActivity, new ClickListener() {

                    @Override
                    public void onClick(int which) {
                        doExit();
                    }
                }, getString(ResourceIdsString.stringIdLowerS) + "(onStart)");
            }
        }
    };
    
    private DeviceUserListener mDeviceUserListener_fromlinkListener  =  new DeviceUserListener() {

        @Override
        public void onError(int status) {
            afterTaskErrorOnDeviceUser(status);
        
        }

        @Override
        public void onFinish(DeviceUserInfo data) {
            Logger.debug(TAG, "deviceuser/set onFinish = "+data.toString());
            mApplication.setDeviceUser(data);
            try {

                // Connects the SDK with the returned auth code when the key is set, then opens the
                // web screen.
                String tapjoySdk_Key = mRes.getResourceString("TAPJOY_SDK_KEY");
                if(!TextUtils.isEmpty(tapjoySdk_Key)) {
                    TapjoyConnect(tapjoySdk_Key, mPfUser_fromStartPlay.getAuthCode());
                    Logger.warning(TAG, "linkListener TapjoyConnect");
                }
                
                playContinue();

            } catch (Exception e) {
                isEventStarted=false;
                doFacebookLogout();
                if (Logger.isEnabled()) {
                    showMessageDialog("linkListener error :" + e.getMessage());
                }
            
            }
        }
    };
    
    /**
     * WebView.resumeTimers acts on every WebView in the process, so a throwaway instance is
     * created only to call it and is then destroyed.
     */
    private void webViewResumeTimers() {
        Logger.debug(TAG,"webViewResumeTimers");
        final WebView wv = new WebView(SgpTopActivity.this);
        wv.stopLoading();

        wv.resumeTimers();

        wv.destroy();
    }
}
