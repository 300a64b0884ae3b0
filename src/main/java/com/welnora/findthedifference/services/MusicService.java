/*
 * Keeps one looping MediaPlayer behind a service that screens both bind to and start. Through
 * ServiceBinder a bound screen gets the service itself and calls pause, resume and theme change on
 * it. The player field is the shared state: null means no track is loaded. resumeMusic creates the
 * player on demand, and every error path and onDestroy go through releasePlayer, which leaves the
 * field null so that the next resume builds a fresh player.
 */
package com.welnora.findthedifference.services;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.welnora.findthedifference.AudioController;
import com.welnora.findthedifference.ErrorsController;

import logging.ErrorLogger;

/**
 * Plays the background theme that AudioController.getBackgroundTheme picks, looping. Screens bind
 * to it (ServiceBinder) and also start it; a start plays the music when it is enabled. Stopping
 * the service stops and releases the player. A track that cannot be played shows the music error
 * and leaves the service silent.
 */
public class MusicService extends Service implements MediaPlayer.OnErrorListener {
    private final IBinder binder = new ServiceBinder();
    private MediaPlayer player;

    public class ServiceBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (AudioController.getInstance().isMusicEnabled(getApplicationContext())) {
            resumeMusic();
        }
        // START_NOT_STICKY: the system does not recreate the service on its own after killing it,
        // and waits for the next start.
        return START_NOT_STICKY;
    }

    public void pauseMusic() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    /**
     * Starts the chosen theme, or continues it where it was paused.
     */
    public void resumeMusic() {
        try {
            if (player == null) {
                player = MediaPlayer.create(getApplicationContext(), AudioController.getInstance().getBackgroundTheme(getApplicationContext()));
                // MediaPlayer.create returns null when the track cannot be prepared; the field
                // stays null, so a later resume tries again.
                if (player == null) {
                    ErrorsController.showMusicLoadError(getApplicationContext());
                    return;
                }
                player.setLooping(true);
                player.setOnErrorListener(this);
            }
            if (!player.isPlaying()) {
                player.start();
            }
        } catch (RuntimeException e) {
            ErrorLogger.log(e);
            releasePlayer();
            ErrorsController.showMusicLoadError(getApplicationContext());
        }
    }

    /**
     * Drops the current track; the newly stored theme plays at once when music is enabled, else
     * on the next resume.
     */
    public void changeMusicTheme() {
        releasePlayer();
        if (AudioController.getInstance().isMusicEnabled(getApplicationContext())) {
            resumeMusic();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        ErrorsController.showMusicLoadError(getApplicationContext());
        // Returning true marks the error as handled, so MediaPlayer does not go on to its
        // completion callback.
        return true;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    private void releasePlayer() {
        if (player == null) {
            return;
        }
        MediaPlayer old = player;
        // The field is cleared before the old player is touched, so it never points at a released
        // player, even if stop throws.
        player = null;
        try {
            if (old.isPlaying()) {
                old.stop();
            }
        } catch (IllegalStateException e) {
            ErrorLogger.log(e);
        }
        old.release();
    }
}
