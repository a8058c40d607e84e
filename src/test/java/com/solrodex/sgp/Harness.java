package com.solrodex.sgp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.billingclient.api.TestStore;
import com.solrodex.sgp.activity.SgpBaseActivity;
import com.tapjoy.Tapjoy;

import gameserver.GameServer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part in the tests: storage mounted, an Android id, the notification permission,
 * the game server stand-in on its configured port, and waiting for the app's background work.
 */
public final class Harness {

    /**
     * One server serves the whole test JVM. It is started when the class loads and stopped at JVM
     * shutdown.
     */
    public static final GameServer SERVER = new GameServer(GameServer.DEFAULT_PORT, GameServer.DEFAULT_APP_ID);

    static {
        try {
            SERVER.start();
        } catch (Exception e) {
            // A server that cannot start fails the class's initialisation, and with it every test
            // that uses it.
            throw new IllegalStateException(e);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(SERVER::stop));
    }

    /**
     * These are the screens opened through next() or opened(). They are closed after each test.
     */
    private static final List<Activity> SCREENS = new ArrayList<>();

    private Harness() {
    }

    /** A new device: mounted storage, its own Android id, notifications allowed, nothing bought. */
    public static Application device() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A random id per device keeps tests from sharing one device identity.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        TestStore.reset();
        // A new process: the Tapjoy SDK starts unconnected.
        ReflectionHelpers.setStaticField(Tapjoy.class, "connected", false);
        return app;
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds, for 15 s at most. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // This is a wall-clock limit of 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Advancing the looper by 200 ms runs delayed tasks. The short sleep gives background
            // threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // A last idle runs whatever was posted while the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to start another one and opens it, as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        // The intent is only peeked here, so the wait does not consume it.
        waitFor(expected.getSimpleName(), () -> peekNext(from) != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("started " + intent, intent.getComponent().getClassName().equals(expected.getName()));
        // setup() takes the new screen through create, start and resume.
        return opened(Robolectric.buildActivity(expected, intent).setup().get());
    }

    /** Keeps a screen the test opened, for {@link #closeScreens()}. */
    public static <T extends Activity> T opened(T activity) {
        SCREENS.add(activity);
        return activity;
    }

    /** The system takes away the app's screens a test left open, which stops their heartbeat timers. */
    public static void closeScreens() {
        for (Activity screen : SCREENS) {
            // Only the app's base screens are paused, since pausing is what stops their heartbeat
            // timers.
            if (screen instanceof SgpBaseActivity) {
                InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
            }
        }
        SCREENS.clear();
    }

    private static Intent peekNext(Activity from) {
        return shadowOf(from).peekNextStartedActivity();
    }

    /** The message of the newest dialog, waiting for one shown after {@code before}. */
    public static String dialogAfter(AlertDialog before) {
        // With a null before, any dialog counts. Otherwise the dialog must be a different one from
        // before.
        waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != before);
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    public static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
