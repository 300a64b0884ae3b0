/*
 * Exercises the saved-game screen reached from Settings. It covers the sign-in state its buttons
 * show, saving progress as a snapshot and the ways that save fails, resetting progress, and
 * loading a chosen snapshot back. It also carries each level's record through the JSON that save
 * and load use. Snapshots are files under a snapshots folder in the app's files directory, so
 * breaking that path makes the save fail. Both reset and the back button finish the screen with
 * result code -100, and the DisplayHelper singleton holds the progress every test reads.
 */
package com.welnora.findthedifference;

import static com.welnora.findthedifference.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.gson.Gson;
import com.welnora.findthedifference.data.LevelRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import debug.DebugFlags;
import model.DiffEntry;
import model.Difference;

@RunWith(RobolectricTestRunner.class)
public class ProgressActivityTest {
    private Application app;
    private DisplayHelper store;

    @Before
    public void setUp() {
        TestSupport.hostServices();
        // DebugFlags.enabled is static, so each test turns it off afresh.
        DebugFlags.enabled = false;
        app = RuntimeEnvironment.getApplication();
        store = DisplayHelper.getInstance(app);
    }

    @Test
    public void signsInAndOutAndIsFoundSignedInOnReturn() {
        ActivityController<ProgressActivity> screen = openFromSettings();
        ProgressActivity activity = screen.get();
        assertSignedIn(activity, false);

        // A cancelled sign-in (no data) keeps the screen signed out and says so.
        activity.findViewById(R.id.progress_gameData_button_sign_in).performClick();
        returnResult(screen, shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertSignedIn(activity, false);
        android.app.Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.error_generic), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.dismiss();

        signIn(screen, R.id.progress_gameData_button_sign_in);
        assertSignedIn(activity, true);

        activity.findViewById(R.id.progress_gameData_button_sign_out).performClick();
        // Idling lets the sign-out finish before the buttons are checked.
        idle();
        assertSignedIn(activity, false);

        // The inactive save button asks for sign-in instead of saving.
        signIn(screen, R.id.progress_gameData_button_save);
        assertSignedIn(activity, true);
        // The screen is destroyed and a fresh one opened, showing the sign-in outlives the
        // activity and is read back on opening.
        screen.pause().stop().destroy();

        assertSignedIn(openFromSettings().get(), true);
    }

    @Test
    public void savesResetsAndLoadsProgressBack() throws Exception {
        // Winning level index 1 gives the save exactly one record to write.
        win(1);
        ActivityController<ProgressActivity> screen = openFromSettings();
        ProgressActivity activity = screen.get();
        signIn(screen, R.id.progress_gameData_button_sign_in);
        View overlay = activity.findViewById(R.id.levels_loading);

        // a save that cannot be opened (a folder in its place) says so and uncovers the screen
        File slot = new File(app.getFilesDir(), "snapshots/" + ProgressActivity.defaultSnapshotName + ".bin");
        // The error must arrive as a toast, and the loading overlay must be hidden again
        // afterwards.
        assertTrue(slot.mkdirs());
        activity.findViewById(R.id.progress_gameData_button_save).performClick();
        waitFor(() -> app.getString(R.string.error_generic).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        // nor written, with a file where its folder goes: said, and not called saved
        File folder = slot.getParentFile();
        assertTrue(slot.delete() && folder.delete() && folder.createNewFile());
        // Resetting toasts keeps the earlier error from satisfying the wait below.
        ShadowToast.reset();
        activity.findViewById(R.id.progress_gameData_button_save).performClick();
        waitFor(() -> app.getString(R.string.error_generic).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowToast.showedToast(app.getString(R.string.progress_toast_saved_game)));
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        // With the file gone, the next save can create its folder and succeed.
        assertTrue(folder.delete());

        activity.findViewById(R.id.progress_gameData_button_save).performClick();
        // The overlay covers the screen as soon as the save starts, before the work completes.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        waitFor(() -> overlay.getVisibility() == View.INVISIBLE
                && app.getString(R.string.progress_toast_saved_game).equals(ShadowToast.getTextOfLatestToast()));
        // The snapshot is opened directly through the Games client and read whole, to check the
        // bytes written rather than only the toast.
        byte[] saved = Games.getSnapshotsClient(activity, GoogleSignIn.getLastSignedInAccount(app))
                .open(ProgressActivity.defaultSnapshotName, false, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED).getResult().getData()
                .getSnapshotContents().readFully();
        // The contents are a JSON array of LevelRecord. Only the won level appears, so levels
        // without progress are left out.
        LevelRecord[] records = new Gson().fromJson(new String(saved), LevelRecord[].class);
        assertEquals(1, records.length);
        assertEquals(1, records[0].getLevelId());
        assertTrue(records[0].isFinished());

        activity.findViewById(R.id.progress_gameData_button_reset).performClick();
        idle();
        // Reset is the dialog's negative button, labelled with the reset text.
        View reset = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.settings_button_reset), ((TextView) reset).getText().toString());
        reset.performClick();
        idle();
        assertTrue(store.exportLevelData(app).isEmpty());
        assertTrue(activity.isFinishing());
        // After reset nothing is exported, and the -100 result is the code the level list reloads
        // on.
        assertEquals(-100, shadowOf(activity).getResultCode());

        ActivityController<ProgressActivity> again = openFromSettings();
        ProgressActivity second = again.get();
        second.findViewById(R.id.progress_gameData_button_load).performClick();
        idle();
        IntentForResult picker = shadowOf(second).getNextStartedActivityForResult();
        // The picker that Load starts carries the saved games' metadata. The default snapshot is
        // listed first and is handed back as the chosen one.
        ArrayList<SnapshotMetadata> games = picker.intent.getParcelableArrayListExtra(SnapshotsClient.EXTRA_SAVED_GAMES);
        assertEquals(ProgressActivity.defaultSnapshotName, games.get(0).getUniqueName());
        returnResult(again, picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA, games.get(0)));
        View overlay2 = second.findViewById(R.id.levels_loading);
        waitFor(() -> overlay2.getVisibility() == View.INVISIBLE
                && app.getString(R.string.progress_toast_loaded_game).equals(ShadowToast.getTextOfLatestToast()));
        // Loading restores level index 1 as won and leaves level index 0 incomplete, matching the
        // single saved record.
        assertTrue(store.getLevel(1, app).isWon());
        assertFalse(store.getLevelProgress(0, app).isComplete());

        second.findViewById(R.id.progress_gameData_button_back).performClick();
        idle();
        assertTrue(second.isFinishing());
        assertEquals(-100, shadowOf(second).getResultCode());
    }

    @Test
    public void exportAndImportCarryEachLevelsRecordThroughTheSavedGameJson() {
        // Progress is cleared first, so only the records imported here are exported.
        store.resetProgress(app);
        assertTrue(store.exportLevelData(app).isEmpty());

        ArrayList<DiffEntry> all = new ArrayList<>(), first = new ArrayList<>();
        // Every difference of level 0 is marked found with 1. In level 2 only the first one is,
        // and the rest get 0.
        for (Object item : store.getLevel(0, app).getItems()) {
            all.add(new DiffEntry(((Difference) item).getId(), 1));
        }
        for (Object item : store.getLevel(2, app).getItems()) {
            first.add(new DiffEntry(((Difference) item).getId(), first.isEmpty() ? 1 : 0));
        }
        LevelRecord won = new LevelRecord(0, all.size(), true, 2, 1, 3, 1500f, 4000f, 42f, 2, all);
        LevelRecord open = new LevelRecord(2, 1, false, 1, 2, 4, 0f, 6000f, 12f, 0, first);
        // The record for 999 does not come back out, leaving two records.
        store.importLevelData(new ArrayList<>(Arrays.asList(won, new LevelRecord(999, 0, true, 3, 0, 0, 0f, 0f, 5f, 1, new ArrayList()), open)), app);

        // Out as the save writes it, in as the load reads it.
        String json = new Gson().toJson(store.exportLevelData(app));
        store.resetProgress(app);
        // Gson needs the generic list type from GameDataTypeToken to read the elements back as
        // LevelRecord. A bare ArrayList class would leave them untyped.
        ArrayList<LevelRecord> back = new Gson().fromJson(json, new GameDataTypeToken(null).getType());
        store.importLevelData(back, app);

        ArrayList<LevelRecord> out = store.exportLevelData(app);
        // Records come out in the order level 0, then level 2.
        assertEquals(2, out.size());
        for (int i = 0; i < 2; i++) {
            LevelRecord expected = i == 0 ? won : open, actual = out.get(i);
            assertEquals(expected.getLevelId(), actual.getLevelId());
            assertEquals(expected.getDiffOffset(), actual.getDiffOffset());
            assertEquals(expected.isFinished(), actual.isFinished());
            assertEquals(expected.getCellLow(), actual.getCellLow());
            assertEquals(expected.getCellHigh(), actual.getCellHigh());
            assertEquals(expected.getCellUnitLimit(), actual.getCellUnitLimit());
            assertEquals(expected.getRatingHigh(), actual.getRatingHigh(), 0f);
            assertEquals(expected.getRatingLow(), actual.getRatingLow(), 0f);
            assertEquals(expected.getElapsedTime(), actual.getElapsedTime(), 0f);
            assertEquals(expected.getRank(), actual.getRank());
            for (int d = 0; d < expected.getDiffs().size(); d++) {
                // getDiffs is untyped, so each entry is cast to DiffEntry.
                DiffEntry e = (DiffEntry) expected.getDiffs().get(d), a = (DiffEntry) actual.getDiffs().get(d);
                assertEquals(e.getId(), a.getId());
                assertEquals(e.isFound(), a.isFound());
            }
        }
        LevelState level = store.getLevel(2, app);
        // Read back through LevelState, the level 2 record gives one solved difference, 12 elapsed
        // seconds, 2 hints and 4 mistakes.
        assertEquals(1, level.countSolved());
        assertFalse(level.isWon());
        assertEquals(12, level.getElapsedSeconds());
        assertEquals(2, level.getHintsUsed());
        assertEquals(4, level.getMistakes());
        assertTrue(store.getLevel(0, app).isWon());

        // A saved game with no levels leaves no progress.
        store.importLevelData(new ArrayList<>(), app);
        assertTrue(store.exportLevelData(app).isEmpty());
        assertFalse(store.getLevelProgress(0, app).isComplete());
    }

    /** Opens the screen as Settings' game-data button does. */
    private ActivityController<ProgressActivity> openFromSettings() {
        // The screen is built from the intent Settings actually started, after checking its
        // target, so any extras Settings adds are kept.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_button_gameData).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(ProgressActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ProgressActivity> screen = Robolectric.buildActivity(ProgressActivity.class, intent).setup();
        // Idling lets work posted during setup finish before the caller looks at the screen.
        idle();
        return screen;
    }

    /** Taps the button and answers the stand-in's sign-in screen with its own intent. */
    private void signIn(ActivityController<ProgressActivity> screen, int buttonId) {
        screen.get().findViewById(buttonId).performClick();
        Intent signIn = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        // The sign-in intent is handed back as its own result data, which the screen takes as a
        // completed sign-in.
        returnResult(screen, signIn, Activity.RESULT_OK, signIn);
    }

    /** The screen is covered while the started one runs; the result comes before onResume. */
    private void returnResult(ActivityController<ProgressActivity> screen, Intent started, int code, Intent data) {
        screen.pause();
        shadowOf(screen.get()).receiveResult(started, code, data);
        screen.resume();
        // Idling lets work posted by the result or by resuming finish before the caller checks.
        idle();
    }

    private static void assertSignedIn(ProgressActivity activity, boolean signedIn) {
        // Signed in shows as activated save and load buttons, with the sign-out button in place of
        // sign-in.
        assertEquals(signedIn, activity.findViewById(R.id.progress_gameData_button_save).isActivated());
        assertEquals(signedIn, activity.findViewById(R.id.progress_gameData_button_load).isActivated());
        assertEquals(signedIn ? View.GONE : View.VISIBLE, activity.findViewById(R.id.progress_gameData_button_sign_in).getVisibility());
        assertEquals(signedIn ? View.VISIBLE : View.GONE, activity.findViewById(R.id.progress_gameData_button_sign_out).getVisibility());
    }

}
