/*
 * Static logging switches for the whole app. debugEnabled gates the debug, info, warning and error
 * methods, each of which writes to Android Log with a prefix. crashlyticsEnabled decides whether
 * logException and recordError send to Firebase Crashlytics or fall back to error() plus a printed
 * stack trace. In that fallback the stack trace is printed even when debug logging is off.
 */
package debuglog;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * SgpDebug Logger
 */
public abstract class Logger {
    private static boolean debugEnabled = false;

    private static boolean crashlyticsEnabled = false;

    public static void debug(String className, String message) {
        if (debugEnabled) {
            Log.d(className, message);
        }
    }

    public static void error(String className, String message) {
        if (debugEnabled) {
            Log.e(className, "error: " + message);
        }
    }

    public static void info(String className, String message) {
        if (debugEnabled) {
            Log.i(className, "info: " + message);
        }
    }

    /**
     * アプリ全体のLog表示を制御する
     *
     * @param enabled デフォルト<code>false</code>、<code>true</code>ならLog表示
     */
    public static void setEnabled(Boolean enabled) {
        // The Boolean is unboxed here, so passing null throws NullPointerException.
        debugEnabled = enabled;
    }

    public static boolean isEnabled() {
        return debugEnabled;
    }

    /**
     * 例外のFirebase Crashlyticsへの通知を切り替える
     * @param crashlyticsEnabled false 無効
     */
    public static void setCrashlyticsEnabled(boolean crashlyticsEnabled) {
        Logger.crashlyticsEnabled = crashlyticsEnabled;
    }

    /**
     * 例外のLogへの表示と通知
     */
    public static void logException(Exception exception, String className, String message) {
        // The message is logged to Crashlytics first and the exception recorded second, so the log
        // line is included with that report.
        if (crashlyticsEnabled) {
            FirebaseCrashlytics.getInstance().log("6 / " + className + "：" + message);
            FirebaseCrashlytics.getInstance().recordException(exception);
        } else {
            // error ログとスタックトレースの出力
            error(className, message);
            exception.printStackTrace();
        }
    }

    /**
     * 例外のLogへの表示と通知
     */
    public static void recordError(String className, String message) {
        if (crashlyticsEnabled) {
            FirebaseCrashlytics.getInstance().log("6 / " + className + "：" + message);
            // A new Exception is created here, so the recorded stack trace points at the caller of
            // recordError.
            FirebaseCrashlytics.getInstance().recordException(new Exception());
        } else {
            error(className, message);
            new Exception().printStackTrace();
        }
    }

    /**
     * アプリに対する警告Logの表示
     */
    public static void warning(String className, String message) {
        if (debugEnabled) {
            Log.w(className, "warning: " + message);
        }
    }
}
