/*
 * Drives the game's pause overlay. show() marks the game paused, reveals the container and
 * attaches its controls once, and hide() clears the flag and hides the container. The controls
 * toggle the music, sound and vibration settings with a toast for each change, return to the level
 * list, resume play through the activity's togglePause(), or open the tutorial. The activity is
 * held through a WeakReference and fetched again in every handler; reattach() looks the container
 * up again and rebinds all controls, and release() drops the references and the container's click
 * listener.
 */
package com.welnora.findthedifference;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import logging.ErrorLogger;

import java.lang.ref.WeakReference;

public class PauseMenu {
    private WeakReference activityRef;
    public boolean paused = false;
    public boolean listenersAttached = false;

    private ConstraintLayout pauseContainer;
    private WeakReference selfRef;

    public PauseMenu(GameActivity activity) {
        this.activityRef = new WeakReference(activity);
        this.pauseContainer = activity.findViewById(R.id.game_pause_container);
        this.selfRef = new WeakReference(this);
    }

    /**
     * The toast text follows the new state: checked picks settings_music_active, unchecked picks
     * settings_music_inactive. setMusicEnabled also plays or pauses the music right away.
     */
    private void onMusicToggled(CompoundButton buttonView, boolean isChecked) {
        GameActivity activity = (GameActivity) activityRef.get();
        activity.setMusicEnabled(isChecked);
        int message = isChecked ? R.string.settings_music_active : R.string.settings_music_inactive;
        BackHandler.showInfoToast(activity, activity.getApplicationContext().getString(message));
    }

    private void onSoundToggled(CompoundButton buttonView, boolean isChecked) {
        GameActivity activity = (GameActivity) activityRef.get();
        activity.setSoundEnabled(isChecked);
        int message = isChecked ? R.string.settings_sound_active : R.string.settings_sound_inactive;
        BackHandler.showInfoToast(activity, activity.getApplicationContext().getString(message));

    }

    /**
     * Vibration is stored through VibrationHelper rather than through the activity; the toast
     * follows the same active or inactive choice as the other toggles.
     */
    private void onVibrationToggled(CompoundButton buttonView, boolean isChecked) {
        GameActivity activity = (GameActivity) activityRef.get();
        VibrationHelper.setEnabled(isChecked, activity.getApplicationContext());
        int message = isChecked ? R.string.settings_vibration_active : R.string.settings_vibration_inactive;
        BackHandler.showInfoToast(activity, activity.getString(message));

    }

    private void onBackToLevels(View v) {
        GameActivity activity = (GameActivity) activityRef.get();
        activity.state = GameActivity.GameState.PLAYING;
        activity.onBackPressed();
    }

    /**
     * The click sound plays only when the sound setting is on; control then passes to the
     * activity's togglePause().
     */
    private void onContinueClicked(View v) {
        GameActivity activity = (GameActivity) activityRef.get();
        if (AudioController.getInstance().isSoundEnabled(activity.getApplicationContext())) {
            v.playSoundEffect(SoundEffectConstants.CLICK);
        }
        activity.togglePause();
    }

    /**
     * If the activity has been collected, the sound check throws before the null check below is
     * reached, and the catch only logs it; no tutorial starts.
     */
    private void onHelpClicked(View v) {
        try{
            if (AudioController.getInstance().isSoundEnabled(((GameActivity) activityRef.get()).getApplicationContext())) {
                v.playSoundEffect(SoundEffectConstants.CLICK);
            }

            Context context = (GameActivity) activityRef.get();
            if(context == null) return;
            Intent intent = new Intent(context, TutorialActivity.class);
            context.startActivity(intent);

        }
        catch (NullPointerException ex){
            ErrorLogger.log(ex);
            Log.e("onClick: ", " could not set music");
        }
    }

    /**
     * A second call finds activityRef null; the resulting NullPointerException is caught and
     * logged.
     */
    void release() {
        try {
            this.activityRef.clear();
            this.activityRef = null;
            this.selfRef.clear();
            this.selfRef = null;

            pauseContainer.setOnClickListener(null);

            pauseContainer = null;
        }
        catch (NullPointerException ex){
            ErrorLogger.log(ex);
            Log.e("cleanUp: ", "error pause");
        }
    }

    public boolean isPaused() {
        return this.paused;
    }

    /**
     * Looks the text view up in the current container on each call, so it follows a container
     * swapped in by reattach().
     */
    public void setLicenseText(String text) {
        TextView txtLicense = this.pauseContainer.findViewById(R.id.game_pause_photography_license_text);
        txtLicense.setText(text);
    }

    /**
     * paused is set even when no container was found; controls are attached on the first show
     * only, while reattach() rebinds them every time.
     */
    public void show(GameActivity activity) {
        paused = true;

        if (this.pauseContainer != null) {
            pauseContainer.setVisibility(View.VISIBLE);
        }
        if (!listenersAttached) {
            bindControls(activity);
        }
    }

    /**
     * Each toggle gets its stored state through setChecked before its new listener is set, so
     * restoring that state does not run the new listener or show its toast. listenersAttached is
     * set first, which keeps show() from binding a second time.
     */
    public void bindControls(Context context) {
        listenersAttached = true;
        ToggleButton toggleMusic = this.pauseContainer.findViewById(R.id.game_pause_toggleButton_music);
        toggleMusic.setChecked(AudioController.getInstance().isMusicEnabled(context));
        toggleMusic.setOnCheckedChangeListener((buttonView, isChecked) -> onMusicToggled(buttonView, isChecked));

        ToggleButton toggleSound = this.pauseContainer.findViewById(R.id.game_pause_toggleButton_sound);
        toggleSound.setChecked(AudioController.getInstance().isSoundEnabled(context));
        toggleSound.setOnCheckedChangeListener((buttonView, isChecked) -> onSoundToggled(buttonView, isChecked));

        ToggleButton toggleVibration = this.pauseContainer.findViewById(R.id.game_pause_toggleButton_vibration);
        toggleVibration.setChecked(VibrationHelper.isEnabled());
        toggleVibration.setOnCheckedChangeListener((buttonView, isChecked) -> onVibrationToggled(buttonView, isChecked));

        this.pauseContainer.findViewById(R.id.game_pause_button_back_levels).setOnClickListener(view -> onBackToLevels(view));
        this.pauseContainer.findViewById(R.id.game_pause_continue_touch_area).setOnClickListener(view -> onContinueClicked(view));
        this.pauseContainer.findViewById(R.id.game_pause_button_help).setOnClickListener(view -> onHelpClicked(view));
    }

    public void setCreditsText(String text) {
        TextView txtCredits = this.pauseContainer.findViewById(R.id.game_pause_photography_by_text);
        txtCredits.setText(text);
    }

    public void hide() {
        paused = false;
        this.pauseContainer.setVisibility(View.GONE);
    }

    /**
     * Finds the container in the given activity again and binds its controls whatever
     * listenersAttached says; the stored activity reference is left as it was.
     */
    public void reattach(GameActivity activity) {
        this.pauseContainer = activity.findViewById(R.id.game_pause_container);
        bindControls(activity);
    }
}
