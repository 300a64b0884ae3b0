/*
 * Runs the data step after an update and turns its failure into a false result.
 */
package startup;

import android.database.SQLException;

import androidx.appcompat.widget.AppCompatTextView;

import com.welnora.findthedifference.DisplayHelper;
import com.welnora.findthedifference.SplashActivity;

import exceptions.DataAccessException;
import logging.ErrorLogger;

/**
 * The work after an update, run off the UI thread while the splash screen shows its update text:
 * the saved progress is fitted to the level data of the new version (the store's database schema
 * itself is upgraded when it is opened). Returns whether it succeeded; SplashActivity writes the
 * new version code only then, so a failed update runs again on the next start.
 */
public abstract class UpdateTasks {

    public static boolean run(SplashActivity activity, AppCompatTextView updateText) {
        try {
            // The store is reached with the application context, not the activity.
            DisplayHelper.getInstance(activity).dropStaleProgress(activity.getApplicationContext());
            return true;
        } catch (DataAccessException | SQLException e) {
            ErrorLogger.logException(e);
            return false;
        }
    }
}
