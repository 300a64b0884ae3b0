package logging;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welnora.findthedifference.LevelState;

/**
 * Static helpers for reporting: errors go to android.util.Log, analytics events to
 * FirebaseAnalytics. Nothing here throws, so a failing report never breaks the caller.
 */
public final class ErrorLogger {
    private static final String TAG = "ErrorLogger";

    private ErrorLogger() {
    }

    public static void log(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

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
        if (context == null || level == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putLong("success", level.isWon() ? 1 : 0);
        params.putLong("elapsed_seconds", level.getElapsedSeconds());
        params.putLong("hints_used", level.getHintsUsed());
        params.putLong("mistakes", level.getMistakes());
        logEvent(FirebaseAnalytics.getInstance(context), "level_end", params);
    }

    public static void logTutorialBegin(FirebaseAnalytics analytics) {
        logEvent(analytics, "tutorial_begin", new Bundle());
    }

    public static void logTutorialResult(FirebaseAnalytics analytics) {
        logEvent(analytics, "tutorial_complete", new Bundle());
    }

    public static void logShare(FirebaseAnalytics analytics) {
        Bundle params = new Bundle();
        params.putString("content_type", "app");
        logEvent(analytics, "share", params);
    }

    public static void logSettingsScreen(FirebaseAnalytics analytics) {
        logScreen(analytics, "settings");
    }

    public static void logStatsScreen(FirebaseAnalytics analytics) {
        logScreen(analytics, "stats");
    }

    private static void logScreen(FirebaseAnalytics analytics, String screenName) {
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        logEvent(analytics, "screen_view", params);
    }

    private static void logEvent(FirebaseAnalytics analytics, String event, Bundle params) {
        if (analytics == null) {
            return;
        }
        try {
            analytics.logEvent(event, params);
        } catch (RuntimeException e) {
            log(e);
        }
    }
}
