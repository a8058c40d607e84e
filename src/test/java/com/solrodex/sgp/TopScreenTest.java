/*
 * Exercises the app's top screen under Robolectric against the local game server in
 * Harness.SERVER. Tests start the app through splash(), top() or launch(), click the screen's
 * views, and read results from three places: the URL of the next started SgpWebviewActivity, the
 * requests the server received since mark, and log lines written by the SDK stubs. Server failures
 * are injected by calling the screen's private API listener through reflection, and dialogs are
 * read through Harness. setUp must run before any helper that uses mark, and each test that first
 * makes an account moves mark forward so that the setup's requests are not counted.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestStore;
import com.facebook.login.LoginManager;
import com.solrodex.sgp.activity.SgpSplashActivity;
import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import sgp.api.ApiListener;

/** The top screen: layout, start play, Facebook link, errors, recovery, VM hosts. */
@RunWith(RobolectricTestRunner.class)
public class TopScreenTest {

    @After
    public void closeScreens() {
        Harness.closeScreens();
    }


    /**
     * The device's Application from Harness.device; tests cast it to SgpApplication for the
     * Android id hash and pass it to SgpUtility.loadData to read the saved account file.
     */
    private Application app;
    /**
     * Index into Harness.SERVER.received() where this test's requests begin; sent() ignores
     * everything before it, so requests from earlier tests or from account setup do not match.
     */
    private int mark;

    @Before
    public void setUp() {
        app = Harness.device();
        // Taken after Harness.device() so that any requests made while the device is prepared are
        // left out as well.
        mark = Harness.SERVER.received().size();
    }

    // ---- layout ----

    @Test
    public void topScreenPlacesButtonsOnSixteenByNineBox() {
        // An 800x360 screen: the 16:9 box is 640x360, 80 px from the left and the right.
        RuntimeEnvironment.setQualifiers("w800dp-h360dp-mdpi");
        SgpTopActivity top = top();
        View base = top.findViewById(ResourceIdsMain.mainIdUpperU);
        assertMargins(base, 80, 0, 80, 0);
        View myPage = top.findViewById(ResourceIdsMain.mainIdUpperD);
        // Sizes scale a 1920x1080 design onto the 640x360 box with integer division: 400*640/1920
        // = 133 wide and 160*360/1080 = 53 high.
        assertSize(myPage, 400 * 640 / 1920, 160 * 360 / 1080);
        // Margins are fractions of the box itself, without its 80 px offset: 0.4*640 = 256 left
        // and 0.7*360 = 252 top.
        assertMargins(myPage, (int) (640 * 0.4), (int) (360 * 0.7), 0, 0);
        View movie = top.findViewById(ResourceIdsMain.mainIdUpperC);
        // The movie button: 300*640/1920 = 100 by 120*360/1080 = 40, placed at 0.05*640 = 32 left
        // and 0.8*360 = 288 top.
        assertSize(movie, 300 * 640 / 1920, 120 * 360 / 1080);
        assertMargins(movie, (int) (640 * 0.05), (int) (360 * 0.8), 0, 0);
        // The Facebook button's top right corner sits at (0.95, 0.05) of the box.
        View facebook = top.findViewById(ResourceIdsMain.mainIdLowerQ);
        // The corner is kept with top and right margins: top 0.05*360 = 18, right 640 - 608 = 32,
        // so the button grows leftward from that point.
        assertMargins(facebook, 0, (int) (360 * 0.05), 640 - (int) (640 * 0.95), 0);
        // The box's background must come from the top_key_visual drawable resource.
        assertEquals(com.solrodex.idapt.sgpapp.R.drawable.top_key_visual,
                shadowOf(base.getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, movie.getVisibility());
        assertEquals(View.VISIBLE, facebook.getVisibility());

        // A 640x400 screen: the box is 640x360, 20 px from the top and the bottom.
        RuntimeEnvironment.setQualifiers("w640dp-h400dp");
        // A second screen is built under the new qualifiers because the layout is computed from
        // the screen size when the activity is created.
        top = Robolectric.buildActivity(SgpTopActivity.class).setup().get();
        assertMargins(top.findViewById(ResourceIdsMain.mainIdUpperU), 0, 20, 0, 20);
        // The button margins match the first screen because the box is again 640x360; only the
        // box's own margins changed, to (400-360)/2 = 20 top and bottom.
        assertMargins(top.findViewById(ResourceIdsMain.mainIdUpperD), (int) (640 * 0.4), (int) (360 * 0.7), 0, 0);
    }

    // ---- start play ----

    @Test
    public void startPlayCreatesAccountAndOpensGame() throws Exception {
        SgpTopActivity top = top();
        // the movie left with Back: the buttons work again
        top.findViewById(ResourceIdsMain.mainIdUpperC).performClick();
        // The movie started by mainIdUpperC is answered with RESULT_CANCELED, as Back would give,
        // before the play button is clicked.
        Intent movie = shadowOf(top).getNextStartedActivity();
        shadowOf(top).receiveResult(movie, Activity.RESULT_CANCELED, null);
        top.findViewById(ResourceIdsMain.mainIdUpperD).performClick();
        // gameUrl waits for the game screen, so the account creation has finished once it returns.
        String url = gameUrl(top);
        String auth = param(url, "opensocial_owner_id");
        String term = param(url, "sgp_term_id");
        assertTrue(url, url.startsWith(gs() + "top?"));
        assertEquals("2", param(url, "sgp_market_type"));
        // The device record sent to the server carries the same auth code the game URL uses as
        // opensocial_owner_id.
        assertTrue(sent("api/deviceuser/set").get(0).contains("authCode=" + auth));
        // Exactly one account is created for a first start.
        assertEquals(1, sent("api/user/create").size());

        // The saved file is read back as lines: the first holds the term id, and one line maps
        // this package to the auth code followed by two tabs.
        List<String> file = Arrays.asList(SgpUtility.loadData(app, null, false).split("\n"));
        assertEquals(term, file.get(0));
        assertTrue(file.toString(), file.contains(app.getPackageName() + "=" + auth + "\t\t"));
        // The Adjust stub logs trackEvent with the event token and its callback parameters, so the
        // auth code appears in the same line.
        assertTrue(logged("Adjust", "trackEvent token=newuser01", "auth_code=" + auth));
        assertTrue(logged("Facebook", "logEvent fb_mobile_complete_registration"));
        // Either Tapjoy log form is accepted: a connect line carrying the auth code or a separate
        // setUserID line.
        assertTrue(logged("Tapjoy", "connect sdkKey=tapjoy-sdk-key-0001", auth)
                || logged("Tapjoy", "setUserID " + auth));
    }

    @Test
    public void startPlayWithAccountFetchesItAndStopsOnPlayLimit() {
        String auth = newAccount();
        // Moved past the requests newAccount made, so the checks below see only this launch.
        mark = Harness.SERVER.received().size();
        SgpTopActivity top = launch();
        top.findViewById(ResourceIdsMain.mainIdUpperD).performClick();
        assertEquals(auth, param(gameUrl(top), "opensocial_owner_id"));
        // With an account already saved, the screen looks it up with user/get and creates none.
        assertTrue(sent("api/user/get").get(0).contains("authCode=" + auth));
        assertTrue(sent("api/deviceuser/set").get(0).contains("authCode=" + auth));
        assertTrue(sent("api/user/create").isEmpty());

        // The server now reports a play limit for this account, so the next start play must stop
        // at the stringIdLowerV dialog and start no game screen.
        Harness.SERVER.setPlayLimit(auth, 3600);
        top = launch();
        AlertDialog before = Harness.latestDialog();
        top.findViewById(ResourceIdsMain.mainIdUpperD).performClick();
        assertEquals(top.getString(ResourceIdsString.stringIdLowerV), Harness.dialogAfter(before));
        assertNull(shadowOf(top).peekNextStartedActivity());
    }

    // ---- Facebook link ----

    @Test
    public void facebookLinkCreatesAccountForDeviceWithout() {
        SgpTopActivity top = top();
        // A random Facebook id, so the server has no account linked to it yet.
        String fb = "fb" + UUID.randomUUID();
        facebookLogin(top, fb);
        String auth = param(gameUrl(top), "opensocial_owner_id");
        // The lookup by Facebook id comes first; as it finds nothing, an account is created with
        // that id and the device record holds both ids.
        assertTrue(sent("api/user/get").get(0).contains("facebookId=" + fb));
        assertTrue(sent("api/user/create").get(0).contains("facebookId=" + fb));
        String set = sent("api/deviceuser/set").get(0);
        assertTrue(set, set.contains("authCode=" + auth) && set.contains("facebookId=" + fb));
    }

    @Test
    public void facebookLinkLinksAccountOrSwitchesToLinkedOne() throws Exception {
        String mine = newAccount();
        String fb = "fb" + UUID.randomUUID();
        mark = Harness.SERVER.received().size();
        SgpTopActivity top = launch();
        facebookLogin(top, fb);
        assertEquals(mine, param(gameUrl(top), "opensocial_owner_id"));
        // The device already has an account and the Facebook id is new, so the existing account is
        // linked rather than replaced and the game opens with it.
        String link = sent("api/user/link").get(0);
        assertTrue(link, link.contains("authCode=" + mine) && link.contains("facebookId=" + fb));

        // Another Facebook user whose account was made on another device.
        String fb2 = "fb" + UUID.randomUUID();
        // Creates an account straight on the server, as another device would, with an empty term
        // id; its auth code is read from the JSON entry.
        String other = new JSONObject(post("api/user/create", "marketType=2&termId=&facebookId=" + fb2))
                .getJSONObject("entry").getString("authCode");
        top = launch();
        AlertDialog before = Harness.latestDialog();
        facebookLogin(top, fb2);
        // The Facebook id already belongs to another account: a dialog with message stringIdLowerK
        // and title stringIdUpperC asks first, and its positive button switches the device to that
        // account and saves it.
        assertEquals(top.getString(ResourceIdsString.stringIdLowerK), Harness.dialogAfter(before));
        assertEquals(top.getString(ResourceIdsString.stringIdUpperC),
                String.valueOf(shadowOf(Harness.latestDialog()).getTitle()));
        Harness.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(other, param(gameUrl(top), "opensocial_owner_id"));
        assertTrue(SgpUtility.loadData(app, null, false).contains(app.getPackageName() + "=" + other + "\t"));
    }

    // ---- errors ----

    @Test
    public void topScreenErrorsShowStatusDialogs() throws Exception {
        SgpTopActivity top = top();
        // Each status goes through the same listener; 432, 433 and 434 each map to their own
        // message, and OK closes the dialog before the next one.
        assertEquals(top.getString(ResourceIdsString.stringIdLowerO), serverAnswers(top, 432));
        clickOk();
        assertEquals(top.getString(ResourceIdsString.stringIdLowerX), serverAnswers(top, 433));
        clickOk();
        assertEquals(top.getString(ResourceIdsString.stringIdLowerU), serverAnswers(top, 434));
        clickOk();

        // 0: the server could not be reached; Retry sends the request again.
        assertEquals(top.getString(ResourceIdsString.stringIdLowerW), serverAnswers(top, 0));
        // For status 0 the positive button reads stringIdLowerG, and clicking it sends the request
        // again, which this time reaches the server and opens the game.
        assertEquals(top.getString(ResourceIdsString.stringIdLowerG),
                String.valueOf(Harness.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText()));
        clickOk();
        assertNotNull(param(gameUrl(top), "opensocial_owner_id"));

        // A new screen, since the previous one has already opened the game.
        top = Robolectric.buildActivity(SgpTopActivity.class).setup().get();
        assertEquals(top.getString(ResourceIdsString.newVersionMessage), serverAnswers(top, 499));
        clickOk();
        Intent store = shadowOf(top).getNextStartedActivity();
        // For 499, OK opens the Play Store page of this package.
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackageName()), store.getData());

        // Clears earlier kills so the two checks below see only this dialog.
        ShadowProcess.clearKilledProcesses();
        // For 500 the message gets a GS500 code line, and the process is killed only after OK, not
        // when the dialog appears.
        assertEquals(top.getString(ResourceIdsString.stringIdLowerY) + "\nCODE:GS500", serverAnswers(top, 500));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        clickOk();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void accountUnknownToServerShowsNotFound() throws Exception {
        splash();
        // The account this device was registered with is no longer on the server.
        post("api/deviceuser/set", "marketType=2&androidId=" + ((SgpApplication) app).getAndroidIdHash()
                + "&termId=T000000001&authCode=A0000000000000000");
        // The device's record now points at an account the server cannot find, so start play ends
        // in the stringIdLowerN dialog and no game screen starts.
        SgpTopActivity top = launch();
        AlertDialog before = Harness.latestDialog();
        top.findViewById(ResourceIdsMain.mainIdUpperD).performClick();
        assertEquals(top.getString(ResourceIdsString.stringIdLowerN), Harness.dialogAfter(before));
        assertNull(shadowOf(top).peekNextStartedActivity());
    }

    @Test
    public void networkOffAsksToRetryAndMissingStorageStops() {
        splash();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Kept so the network can be brought back before Retry is clicked.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // No active network: the screen shows the retry dialog as soon as it is created.
        shadowOf(cm).setActiveNetworkInfo(null);
        SgpTopActivity top = Robolectric.buildActivity(SgpTopActivity.class).setup().get();
        AlertDialog offline = Harness.latestDialog();
        assertEquals(top.getString(ResourceIdsString.stringIdLowerW), String.valueOf(shadowOf(offline).getMessage()));
        assertEquals(top.getString(ResourceIdsString.stringIdLowerG),
                String.valueOf(offline.getButton(DialogInterface.BUTTON_POSITIVE).getText()));
        // Restored before the click so the retry finds a network and shows no further dialog,
        // which assertSame checks.
        shadowOf(cm).setActiveNetworkInfo(online);
        clickOk();
        assertSame(offline, Harness.latestDialog());
        top.findViewById(ResourceIdsMain.mainIdUpperD).performClick();
        assertNotNull(param(gameUrl(top), "opensocial_owner_id"));

        // Without external storage the new screen shows stringIdLowerT instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        top = Robolectric.buildActivity(SgpTopActivity.class).setup().get();
        assertEquals(top.getString(ResourceIdsString.stringIdLowerT), String.valueOf(shadowOf(Harness.latestDialog()).getMessage()));
    }

    // ---- purchase recovery ----

    @Test
    public void topScreenRecoversOwnedPurchase() {
        // An account must exist first, so mark is moved after it and after the purchase is placed
        // in the stub store.
        newAccount();
        Purchase owned = TestStore.addOwnedPurchase("coin_100");
        mark = Harness.SERVER.received().size();
        launch();
        // Polls until the BillingClient stub logs that the owned token was consumed with code 0;
        // before that the screen has queried the purchase, asked payment/get and sent a receipt
        // with its order id.
        Harness.waitFor("the purchase consumed", () -> logged("BillingClient", "consume token=" + owned.getPurchaseToken() + " -> 0"));
        assertFalse(sent("payment/get").isEmpty());
        String receipt = sent("payment/receipt").get(0);
        assertTrue(receipt, receipt.contains(owned.getOrderId()));
        assertTrue(logged("BillingClient", "querySkuDetails"));
    }

    // ---- VM hosts ----

    @Test
    public void webHostMenuSwitchesGameServerToChosenVm() {
        SgpTopActivity top = top();
        top.openOptionsMenu();
        // The web host item must be visible in the options menu.
        assertTrue(shadowOf(top).getOptionsMenu().findItem(ResourceIdsMain.menuWebHost).isVisible());
        // The click is repeated inside the wait until a dialog exists, since the host list only
        // appears after api/vm/list answers.
        Harness.waitFor("the host list", () -> {
            shadowOf(top).clickMenuItem(ResourceIdsMain.menuWebHost);
            return Harness.latestDialog() != null;
        });
        assertFalse(sent("api/vm/list").isEmpty());
        AlertDialog hosts = Harness.latestDialog();
        assertArrayEquals(new CharSequence[] {"default", "vm-alpha", "vm-beta"}, shadowOf(hosts).getItems());
        // Item 1 points the game server at vm-alpha's URL; item 0 ("default") returns it to the
        // local server from gs().
        shadowOf(hosts).clickOnItem(1);
        assertEquals("https://vm-alpha.webhost.example/SGPAPP/", top.getGsUrl());
        shadowOf(hosts).clickOnItem(0);
        assertEquals(gs(), top.getGsUrl());
    }

    // ---- helpers ----

    /** Runs the splash, which sets the device's user from the server; returns the screen it opens. */
    private static Intent splash() {
        Activity splash = Robolectric.buildActivity(SgpSplashActivity.class).setup().get();
        // Waits because the splash moves on only after its server calls finish.
        Harness.waitFor("the splash to move on", () -> shadowOf(splash).peekNextStartedActivity() != null);
        // Consumes the started intent, so later peeks on other activities do not see it.
        return shadowOf(splash).getNextStartedActivity();
    }

    /** The top screen after the splash (which opens the movie first on a new device). */
    private static SgpTopActivity top() {
        // The splash's intent is dropped here, since on a new device it leads to the movie rather
        // than this screen.
        splash();
        return Robolectric.buildActivity(SgpTopActivity.class).setup().get();
    }

    /** A later start of the app on a device with an account: the splash opens the top screen. */
    private static SgpTopActivity launch() {
        Intent next = splash();
        // Fails unless the splash went straight to the top screen, which it does only for a device
        // with an account.
        assertEquals(SgpTopActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SgpTopActivity.class, next).setup().get();
    }

    private String newAccount() {
        // Start play on a new device creates the account; its auth code is read from the game URL.
        SgpTopActivity top = top();
        top.findViewById(ResourceIdsMain.mainIdUpperD).performClick();
        return param(gameUrl(top), "opensocial_owner_id");
    }

    private static void facebookLogin(SgpTopActivity top, String userId) {
        // mainIdUpperI starts the Facebook login for a result; the test answers it with RESULT_OK
        // and the given user id, as LoginManager would after a login.
        top.findViewById(ResourceIdsMain.mainIdUpperI).performClick();
        ShadowActivity.IntentForResult login = shadowOf(top).getNextStartedActivityForResult();
        // The login must also be the next plain started activity, with the LoginManager login
        // action.
        assertEquals(LoginManager.ACTION_LOGIN, shadowOf(top).getNextStartedActivity().getAction());
        assertEquals(LoginManager.REQUEST_CODE, login.requestCode);
        shadowOf(top).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_USER_ID, userId));
    }

    /** The URL the game screen was opened with. */
    private static String gameUrl(Activity top) {
        // Waits because the game screen starts only after the screen's server calls complete.
        Harness.waitFor("the game screen", () -> shadowOf(top).peekNextStartedActivity() != null);
        Intent game = shadowOf(top).getNextStartedActivity();
        // Fails if anything but SgpWebviewActivity was started next.
        assertEquals(SgpWebviewActivity.class.getName(), game.getComponent().getClassName());
        return game.getStringExtra("URL");
    }

    /** A status the server stand-in cannot answer, delivered as the user API's answer. */
    private static String serverAnswers(SgpTopActivity top, int status) throws Exception {
        AlertDialog before = Harness.latestDialog();
        // getAPIListener is a private field of SgpTopActivity; onError(status) is called on it as
        // if the user API had answered with that status, and the resulting dialog message is
        // returned.
        java.lang.reflect.Field f = SgpTopActivity.class.getDeclaredField("getAPIListener");
        f.setAccessible(true);
        ((ApiListener) f.get(top)).onError(status);
        return Harness.dialogAfter(before);
    }

    private static void clickOk() {
        Harness.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so work posted by the click runs before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String param(String url, String name) {
        // Gives null when the URL has no such parameter.
        return Uri.parse(url).getQueryParameter(name);
    }

    private static String gs() {
        // The local server's base URL; VM hosts replace it in
        // webHostMenuSwitchesGameServerToChosenVm.
        return "http://localhost:" + Harness.SERVER.getPort() + "/SGPAPP/";
    }

    /** What the server received since the test's mark on the path. */
    private List<String> sent(String path) {
        List<String> all = Harness.SERVER.received();
        // subList from mark drops requests made before it; a request matches with or without the
        // /SGPAPP/ prefix, but only when the path is followed directly by a query.
        return all.subList(mark, all.size()).stream()
                .filter(r -> r.startsWith("/SGPAPP/" + path + "?") || r.startsWith("/" + path + "?"))
                .collect(Collectors.toList());
    }

    private static boolean logged(String tag, String... parts) {
        // True only if a single log line of the tag contains every part.
        return ShadowLog.getLogsForTag(tag).stream()
                .anyMatch(l -> Arrays.stream(parts).allMatch(l.msg::contains));
    }

    /** What another device (or an operator) sends the game server. */
    private static String post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(gs() + path).openConnection();
        // setDoOutput makes the request a POST with the form as its body.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws an IOException if the server answers with an error status, which
        // fails the test.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void assertMargins(View v, int left, int top, int right, int bottom) {
        // The cast throws ClassCastException for views whose layout params have no margins.
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        assertEquals("margins", Arrays.asList(left, top, right, bottom),
                Arrays.asList(p.leftMargin, p.topMargin, p.rightMargin, p.bottomMargin));
    }

    private static void assertSize(View v, int width, int height) {
        // Checks the layout params' width and height, not measured sizes.
        assertEquals("size", Arrays.asList(width, height),
                Arrays.asList(v.getLayoutParams().width, v.getLayoutParams().height));
    }
}
