/*
 * Robolectric tests that drive the game screen end to end and play the web page's part by calling
 * the page's WebViewClient and WebChromeClient callbacks directly. Alerts carry commands such as
 * "play_bgm:name" or "execPurchase:id", and confirms ask the app for a yes or no. openGame walks
 * from the splash, through the optional movie and the top screen, into the web view activity, and
 * sets the shared fields game and web, so each test calls it before any helper. Results are read
 * back through shadows (last loaded URL, dialogs, media player states, clipboard, started intents,
 * last evaluated JavaScript, log lines) and through the requests recorded by Harness.SERVER. After
 * each test, the screens the test left open are paused.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.widget.VideoView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestStore;
import com.solrodex.idapt.sgpapp.R;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpSplashActivity;
import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.web.SgpWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/** The game screen: page loading, the page's messages, sound and purchases. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {

    /**
     * Set by openGame and read by every helper below; they stay null until a test opens the game.
     */
    private SgpWebviewActivity game;
    private SgpWebView web;

    @After
    public void leaveGame() {
        // Pauses each opened base screen so its heartbeat timer stops and cannot post work into
        // the next test.
        Harness.closeScreens();
    }

    /** From the launcher to the game screen as a user gets there: splash, movie, top, My Page. */
    private SgpWebviewActivity openGame() {
        // Resets storage, the Android id, the permission and the store before the first activity
        // is built, so no test inherits purchases or ids from an earlier one.
        Harness.device();
        SgpSplashActivity splash = Robolectric.buildActivity(SgpSplashActivity.class).setup().get();
        // The splash forwards from posted work, so the looper is run until an intent is queued;
        // peeking leaves that intent for Harness.next to take.
        Harness.waitFor("splash forwards", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Activity top;
        // The splash goes either to the movie or straight to the top screen, so the branch is
        // chosen from the queued intent's class name.
        if (SgpMovieActivity.class.getName().equals(
                shadowOf(splash).peekNextStartedActivity().getComponent().getClassName())) {
            SgpMovieActivity movie = Harness.next(splash, SgpMovieActivity.class);
            VideoView video = movie.findViewById(ResourceIdsMain.movieVideoView);
            // Calling the completion listener stands for the video ending, which is what makes the
            // movie screen start the top screen.
            shadowOf(video).getOnCompletionListener().onCompletion(null);
            top = Harness.next(movie, SgpTopActivity.class);
        } else {
            top = Harness.next(splash, SgpTopActivity.class);
        }
        top.findViewById(ResourceIdsMain.mainIdUpperD).performClick();
        // Harness.next registers the game screen, so leaveGame pauses it after the test.
        game = Harness.next(top, SgpWebviewActivity.class);
        web = game.findViewById(ResourceIdsMain.webView);
        return game;
    }

    private ShadowWebView page() {
        return shadowOf(web);
    }

    /** The page calls alert(message), which blocks the page's script until the app answers it. */
    private void alert(String message) {
        // A one-element array lets the result callback write the app's answer; it stays false if
        // the app never confirms.
        boolean[] answered = new boolean[1];
        JsResult result = new JsResult(r -> answered[0] = r.getResult());
        // The handler must both claim the alert and confirm it before returning, or the page's
        // script would stay blocked.
        assertTrue(page().getWebChromeClient().onJsAlert(web, web.getUrl(), message, result));
        assertTrue("alert answered: " + message, answered[0]);
    }

    private String topUrl() {
        // The page address the game screen was started with, read from its "URL" extra.
        return game.getIntent().getStringExtra("URL");
    }

    private void networkUp(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline; when up is true, a connected Wi-Fi info is
        // installed instead.
        shadowOf(cm).setActiveNetworkInfo(!up ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static String message(AlertDialog dialog) {
        // String.valueOf turns a missing message into the text "null" rather than throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click runs whatever the button handler posted before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ------------------------------------------------------------------ game screen

    @Test
    public void gameScreenLoadsTopUrlWithUserAgentHeader() {
        openGame();
        assertTrue(topUrl(), topUrl().startsWith("http://localhost:47801/SGPAPP/"));
        assertEquals(topUrl(), page().getLastLoadedUrl());
        String ua = page().getLastAdditionalHttpHeaders().get("X-SOL-UA");
        assertNotNull(ua);
        // The X-SOL-UA header value must match SgpUtility.getUserAgent for the same activity.
        assertEquals(SgpUtility.getUserAgent(game), ua);
    }

    @Test
    public void pageErrorReloadsFailingUrlExceptUnreachableAddress() {
        openGame();
        String failing = topUrl() + "&part=1";
        // Error -6 with a connection reset makes the client load the failing address again.
        page().getWebViewClient().onReceivedError(web, -6, "net::ERR_CONNECTION_RESET", failing);
        assertEquals(failing, page().getLastLoadedUrl());
        // Neither -2 error triggers a reload, whatever its description, so the last loaded address
        // stays at part=1.
        page().getWebViewClient().onReceivedError(web, -2, "net::ERR_ADDRESS_UNREACHABLE", topUrl() + "&part=2");
        page().getWebViewClient().onReceivedError(web, -2, "no separator", topUrl() + "&part=3");
        assertEquals(failing, page().getLastLoadedUrl());
        // the same through the request overload, where only the page itself counts
        resourceError(topUrl() + "&part=4", true);
        assertEquals(topUrl() + "&part=4", page().getLastLoadedUrl());
        // Made visible first, so the check at the end shows that a subresource error leaves the
        // view shown as well as not reloading.
        web.setVisibility(View.VISIBLE);
        // isForMainFrame is false here, so this image error under the game server address is
        // ignored.
        resourceError(game.getGsUrl() + "img/x.png", false);
        assertEquals(topUrl() + "&part=4", page().getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    private void resourceError(String url, boolean page) {
        // Only the address and the main-frame flag vary. The method is always GET, with no
        // headers, no redirect and no gesture.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return page;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
        // The error is always -6 connection reset, the same code that caused a reload through the
        // string overload.
        page().getWebViewClient().onReceivedError(web, request, new WebResourceError() {
            public int getErrorCode() {
                return -6;
            }

            public CharSequence getDescription() {
                return "net::ERR_CONNECTION_RESET";
            }
        });
    }

    @Test
    public void loadingWithoutNetworkOffersReloadAndRetryLoadsAgain() {
        openGame();
        // Loading is finished first, so the next error reloads part=0 while the network is up.
        page().getWebViewClient().onPageFinished(web, topUrl());
        page().getWebViewClient().onReceivedError(web, -6, "net::ERR_CONNECTION_RESET", topUrl() + "&part=0");
        networkUp(false);
        page().getWebViewClient().onReceivedError(web, -6, "net::ERR_CONNECTION_RESET", topUrl() + "&part=1");
        // With the network down, the reload-error dialog appears instead and nothing is loaded, so
        // part=0 stays the last address.
        assertEquals(game.getString(ResourceIdsString.reloadErrorMessage), Harness.dialogAfter(null));
        assertEquals(topUrl() + "&part=0", page().getLastLoadedUrl());
        // the heartbeat's ticks leave the question to the user
        long shown = System.currentTimeMillis();
        // Each waitFor round advances the looper 200 ms and sleeps, so heartbeat ticks fire. The
        // dialog must survive them.
        Harness.waitFor("heartbeat ticks", () -> System.currentTimeMillis() - shown > 1500);
        assertTrue(Harness.latestDialog().isShowing());
        networkUp(true);
        click(Harness.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Retrying loads the top address, not the failing part=1 address.
        assertEquals(topUrl(), page().getLastLoadedUrl());
    }

    @Test
    public void slowPageLoadOffersReload() {
        openGame();
        // Saved so dialogAfter waits for a new dialog rather than one already shown while opening
        // the game.
        AlertDialog before = Harness.latestDialog();
        page().getWebViewClient().onPageStarted(web, topUrl(), null);
        long start = System.currentTimeMillis();
        assertEquals(game.getString(ResourceIdsString.reload_message), Harness.dialogAfter(before));
        // At least 1900 ms must pass between the load start and the reload offer, so the offer is
        // delayed, not immediate.
        assertTrue(System.currentTimeMillis() - start >= 1900);
    }

    @Test
    public void heartbeatRunningOutOffersReloadOrContinue() {
        openGame();
        page().getWebViewClient().onPageFinished(web, topUrl());
        // After this heartbeat message, the reload-or-continue dialog must appear within 10 s of
        // wall time.
        alert("heartbeat:1");
        long start = System.currentTimeMillis();
        assertEquals(game.getString(ResourceIdsString.reloadSelectMessage), Harness.dialogAfter(null));
        assertTrue(System.currentTimeMillis() - start < 10000);
        AlertDialog dialog = Harness.latestDialog();
        // The negative button dismisses the dialog, and the page is left as it is.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
    }

    // ------------------------------------------------------------------ page -> sound

    private final List<MediaPlayer> players = new ArrayList<>();

    /** The device's part: the raw sounds can be played, and each created player is watched. */
    private void soundDevice() {
        // MediaInfo(2000, 0) gives each raw sound a 2000 ms duration and no preparation delay, so
        // players can prepare and start.
        Context app = Harness.device();
        for (int raw : new int[] {R.raw.bgm_main, R.raw.se_tap}) {
            Uri uri = Uri.parse("android.resource://" + app.getPackageName() + "/" + raw);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        // Players are added in creation order, so state(0) is the first player the app made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private ShadowMediaPlayer.State state(int player) {
        return shadowOf(players.get(player)).getState();
    }

    private boolean confirm(String message) {
        // Returns the app's answer to the page's confirm, or false if the app never answered.
        boolean[] confirmed = new boolean[1];
        page().getWebChromeClient().onJsConfirm(web, web.getUrl(), message,
                new JsResult(r -> confirmed[0] = r.getResult()));
        return confirmed[0];
    }

    @Test
    public void pagePlaysBgmAndSeThatPauseAndResumeWithTheScreen() {
        soundDevice();
        openGame();
        alert("play_bgm:bgm_main");
        alert("play_se:se_tap");
        // One player per sound: index 0 is the looping background music and index 1 is the effect.
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, state(0));
        assertTrue(players.get(0).isLooping());
        assertEquals(ShadowMediaPlayer.State.STARTED, state(1));
        alert("stop_se");
        // Stopping the effect releases its player (END), not just pauses it.
        assertEquals(ShadowMediaPlayer.State.END, state(1));
        Instrumentation screen = InstrumentationRegistry.getInstrumentation();
        // Pausing and stopping the screen pauses the music, and the restart, start and resume
        // sequence brings it back to STARTED.
        screen.callActivityOnPause(game);
        screen.callActivityOnStop(game);
        assertEquals(ShadowMediaPlayer.State.PAUSED, state(0));
        screen.callActivityOnRestart(game);
        screen.callActivityOnStart(game);
        screen.callActivityOnResume(game);
        assertEquals(ShadowMediaPlayer.State.STARTED, state(0));
        alert("stop_bgm");
        assertEquals(ShadowMediaPlayer.State.END, state(0));
        // once the screen has let its sound go, the page's sound calls do nothing
        web.gameSettings.releaseSound();
        alert("play_bgm:bgm_main");
        alert("stop_bgm");
        assertFalse(confirm("get_sound"));
        assertEquals(2, players.size());
    }

    @Test
    public void soundSwitchIsKeptOnTheDeviceAndSilencesThePage() {
        soundDevice();
        openGame();
        // The switch lives in the "sgp_sound" preferences under "sound_on", which defaults to
        // true, as the first get_sound shows.
        SharedPreferences kept = game.getSharedPreferences("sgp_sound", Context.MODE_PRIVATE);
        assertTrue(confirm("get_sound"));
        alert("play_bgm:bgm_main");
        // Turning sound off writes false, makes get_sound answer false and pauses the playing
        // music.
        alert("sound_off");
        assertFalse(kept.getBoolean("sound_on", true));
        assertFalse(confirm("get_sound"));
        assertEquals(ShadowMediaPlayer.State.PAUSED, state(0));
        alert("play_se:se_tap");
        alert("play_bgm:bgm_main");
        // While off, neither play command creates a player, so only the first one exists.
        assertEquals(1, players.size());
        alert("sound_on");
        assertTrue(kept.getBoolean("sound_on", false));
        assertTrue(confirm("get_sound"));
        alert("play_bgm:bgm_main");
        // Turning sound on again lets play_bgm create a second player, index 1, that starts.
        assertEquals(ShadowMediaPlayer.State.STARTED, state(1));
    }

    // ------------------------------------------------------------------ page -> app

    @Test
    public void pageCopiesClearsHistoryAndGoesBackToTop() {
        openGame();
        // The text after the colon is put on the clipboard as the first item.
        alert("to_clipboard:INV-1234");
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("INV-1234", String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
        alert("clear_history");
        assertTrue(page().wasClearHistoryCalled());
        // any other confirm() asks the user, and only a button answers the page
        boolean[] answer = new boolean[1];
        // A confirm that is not an app command shows a dialog with the page's own message.
        page().getWebChromeClient().onJsConfirm(web, web.getUrl(), "Leave the quest?",
                new JsResult(r -> answer[0] = r.getResult()));
        AlertDialog ask = Harness.latestDialog();
        assertEquals("Leave the quest?", message(ask));
        // Back leaves the dialog open, so only a button answers the page.
        ask.onBackPressed();
        assertTrue(ask.isShowing());
        click(ask, DialogInterface.BUTTON_POSITIVE);
        assertTrue(answer[0]);
        alert("goToTop");
        SgpTopActivity top = Harness.next(game, SgpTopActivity.class);
        // goToTop starts the top screen with TO_TOP set and finishes the game screen.
        assertTrue(top.getIntent().getBooleanExtra("TO_TOP", false));
        assertTrue(game.isFinishing());
    }

    @Test
    public void outsideLinksOpenOutsideAndBackKeyAsksToExit() {
        openGame();
        // An address under the game server stays in the web view and starts nothing.
        assertFalse(page().getWebViewClient().shouldOverrideUrlLoading(web, game.getGsUrl() + "mypage"));
        assertNull(shadowOf(game).peekNextStartedActivity());
        // Any other address is handed to the system as an ACTION_VIEW intent, and the override
        // returns true.
        assertTrue(page().getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/x"));
        Intent outside = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/x", outside.getDataString());
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Key down alone shows nothing; the exit question comes on key up.
        assertNull(Harness.latestDialog());
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(game.getString(ResourceIdsString.confirmExitMessage), message(Harness.latestDialog()));
    }

    // ------------------------------------------------------------------ purchases

    private String script() {
        // The most recent script the app evaluated in the page, or "null" if there is none.
        return String.valueOf(page().getLastEvaluatedJavascript());
    }

    private String waitScript(String start) {
        Harness.waitFor(start, () -> script().startsWith(start));
        return script();
    }

    private JSONObject purchaseList() throws Exception {
        alert("get_purchaseList");
        String s = waitScript("$solmare.nativeUtils.getPurchaseListCb('");
        // The JSON sits between the first and last single quotes. For
        // "getPurchaseListCb('{...}');", the parse gets "{...}".
        return new JSONObject(s.substring(s.indexOf('\'') + 1, s.lastIndexOf('\'')));
    }

    /** Whether the game server stand-in got a receipt of this order. */
    private static boolean receiptOf(String order) {
        // Matches a receipt request line that contains the order id anywhere after the
        // "/payment/receipt?" prefix.
        return Harness.SERVER.received().stream()
                .anyMatch(line -> line.startsWith("/payment/receipt?") && line.contains(order));
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void purchaseListOffersStoreProductsKnownToThePlatform() throws Exception {
        openGame();
        JSONObject list = purchaseList();
        // Only three products are offered. Names and prices are the store's formatted strings,
        // kept as given, including the trailing space.
        assertEquals(3, list.length());
        assertEquals("100 Coins ", list.getJSONObject("coin_100").getString("name"));
        assertEquals("\u00a5120", list.getJSONObject("coin_100").getString("price"));
        assertEquals("500 Coins ", list.getJSONObject("coin_500").getString("name"));
        assertEquals("\u00a5480", list.getJSONObject("coin_500").getString("price"));
        assertEquals("\u00a51,200", list.getJSONObject("coin_1200").getString("price"));
    }

    @Test
    public void paidPurchaseSendsReceiptConsumesTracksAndAnswersThePage() throws Exception {
        openGame();
        purchaseList();
        // Makes the next billing flow end paid; paidPurchase reads that purchase back from the
        // billing log.
        TestStore.payNextFlow();
        alert("execPurchase:coin_100");
        String s = waitScript("$solmare.nativeUtils.execPurchaseCb(");
        JSONObject paid = paidPurchase();
        assertTrue(receiptOf(paid.getString("orderId")));
        // The paid answer carries "100" and a transaction text built from digits, the product id
        // and "100".
        assertTrue(s, s.matches("\\$solmare\\.nativeUtils\\.execPurchaseCb\\(\"coin_100\",\"100\", \"TX\\d+:coin_100:100\"\\);"));
        assertTrue(consumed(paid.getString("purchaseToken")));
        // The purchase price of 120 is reported to each of the three analytics log tags in JPY.
        assertTrue(logged("Adjust", "trackEvent token=purchase01 ") && logged("Adjust", " revenue=120.0 JPY"));
        assertTrue(logged("Facebook", "logPurchase 120 JPY"));
        assertTrue(logged("Firebase", "Analytics.logEvent purchase ") && logged("Firebase", "value=120.0"));
    }

    /** The purchase the store stand-in made in a paid flow. */
    private static JSONObject paidPurchase() throws Exception {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BillingClient")) {
            // ", paid " is 7 characters long, so the JSON begins at at + 7. The first matching log
            // line wins.
            int at = item.msg.indexOf(", paid ");
            if (at >= 0) {
                return new JSONObject(item.msg.substring(at + 7));
            }
        }
        throw new AssertionError("no paid flow");
    }

    private static boolean consumed(String token) {
        // Consumption is proven by the billing log line ending in "-> 0" for this token.
        return logged("BillingClient", "consume token=" + token + " -> 0");
    }

    @Test
    public void cancelledAndAlreadyOwnedPurchasesAnswerThePage() throws Exception {
        openGame();
        purchaseList();
        // Without payNextFlow the flow does not pay, so the page gets "200" and "null".
        alert("execPurchase:coin_500");
        assertEquals("$solmare.nativeUtils.execPurchaseCb(\"coin_500\",\"200\", \"null\");",
                waitScript("$solmare.nativeUtils.execPurchaseCb(\"coin_500\""));
        // The store already holds coin_100. Buying it answers "200" and "null", yet that owned
        // purchase is still sent as a receipt and consumed.
        Purchase owned = TestStore.addOwnedPurchase("coin_100");
        alert("execPurchase:coin_100");
        assertEquals("$solmare.nativeUtils.execPurchaseCb(\"coin_100\",\"200\", \"null\");",
                waitScript("$solmare.nativeUtils.execPurchaseCb(\"coin_100\""));
        Harness.waitFor("recovered receipt", () -> receiptOf(owned.getOrderId()));
        Harness.waitFor("consumed", () -> consumed(owned.getPurchaseToken()));
        // a second request before the store answers the first: the page still gets an answer
        web.evaluateJavascript("", null);
        alert("execPurchase:coin_500");
        // The second request comes before the store answers the first, and the page must still get
        // a coin_500 answer.
        alert("execPurchase:coin_500");
        assertEquals("$solmare.nativeUtils.execPurchaseCb(\"coin_500\",\"200\", \"null\");",
                waitScript("$solmare.nativeUtils.execPurchaseCb("));
    }

    @Test
    public void openingMyPageRecoversAnOwnedPurchase() {
        openGame();
        Purchase owned = TestStore.addOwnedPurchase("coin_500");
        // Starting and finishing a My Page load is enough to make the app send a receipt for the
        // owned purchase and consume it.
        page().getWebViewClient().onPageStarted(web, game.getGsUrl() + "mypage", null);
        page().getWebViewClient().onPageFinished(web, game.getGsUrl() + "mypage");
        Harness.waitFor("recovered receipt", () -> receiptOf(owned.getOrderId()));
        Harness.waitFor("consumed", () -> consumed(owned.getPurchaseToken()));
    }
}
