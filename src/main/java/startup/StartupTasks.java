/*
 * run must come after the store is initialised. It first writes each setting's current value back
 * explicitly, but only on a first start. It then counts the start, and finally may start a
 * background thread, returning without waiting for it.
 */
package startup;

import android.content.Context;
import android.content.SharedPreferences;

import com.welnora.findthedifference.DisplayHelper;

import app.cytevio.CyteVioHelper;

/**
 * The start-up work SplashActivity runs off the UI thread, after the store is initialised. Every
 * start is counted and, while house ads are on, the house ad is downloaded on its own thread so
 * that the levels screen does not wait for the network. On the first start (no "ftsp" yet) the
 * settings' defaults are written out, so that a later version with other defaults keeps this
 * player's settings.
 */
public class StartupTasks {
    private static final StartupTasks INSTANCE = new StartupTasks();

    /**
     * Always returns the single eagerly built instance, whatever context is passed.
     */
    public static StartupTasks getInstance(Context context) {
        return INSTANCE;
    }

    public void run(Context context, SharedPreferences prefs) {
        DisplayHelper store = DisplayHelper.getInstance(context);
        if (!prefs.getBoolean("ftsp", false)) {
            // Reading each getter and passing its value to the matching setter turns the current
            // default into a stored value.
            store.setMusicEnabled(store.isMusicEnabled(context), context);
            store.setSoundEnabled(store.isSoundEnabled(context), context);
            store.setVibrationEnabled(store.isVibrationEnabled(context), context);
            store.setDoubleTapEnabled(store.isDoubleTapEnabled(context), context);
            store.setCountersEnabled(store.isCountersEnabled(context), context);
            store.setMusicTheme(store.getMusicTheme(context), context);
            store.setSoundTheme(store.getSoundTheme(context), context);
        }
        // Counted on every run, the first start included.
        store.registerStart(context);
        if (DisplayHelper.cyteVioEnabled) {
            // The thread captures the application context, not the caller's, so it holds no
            // reference to an activity.
            Context app = context.getApplicationContext();
            new Thread(() -> CyteVioHelper.loadCyteVio(app), "house-ad-download").start();
        }
    }
}
