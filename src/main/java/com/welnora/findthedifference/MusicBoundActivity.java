/*
 * Base activity that ties background music to the screen's lifecycle. onCreate starts a worker
 * thread that binds and starts MusicService and registers a HomeWatcher whose listener pauses
 * music on home presses. The ServiceConnection fills musicService once the bind completes and
 * clears it on disconnect, so each music call checks it for null first. onResume resumes music
 * when the saved setting allows it and, like focus changes, reapplies immersive full-screen mode;
 * onPause pauses music only when the screen is off, and onDestroy unbinds and stops the service
 * and the watcher.
 */
package com.welnora.findthedifference;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.welnora.findthedifference.services.HomeWatcher;
import com.welnora.findthedifference.services.MusicService;

import logging.ErrorLogger;

import java.lang.ref.WeakReference;

public abstract class MusicBoundActivity extends AppCompatActivity {
    MusicService musicService;
    WeakReference<MusicBoundActivity> activityRef;
    HomeWatcher homeWatcher;
    WeakReference homeWatcherRef;
    private boolean bound = false;
    /**
     * These callbacks arrive after bindService returns, so musicService stays null for a while
     * after bindMusicService().
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            musicService = ((MusicService.ServiceBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicService = null;
        }
    };

    private void handleIllegalState() {
        ErrorsController.showMusicLoadError(this);
    }

    private void handleNullPointer() {
        ErrorsController.showMusicLoadError(this);
    }

    /**
     * Runs on the worker thread started by initServicesAsync(). It reaches the activity through
     * activityRef and returns if the activity has been collected. Errors are reported through
     * runOnUiThread because this thread cannot touch views, and a null watcher lands in the
     * NullPointerException branch, which shows the music load error.
     */
    private void startServiceAndWatcher() {
        MusicBoundActivity self = activityRef.get();
        if (self == null) return;

        try {
            self.bindMusicService();

            Intent serviceIntent = new Intent();
            serviceIntent.setClass(self.getApplicationContext(), MusicService.class);
            self.startService(serviceIntent);

            HomeWatcher hw = (HomeWatcher) homeWatcherRef.get();
            hw.setOnHomePressedListener(new HomePressListener(this, self));
            homeWatcher.startWatch();
        } catch (IllegalStateException exception) {
            self.runOnUiThread(this::handleIllegalState);
            Log.e("SServiceAndWatcher: ", "illegal state");
            ErrorLogger.log(exception);
        } catch (NullPointerException exception) {
            self.runOnUiThread(this::handleNullPointer);
            Log.e("SServiceAndWatcher: ", "illegal nullPoint");
            ErrorLogger.log(exception);
        }
    }

    protected void initServicesAsync() {
        // The watcher from an earlier call stops listening before a new one replaces it.
        if (this.homeWatcher != null) this.homeWatcher.stopWatch();
        this.homeWatcher = new HomeWatcher(this.getApplicationContext());
        this.homeWatcherRef = new WeakReference(homeWatcher);

        // Binds and starts the music service off the main thread
        new Thread(this::startServiceAndWatcher).start();
    }

    public void onMusicReady() {
    }

    void bindMusicService() {
        Intent bindIntent = new Intent(getApplicationContext(), MusicService.class);
        bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        // The flag lets unbindMusicService() skip unbinding when no bind was made, for example
        // when onDestroy runs before the worker thread binds.
        bound = true;
    }

    void unbindMusicService() {
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    public MusicService getMusicService() {
        return musicService;
    }

    public void pauseBackgroundMusic() {
        if (musicService != null) {
            musicService.pauseMusic();
        }
    }

    /**
     * Needs both the saved music setting and a connected service; before the service connects,
     * this does nothing.
     */
    public void resumeMusicIfEnabled() {
        if (AudioController.getInstance().isMusicEnabled(getApplicationContext())) {
            if (musicService != null) {
                musicService.resumeMusic();
            }
        }
    }

    /**
     * Keeps the screen on and hides the status and navigation bars. From Android R on, the insets
     * controller hides both bars and lets a swipe show them briefly; if the controller is null,
     * the method returns without applying the older flags. Below R, the sticky immersive system UI
     * flags do the same job.
     */
    public void applyImmersiveMode() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Window w = getWindow();
            w.setDecorFitsSystemWindows(false);
            WindowInsetsController c = w.getInsetsController();
            if (c != null) {
                getWindow().getInsetsController().hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                getWindow().getInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                return;
            }
            return;
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Saves the choice first, then plays or pauses the music at once.
     */
    public void setMusicEnabled(boolean enabled) {
        AudioController.getInstance().setMusicEnabled(enabled, getApplicationContext());
        if (enabled) {
            playMusic();
        } else {
            pauseBackgroundMusic();
        }
    }

    public void setSoundEnabled(boolean enabled) {
        AudioController.getInstance().setSoundEnabled(enabled, getApplicationContext());
    }

    /**
     * Without a connected service, the service is bound and started again; the start plays the
     * music, as it is enabled by then, and a failure to start shows the music error.
     */
    public void playMusic() {
        if (musicService == null) {
            initServicesAsync();
            return;
        }
        musicService.resumeMusic();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);
        // activityRef must exist before initServicesAsync(), since the worker thread reads it in
        // startServiceAndWatcher().
        this.activityRef = new WeakReference<>(this);
        this.initServicesAsync();
    }

    @Override
    protected void onDestroy() {
        // A NullPointerException from any step is logged, the rest of the block is skipped, and
        // super.onDestroy() still runs.
        try {

            unbindMusicService();

            Intent stopIntent = new Intent();
            stopIntent.setClass(this, MusicService.class);
            this.stopService(stopIntent);

            homeWatcher.stopWatch();
            homeWatcherRef.clear();
            this.musicService = null; //reference to music service
            activityRef.clear();
        } catch (NullPointerException ex) {
            ErrorLogger.log(ex);
            Log.e("onDestroy: ", "error base");
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Music keeps playing when the activity pauses with the screen on; it pauses only when the
        // screen is off, and a missing PowerManager counts as screen off.
        boolean screenOn;
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            screenOn = pm.isScreenOn();
        } else {
            screenOn = false;
        }
        if (!screenOn && musicService != null) {
            musicService.pauseMusic();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        resumeMusicIfEnabled();
        applyImmersiveMode();
        super.onResume();
    }

    /**
     * Reapplying on every focus change hides the bars again each time focus moves.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        applyImmersiveMode();
    }
}
