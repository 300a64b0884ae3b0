/*
 * Launch screen that installs the system splash, starts ad initialization, and on each onStart
 * runs a single background thread that first sets up services and then checks startup state.
 * initServices loads Remote Config defaults, audio, vibration and display settings, and the ad
 * request settings. runStartupChecks reads preferences to tell a first launch from an update,
 * shows an update message on the UI thread, runs startup and update tasks, and records the
 * markers. It then schedules FirstTimeLevelsTask or LevelsTask, which take the activity from
 * activityRef, finish it and start the levels screen.
 */
package com.welnora.findthedifference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.splashscreen.SplashScreen;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import logging.ErrorLogger;
import startup.StartupTasks;
import startup.UpdateTasks;

public class SplashActivity extends AppCompatActivity {

    /**
     * Set in onCreate and read by the startup methods and the timer tasks, which run off the UI
     * thread.
     */
    WeakReference<SplashActivity> activityRef;

    /**
     * Ad initialization callback: logs one line for each adapter in the status map, then sets
     * InterstitialAdHelper.enabled to true.
     */
    private static void onAdsInitialized(InitializationStatus initializationStatus) {
        Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
        for (String adapterClass : statusMap.keySet()) {
            Log.d("Ads", "INITIALIZED");
        }

        InterstitialAdHelper.enabled = true;
    }

    /**
     * Runs on the UI thread; it does nothing if the activity is gone, and only shows the loading
     * views if no layout is given.
     */
    private void showUpdateMessage(ConstraintLayout clayout) {
        SplashActivity activity = activityRef.get();
        if(activity == null) return;

        // Each view is looked up and null-checked, so a splash layout without the loading frame or
        // progress bar is tolerated.
        FrameLayout loadingLayout = activity.findViewById(R.id.levels_loading);
        if (loadingLayout != null)
            loadingLayout.findViewById(R.id.levels_loading).setVisibility(View.VISIBLE);
        ProgressBar progressBar = activity.findViewById(R.id.levels_progressBar);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        if (clayout == null)
            return;

        // Inflated with attachToRoot false and added by hand, so the view is a child of clayout
        // before the ConstraintSet is cloned from it.
        updateTextView = (AppCompatTextView) activity.getLayoutInflater().inflate(R.layout.splash_update_text_view, clayout, false);
        clayout.addView(updateTextView);
        ConstraintSet set = new ConstraintSet();
        set.clone(clayout);
        // Stretches the text across the splash layout and places it between the bottom of the logo
        // and the bottom of the layout.
        set.connect(R.id.update_text_view, ConstraintSet.LEFT, R.id.activity_splash, ConstraintSet.LEFT, 0);
        set.connect(R.id.update_text_view, ConstraintSet.RIGHT, R.id.activity_splash, ConstraintSet.RIGHT, 0);
        set.connect(R.id.update_text_view, ConstraintSet.TOP, R.id.splash_logo_welnora, ConstraintSet.BOTTOM, 0);
        set.connect(R.id.update_text_view, ConstraintSet.BOTTOM, R.id.activity_splash, ConstraintSet.BOTTOM, 0);
        set.applyTo(clayout);

        updateTextView.setText(activity.getText(R.string.update));
    }

    AppCompatTextView updateTextView;

    /**
     * Runs on the executor thread after initServices; UI changes are posted with runOnUiThread,
     * and the next screen is started from a Timer thread.
     */
    private void runStartupChecks(ConstraintLayout clayout) {
        SplashActivity activity = activityRef.get();
        Context ctx = activity.getApplicationContext();

        SharedPreferences prefs = DisplayHelper.getPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        // A first launch is any start before ftsp has been stored as true.
        boolean firstTimeStartup = !prefs.getBoolean("ftsp", false);
        // An update start is a later start whose stored updatecode is not 414; a missing value
        // reads as 0, so it counts as an update start too.
        boolean updateStartup = !firstTimeStartup && prefs.getInt("updatecode", 0) != 414;
        boolean checkForUpdate = updateStartup || firstTimeStartup;

        if (checkForUpdate) {
            activity.runOnUiThread(() -> showUpdateMessage(clayout));
        }
        // Startup tasks run on every launch, after the update message has been posted.
        StartupTasks.getInstance(ctx).run(ctx, prefs);

        // UPDATE_TASKS
        if (updateStartup) {
            // The result replaces updateStartup, so the markers below are written only when the
            // update tasks return true; on false the stored code stays as it was and the next
            // launch takes the update path again.
            updateStartup = UpdateTasks.run(activity, updateTextView);
        }

        // finish updates and register startup
        if (firstTimeStartup) {
            editor.putBoolean("ftsp", true);
            editor.putInt("updatecode", 414);
        }
        if (updateStartup) {
            editor.putBoolean("ftsp", true);
            editor.putInt("updatecode", 414);
        }

        // lastvcode is rewritten only when it differs from 738.
        if (prefs.getInt("lastvcode", 0) != 738) {
            editor.putInt("lastvcode", 738);
        }

        // apply writes the changes in the background, so they are not yet on disk when the next
        // screen is scheduled.
        editor.apply();

        // start next activity
        TimerTask task = null;
        // The choice follows whether this start was a first launch, which decides the FIRST_TIME
        // extra the levels screen receives.
        if (firstTimeStartup) {
            task = new FirstTimeLevelsTask(this);
        } else {
            task = new LevelsTask(this);
        }

        // A delay of 0 runs the task at once on the Timer's own thread.
        Timer t = new Timer();
        t.schedule(task, 0);
    }

    /**
     * Runs first on the startup executor: Remote Config defaults are set before the fetch at the
     * end, and the audio, vibration and display settings are loaded before runStartupChecks uses
     * DisplayHelper.
     */
    private void initServices() {
        // init remote config
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);

        AudioController.getInstance().loadPreferences(getApplicationContext());
        AudioController.getInstance().checkSilenceMode(getApplicationContext());

        VibrationHelper.loadEnabled(getApplicationContext());

        DisplayHelper.initialize(getApplicationContext());

        // test devices for ads
        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("5D785B06737C3688F3289E93AB741756");
        testDeviceIds.add("342FF79027B3CEC032981FDDC2401944");
        testDeviceIds.add("FEFE3AAA28653C5B0661E5F4C8C28DED");

        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();

        // Registers the test device ids above with the Mobile Ads SDK for later ad requests.
        MobileAds.setRequestConfiguration(configuration);

        // download the new config
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
    }

    /**
     * Walks the view tree depth first, clearing each background drawable's callback; a ViewGroup's
     * children are visited before removeAllViews, so every child is reached. Any exception stops
     * the walk and is logged.
     */
    void unbindDrawables(View view) {
        try {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
            Log.e("unbindDrawables: ", "error in splash");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The AndroidX splash screen must be installed before super.onCreate.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Created after setContentView, before onStart starts the background startup work that
        // reads it.
        activityRef = new WeakReference<>(this);

        // Initialization runs asynchronously; onAdsInitialized enables interstitial ads only after
        // it completes.
        MobileAds.initialize(this, SplashActivity::onAdsInitialized);

        // Ads are muted and given zero volume for the whole app.
        MobileAds.setAppMuted(true);
        MobileAds.setAppVolume(0.0f);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The content view can still be found after super.onDestroy, so the layout tree is unbound
        // here.
        unbindDrawables(findViewById(R.id.activity_splash));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Looked up on the UI thread and handed to the background work, which passes it to
        // showUpdateMessage.
        ConstraintLayout clayout = findViewById(R.id.activity_splash);
        // A single-thread executor keeps the order: initServices finishes before runStartupChecks
        // starts. A new executor is made on every onStart, and its thread ends once both have run.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Runnable startChecks = () -> runStartupChecks(clayout);
        executor.execute(() -> initServices());
        executor.execute(startChecks);
        executor.shutdown();
    }

}
