/*
 * Reporting helpers. Every error path goes through log, which writes the throwable and its stack
 * trace to the Android log. Each analytics method builds a Bundle and sends one named event,
 * either to the FirebaseAnalytics instance it is given or, for logLevel, to one it gets from the
 * context.
 */
package logging;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welnora.findthedifference.LevelState;

/**
 * Static helpers for reporting: errors go to android.util.Log, analytics events to
 * FirebaseAnalytics.
 */
public final class ErrorLogger {
    private static final String TAG = "ErrorLogger";

    private ErrorLogger() {
    }

    public static void log(Throwable t) {
        // String.valueOf turns a null throwable into the text "null" instead of throwing.
        Log.e(TAG, String.valueOf(t), t);
    }

    /**
     * logException, logThrowable, logError and report all call log and differ only in their
     * parameter type.
     */
    public static void logException(Exception e) {
        log(e);
    }

    public static void logThrowable(Throwable t) {
        log(t);
    }

    public static void logError(Exception e) {
        log(e);
    }

    public static void report(Exception e) {
        log(e);
    }

    /**
     * Logs the outcome of a finished level: won or not, its time, hints used and misses.
     */
    public static void logLevel(Context context, LevelState level) {
        // A null level sends no event at all.
        if (level == null) {
            return;
        }
        Bundle params = new Bundle();
        // A won level goes out as the long 1 and a lost one as 0.
        params.putLong("success", level.isWon() ? 1 : 0);
        params.putLong("elapsed_seconds", level.getElapsedSeconds());
        params.putLong("hints_used", level.getHintsUsed());
        params.putLong("mistakes", level.getMistakes());
        FirebaseAnalytics.getInstance(context).logEvent("level_end", params);
    }

    public static void logTutorialBegin(FirebaseAnalytics analytics) {
        analytics.logEvent("tutorial_begin", new Bundle());
    }

    public static void logTutorialResult(FirebaseAnalytics analytics) {
        analytics.logEvent("tutorial_complete", new Bundle());
    }

    public static void logShare(FirebaseAnalytics analytics) {
        Bundle params = new Bundle();
        params.putString("content_type", "app");
        analytics.logEvent("share", params);
    }

    public static void logSettingsScreen(FirebaseAnalytics analytics) {
        logScreen(analytics, "settings");
    }

    public static void logStatsScreen(FirebaseAnalytics analytics) {
        logScreen(analytics, "stats");
    }

    /**
     * Both screens send the same "screen_view" event and are told apart only by the "screen_name"
     * value, e.g. "settings".
     */
    private static void logScreen(FirebaseAnalytics analytics, String screenName) {
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        analytics.logEvent("screen_view", params);
    }
}
