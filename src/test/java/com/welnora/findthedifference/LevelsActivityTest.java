/*
 * Drives the level list screen through Robolectric. It covers the won, all and unsolved filter
 * tabs, what tapping or long-pressing a level row starts, replay of a won level, and the share,
 * stats, settings and rank buttons. It also checks the message on return from the last level and
 * the row layout LevelDataSet builds for each filter. Tests share the DisplayHelper singleton as
 * the progress store, open screens through TestSupport helpers, and wait on levelsLoaded wherever
 * the list reloads.
 */
package com.welnora.findthedifference;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.welnora.findthedifference.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welnora.findthedifference.data.DiffProgress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import exceptions.LevelLoadException;

@RunWith(RobolectricTestRunner.class)
public class LevelsActivityTest {
    private Application app;
    private DisplayHelper store;

    @Before
    public void setUp() {
        TestSupport.hostServices();
        app = RuntimeEnvironment.getApplication();
        store = DisplayHelper.getInstance(app);
        // cyteVioEnabled is static and levelDataSetRules turns it on, so each test starts with it
        // off again.
        DisplayHelper.cyteVioEnabled = false;
    }

    private LevelsActivity open() {
        return openLevels(new Intent(app, LevelsActivity.class));
    }

    private static void tap(View tab) {
        tab.performClick();
        // Waiting for levelsLoaded after a tab click keeps the following row and count checks from
        // reading the list shown before the click.
        waitFor(() -> ((LevelsActivity) tab.getContext()).levelsLoaded);
    }

    private static AlertDialog dialog() {
        // Idling first lets a dialog posted by the last click appear before the latest one is
        // taken.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        return text(dialog().getWindow().getDecorView(), android.R.id.message);
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        // Idling lets whatever the button starts, such as a following dialog or activity, happen
        // before the caller checks.
        idle();
    }

    private static boolean bold(TextView tab) {
        // A view with no typeface counts as not bold.
        return tab.getTypeface() != null && (tab.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    private String remaining(int count) {
        return count + " " + app.getString(R.string.levels_title_remaining);
    }

    @Test
    public void wonFilterListsJustTheWonLevelWithItsTabBold() {
        // Level index 1 is won. The list labels it 2, and the remaining count is the level total
        // minus that one.
        win(1);
        LevelsActivity activity = open();
        assertEquals(remaining(store.getLevelCount(app) - 1), activity.remainingText.getText().toString());
        assertTrue(bold(activity.unsolvedFilterText));
        tap(activity.wonFilterText);
        assertEquals(3, activity.levelsRecycler.getAdapter().getItemCount()); // header, level 2, more games
        assertEquals("2", text(row(activity, 1), R.id.levels_slot_item_preview_thumbnail_id));
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.levels_slot_item_preview_medal).getVisibility());
        assertTrue(bold(activity.wonFilterText));
        assertFalse(bold(activity.allFilterText) || bold(activity.unsolvedFilterText));
    }

    @Test
    public void newLevelOpensTheTutorialOnceThenThePlayDialog() {
        LevelsActivity activity = open();
        // Row 0 is the header, so row 1 is level index 0. On a fresh store the tutorial comes
        // first and carries the level along.
        row(activity, 1).performClick();
        Intent tutorial = started(TutorialActivity.class);
        assertEquals(0, tutorial.getIntExtra("LEVEL_SELECTED", -1));
        // A tutorial that ends OK with the level in its result goes straight into the game at that
        // level.
        shadowOf(activity).receiveResult(tutorial, Activity.RESULT_OK, new Intent().putExtra("LEVEL_SELECTED", 0));
        Intent game = started(GameActivity.class);
        assertEquals(0, game.getIntExtra("LEVEL_SELECTED", -1));
        assertEquals(0, game.getIntExtra("lv_scroll", -1));

        // left by back, with no level: the play dialog of the current level still starts it
        store.setTutorialSeen(false, app);
        LevelsActivity back = open();
        row(back, 1).performClick();
        shadowOf(back).receiveResult(started(TutorialActivity.class), Activity.RESULT_CANCELED, null);
        press(BUTTON_POSITIVE);
        assertEquals(0, started(GameActivity.class).getIntExtra("LEVEL_SELECTED", -1));

        // The tutorial is seen by now, so a tap on level index 1 goes to the play dialog instead.
        LevelsActivity later = open();
        row(later, 2).performClick();
        press(BUTTON_POSITIVE);
        game = started(GameActivity.class);
        assertEquals(1, game.getIntExtra("LEVEL_SELECTED", -1));
        assertEquals(0, game.getIntExtra("lv_scroll", -1));
    }

    @Test
    public void wonLevelReplayResetsItAndPlaysIt() {
        store.setTutorialSeen(true, app);
        win(1);
        LevelsActivity activity = open();
        // The unsolved tab, chosen on opening, would not list the won level. The all tab puts it
        // at row 2.
        tap(activity.allFilterText);
        row(activity, 2).performClick();
        assertEquals(app.getString(R.string.levels_replay_message), message());
        press(BUTTON_POSITIVE);
        // Confirming the replay clears the level's found differences before its play dialog
        // appears.
        assertEquals(0, store.getLevelProgress(1, app).getFoundCount());
        press(BUTTON_POSITIVE); // the play dialog of the level, now unsolved
        assertEquals(1, started(GameActivity.class).getIntExtra("LEVEL_SELECTED", -1));
    }

    @Test
    public void longPressShowsPictureInfoAndOpensItsLinks() {
        LevelsActivity activity = open();
        // The info dialog's three buttons are checked in turn. Each round reopens the dialog by
        // long press, since pressing a button closes it.
        int[] buttons = {BUTTON_NEUTRAL, BUTTON_NEGATIVE, BUTTON_POSITIVE};
        String[] labels = {"View picture", "View license", "Play"};
        String[] opened = {"https://www.example.org/pictures/level-1", "https://creativecommons.org/publicdomain/zero/1.0/", null};
        for (int i = 0; i < 3; i++) {
            row(activity, 2).performLongClick();
            assertTrue(message().matches("(?s).*Placeholder Art.*Harbour at Dusk.*CC0 1.0.*"));
            assertEquals(labels[i], dialog().getButton(buttons[i]).getText().toString());
            press(buttons[i]);
            // Play from this dialog goes through the tutorial, which is still unseen here, so that
            // intent has neither action nor data.
            Intent next = opened[i] == null ? started(TutorialActivity.class) : shadowOf(activity).getNextStartedActivity();
            assertEquals(opened[i] == null ? null : Intent.ACTION_VIEW, next.getAction());
            assertEquals(opened[i], next.getDataString());
        }
    }

    @Test
    public void shareStatsSettingsAndDeviceInfo() {
        LevelsActivity activity = open();
        activity.findViewById(R.id.levels_button_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text is the game title, a space and the app's store page address, wrapped in
        // a chooser.
        assertEquals(app.getString(R.string.title_activity_game) + " https://play.google.com/store/apps/details?id=com.welnora.findthedifference",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        activity.findViewById(R.id.levels_button_stats).performClick();
        started(StatsActivity.class);
        activity.findViewById(R.id.levels_button_settings).performClick();
        Intent settings = started(SettingsActivity.class);
        win(0, 1, 2, 3); // e.g. a saved game loaded there: -100 reloads the list
        shadowOf(activity).receiveResult(settings, -100, null);
        waitFor(() -> activity.levelsLoaded);
        // With every level won, none remain and the unsolved tab is hidden, which leaves the all
        // tab chosen.
        assertEquals(remaining(0), activity.remainingText.getText().toString());
        assertEquals(View.GONE, activity.unsolvedFilterText.getVisibility());
        assertTrue(bold(activity.allFilterText));
        // Tapping the remaining count shows device details, among them the screen dpi.
        activity.remainingText.performClick();
        assertTrue(message().contains("dpi"));
    }

    @Test
    public void rankButtonShowsWithAllWonAndAsksForARating() {
        win(0, 1, 2, 3);
        View rank = open().findViewById(R.id.levels_button_rank);
        // The rank button appears once the list has loaded with all four levels won, hence the
        // wait.
        waitFor(() -> rank.getVisibility() == View.VISIBLE);
        rank.performClick();
        assertEquals(app.getString(R.string.levels_rank_message), message());
    }

    @Test
    public void backFromTheLastLevelOffersMoreLevelsOrSaysAllPlayed() {
        // lv_rank_msg set to 3 marks a return from the last level. The message then depends on
        // whether the pack has been installed.
        Intent back = new Intent(app, LevelsActivity.class).putExtra("lv_rank_msg", 3);
        openLevels(back);
        assertEquals(app.getString(R.string.levels_more_levels), message());
        store.onPackInstalled(app);
        openLevels(back);
        assertEquals(app.getString(R.string.levels_all_played), message());
    }

    private static DiffProgress level(int id, boolean won) {
        // A won level passes 4 and 1 where an unsolved one passes 1 and 0. The other arguments are
        // the same for both.
        return new DiffProgress(id, true, won, won ? 4 : 1, 4, won ? 1 : 0);
    }

    private static String kinds(LevelDataSet set) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < set.getRowCount(); i++) {
            // Each row becomes one character: H for the header, the level's index, L for more
            // levels, A for a house ad, G for more games, and ? for anything else. So a header,
            // levels 0 to 3, more levels and more games read H0123LG.
            s.append(set.isHeaderRow(i) ? "H" : set.isLevelRow(i) ? String.valueOf(set.getRow(i).getInfo().getIndex())
                    : set.isMoreLevelsRow(i) ? "L" : set.isHouseAdRow(i) ? "A" : set.isMoreGamesRow(i) ? "G" : "?");
        }
        return s.toString();
    }

    @Test
    public void levelDataSetRules() throws Exception {
        // The levels are given out of order, yet they are listed by index.
        ArrayList<DiffProgress> levels = new ArrayList<>(Arrays.asList(level(2, true), level(0, false), level(1, true), level(3, false)));
        LevelDataSet set = new LevelDataSet(levels, app, PuzzleStore.FilterMode.ALL);
        assertEquals("H0123LG", kinds(set));
        // Rows 5 and 6 follow the header and four level rows. getLevelIndex(4) gives 3 because row
        // 4 holds the fourth level.
        assertEquals(Integer.valueOf(5), set.getMoreLevelsRow());
        assertEquals(Integer.valueOf(6), set.getMoreGamesRow());
        assertEquals(4, set.getCount());
        assertEquals(3, set.getLevelIndex(4));
        // The current level is the first unsolved one, index 0.
        assertEquals(0, set.getCurrentProgress().getIndex());
        set.loadFilter(app, PuzzleStore.FilterMode.UNSOLVED);
        assertEquals("H03LG", kinds(set));
        set.loadFilter(app, PuzzleStore.FilterMode.WON);
        // The won filter keeps levels 1 and 2 and drops the more-levels row. The remaining count
        // still counts the two unsolved levels.
        assertEquals("H12G", kinds(set));
        assertNull(set.getMoreLevelsRow());
        assertEquals(2, set.getRemainingCount());
        // a filter with nothing in it lists all
        assertEquals("H0LG", kinds(new LevelDataSet(new ArrayList<>(Arrays.asList(level(0, false))), app, PuzzleStore.FilterMode.WON)));
        // Every level is won but the unsolved filter is chosen, so the list falls back to all.
        // Asking for the current level throws, as none is unsolved.
        LevelDataSet allWon = new LevelDataSet(new ArrayList<>(Arrays.asList(level(0, true))), app, PuzzleStore.FilterMode.UNSOLVED);
        assertEquals("H0LG", kinds(allWon));
        assertThrows(LevelLoadException.class, allWon::getCurrentProgress);
        // a stored house ad adds its row; with every level available there is no more-levels row
        try (FileOutputStream out = app.openFileOutput("dialog.txt", 0)) {
            out.write("{}".getBytes());
        }
        DisplayHelper.cyteVioEnabled = true;
        store.onPackInstalled(app);
        assertEquals("H0AG", kinds(new LevelDataSet(new ArrayList<>(Arrays.asList(level(0, true))), app, PuzzleStore.FilterMode.ALL)));
        // empty: nothing loaded yet has no rows; a loaded empty list has no level rows
        LevelDataSet none = new LevelDataSet();
        assertFalse(none.isLoaded());
        assertEquals(0, new LevelsAdapter(null, null, none).getItemCount());
        assertThrows(LevelLoadException.class, () -> none.getProgressByIndex(0));
        // The flag and dialog.txt set above are still in place, so this empty list reads HAG:
        // header, house ad, more games.
        LevelDataSet empty = new LevelDataSet(new ArrayList<>(), app, PuzzleStore.FilterMode.ALL);
        assertTrue(empty.isEmpty() && empty.isLoaded());
        assertFalse(empty.hasUnsolved() || empty.hasWon());
        assertEquals("HAG", kinds(empty));
    }
}
