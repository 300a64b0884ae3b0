/*
 * Singleton that plays short game sound effects and the system click effect, caches the sound and
 * music on/off flags, and builds the settings dialog that cycles sound and music themes. The two
 * flags start as null and are filled from DisplayHelper on first playback or by loadPreferences.
 * The setters write both the cached flag and DisplayHelper so the two agree. Theme indices are
 * stored in DisplayHelper, and each play method maps them to a resource set. Every effect gets its
 * own MediaPlayer, and the controller releases it as that player's completion and error listener.
 */
package com.welnora.findthedifference;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.welnora.findthedifference.services.MusicService;

import logging.ErrorLogger;

public final class AudioController implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    /**
     * volatile so that the double-checked lock in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile AudioController INSTANCE;
    /**
     * Display names indexed by the stored sound theme; the play methods map index 0 to def_
     * resources, 1 to rel_ and any other value to kid_.
     */
    private static final String[] soundThemes = new String[] {"Classic", "Relax", "Kids"};
    /**
     * getBackgroundTheme maps index 0 to the default track and any other index to the relax track.
     */
    private static final String[] musicThemes = new String[] {"Classic", "Relax"};
    /**
     * null means not read yet; playSound and playClickSound load both flags before use, while
     * isSoundEnabled reads the stored value without filling this cache.
     */
    private Boolean soundEnabled = null;
    private Boolean musicEnabled = null;

    private AudioController() {
    }

    @Override
    public void onCompletion(MediaPlayer sound) {
        if (sound != null) {
            try {
                sound.reset();
                sound.release();
            } catch (Exception e) {
                ErrorLogger.report(e);

                Log.e("AudioController", e.getMessage(), e);
            } finally {
                sound = null;
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer sound, int what, int extra) {
        if (sound != null) {
            try {
                sound.reset();
                sound.release();
            } catch (Exception e) {
                ErrorLogger.report(e);

                Log.e("AudioController", e.getMessage(), e);
            } finally {
                sound = null;
            }
        }
        return false;
    }

    /**
     * Reads both flags at once, so a lazy load triggered by playSound fills musicEnabled too.
     */
    public void loadPreferences(final Context context) {
        soundEnabled = DisplayHelper.getInstance(context).isSoundEnabled(context);
        musicEnabled = DisplayHelper.getInstance(context).isMusicEnabled(context);
    }

    /**
     * Turns music and sound off, and stores that, when the ringer is silent or on vibrate; in
     * normal ringer mode nothing changes, so this never turns them back on. If the audio service
     * lookup throws, the error is reported and the flags stay as they are.
     */
    public void checkSilenceMode(Context context) {
        AudioManager audioManager = null;

        try {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        } catch (Exception e) {
            ErrorLogger.report(e);

            Log.e("checkSilenceMode: ", "could not get audio service");
        }


        if (audioManager != null) {
            try {
                int ringerMode = audioManager.getRingerMode();

                if(ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE){
                    // Goes through the setters so the cached flags and the stored preferences
                    // change together.
                    getInstance().setMusicEnabled(false, context);
                    getInstance().setSoundEnabled(false, context);
                }

            } catch (NullPointerException e) {
                ErrorLogger.report(e);
                Log.e("checkSilenceMode: ", "error setting ringer mode");
            }
        }
    }

    public boolean isMusicEnabled(Context context)
    {
        // Once a value is cached it wins; before that each call reads the stored preference again.
        return musicEnabled == null ? DisplayHelper.getInstance(context).isMusicEnabled(context) : musicEnabled;
    }
    
    public boolean isSoundEnabled(Context context)
    {
        return soundEnabled == null ? DisplayHelper.getInstance(context).isSoundEnabled(context) : soundEnabled;
    }

    public int getBackgroundTheme(Context context)
    {
        // Example: stored music theme 1, or any value other than 0, selects rel_background_theme.
        return DisplayHelper.getInstance(context).getMusicTheme(context) == 0 ? R.raw.def_background_theme : R.raw.rel_background_theme;
    }

    /**
     * Prepared listener for effect players; the null check guards the callback argument.
     */
    private static void startPlayer(MediaPlayer player) {
        if (player != null) {
            player.start();
        }
    }
    /**
     * A fresh player per call lets effects overlap; a failure in create or start, including the
     * null that MediaPlayer.create returns when it cannot build a player, is caught and logged so
     * a sound never interrupts the game.
     */
    private void playSound(Context context, int resId) {
        // soundEnabled is unboxed on the next check, so it must be loaded before then.
        if (soundEnabled == null) {
            loadPreferences(context);
        }
        if (soundEnabled) {
            try {
                MediaPlayer sound = MediaPlayer.create(context, resId);
                sound.setOnCompletionListener(this);
                sound.setOnErrorListener(this);
                sound.setOnPreparedListener(AudioController::startPlayer);
                sound.setLooping(false);
                sound.setVolume(100, 100);
                sound.start();
            } catch (Exception e) {
                ErrorLogger.report(e);

                Log.e("AudioController", e.getMessage(), e);
            }
        }
    }
    void playFound(Context context) {
        // Example: stored theme 2 (Kids) skips both tests and plays kid_found; the other play
        // methods use the same three-way mapping.
        int soundTheme = DisplayHelper.getInstance(context).getSoundTheme(context);

        playSound(context, soundTheme == 0 ? R.raw.def_found : soundTheme == 1 ? R.raw.rel_found : R.raw.kid_found);
    }

    void playDifference(Context context) {
        int soundTheme = DisplayHelper.getInstance(context).getSoundTheme(context);

        playSound(context, soundTheme == 0 ? R.raw.def_difference : soundTheme == 1 ? R.raw.rel_difference : R.raw.kid_difference);
    }

    void playHint(Context context) {
        int soundTheme = DisplayHelper.getInstance(context).getSoundTheme(context);

        playSound(context, soundTheme == 0 ? R.raw.def_hint : soundTheme == 1 ? R.raw.rel_hint : R.raw.kid_hint);
    }

    void playWin(Context context) {
        int soundTheme = DisplayHelper.getInstance(context).getSoundTheme(context);

        playSound(context, soundTheme == 0 ? R.raw.def_win : soundTheme == 1 ? R.raw.rel_win : R.raw.kid_win);
    }

    void playLoose(Context context) {
        int soundTheme = DisplayHelper.getInstance(context).getSoundTheme(context);

        playSound(context, soundTheme == 0 ? R.raw.def_loose : soundTheme == 1 ? R.raw.rel_loose : R.raw.kid_loose);
    }

    void playMiss(Context context) {
        int soundTheme = DisplayHelper.getInstance(context).getSoundTheme(context);

        playSound(context, soundTheme == 0 ? R.raw.def_miss : soundTheme == 1 ? R.raw.rel_miss : R.raw.kid_miss);
    }

    /**
     * Uses the view's platform key-click effect instead of a MediaPlayer, gated by the same lazily
     * loaded sound flag.
     */
    void playClickSound(Context context, View v) {
        if (soundEnabled == null) {
            loadPreferences(context);
        }
        if (soundEnabled) {
            v.playSoundEffect(AudioManager.FX_KEY_CLICK);
        }
    }

    void setMusicEnabled(boolean enabled, Context context) {
        // The cache is set first; from then on isMusicEnabled returns it without reading storage.
        musicEnabled = enabled;
        DisplayHelper.getInstance(context).setMusicEnabled(enabled, context);
    }

    void setSoundEnabled(boolean enabled, Context context) {
        soundEnabled = enabled;
        DisplayHelper.getInstance(context).setSoundEnabled(enabled, context);
    }

    // From settings:
    private void previousSoundTheme(final Context context, final AppCompatTextView textView, final View v) {
        // Steps back one theme and wraps: from 0 the result is -1, which becomes 2 (Kids); the new
        // index is stored before the label is updated.
        int newTheme = DisplayHelper.getInstance(context).getSoundTheme(context) - 1;

        if (newTheme < 0) {
            newTheme = soundThemes.length - 1;
        }
        setSoundTheme(context, newTheme);
        textView.setText(soundThemes[newTheme]);
    }

    private void nextSoundTheme(final Context context, final AppCompatTextView textView, final View v) {
        // Steps forward and wraps: from 2 the result is 3, equal to the array length, so it
        // becomes 0.
        int newTheme = DisplayHelper.getInstance(context).getSoundTheme(context) + 1;

        if (newTheme >= soundThemes.length) {
            newTheme = 0;
        }
        setSoundTheme(context, newTheme);
        textView.setText(soundThemes[newTheme]);
    }

    public void setupSoundSelector(final MusicBoundActivity activity, final AlertDialog themeDialog)
    {
        // findViewById on an AlertDialog finds these views only after the dialog is shown, which
        // is why this runs from the show listener.
        final AppCompatImageView prev = themeDialog.findViewById(R.id.settings_theme_sound_selector_previous);
        final AppCompatImageView next = themeDialog.findViewById(R.id.settings_theme_sound_selector_next);
        final AppCompatTextView textView = themeDialog.findViewById(R.id.settings_theme_sound_selector_text);
        final Context ctx = activity.getApplicationContext();
        final int currentSoundTheme = DisplayHelper.getInstance(ctx).getSoundTheme(ctx);

        textView.setText(soundThemes[currentSoundTheme]);
        // The sound listeners capture only the application context, not the activity.
        prev.setOnClickListener(v -> previousSoundTheme(ctx, textView, v));
        next.setOnClickListener(v -> nextSoundTheme(ctx, textView, v));
    }

    public void setupMusicSelector(final MusicBoundActivity activity, final AlertDialog themeDialog)
    {
        final AppCompatImageView prev = themeDialog.findViewById(R.id.settings_theme_music_selector_previous);
        final AppCompatImageView next = themeDialog.findViewById(R.id.settings_theme_music_selector_next);
        final AppCompatTextView textView = themeDialog.findViewById(R.id.settings_theme_music_selector_text);
        final Context ctx = activity.getApplicationContext();
        final int currentMusicTheme = DisplayHelper.getInstance(ctx).getMusicTheme(ctx);

        textView.setText(musicThemes[currentMusicTheme]);
        // Unlike the sound listeners, these also hold the activity so a theme change can reach its
        // bound MusicService.
        prev.setOnClickListener(v -> previousMusicTheme(ctx, activity, textView, v));
        next.setOnClickListener(v -> nextMusicTheme(ctx, activity, textView, v));
    }

    private void previousMusicTheme(final Context context, MusicBoundActivity activity, final AppCompatTextView textView, final View v) {
        // With two music themes, going back from 0 gives -1, which wraps to 1, the same result as
        // going forward.
        int newTheme = DisplayHelper.getInstance(context).getMusicTheme(context) - 1;

        if (newTheme < 0) {
            newTheme = musicThemes.length - 1;
        }

        // If the activity has no MusicService, only the stored index changes.
        setMusicTheme(activity.getMusicService(), context, newTheme);
        textView.setText(musicThemes[newTheme]);
    }
    private void nextMusicTheme(final Context context, MusicBoundActivity activity, final AppCompatTextView textView, final View v) {
        int newTheme = DisplayHelper.getInstance(context).getMusicTheme(context) + 1;

        if (newTheme >= musicThemes.length) {
            newTheme = 0;
        }
        setMusicTheme(activity.getMusicService(), context, newTheme);
        textView.setText(musicThemes[newTheme]);
    }

    /**
     * No-op handler for the positive button; AlertDialog dismisses itself after the click.
     */
    private static void ignoreClick(DialogInterface dialog, int ignored) {
        return;
    }

    /**
     * Runs once the dialog is visible, when its inflated selector views can be found.
     */
    private void onThemeDialogShown(final MusicBoundActivity activity, final AlertDialog themeDialog, DialogInterface ignored) {
        setupSoundSelector(activity, themeDialog);
        setupMusicSelector(activity, themeDialog);
    }

    public void showThemeSelector(final MusicBoundActivity activity) {
        try {
            final String alertTitle = activity.getResources().getString(R.string.settings_audio_theme_message);
            final String alertOk = activity.getResources().getString(R.string.button_ok);
            final LayoutInflater inflater = activity.getLayoutInflater();
            // activity_settings serves only as the parent for layout parameters; attach is false
            // because the dialog adds the view through setView.
            final View view = inflater.inflate(R.layout.settings_theme_selector, activity.findViewById(R.id.activity_settings), false);
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.DialogTheme);

            dialogBuilder.setTitle(alertTitle)
                    .setView(view)
                    .setPositiveButton(alertOk, AudioController::ignoreClick)
                    .setCancelable(true);

            final AlertDialog alertDialog = dialogBuilder.create();

            // The selectors are wired in the show listener because their views do not exist before
            // show.
            alertDialog.setOnShowListener(ignored -> onThemeDialogShown(activity, alertDialog, ignored));
            alertDialog.show();
        } catch (Exception e) {
            ErrorLogger.report(e);

            Log.e("themeSelector: ", "error trying to show theme");
            ErrorsController.showGenericError(activity.getApplicationContext());
            e.printStackTrace();
        }
    }

    public void setMusicTheme(final MusicService service, Context ctx, int theme)
    {
        // The index is stored before the service is notified.
        DisplayHelper.getInstance(ctx).setMusicTheme(theme, ctx);
        if (service != null) {
            service.changeMusicTheme();
        }
    }

    public void setSoundTheme(Context ctx, int theme)
    {
        // Only stores the index; the next play call reads it.
        DisplayHelper.getInstance(ctx).setSoundTheme(theme, ctx);
    }


    // static instance - singleton
    public static AudioController getInstance()
    {
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both saw null from each creating an instance.
        if (INSTANCE == null)
        {
            synchronized (AudioController.class) {
                if (INSTANCE == null) {
                    INSTANCE = new AudioController();
                }
            }
        }
        return INSTANCE;
    }
}
