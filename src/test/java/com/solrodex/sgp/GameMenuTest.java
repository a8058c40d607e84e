/*
 * Robolectric tests of the game screen's menu, back key, page messages and analytics. Each test
 * reaches its screen the way a new user does: splash, then the movie finished by hand, then top,
 * then My Page. Checks read the outcome from Robolectric's per-tag log capture, the last evaluated
 * page script, dialogs, notifications, the clipboard and the requests the test server received.
 * Page messages are delivered as JavaScript alerts to the WebView's chrome client.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.VideoView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.solrodex.sgp.activity.SgpBaseActivity;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpSplashActivity;
import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.common.SgpResource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class GameMenuTest {

    private Application app;

    @Before
    public void setUp() {
        app = Harness.device();
        // The log is cleared after the device is prepared, so log assertions see only lines from
        // this test's own steps.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        Harness.closeScreens();
    }

    @Test
    public void analyticsFromPageReachFacebookAndAdjust() {
        SgpWebviewActivity game = game();
        String auth = ((SgpApplication) app).getAuthCode();

        page(game, "tutorial_clear");
        page(game, "SGP:game_status:12");
        page(game, "SGP:adjust:tok77");

        // The launch event is logged once with empty callback parameters, while the events caused
        // by page messages below carry the user's auth code.
        assertEquals(1, count("Adjust", "trackEvent token=launch01 callbackParameters={}"));
        List<String> fb = logs("Facebook");
        // tutorial_clear maps to Facebook's tutorial completion with value 1.0, and game_status:12
        // maps to level achieved with fb_level 12.
        assertTrue(fb.toString(), fb.contains("logEvent fb_mobile_tutorial_completion valueToSum=1.0"));
        assertTrue(fb.toString(), fb.contains("logEvent fb_mobile_level_achieved {fb_level=12}"));
        List<String> adjust = logs("Adjust");
        assertTrue(adjust.toString(), adjust.contains("trackEvent token=tutorial01 callbackParameters={auth_code=" + auth + "}"));
        // SGP:adjust:<token> passes its token through unchanged, so tok77 is tracked with the auth
        // code.
        assertTrue(adjust.toString(), adjust.contains("trackEvent token=tok77 callbackParameters={auth_code=" + auth + "}"));
    }

    @Test
    public void pageEventsAreSentOnceWhereTheRulesSaySo() {
        SgpWebviewActivity game = game();
        page(game, "tutorial_clear");
        // A second tutorial_clear must not produce a second tutorial01 event.
        page(game, "tutorial_clear");
        // An empty token after SGP:adjust: must not be tracked at all.
        page(game, "SGP:adjust:");
        page(game, "goToTop");
        Harness.next(game, SgpTopActivity.class);

        List<String> adjust = logs("Adjust");
        assertEquals(adjust.toString(), 1, adjust.stream().filter(l -> l.startsWith("trackEvent token=tutorial01")).count());
        // Going back to the top screen must not repeat the launch event.
        assertEquals(adjust.toString(), 1, adjust.stream().filter(l -> l.startsWith("trackEvent token=launch01")).count());
        assertFalse(adjust.toString(), adjust.contains("trackEvent token= callbackParameters={auth_code=" + ((SgpApplication) app).getAuthCode() + "}"));
    }

    @Test
    public void tapjoyOfferwallShowsContentAndCallsThePageBack() {
        SgpWebviewActivity game = game();
        List<String> tapjoy = logs("Tapjoy");
        // Connecting and requesting both placements happens when the game screen opens, before any
        // page message.
        assertTrue(tapjoy.toString(), tapjoy.stream().anyMatch(l -> l.startsWith("connect sdkKey=tapjoy-sdk-key-0001")));
        assertTrue(tapjoy.toString(), tapjoy.contains("requestContent placement=launchOfferwall"));
        assertTrue(tapjoy.toString(), tapjoy.contains("requestContent placement=noCoins"));

        page(game, "SGP:tapjoy:launchOfferwall");
        assertTrue(logs("Tapjoy").contains("showContent placement=launchOfferwall"));
        // After the content is shown, the page is called back with the placement name through
        // execTapjoyCb.
        assertEquals("$solmare.nativeUtils.execTapjoyCb(\"launchOfferwall\");", script(game));

        // The No Coins menu item takes the same show-and-call-back path as a page message, for the
        // noCoins placement.
        shadowOf(game).clickMenuItem(ResourceIdsMain.menuNoCoins);
        Harness.waitFor("offerwall", () -> true);
        assertTrue(logs("Tapjoy").contains("showContent placement=noCoins"));
        assertEquals("$solmare.nativeUtils.execTapjoyCb(\"noCoins\");", script(game));
    }

    @Test
    public void tapjoyPlacementWithoutContentIsRequestedBeforeItIsShown() {
        SgpWebviewActivity game = game();
        // Logs from opening the screen are cleared, so the requestContent below is known to come
        // from the message.
        ShadowLog.clear();
        page(game, "SGP:tapjoy:dailyBonus");
        List<String> tapjoy = logs("Tapjoy");
        assertTrue(tapjoy.toString(), tapjoy.contains("requestContent placement=dailyBonus"));
        assertFalse(tapjoy.toString(), tapjoy.stream().anyMatch(l -> l.startsWith("showContent")));
        // A placement without content yet is requested rather than shown, and the page is still
        // called back.
        assertEquals("$solmare.nativeUtils.execTapjoyCb(\"dailyBonus\");", script(game));

        // The second message finds the content that the first one requested and shows it.
        page(game, "SGP:tapjoy:dailyBonus");
        assertTrue(logs("Tapjoy").contains("showContent placement=dailyBonus"));
    }

    @Test
    public void tapjoyConsentQuestionIsAskedOnce() throws Exception {
        game();
        AnalyticsManager ads = ((SgpApplication) app).getAdManager();
        // The consent answer is stored in this file; it must not exist yet, so the first call asks
        // the question.
        File flag = new File(app.getFilesDir(), "TapjoyBelowConsentAge");
        assertFalse(flag.exists());

        ads.confirmConsentAndShow("noCoins");
        AlertDialog ask = Harness.latestDialog();
        assertEquals("Age check", String.valueOf(shadowOf(ask).getTitle()));
        assertEquals("Are you 16 years old or older?", String.valueOf(shadowOf(ask).getMessage()));
        yes(ask);
        // Answering yes to being 16 or older writes "false" to the file and sets Tapjoy's
        // below-consent-age flag to FALSE before the placement is shown.
        assertEquals("false", new String(Files.readAllBytes(flag.toPath()), StandardCharsets.UTF_8));
        assertTrue(logs("Tapjoy").contains("setBelowConsentAge FALSE"));
        assertTrue(logs("Tapjoy").contains("showContent placement=noCoins"));

        ads.confirmConsentAndShow("launchOfferwall");
        Harness.waitFor("offerwall", () -> true);
        // The same dialog is still the latest, so the second call showed its placement without
        // asking again.
        assertSame(ask, Harness.latestDialog());
        assertTrue(logs("Tapjoy").contains("showContent placement=launchOfferwall"));
    }

    @Test
    public void deviceUserIsKeptAcrossAProcessRestart() throws Exception {
        SgpWebviewActivity game = game();
        SgpApplication sgp = (SgpApplication) app;
        String termId = sgp.getDeviceUser().getTermId();
        String authCode = sgp.getDeviceUser().getAuthCode();
        assertFalse(termId.isEmpty() || authCode.isEmpty());
        Bundle saved = new Bundle();
        // The state is saved while the real user is set, so it can be restored after the user is
        // replaced.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(game, saved);

        // Replacing the user with one that has term id 101 and empty codes imitates a process that
        // restarted without its user; creating the activity from the saved bundle must bring the
        // original ids back.
        sgp.setDeviceUser(new DeviceUserInfo(sgp.getAndroidIdHash(), "101", "", "", "", "", 0));
        Robolectric.buildActivity(SgpWebviewActivity.class, game.getIntent()).create(saved);

        assertEquals(termId, sgp.getDeviceUser().getTermId());
        assertEquals(authCode, sgp.getDeviceUser().getAuthCode());
    }

    @Test
    public void versionDialogShowsVersionAndCopiesTheInvitationCode() {
        SgpWebviewActivity game = game();
        String code = ((SgpApplication) app).getInvitationCode();
        // An invitation code must exist first, or the copy check would compare empty values.
        assertFalse(code == null || code.isEmpty());

        shadowOf(game).clickMenuItem(ResourceIdsMain.menuVersion);
        AlertDialog version = Harness.latestDialog();
        // The version text has two spaces between the version and the build.
        assertEquals("Version 1.0.0  (build 1)", text(version, ResourceIdsMain.versionText));
        assertEquals(code, text(version, ResourceIdsMain.invitationCodeText));
        version.findViewById(ResourceIdsMain.copyButton).performClick();

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
        // Copying shows a confirmation dialog that appears after the version dialog.
        assertEquals("The invitation code was copied.", Harness.dialogAfter(version));
    }

    @Test
    public void menuOffersExitToTopAndTestPush() {
        SgpWebviewActivity game = game();
        // The dialog shown before the tap is kept, so dialogAfter can tell the new exit question
        // apart from it.
        AlertDialog before = Harness.latestDialog();
        shadowOf(game).clickMenuItem(ResourceIdsMain.menuExit);
        assertEquals("Exit the app?", Harness.dialogAfter(before));

        shadowOf(game).clickMenuItem(ResourceIdsMain.menuPush);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test push posts a notification whose text is the fixed test message.
        assertTrue(shadowOf(nm).getAllNotifications().stream().anyMatch(
                n -> "★test_push_message★".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));

        shadowOf(game).clickMenuItem(ResourceIdsMain.menuToTop);
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(SgpTopActivity.class.getName(), next.getComponent().getClassName());
        // To Top starts the top screen with TO_TOP set and finishes the game screen.
        assertTrue(next.getBooleanExtra("TO_TOP", false));
        assertTrue(game.isFinishing());
    }

    @Test
    public void menuTogglesTheDebugAids() {
        SgpWebviewActivity game = game();
        // These flags are static and may carry over from other tests, so each toggle is checked
        // against the value read first, and each is toggled twice to restore it.
        boolean counter = SgpBaseActivity.isMenuShowheartCounter;
        shadowOf(game).clickMenuItem(ResourceIdsMain.menuCounter);
        assertEquals(!counter, SgpBaseActivity.isMenuShowheartCounter);
        shadowOf(game).clickMenuItem(ResourceIdsMain.menuCounter);
        assertEquals(counter, SgpBaseActivity.isMenuShowheartCounter);

        boolean progress = SgpResource.isProgressShow;
        shadowOf(game).clickMenuItem(ResourceIdsMain.menuProgress);
        assertEquals(!progress, SgpResource.isProgressShow);
        // The icon shows the star on while progress is shown and off otherwise; if progress starts
        // false, the first tap expects btn_star_big_on.
        assertEquals(progress ? android.R.drawable.btn_star_big_off : android.R.drawable.btn_star_big_on, progressIcon(game));
        shadowOf(game).clickMenuItem(ResourceIdsMain.menuProgress);
        assertEquals(progress ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off, progressIcon(game));

        shadowOf(game).clickMenuItem(ResourceIdsMain.menuAnalyze);
        Harness.waitFor("panel", () -> true);
        Fragment panel = game.getFragmentManager().findFragmentByTag("debugFragment");
        // The analyze panel is attached inside the content view of the same activity.
        assertEquals(ResourceIdsMain.contentView, ((View) panel.getView().getParent()).getId());
        String facts = text(panel.getView(), ResourceIdsMain.debugText);
        assertTrue(facts, facts.contains("version: 1.0.0 (build 1)"));
        assertTrue(facts, facts.contains("term id: " + ((SgpApplication) app).getTermId()));
        assertTrue(facts, facts.contains("game server: http://localhost:" + Harness.SERVER.getPort() + "/SGPAPP/"));
        // A second tap hides the same fragment instance, and a third shows it again.
        shadowOf(game).clickMenuItem(ResourceIdsMain.menuAnalyze);
        Harness.waitFor("panel", () -> true);
        assertTrue(panel.isHidden());
        shadowOf(game).clickMenuItem(ResourceIdsMain.menuAnalyze);
        Harness.waitFor("panel", () -> true);
        assertFalse(panel.isHidden());
    }

    @Test
    public void menuItemsDependOnTheScreenAndTheApp() {
        SgpTopActivity top = top();
        Menu topMenu = menu(top);
        assertFalse(topMenu.findItem(ResourceIdsMain.menuToTop).isVisible());
        assertFalse(topMenu.findItem(ResourceIdsMain.menuOfferwall).isVisible());
        assertFalse(topMenu.findItem(ResourceIdsMain.menuVoice).isVisible());
        // Item id 1 is the Delete user entry; the delete test below taps it by that id.
        assertEquals("Delete user", String.valueOf(topMenu.findItem(1).getTitle()));

        top.findViewById(ResourceIdsMain.mainIdUpperD).performClick();
        Menu gameMenu = menu(Harness.next(top, SgpWebviewActivity.class));
        assertTrue(gameMenu.findItem(ResourceIdsMain.menuToTop).isVisible());
        assertTrue(gameMenu.findItem(ResourceIdsMain.menuOfferwall).isVisible());
        assertTrue(gameMenu.findItem(ResourceIdsMain.menuNoCoins).isVisible());
        // Voice stays hidden on both screens, while To Top and the offerwall items appear only on
        // the game screen.
        assertFalse(gameMenu.findItem(ResourceIdsMain.menuVoice).isVisible());
    }

    @Test
    public void deleteUserRemovesItOnTheServerAndTheDevice() throws Exception {
        SgpWebviewActivity game = game();
        // Saved user data exists before the delete, so the null at the end shows that the delete
        // cleared it.
        assertTrue(SgpUtility.loadData(app, null, false) != null);
        // Delete requests already received are counted, so the wait below looks for a new one.
        int sent = deletes();

        AlertDialog before = Harness.latestDialog();
        shadowOf(game).clickMenuItem(1);
        assertEquals("Delete this device's user on the server?", Harness.dialogAfter(before));
        AlertDialog confirm = Harness.latestDialog();
        yes(confirm);
        Harness.waitFor("deviceuser/delete", () -> deletes() > sent);
        assertTrue(Harness.dialogAfter(confirm).startsWith("PF上で当該端末のユーザー情報を削除しました。"));
        yes(Harness.latestDialog());

        assertEquals(null, SgpUtility.loadData(app, null, false));
        // Confirming the result dialog kills the app's own process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void backKeyAsksBeforeExiting() {
        SgpWebviewActivity game = game();
        AlertDialog before = Harness.latestDialog();
        // The exit question comes on key up.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("Exit the app?", Harness.dialogAfter(before));
        yes(Harness.latestDialog());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(game.isFinishing());
    }

    @Test
    public void backKeyAnswersACallerOrAsksOnlyOnRelease() {
        SgpTopActivity top = top();
        AlertDialog before = Harness.latestDialog();
        // Key down alone shows no dialog; the same dialog must still be the latest.
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Harness.waitFor("no dialog", () -> true);
        assertSame(before, Harness.latestDialog());
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("Exit the app?", Harness.dialogAfter(before));
        // The top screen keeps running while the question is open.
        assertFalse(top.isFinishing());

        top.findViewById(ResourceIdsMain.mainIdUpperD).performClick();
        // A resultCode extra makes the game screen act as if it was called for a result: back sets
        // RESULT_OK and finishes without asking.
        Intent called = new Intent(Harness.next(top, SgpWebviewActivity.class).getIntent()).putExtra("resultCode", 5);
        SgpWebviewActivity game = Harness.opened(Robolectric.buildActivity(SgpWebviewActivity.class, called).setup().get());
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
        assertTrue(game.isFinishing());
    }


    // ---------------------------------------------------------------------------------------

    /** Launch → movie → top → My Page → the game screen, as a new user goes. */
    private SgpWebviewActivity game() {
        SgpTopActivity top = top();
        top.findViewById(ResourceIdsMain.mainIdUpperD).performClick();
        return Harness.next(top, SgpWebviewActivity.class);
    }


    private SgpTopActivity top() {
        SgpSplashActivity splash = Robolectric.buildActivity(SgpSplashActivity.class).setup().get();
        SgpMovieActivity movie = Harness.next(splash, SgpMovieActivity.class);
        VideoView video = movie.findViewById(ResourceIdsMain.movieVideoView);
        // The movie is ended by calling the VideoView's completion listener directly, which moves
        // the app on to the top screen.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        return Harness.next(movie, SgpTopActivity.class);
    }

    private static void page(Activity game, String message) {
        WebView view = game.findViewById(ResourceIdsMain.webView);
        // The message is sent as an alert from the page at its current URL, with a JsResult whose
        // confirmation does nothing.
        shadowOf(view).getWebChromeClient().onJsAlert(view, view.getUrl(), message, new JsResult(r -> { }));
        Harness.waitFor("page message " + message, () -> true);
    }

    private static String script(Activity game) {
        WebView view = game.findViewById(ResourceIdsMain.webView);
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    /** Taps the dialog's positive button; the dialog delivers the tap through the main looper. */
    private static void yes(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.waitFor("the tap", () -> true);
    }

    private static int progressIcon(Activity activity) {
        // The menu is rebuilt on each call, so the icon reflects the current static progress flag;
        // the drawable shadow reports the resource id the icon was created from.
        return shadowOf(menu(activity).findItem(ResourceIdsMain.menuProgress).getIcon()).getCreatedFromResId();
    }

    private static Menu menu(Activity activity) {
        // A new RoboMenu filled by onCreateOptionsMenu gives the items as the activity sets them
        // up, without showing a menu.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private static String text(AlertDialog dialog, int id) {
        return String.valueOf(((TextView) dialog.findViewById(id)).getText());
    }

    private static String text(View view, int id) {
        return String.valueOf(((TextView) view.findViewById(id)).getText());
    }

    private static int deletes() {
        // Counts every received request that mentions api/deviceuser/delete, including ones from
        // earlier steps.
        return (int) Harness.SERVER.received().stream().filter(r -> r.contains("api/deviceuser/delete")).count();
    }

    private static List<String> logs(String tag) {
        // Only the message text of the tag's log lines, in logging order.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static long count(String tag, String msg) {
        return logs(tag).stream().filter(msg::equals).count();
    }
}
