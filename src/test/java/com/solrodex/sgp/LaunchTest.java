/*
 * Robolectric tests that drive the app's start-up path on a simulated device: splash, opening
 * movie, top screen, push notifications, the install entry and the application object. Each test
 * starts from Harness.device() and checks what the screens start, which dialogs they show, which
 * requests reached Harness.SERVER and which lines went to ShadowLog under tags such as Firebase,
 * Adjust and Facebook. A test remembers the server's request count before acting, so serverGot
 * only looks at requests made after that point. Helpers consume started-activity intents one at a
 * time, so each check sees the next screen in order.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.google.firebase.messaging.RemoteMessage;
import com.solrodex.idapt.sgpapp.R;
import com.solrodex.sgp.activity.SgpInstallActivity;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpMypageActivity;
import com.solrodex.sgp.activity.SgpSplashActivity;
import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.common.GsUrlBuilder;
import com.solrodex.sgp.fcm.SgpFirebaseMessagingService;

import debuglog.Logger;
import sgp.api.ApiListener;
import sgp.api.CreateApi;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Launch, opening movie, push, install entry, application start. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Runs after every test so that screens left open by one test cannot add started activities or
     * dialogs to the checks of the next.
     */
    @After
    public void closeScreens() {
        Harness.closeScreens();
    }


    // ---------------------------------------------------------------- launch

    @Test
    public void launchOpensMovieForNewUser() throws Exception {
        Application app = Harness.device();
        // The server's request log keeps growing across tests, so its current length marks where
        // this test's own requests begin.
        int mark = Harness.SERVER.received().size();
        SgpSplashActivity splash = Robolectric.buildActivity(SgpSplashActivity.class).setup().get();

        // A device with no stored account goes from the splash straight to the opening movie, not
        // to the top screen.
        Harness.next(splash, SgpMovieActivity.class);
        // The server knows the device only by the SHA-1 hex of ANDROID_ID, computed here by
        // androidIdHash in the same way.
        assertTrue(serverGot(mark, "api/deviceuser/get", "androidId=" + androidIdHash(app)));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(app.getString(ResourceIdsString.notificationChannelId)));
        // The token is read back from the Firebase log line written when the app asked for it, so
        // the test needs no token of its own.
        String token = fcmToken();
        // Push registration runs in the background after the token arrives, so it is polled
        // instead of asserted at once.
        Harness.waitFor("push token at the server", () -> serverGot(mark, "api/push/regist", "device_token=" + token));
        assertTrue(logged("Adjust", "setPushToken " + token));
    }

    @Test
    public void launchWithAccountOpensTopAndPlayCarriesCrashlyticsKeys() throws Exception {
        Application app = Harness.device();
        // Puts an account and this device's user record on the server first, so the splash finds
        // an account and opens the top screen instead of the movie.
        TermUserInfo account = previousRunCreatedAccount((SgpApplication) app);

        SgpSplashActivity splash = Robolectric.buildActivity(SgpSplashActivity.class).setup().get();
        SgpTopActivity top = Harness.next(splash, SgpTopActivity.class);
        assertEquals(account.getAuthCode(), ((SgpApplication) app).getAuthCode());

        // Start play from the top screen: Crashlytics gets the account and terminal of the player.
        top.findViewById(ResourceIdsMain.mainIdUpperD).performClick();
        startedFrom(top, SgpWebviewActivity.class);
        assertTrue(logged("Firebase", "Crashlytics.setCustomKey auth=" + account.getAuthCode()));
        assertTrue(logged("Firebase", "Crashlytics.setCustomKey term=" + account.getTermId()));
    }

    @Test
    public void launchAsksForNotificationPermissionAndGoesOnWithEitherAnswer() {
        Application app = Harness.device();
        // With the permission denied in the shadow, the splash has to ask for it, which lets
        // answerPermission supply either answer.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);

        // Refused: no push registration, start-up continues.
        SgpSplashActivity splash = Robolectric.buildActivity(SgpSplashActivity.class).setup().get();
        // Feeding a refusal must not stop start-up: the movie still opens.
        answerPermission(splash, PackageManager.PERMISSION_DENIED);
        startedFrom(splash, SgpMovieActivity.class);
        // When the user refuses, no FCM token is requested and no push token reaches Adjust.
        assertTrue(ShadowLog.getLogsForTag("Firebase").stream().noneMatch(l -> l.msg.startsWith("Messaging.getToken")));
        assertTrue(ShadowLog.getLogsForTag("Adjust").stream().noneMatch(l -> l.msg.startsWith("setPushToken")));

        // Allowed: push registration, start-up continues.
        SgpSplashActivity again = Robolectric.buildActivity(SgpSplashActivity.class).setup().get();
        answerPermission(again, PackageManager.PERMISSION_GRANTED);
        startedFrom(again, SgpMovieActivity.class);
        // fcmToken takes the first token line; the refused run logged none, so this is the token
        // from the granted run.
        assertTrue(logged("Adjust", "setPushToken " + fcmToken()));
    }

    @Test
    public void launchServerErrorClosesSplashButMaintenanceGoesOn() throws Exception {
        Harness.device();
        // With the server stopped every request fails; the finally block restarts it so later
        // tests still have a server.
        Harness.SERVER.stop();
        try {
            // No server: status 0 -> the device-user error dialog, OK closes the splash.
            AlertDialog before = Harness.latestDialog();
            SgpSplashActivity splash = Robolectric.buildActivity(SgpSplashActivity.class).setup().get();
            assertEquals(splash.getString(ResourceIdsString.deviceUserErrorMessage), Harness.dialogAfter(before));
            Harness.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Harness.waitFor("splash closed", splash::isFinishing);
            // OK only finishes the splash; nothing else is started.
            assertNull(shadowOf(splash).peekNextStartedActivity());

            // 555 (maintenance, not producible by the stand-in) continues start-up.
            SgpSplashActivity other = Robolectric.buildActivity(SgpSplashActivity.class).setup().get();
            // The listener field is private, so reflection is used to call its onError with 555
            // directly.
            Field f = SgpSplashActivity.class.getDeclaredField("mDeviceUserListener");
            f.setAccessible(true);
            ((DeviceUserClient.DeviceUserListener) f.get(other)).onError(555);
            startedFrom(other, SgpMovieActivity.class);
        } finally {
            Harness.SERVER.start();
        }
    }

    // ---------------------------------------------------------------- opening movie

    @Test
    public void openingMoviePlaysClipAndTouchLeadsToTop() {
        Application app = Harness.device();
        SgpMovieActivity movie = Robolectric.buildActivity(SgpMovieActivity.class,
                new Intent(app, SgpMovieActivity.class)).setup().get();
        VideoView video = movie.findViewById(ResourceIdsMain.movieVideoView);
        // The clip is played from the raw resource through an android.resource URI built from the
        // package name and the resource id.
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.opening,
                shadowOf(video).getVideoPath());

        View root = movie.findViewById(ResourceIdsMain.movieRootLayout);
        touch(root);
        touch(root); // a second touch must not open a second top screen
        startedFrom(movie, SgpTopActivity.class);
        assertTrue(movie.isFinishing());
        // Two seconds of main-looper time let any delayed start happen; startedFrom already
        // consumed the first start, so a second one would show up here.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertNull(shadowOf(movie).getNextStartedActivity());
    }

    @Test
    public void openingMovieEndLeadsToTopOrResultTwoForTopButton() {
        Application app = Harness.device();
        SgpMovieActivity movie = Robolectric.buildActivity(SgpMovieActivity.class,
                new Intent(app, SgpMovieActivity.class)).setup().get();
        endVideo(movie);
        startedFrom(movie, SgpTopActivity.class);

        // With FORTOP set the movie does not open the top screen: it finishes with result code 2
        // and starts nothing.
        Intent fromTop = new Intent(app, SgpMovieActivity.class).putExtra("FORTOP", true);
        SgpMovieActivity forTop = Robolectric.buildActivity(SgpMovieActivity.class, fromTop).setup().get();
        endVideo(forTop);
        Harness.waitFor("movie closed", forTop::isFinishing);
        assertEquals(2, shadowOf(forTop).getResultCode());
        assertNull(shadowOf(forTop).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- push

    @Test
    public void pushShowsNotificationWhoseTapShowsMessageThenRestarts() {
        Application app = Harness.device();
        SgpFirebaseMessagingService service = Robolectric.setupService(SgpFirebaseMessagingService.class);
        // The data map carries only a "message" key, which becomes the notification text.
        service.onMessageReceived(new RemoteMessage(Map.of("message", "Event starts now")));

        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        String appName = app.getString(R.string.APP_NAME);
        assertEquals(appName, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Event starts now", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The notification goes to the same channel that the launch test sees created at start-up.
        assertEquals(app.getString(ResourceIdsString.notificationChannelId), n.getChannelId());

        // The tap opens My Page with the message, shown in a dialog; OK restarts at the splash.
        assertTrue(shadowOf(n.contentIntent).isImmutable());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SgpMypageActivity.class.getName(), tap.getComponent().getClassName());
        AlertDialog before = Harness.latestDialog();
        SgpMypageActivity mypage = Robolectric.buildActivity(SgpMypageActivity.class, tap).setup().get();
        assertEquals("Event starts now", Harness.dialogAfter(before));
        assertEquals(appName, String.valueOf(shadowOf(Harness.latestDialog()).getTitle()));
        Harness.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent restart = startedFrom(mypage, SgpSplashActivity.class);
        // The splash is restarted with StartByFCM set to true, marking a start that came from a
        // push.
        assertTrue(restart.getBooleanExtra("StartByFCM", false));
    }

    @Test
    public void pushForOfferwallPostsNothing() {
        Application app = Harness.device();
        SgpFirebaseMessagingService service = Robolectric.setupService(SgpFirebaseMessagingService.class);
        Map<String, String> data = new HashMap<>();
        data.put("message", "reward");
        // A "fiverocks" key makes the service post nothing, even though a message is present.
        data.put("fiverocks", "1");
        service.onMessageReceived(new RemoteMessage(data));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    // ---------------------------------------------------------------- install entry

    @Test
    public void installEntryOpensMovieForNewUser() {
        Harness.device();
        SgpSplashActivity splash = Robolectric.buildActivity(SgpSplashActivity.class).setup().get();
        SgpMovieActivity movie = Harness.next(splash, SgpMovieActivity.class);
        touch(movie.findViewById(ResourceIdsMain.movieRootLayout));
        SgpTopActivity top = Harness.next(movie, SgpTopActivity.class); // makes the ad manager

        // The install entry opens the movie and finishes itself, while the top screen from the
        // earlier start stays open.
        SgpInstallActivity install = Robolectric.buildActivity(SgpInstallActivity.class).setup().get();
        startedFrom(install, SgpMovieActivity.class);
        Harness.waitFor("install screen closed", install::isFinishing);
        assertFalse(top.isFinishing());
    }

    // ---------------------------------------------------------------- application start

    @Test
    public void applicationStartSetsSwitchesAndTracksForeground() {
        SgpApplication app = (SgpApplication) Harness.device();
        // Creating the application alone turns logging on, logs Facebook activateApp with the
        // package name and switches Crashlytics on.
        assertTrue(Logger.isEnabled());
        assertTrue(logged("Facebook", "activateApp " + app.getPackageName()));
        assertTrue(app.getCrashlytics());

        ActivityController<SgpInstallActivity> c = Robolectric.buildActivity(SgpInstallActivity.class).setup();
        // The foreground flag follows the activity life cycle: setup resumes the screen and pause
        // clears the flag.
        assertTrue(app.isActivityForeground());
        c.pause();
        assertFalse(app.isActivityForeground());
    }

    // ---------------------------------------------------------------- helpers

    /** What an earlier run's start play left at the server: an account and this device's user. */
    private static TermUserInfo previousRunCreatedAccount(SgpApplication app) throws Exception {
        // Builds the same create request the app sends, with the app's own user agent and "0" as
        // the last argument.
        GsUrlBuilder urls = new GsUrlBuilder(app.getResource());
        String ua = SgpUtility.getUserAgent(app);
        // One-element arrays let the anonymous listeners hand their results back to the waiting
        // test.
        TermUserInfo[] made = new TermUserInfo[1];
        new CreateApi(urls.getCreateApiUrl(), ua, "0").create(new ApiListener() {
            @Override
            public void onFinished(int status, TermUserInfo info) {
                made[0] = info;
            }

            @Override
            public void onError(int status) {
                // A server refusal turns into a test failure instead of leaving the wait to time
                // out silently.
                throw new AssertionError("create " + status);
            }
        }, new TermUserInfo("", "", null, null));
        Harness.waitFor("account created", () -> made[0] != null);
        boolean[] set = new boolean[1];
        new DeviceUserClient(app).setDeviceUser(new DeviceUserClient.DeviceUserListener() {
            @Override
            public void onFinish(DeviceUserInfo deviceUser) {
                set[0] = true;
            }

            @Override
            public void onError(int errCode) {
                throw new AssertionError("deviceuser/set " + errCode);
            }
        }, new DeviceUserInfo(androidIdHash(app), "101", made[0], 0));
        Harness.waitFor("device user stored", () -> set[0]);
        return made[0];
    }

    private static void answerPermission(SgpSplashActivity splash, int answer) {
        Harness.waitFor("permission request", () -> shadowOf(splash).getLastRequestedPermission() != null);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest r = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, r.requestedPermissions[0]);
        // Robolectric also records the permission request as a started activity with
        // ACTION_REQUEST_PERMISSIONS; consuming it here keeps startedFrom from mistaking it for
        // the next screen.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        // There is no system dialog under Robolectric, so the result callback is called by hand
        // with the chosen answer.
        splash.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] {answer});
    }

    /** Waits for the activity to start another one and returns its intent (not opened). */
    private static Intent startedFrom(Activity from, Class<? extends Activity> expected) {
        // peek waits without consuming; get then consumes the intent, so a later call sees the
        // start after this one.
        Harness.waitFor(expected.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN at (1,1) is sent, with no matching UP; the screens react to the down
        // event alone.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    private static void endVideo(SgpMovieActivity movie) {
        VideoView video = movie.findViewById(ResourceIdsMain.movieVideoView);
        // The completion listener is called directly with a null player, as if the clip had
        // reached its end.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
    }

    private static boolean serverGot(int mark, String path, String part) {
        List<String> all = Harness.SERVER.received();
        // Only requests after the mark count; for example, with mark 3 and 5 logged lines, entries
        // 3 and 4 are checked for the path prefix plus "?" and the parameter text.
        return all.subList(mark, all.size()).stream()
                .anyMatch(l -> l.startsWith("/SGPAPP/" + path + "?") && l.contains(part));
    }

    private static boolean logged(String tag, String msg) {
        // Matches the whole message exactly, not a prefix.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> msg.equals(l.msg));
    }

    private static String fcmToken() {
        // Returns the text after the "Messaging.getToken " prefix of the first such line, and
        // fails the test when no token was ever asked for.
        return ShadowLog.getLogsForTag("Firebase").stream().filter(l -> l.msg.startsWith("Messaging.getToken "))
                .map(l -> l.msg.substring("Messaging.getToken ".length())).findFirst()
                .orElseThrow(() -> new AssertionError("no FCM token asked for"));
    }

    private static String androidIdHash(Application app) throws Exception {
        String id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        // SHA-1 gives 20 bytes; BigInteger with signum 1 keeps the value positive, and %040x pads
        // to 40 hex digits, so a digest that starts with a zero byte still yields 40 characters.
        byte[] d = MessageDigest.getInstance("SHA-1").digest(id.getBytes());
        return String.format("%040x", new BigInteger(1, d));
    }
}
