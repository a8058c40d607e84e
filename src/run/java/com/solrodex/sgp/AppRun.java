/*
 * Drives the whole app inside a JVM test. A local game server is started, the launcher activity is
 * found through the package manager and built, and a polling loop then plays the device's role.
 * Each pass of runUntilWaiting idles the main looper, and devicePart answers what the app asked
 * for and reports whether anything new appeared. The fields remember what has already been
 * printed, so each event is printed once. current always holds the most recently opened activity,
 * which is where later actions and checks look.
 */
package com.solrodex.sgp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.VideoView;

import com.solrodex.idapt.sgpapp.R;

import gameserver.GameServer;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the program as a user would: the game server stand-in, then the manifest's launcher
 * activity under Robolectric. It does only the device's part (storage mounted, the sound clips
 * known to the media player, the notification permission answered, the clip played to its end,
 * the main looper run, each activity the app starts opened) and prints each screen, dialog,
 * loaded URL, page script and server request until the app waits for the user; then it does the
 * user's actions given in -Dactions ("mypage" taps My Page, "page:MESSAGE" is the game page's
 * alert), one after another.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    private Activity current;
    private AlertDialog shownDialog;
    /**
     * The last permission request already answered; Robolectric keeps returning its last request,
     * so comparing by identity stops it from being answered twice.
     */
    private ShadowActivity.PermissionsRequest answered;
    private String shownUrl;
    private String shownScript;
    /**
     * How many of the server's received requests have been printed so far.
     */
    private int shownRequests;
    private GameServer server;

    @Test
    public void run() throws Exception {
        server = new GameServer(GameServer.DEFAULT_PORT, GameServer.DEFAULT_APP_ID);
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // The shadow media player rejects data sources it has no media info for, so each clip
            // is registered with a 2000 ms duration and no preparation delay.
            for (int raw : new int[] {R.raw.bgm_main, R.raw.se_tap}) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + raw)), new ShadowMediaPlayer.MediaInfo(2000, 0));
            }
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + System.currentTimeMillis());
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
            // The first activity that answers the MAIN/LAUNCHER intent is started; setup takes it
            // through create, start and resume.
            open(Robolectric.buildActivity(Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class), main).setup().get());
            runUntilWaiting();
            // Actions are separated by semicolons; an unset property yields one empty string,
            // which is skipped, as are empty entries such as after a trailing semicolon. For
            // example, "mypage;page:hello" gives two actions.
            for (String action : System.getProperty("actions", "").split(";")) {
                if (action.isEmpty()) {
                    continue;
                }
                say("user: " + action);
                if (action.equals("mypage")) {
                    current.findViewById(ResourceIdsMain.mainIdUpperD).performClick();
                } else if (action.startsWith("page:")) {
                    WebView web = current.findViewById(ResourceIdsMain.webView);
                    // The text after "page:" reaches the app's WebChromeClient as if the page had
                    // called alert with it; "page:SGP:adjust:x" sends "SGP:adjust:x".
                    shadowOf(web).getWebChromeClient().onJsAlert(web, web.getUrl(), action.substring(5), new JsResult(result -> { }) { });
                }
                runUntilWaiting();
            }
            say("the app waits for the user on " + current.getClass().getSimpleName());
        } finally {
            server.stop();
        }
    }

    private void open(Activity activity) {
        current = activity;
        say("screen: " + activity.getClass().getSimpleName());
    }

    /** Runs the app and does the device's part until nothing new happens for three seconds. */
    private void runUntilWaiting() throws Exception {
        // The three-second window restarts whenever devicePart reports a change, so the loop ends
        // only after three quiet seconds of wall-clock time.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 3000) {
            // Each pass advances the main looper's clock by 100 ms and runs the tasks that are
            // due; the short sleep gives background threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            if (devicePart()) {
                quietSince = System.currentTimeMillis();
            }
        }
    }

    private boolean devicePart() throws Exception {
        boolean changed = false;
        ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            say("device: asks for " + String.join(",", request.requestedPermissions) + ", the user allows");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            // Each permission is answered as granted, because a new int array holds zeros and zero
            // is PERMISSION_GRANTED.
            current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            changed = true;
        }
        Intent next = shadowOf(current).getNextStartedActivity();
        // An intent with no component is implicit, for example a view of a web address; only its
        // data is printed and no activity is built.
        if (next != null && next.getComponent() == null) {
            if (next.getData() != null) {
                say("device: opens " + next.getDataString() + " outside the app");
            }
        } else if (next != null) {
            // An explicit intent is built as the next activity and becomes current; the previous
            // one is left as it is.
            open(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
            changed = true;
        }
        VideoView video = current.findViewById(ResourceIdsMain.movieVideoView);
        // The clip is finished only when the screen holds a VideoView, the activity's mVideoView
        // field is set, and the view has no tag yet; the tag makes the completion fire once.
        if (video != null && ReflectionHelpers.getField(current, "mVideoView") != null && video.getTag() == null) {
            say("device: plays " + shadowOf(video).getVideoPath() + " to its end");
            video.setTag("played");
            shadowOf(video).getOnCompletionListener().onCompletion(null);
            changed = true;
        }
        // Only the latest dialog is checked, so when two dialogs appear between passes, only the
        // second is printed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog != shownDialog) {
            shownDialog = dialog;
            say("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
            changed = true;
        }
        WebView web = current.findViewById(ResourceIdsMain.webView);
        if (web != null) {
            String url = shadowOf(web).getLastLoadedUrl();
            if (url != null && !url.equals(shownUrl)) {
                shownUrl = url;
                say("game screen loads: " + url);
                // The WebView engine's part: the page starts and finishes loading.
                shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
                shadowOf(web).getWebViewClient().onPageFinished(web, url);
                changed = true;
            }
            // Scripts are compared by text, so the same script evaluated twice in a row is printed
            // once.
            String script = shadowOf(web).getLastEvaluatedJavascript();
            if (script != null && !script.equals(shownScript)) {
                shownScript = script;
                say("page gets: " + script);
                changed = true;
            }
        }
        List<String> received = server.received();
        // shownRequests advances in the loop header, so it ends at the list size and later passes
        // print only newer requests.
        for (; shownRequests < received.size(); shownRequests++) {
            say("server receives: " + received.get(shownRequests));
            changed = true;
        }
        return changed;
    }

    private static void say(String line) {
        System.out.println("APP> " + line);
    }
}
