/*
 * Thin static wrappers over the store the app has already opened; an SQLException is turned into a
 * log entry.
 */
package stats;

import android.database.SQLException;

import com.welnora.findthedifference.DisplayHelper;

import logging.ErrorLogger;

/**
 * Records won games for the stats and answers the average time the win screen shows. Its callers
 * hold no Context, so it uses the store the app has already opened; both run off the UI thread.
 */
public abstract class StatsRecorder {

    /** A won level: its id, time in seconds, hints used and misses. A failure is logged only. */
    public static void recordLevel(int levelId, int elapsedSeconds, int hintsUsed, int mistakes) {
        try {
            // getOpenInstance is used because callers hold no Context; an SQLException is logged,
            // and the win is then not recorded.
            DisplayHelper.getOpenInstance().recordWin(levelId, elapsedSeconds, hintsUsed, mistakes);
        } catch (SQLException e) {
            ErrorLogger.logException(e);
        }
    }

    /** Average seconds of the level's wins with the same medal; 0 when there is none. */
    public static int getAverageTime(int levelId, int medal) {
        try {
            return DisplayHelper.getOpenInstance().getAverageWinTime(levelId, medal);
        } catch (SQLException e) {
            // After a failure the average reads as 0, the same as when there are no wins, so the
            // caller cannot tell the two apart.
            ErrorLogger.logException(e);
            return 0;
        }
    }
}
