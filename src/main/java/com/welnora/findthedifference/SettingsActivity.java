/*
 * Settings screen that binds the music, sound, vibration, double-tap and counter toggles to their
 * stored values and saves each change with a toast. It also wires the help, more-games, feedback,
 * rate, audio-theme, game-data and back buttons. The game-data screen is opened through an
 * activity-result launcher; its result code -100 is remembered and passed back to this screen's
 * caller when the user goes back. onCreate shows the rate button only when the stored rank score
 * is above a Remote Config threshold and no feedback email or rating has been recorded. It also
 * arms a hidden button that turns on a debug flag after repeated taps.
 */
package com.welnora.findthedifference;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import util.AdConfigKeys;
import utils.DensityUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import debug.DebugFlags;
import logging.ErrorLogger;

public class SettingsActivity extends MusicBoundActivity {
    /**
     * Set once the game-data screen returns -100, and never cleared during this instance; it makes
     * onBackPressed send -100 on to this screen's caller.
     */
    private boolean needsRefresh = false;
    /**
     * Number of taps on the hidden test button needed to turn debug mode on.
     */
    int debugTapTarget = 5;
    int debugTapCount = 0;

    /**
     * Registered as a field initializer so it exists before the activity starts, which AndroidX
     * requires for result launchers.
     */
    ActivityResultLauncher<Intent> gameDataLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        handleGameDataResult(result);
                    });

    private void handleGameDataResult(ActivityResult result) {
        // Any other result code, including a plain cancel, leaves needsRefresh as it was.
        if (result.getResultCode() == -100) {
            needsRefresh = true;
        }
    }

    /**
     * Runs the same back path as the system back key, so a pending -100 result is still set before
     * the screen closes.
     */
    private void onBackClicked(View view) {
        onBackPressed();
        onMusicReady();
    }

    private void onHelpClicked(View view) {
        startActivity(new Intent(SettingsActivity.this, TutorialActivity.class));
        onMusicReady();
    }

    private void onAudioThemeClicked(View view) {
        onMusicReady();
        AudioController.getInstance().showThemeSelector(this);
    }

    private void onMoreGamesClicked(View view) {
        AppLinkHelper.showMoreGames(SettingsActivity.this);
        onMusicReady();
    }

    /**
     * Toggle listeners store the new value first, then show a toast that picks the active or
     * inactive message from the same boolean; for example unchecking sound stores false and shows
     * settings_sound_inactive.
     */
    private void onSoundToggled(CompoundButton compoundButton, boolean b) {
        setSoundEnabled(b);
        DensityUtils.showToast(getApplicationContext(), getString(b ? R.string.settings_sound_active : R.string.settings_sound_inactive));
        onMusicReady();
    }

    private void onMusicToggled(CompoundButton compoundButton, boolean b) {
        setMusicEnabled(b);
        DensityUtils.showToast(getApplicationContext(), getString(b ? R.string.settings_music_active : R.string.settings_music_inactive));
        onMusicReady();
    }

    private void onVibrationToggled(CompoundButton compoundButton, boolean b) {
        // Unlike the sound and music toggles, the vibration, double-tap and counter toggles do not
        // call onMusicReady.
        VibrationHelper.setEnabled(b, getApplicationContext());
        DensityUtils.showToast(getApplicationContext(), getString(b ? R.string.settings_vibration_active : R.string.settings_vibration_inactive));
    }

    private void onDoubleTapToggled(CompoundButton compoundButton, boolean b) {
        DisplayHelper.getInstance(getApplicationContext()).setDoubleTapEnabled(b, getApplicationContext());
        DensityUtils.showToast(getApplicationContext(), getString(b ? R.string.settings_doubleTap_active : R.string.settings_doubleTap_inactive));
    }

    private void onCountersToggled(CompoundButton compoundButton, boolean b) {
        DisplayHelper.getInstance(getApplicationContext()).setCountersEnabled(b, getApplicationContext());
        DensityUtils.showToast(getApplicationContext(), getString(b ? R.string.settings_counters_active : R.string.settings_counters_inactive));
    }

    /**
     * The rating is marked as done as soon as the rate page has been opened, so a later onCreate
     * keeps the rate button hidden.
     */
    private void onRankClicked(View view) {
        onMusicReady();
        AppLinkHelper.openRatePage(SettingsActivity.this);
        DisplayHelper.getInstance(getApplicationContext()).setRankDone(true, getApplicationContext());
    }

    /**
     * Opened through gameDataLauncher rather than startActivity so that its result code reaches
     * handleGameDataResult.
     */
    private void onGameDataClicked(View view) {
        onMusicReady();
        Intent intent = new Intent(SettingsActivity.this, ProgressActivity.class);
        gameDataLauncher.launch(intent);
    }

    private void onFeedbackClicked(View view) {
        // The same listener handles both buttons; onFeedbackConfirmed acts only on the positive
        // one.
        DialogInterface.OnClickListener diag = (dialog, choice) -> onFeedbackConfirmed(dialog, choice);

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this,
                    R.style.DialogTheme);
            builder.setTitle(R.string.settings_feedback_title)
                    .setMessage(R.string.settings_feedback_message)
                    .setPositiveButton(R.string.button_yes, diag)
                    .setNegativeButton(R.string.button_no, diag);
            builder
                    .create()
                    .show();
        } catch (Exception e) {
            ErrorLogger.logException(e);
            Log.e("onClick: ", "error reseting");
        }

        // Called whether the dialog was shown or its creation threw.
        onMusicReady();

    }

    /**
     * Opens a chooser for a plain-text email with the package name as subject; if starting the
     * chooser throws, the error is logged and a short error toast is shown.
     */
    public static void sendEmail(Activity activity) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@studio.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getPackageName());
            activity.startActivity(Intent.createChooser(emailIntent, activity.getResources().getString(R.string.levels_ask_email)));
        } catch (Exception e) {
            ErrorLogger.logException(e);
            Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.levels_ask_error_email), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same as sendEmail, but the subject gets a comment suffix and the feedback-email flag is
     * stored after the chooser starts.
     */
    public static void sendEmailWithComment(Activity activity) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@studio.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getPackageName() + " comment: ");
            activity.startActivity(Intent.createChooser(emailIntent, activity.getResources().getString(R.string.levels_ask_email)));
            // Reached only when startActivity did not throw, so a failed launch leaves the flag
            // unset and the rate button can still appear later.
            DisplayHelper.getInstance(activity.getApplicationContext()).setFeedbackEmailSent(true, activity.getApplicationContext());
        } catch (Exception e) {
            ErrorLogger.logException(e);
            Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.levels_ask_error_email), Toast.LENGTH_SHORT).show();
        }
    }

    private void onFeedbackConfirmed(DialogInterface dialog, int choice) {
        // BUTTON_NEGATIVE falls through the switch with no action; the dialog simply closes.
        switch (choice) {
            case DialogInterface.BUTTON_POSITIVE:
                sendEmailWithComment(SettingsActivity.this);
                break;
        }
    }

    // enough taps on the hidden test button turn debug mode on
    private void onDebugTap(View view) {
        ++debugTapCount;
        // Uses == rather than >=, so the flag and toast fire on exactly the fifth tap with the
        // default target, and taps six and later do nothing.
        if (debugTapCount == debugTapTarget) {
            DebugFlags.enabled = true;
            DensityUtils.showToast(getApplicationContext(), "DEBUG MODE ON!");
        }
    }

    /**
     * Finds the hidden test button and gives it silent clicks; a layout without the button is
     * skipped, and any exception is only logged.
     */
    public void setupDebugButton() {
        try {
            AppCompatImageView btn = findViewById(R.id.settings_button_test);
            if (btn != null) {
                btn.setSoundEffectsEnabled(false);
                btn.setOnClickListener(view -> onDebugTap(view));
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity, or the caller
        // would not receive -100.
        if (needsRefresh)
            setResult(-100, new Intent());
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Each toggle gets its stored state before its listener is attached, so setting the
        // initial value does not fire a save or a toast.
        ToggleButton toggleButton = findViewById(R.id.settings_toggleButton_music);
        toggleButton.setChecked(AudioController.getInstance().isMusicEnabled(getApplicationContext()));
        toggleButton.setOnCheckedChangeListener((compoundButton, isChecked) -> onMusicToggled(compoundButton, isChecked));

        toggleButton = findViewById(R.id.settings_toggleButton_sound);
        toggleButton.setChecked(AudioController.getInstance().isSoundEnabled(getApplicationContext()));
        toggleButton.setOnCheckedChangeListener((compoundButton, isChecked) -> onSoundToggled(compoundButton, isChecked));

        toggleButton = findViewById(R.id.settings_toggleButton_vibration);
        toggleButton.setChecked(VibrationHelper.isEnabled());
        toggleButton.setOnCheckedChangeListener((compoundButton, isChecked) -> onVibrationToggled(compoundButton, isChecked));

        toggleButton = findViewById(R.id.settings_toggleButton_doubleTap);
        toggleButton.setChecked(DisplayHelper.getInstance(getApplicationContext()).isDoubleTapEnabled(getApplicationContext()));
        toggleButton.setOnCheckedChangeListener((compoundButton, isChecked) -> onDoubleTapToggled(compoundButton, isChecked));

        toggleButton = findViewById(R.id.settings_toggleButton_counters);
        toggleButton.setChecked(DisplayHelper.getInstance(getApplicationContext()).isCountersEnabled(getApplicationContext()));
        toggleButton.setOnCheckedChangeListener((compoundButton, isChecked) -> onCountersToggled(compoundButton, isChecked));

        AppCompatButton button = findViewById(R.id.settings_button_help);
        button.setOnClickListener(view -> onHelpClicked(view));

        button = findViewById(R.id.settings_button_moreGames);
        button.setOnClickListener(view -> onMoreGamesClicked(view));

        button = findViewById(R.id.settings_button_feedback);
        button.setOnClickListener(view -> onFeedbackClicked(view));

        button = findViewById(R.id.settings_button_rank);
        button.setOnClickListener(view -> onRankClicked(view));

        button = findViewById(R.id.settings_button_audio_theme);
        button.setOnClickListener(view -> onAudioThemeClicked(view));

        button = findViewById(R.id.settings_button_gameData);
        button.setOnClickListener(view -> onGameDataClicked(view));

        button = findViewById(R.id.settings_button_back);
        button.setOnClickListener(view -> onBackClicked(view));

        // Logs that the settings screen was opened, through Firebase Analytics.
        ErrorLogger.logSettingsScreen(FirebaseAnalytics.getInstance(getApplicationContext()));

        // -1 means no score; the catch below also falls back to -1, and marks email and rating as
        // done so the rate button stays hidden.
        int rankScore = -1;
        boolean emailSent;
        boolean rankDone;
        try {
            rankScore = DisplayHelper.getInstance(getApplicationContext()).getRankScore(getApplicationContext());
            emailSent = DisplayHelper.getInstance(getApplicationContext()).isFeedbackEmailSent(getApplicationContext());
            rankDone = DisplayHelper.getInstance(getApplicationContext()).isRankDone(getApplicationContext());
        } catch (Exception e) {
            Log.e("setButtonRank", " error");
            rankScore = -1;
            emailSent = true;
            rankDone = true;
        }

        // With no rank the button stays hidden, and the debug button is still set up.
        if (-1 == rankScore) {
            setupDebugButton();
            return;
        }

        // over a certain limit we show the button
        if (rankScore > FirebaseRemoteConfig.getInstance().getLong(AdConfigKeys.RANK_BUTTON_THRESHOLD) && !emailSent && !rankDone) {
            // Reached only when the score is strictly above the Remote Config threshold, for
            // example 11 against 10, and neither the feedback email nor the rating is recorded; a
            // score of exactly 10 keeps the button hidden.
            AppCompatButton buttonR = findViewById(R.id.settings_button_rank);
            buttonR.setVisibility(View.VISIBLE);

            // Copies the parent layout's constraints so only the help button's edges are changed
            // before they are applied back.
            ConstraintSet set = new ConstraintSet();
            ConstraintLayout clayout = (ConstraintLayout) buttonR.getParent();
            set.clone(clayout);

            Configuration configuration = getResources().getConfiguration();
            // Outside landscape, both edges of the help button are tied to the middle guideline
            // with a margin of 8.
            if (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                set.connect(R.id.settings_button_help, ConstraintSet.END, R.id.settings_guideline_middle, ConstraintSet.END, 8);
                set.connect(R.id.settings_button_help, ConstraintSet.START, R.id.settings_guideline_middle, ConstraintSet.START, 8);
            }
            set.applyTo(clayout);
        }
        setupDebugButton();
    }

}
