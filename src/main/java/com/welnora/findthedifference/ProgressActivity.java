/*
 * Manages saved progress for the player: signs in with Google, saves the level data exported by
 * DisplayHelper as JSON bytes into a Play Games snapshot, loads a snapshot chosen in the system
 * picker, and resets progress. onCreate binds the views and reads a remote config flag that can
 * hide the game-data buttons. onResume either reuses the last signed-in account or tries a silent
 * sign-in, and updateSignInUi then sets the buttons' activated state, which the click handlers
 * check. Saving runs on its own thread and loading runs through SnapshotLoadTask, and both reach
 * the activity through the weak reference selfRef. A load or reset sets dataChanged, which
 * onBackPressed turns into the result code.
 */
package com.welnora.findthedifference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import debug.DebugFlags;
import exceptions.DataAccessException;
import logging.ErrorLogger;
import util.AdConfigKeys;
import utils.DensityUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

public class ProgressActivity extends MusicBoundActivity {
    /**
     * Request codes that onActivityResult uses to tell a sign-in result (from startSignIn) from a
     * snapshot picker result (from handleSelectSnapshotResult).
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_OPEN_SNAPSHOT = 9002;
    //Activity Properties
    public static String snapshotName = "snapshotTemp";
    public static String defaultSnapshotName = "SnapshotDef";
    /**
     * Set in onCreate and cleared and nulled in onDestroy; dialog listeners, task callbacks and
     * the background threads reach the activity through it, so they rely on running between those
     * two calls.
     */
    WeakReference<ProgressActivity> selfRef;
    GoogleSignInClient signInClient;
    FrameLayout loadingOverlay;
    ProgressBar progressBar;
    AppCompatButton loadButton, saveButton;
    GoogleSignInOptions signInOptions;
    GoogleSignInAccount signedInAccount;
    //Activity Properties
    private boolean dataChanged = false;
    /**
     * Written only by updateSignInUi, so it stays false whenever that method returns early because
     * saved games are disabled.
     */
    boolean signedIn = false;
    /**
     * Read from remote config in onCreate. When true and DebugFlags.enabled is off, the sign-in UI
     * is never updated and the save, load and sign-in buttons stay invisible.
     */
    boolean gamesDisabled = false;
    /**
     * Built lazily by openSnapshot and saveSnapshot from the last signed-in account, rebuilt by
     * showSavedGamesPicker, and nulled on sign-out so the next use builds one for the current
     * account.
     */
    private SnapshotsClient snapshotsClient = null;
    private GoogleApiClient apiClient = null;

    /**
     * A successful task holds the picker intent, which is launched with RC_OPEN_SNAPSHOT so the
     * chosen snapshot comes back through onActivityResult.
     */
    private static void handleSelectSnapshotResult(ProgressActivity progressActivity, @NonNull Task<Intent> task) {
        if (task.isSuccessful()) {
            progressActivity.startActivityForResult(task.getResult(), RC_OPEN_SNAPSHOT);
        } else {
            showError(task.getException(), progressActivity);
        }
    }

    /**
     * The message goes through the application context, so any Context, including an activity
     * reached through selfRef, can be passed.
     */
    public static void showError(Exception e, Context context) {
        ErrorLogger.log(e);
        DensityUtils.showMessage(context.getApplicationContext(),
                context.getString(R.string.error_generic));
    }

    public static void startSnapshotSelection(ProgressActivity activity, GoogleSignInAccount signInAccount, SnapshotsClient snapshotsClient, String title, boolean allowAddButton, boolean allowDeleteButton) {
        // Set the maximum number of snapshots to 1 to only select from 1 snapshot.
        int maxNumberOfSavedGamesToShow = 1;
        // Asynchronous: the picker starts only once the intent task completes, in
        // handleSelectSnapshotResult.
        snapshotsClient.getSelectSnapshotIntent(title, allowAddButton, allowDeleteButton, maxNumberOfSavedGamesToShow)
                .addOnCompleteListener((@NonNull Task<Intent> task) -> {
                    handleSelectSnapshotResult(activity, task);
                });
    }

    //Google Play services API functions
    public void onSignedIn(GoogleSignInAccount signInAccount) {
        // The reference is compared, not the account contents; either way the UI is switched to
        // the connected state.
        if (signedInAccount != signInAccount) {
            signedInAccount = signInAccount;
        }

        updateSignInUi(true);
    }

    public void onSignedOut() {
        // Dropping the client makes the next snapshot call build a new one from whichever account
        // is signed in then.
        snapshotsClient=null;
        updateSignInUi(false); //update UI appropriately
    }

    /**
     * The activated state set here is what onSaveClicked and onLoadClicked check; connected shows
     * the sign-out button and hides sign-in, disconnected does the reverse and greys the text.
     */
    private void updateSignInUi(boolean connected) {
        // Returns before signedIn changes, so with saved games disabled the activity always treats
        // the user as signed out.
        if (gamesDisabled && !DebugFlags.enabled)
            return;
        if (connected) {
            signedIn = true;
            // The buttons are looked up again only if the fields are null, as they are after
            // onDestroy.
            if (loadButton == null)
                loadButton = findViewById(R.id.progress_gameData_button_load);
            if (saveButton == null)
                saveButton = findViewById(R.id.progress_gameData_button_save);
            loadButton.setActivated(true);
            loadButton.setTextColor(getResources().getColor(R.color.button_color_text_grey));
            saveButton.setActivated(true);
            saveButton.setTextColor(getResources().getColor(R.color.button_color_text_grey));


            findViewById(R.id.progress_gameData_button_sign_in).setVisibility(View.GONE);
            findViewById(R.id.progress_gameData_button_sign_out).setVisibility(View.VISIBLE);

        } else {
            signedIn = false;
            if (loadButton == null)
                loadButton = findViewById(R.id.progress_gameData_button_load);
            if (saveButton == null)
                saveButton = findViewById(R.id.progress_gameData_button_save);
            loadButton.setActivated(false);
            loadButton.setTextColor(getResources().getColor(R.color.disabled_text_color));
            saveButton.setActivated(false);
            saveButton.setTextColor(getResources().getColor(R.color.disabled_text_color));
            findViewById(R.id.progress_gameData_button_sign_in).setVisibility(View.VISIBLE);
            findViewById(R.id.progress_gameData_button_sign_out).setVisibility(View.GONE);
        }
    }

    public void markDataChanged() {
        dataChanged = true;
    }

    public void showResetDialog() {
        // Both dialog buttons share one listener, and onResetConfirmed tells them apart by the
        // button code.
        final DialogInterface.OnClickListener listener = this::onResetConfirmed;
        ProgressActivity activity = selfRef.get();
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
            builder.setMessage(R.string.settings_reset_message);
            builder.setTitle(R.string.settings_reset_title);
            builder.setPositiveButton(R.string.button_cancel, listener);
            builder.setNegativeButton(R.string.settings_button_reset, listener);
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            ErrorLogger.log(e);
            Log.e("onClick: ", "error reseting");
        }
    }

    // The reset action sits on the negative button of the reset dialog.
    private void onResetConfirmed(DialogInterface dialog, int which) {
        // The cancel button is the positive one here, so a positive click falls through and only
        // dismisses the dialog.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            ProgressActivity activity = selfRef.get();
            // Marked before leaving, so the onBackPressed call below returns the changed-data
            // result to the caller.
            activity.markDataChanged();
            DisplayHelper.getInstance(activity.getApplicationContext()).resetProgress(activity.getApplicationContext());
            activity.onBackPressed();
        }
    }

    /**
     * Must run after setContentView, because every button is found by id in the inflated layout.
     */
    public void bindButtons() {

        findViewById(R.id.progress_gameData_button_back).setOnClickListener((View v) -> onBackClicked(v));
        if (saveButton == null)
            saveButton = findViewById(R.id.progress_gameData_button_save);
        saveButton.setOnClickListener((View v) -> onSaveClicked(v));
        if (loadButton == null)
            loadButton = findViewById(R.id.progress_gameData_button_load);
        loadButton.setOnClickListener((View v) -> onLoadClicked(v));
        findViewById(R.id.progress_gameData_button_reset).setOnClickListener((View v) -> onResetClicked(v));
        findViewById(R.id.progress_gameData_button_sign_in).setOnClickListener((View v) -> onSignInClicked(v));
        findViewById(R.id.progress_gameData_button_sign_out).setOnClickListener((View v) -> onSignOutClicked(v));
    }

    /**
     * Visibility is changed only when it differs, and INVISIBLE is used rather than GONE so the
     * layout keeps its space; the bar is reset to 0 when shown and set to 100 when hidden.
     */
    public void showLoading(boolean loading) {
        if (loading) {
            if (progressBar != null) {
                if (progressBar.getVisibility() != View.VISIBLE)
                    progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
            }
            // The null checks skip views that onDestroy has already released.
            if (loadingOverlay != null && loadingOverlay.getVisibility() != View.VISIBLE) {
                loadingOverlay.setVisibility(View.VISIBLE);
            }

        } else {
            if (progressBar != null) {
                if (progressBar.getVisibility() != View.INVISIBLE)
                    progressBar.setVisibility(View.INVISIBLE);
                progressBar.setProgress(100);
            }
            if (loadingOverlay != null && loadingOverlay.getVisibility() != View.INVISIBLE) {
                loadingOverlay.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void showSignInDialog() {
        final DialogInterface.OnClickListener listener = this::onSignInDialogClicked;

        // Only the positive button has an effect, via onSignInDialogClicked; cancel just closes
        // the dialog.
        new AlertDialog.Builder(this)
                .setMessage(R.string.progress_signin_message)
                .setNegativeButton(R.string.button_cancel, listener)
                .setPositiveButton(R.string.progress_button_sign_in, listener)
                .show();
    }

    public void trySilentSignIn(ProgressActivity activity, GoogleSignInClient signInClient) {
        // Tries to sign in without any UI; the completed task goes to handleSilentSignIn, which
        // falls back to the signed-out UI on failure.
        Task<GoogleSignInAccount> task = signInClient.silentSignIn();
        task.addOnCompleteListener((@NonNull Task<GoogleSignInAccount> completed) -> {
            handleSilentSignIn(activity, completed);
        });
    }

    public void startSignIn() {
        // The client is rebuilt from signInOptions on every call, and the result returns to
        // onActivityResult with RC_SIGN_IN.
        signInClient = GoogleSignIn.getClient(this, signInOptions);

        Intent intent = signInClient.getSignInIntent();
        startActivityForResult(intent, RC_SIGN_IN);
    }

    public void handleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            // getResult(ApiException.class) rethrows a failed sign-in as ApiException, so the
            // catch block handles every failure.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            onSignedIn(account);
        } catch (ApiException apiException) {
            String message = apiException.getMessage();
            // A null or empty exception message is replaced with the generic error text so the
            // dialog is never blank.
            if (message == null || message.isEmpty()) {
                message = getString(R.string.error_generic);
            }
            apiException.printStackTrace();

            onSignedOut();
            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setNeutralButton(android.R.string.ok, null)
                    .show();
        }
    }

    private void onSignInDialogClicked(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE)
            selfRef.get().startSignIn();
    }

    //Google Play services API functions

//    GOOGLE API SIGNIN FUNCTIONS

    // Handles the result of a silent sign-in.
    private void handleSilentSignIn(ProgressActivity progressActivity, @NonNull Task<GoogleSignInAccount> task) {
        // A successful task is passed through handleSignInResult, which ends in onSignedIn; a
        // failed one only switches the UI to signed out, with no dialog.
        if (task.isSuccessful()) {
            handleSignInResult(task);
        } else {
            progressActivity.onSignedOut();
        }
    }
    public Task<byte[]> openSnapshot(ProgressActivity progressActivity, final String fileName) {
        if (snapshotsClient == null) {
            // Built from the last signed-in account only when no client exists yet.
            snapshotsClient = Games.getSnapshotsClient(progressActivity, GoogleSignIn.getLastSignedInAccount(progressActivity.getApplicationContext()));
        }

        // Open the Snapshot.
        return snapshotsClient.open(fileName, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
                .addOnFailureListener((@NonNull Exception e) -> {
                    // Only logs and shows the error; the task returned below fails as well,
                    // because readSnapshotBytes calls getResult on the failed task.
                    logSnapshotError(e);
                })

                // Then process the snapshot.
                .continueWith((@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) ->
                    readSnapshotBytes((task)));
    }

    private static byte[] readSnapshotBytes(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
        // Throws if the open failed, which makes the continueWith task fail with that error.
        Snapshot snapshot = task.getResult().getData();

        // Opening the snapshot was a success and any conflicts have been resolved.
        try {
            // Read the byte content of the saved game.
            return snapshot.getSnapshotContents().readFully();
        } catch (IOException e) {
            Log.e("FirebaseRemoteConfig", "Error while reading Snapshot.", e);
            e.printStackTrace();
        }

        // Reached only after an IOException, so the returned task then succeeds with null instead
        // of bytes.
        return null;
    }

    private void logSnapshotError(@NonNull Exception e) {
        // Uses selfRef, so it relies on being called before onDestroy clears it.
        showError(e, selfRef.get());
        Log.e("FirebaseRemoteConfig", "Error while opening Snapshot.", e);
    }

    public void loadSnapshot(String fileName) {
        // The overlay shown here is hidden by SnapshotLoadTask, either in onLoadFailed or in
        // onLoadSucceeded.
        showLoading(true);
        SnapshotLoadTask task = new SnapshotLoadTask(this, fileName);
        task.start();
    }

    private void signOut() {
        // Uses a fresh client built with the default games options rather than signInClient.
        GoogleSignInClient signInClient = GoogleSignIn.getClient(this,
                GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        signInClient.signOut().addOnCompleteListener(this,
                (@NonNull Task<Void> task) -> {
                    ignoreSignOutResult(task);
                });
        // Runs at once without waiting for the sign-out task, so the UI shows signed out even
        // before that task finishes.
        onSignedOut();
    }
    //GOOGLE API SIGNIN FUNCTIONS

    private static void ignoreSignOutResult(@NonNull Task<Void> task) {

    }

    //BUTTON FUNCTION IMPLEMENTATIONS
    private void onSaveClicked(View v) {
        android.util.Log.d("FirebaseRemoteConfig", "onClick: HERE!!!");
        // A deactivated button still gets clicks, and here a click starts the sign-in flow instead
        // of saving.
        if (!saveButton.isActivated()) {
            // Button is deactivated: ask the user to sign in instead
            DensityUtils.showToast(getApplicationContext(),
                    R.string.common_signin_button_text_long);
            selfRef.get().startSignIn();
            return;
        }
        // updateSignInUi sets signedIn and the activation together, so the sign-in dialog is a
        // fallback for an activated button with signedIn false.
        if (isSignedIn())
            saveGame();
        else
            showSignInDialog();
    }

    private void onLoadClicked(View v) {
        // Same gate as onSaveClicked: a deactivated button starts sign-in instead of opening the
        // picker.
        if (!loadButton.isActivated()) {
            // Button is deactivated: ask the user to sign in instead
            DensityUtils.showToast(getApplicationContext(),
                    R.string.common_signin_button_text_long);
            selfRef.get().startSignIn();
            return;
        }
        if (isSignedIn())
            showSavedGamesPicker();
        else
            showSignInDialog();

    }

    private void onResetClicked(View v) {
        selfRef.get().showResetDialog();
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    private void onSignInClicked(View v) {
        selfRef.get().startSignIn();
    }

    private void onSignOutClicked(View v) {
        selfRef.get().signOut();
    }

    //BUTTON FUNCTION IMPLEMENTATIONS

    //PROGRESS FUNCTION IMPLEMENTATIONS
    private void saveGame() {
        // Every save from the button writes the same default-named snapshot, so it replaces the
        // previous save.
        snapshotName = defaultSnapshotName;
        saveSnapshot(snapshotName, true);
    }

    private void showSavedGamesPicker() {
        // Replaces snapshotsClient with one for the stored account each time the picker opens; the
        // picker shows no add button but allows deletion.
        snapshotsClient = Games.getSnapshotsClient(this, signedInAccount);
        startSnapshotSelection(this, signedInAccount,
                snapshotsClient,
                "SAVED GAMES",
                false, true);
    }

    private boolean isSignedIn() {
        return signedIn;
    }

    /**
     * The overlay is hidden in onCommitCompleted, after a DataAccessException or after a failed
     * open, which also shows the error.
     */
    private void saveSnapshot(String snapshotName, boolean createIfNotFound) {
        // Display a progress dialog
        showLoading(true);
        // When no account has signed in, the NullPointerException is caught and shown, and
        // snapshotsClient stays null.
        if (snapshotsClient == null) {
            try {
                snapshotsClient = Games.getSnapshotsClient(this, GoogleSignIn.getLastSignedInAccount(getApplicationContext()));
            } catch (NullPointerException e) {
                showError(e, getApplicationContext());
            }
        }

        // The export and JSON encoding run on a plain thread, while listeners added to the Play
        // services task run on the main thread by default.
        Thread saveSnapshotAsyncTask = new Thread() {
            @Override
            public void run() {
                ProgressActivity activity = selfRef.get();
                try {
                    // exportLevelData may throw DataAccessException, which the catch below reports
                    // on the UI thread.
                    final ArrayList levelData = DisplayHelper.getInstance(activity.getApplicationContext()).exportLevelData(activity.getApplicationContext());
                    // getBytes uses the platform default charset, the same one SnapshotLoadTask
                    // uses in new String(bytes).
                    final byte[] data = new Gson().toJson(levelData).getBytes();
                    Task task = snapshotsClient.open(snapshotName, createIfNotFound, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED);
                    task.addOnFailureListener((Exception e) -> onOpenFailed(e));
                    // Both listeners are attached to the open task; on failure onOpenFailed
                    // reports the error, and writeSnapshot returns early, so the error is shown
                    // once.
                    task.addOnCompleteListener((Task completed) -> writeSnapshot(task, data, activity, completed));

                } catch (DataAccessException ex) {
                    ErrorLogger.log(ex);
                    // Views and toasts belong to the UI thread.
                    activity.runOnUiThread(() -> {
                        activity.showLoading(false);

                        showError(ex, activity.getApplicationContext());
                    });
                }
            }

            private void writeSnapshot(Task openTask, byte[] data, ProgressActivity activity, Task completed) {
                // A failed open has no snapshot; onOpenFailed reports it.
                if (!completed.isSuccessful()) {
                    return;
                }
                SnapshotsClient.DataOrConflict<Snapshot> result = (SnapshotsClient.DataOrConflict<Snapshot>) openTask.getResult();
                Snapshot snapshot = result.getData();
                // The current date and time as text, stored as the snapshot description.
                final String desc = Calendar.getInstance().getTime().toString();
                snapshot.getSnapshotContents().writeBytes(data);
                SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                        .setDescription(desc)
                        .build();
                // Commits through a new client built from the last signed-in account, not through
                // snapshotsClient.
                Games.getSnapshotsClient(activity, GoogleSignIn.getLastSignedInAccount(activity.getApplicationContext()))
                        .commitAndClose(snapshot, metadataChange)
                        .addOnCompleteListener((@NonNull Task<SnapshotMetadata> task) -> {
                            onCommitCompleted(activity, task);
                        });
            }

            private void onCommitCompleted(ProgressActivity activity, @NonNull Task task) {
                // The overlay is hidden before checking the outcome, so it disappears whether the
                // commit failed or succeeded.
                activity.showLoading(false);
                // A save that could not be written is no saved game.
                if (!task.isSuccessful()) {
                    showError(task.getException(), activity);
                    return;
                }
                DensityUtils.showToast(getApplicationContext(),
                        R.string.progress_toast_saved_game);
            }


            private void onOpenFailed(Exception e) {
                // The activity is reached through selfRef, so this relies on the open failing
                // before onDestroy.
                selfRef.get().showLoading(false);
                showError(e, selfRef.get());
                Log.e("FirebaseRemoteConfig", "Error while opening Snapshot.", e);
            }
        };

        saveSnapshotAsyncTask.start();
    }
    //PROGRESS FUNCTION IMPLEMENTATIONS

    //ACTIVITY LIFECYCLE FUNCTIONS
    @Override
    public void onBackPressed() {
        // The caller receives -100 as the result code only when progress was reset or a snapshot
        // was loaded; otherwise no result is set here.
        if (dataChanged)
            setResult(-100, new Intent());
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);

        //Bind Control Properties
        loadingOverlay = findViewById(R.id.levels_loading);
        progressBar = findViewById(R.id.levels_progressBar);
        saveButton = findViewById(R.id.progress_gameData_button_save);
        loadButton = findViewById(R.id.progress_gameData_button_load);

        //Bind Game Properties
        selfRef = new WeakReference<>(this);

        //GsignIn Options
        signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestScopes(Drive.SCOPE_APPFOLDER)
                .build();
        // The remote flag means enabled, so it is inverted; it must be read before updateSignInUi
        // below, which returns early when it is set.
        gamesDisabled = !FirebaseRemoteConfig.getInstance().getBoolean(AdConfigKeys.SAVED_GAMES_ENABLED);

        bindButtons();
        // Starts in the signed-out state until onResume has checked the account.
        updateSignInUi(false);

        // DebugFlags.enabled overrides the remote flag, so debug builds keep the buttons;
        // otherwise all four are hidden, and INVISIBLE keeps their layout space.
        if (gamesDisabled && !DebugFlags.enabled) {
            findViewById(R.id.progress_gameData_button_save).setVisibility(View.INVISIBLE);
            findViewById(R.id.progress_gameData_button_load).setVisibility(View.INVISIBLE);
            findViewById(R.id.progress_gameData_button_sign_in).setVisibility(View.INVISIBLE);
            findViewById(R.id.progress_gameData_button_sign_out).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this, selfRef is null, so callbacks still pending can no longer reach the activity
        // through it.
        if (selfRef != null) {
            selfRef.clear();
            selfRef = null;
        }

        signInClient = null;
        signedInAccount = null;
        loadingOverlay = null;
        progressBar = null;
        signInOptions = null;
        loadButton = null;
        saveButton = null;

        try {
            // Any failure while unbinding drawables is logged and ignored so onDestroy completes.
            DensityUtils.unbindDrawables(findViewById(R.id.activity_settings));
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("onDestroy: ", "error unbinding levels drawables");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        // An account without the Drive app-folder scope requested in onCreate takes the silent
        // sign-in path.
        if (GoogleSignIn.hasPermissions(account, signInOptions.getScopeArray())) {
            // Already signed in.
            updateSignInUi(true);
            signedInAccount = account;
            onSignedIn(account);
        } else {
            // Haven't been signed-in before. Try the silent sign-in first.
            updateSignInUi(false);
            // Create the client used to sign in.

            signInClient = GoogleSignIn.getClient(this, signInOptions);
            trySilentSignIn(this, signInClient);
        }
    }
    //ACTIVITY LIFECYCLE FUNCTIONS

    //SIGNIN RESULT
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On success only the account is stored; on failure a dialog with the generic error is
        // shown.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result =
                    Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                // The signed in account is stored in the result.
                signedInAccount = result.getSignInAccount();
            } else {
                String message = getString(R.string.error_generic);
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setNeutralButton(android.R.string.ok, null)
                        .show();
            }
        } else if (requestCode == RC_OPEN_SNAPSHOT && data != null) {
            // The picker returns either metadata for a chosen snapshot, loaded by its unique name,
            // or a new-snapshot request, saved under the default name; when data is null, as on
            // cancel, nothing happens.
            if (data.hasExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA)) {
                SnapshotMetadata snapshotMetadata = data.getParcelableExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA);
                snapshotName = snapshotMetadata.getUniqueName();
                loadSnapshot(snapshotName);
            } else if (data.hasExtra(SnapshotsClient.EXTRA_SNAPSHOT_NEW)) {
                snapshotName = defaultSnapshotName;
                saveSnapshot(snapshotName, true);
            }

        }
    }
    //SIGNIN RESULT

    //----------CLASS END-------
}
