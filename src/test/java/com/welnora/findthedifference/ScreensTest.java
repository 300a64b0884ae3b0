/*
 * Drives the tutorial, settings and stats screens under Robolectric the way a player taps them. It
 * checks the outcome through stored preferences, started and result intents, toasts, dialogs and
 * the music service's player. DisplayHelper, AudioController, VibrationHelper and DebugFlags keep
 * state from one activity to the next, so setUp resets what these tests change and no test depends
 * on the order the tests run in. Private helpers build activities, end levels the way the game
 * does, read the stats list as one string, and reach the service's private MediaPlayer by
 * reflection. Background work is awaited with waitFor, and idle drains the main looper.
 */
package com.welnora.findthedifference;

import static com.welnora.findthedifference.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welnora.findthedifference.data.LevelData;
import com.welnora.findthedifference.services.MusicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

import debug.DebugFlags;
import model.Difference;
import stats.StatsRecorder;
import util.AdConfigKeys;

/** The tutorial, settings and stats screens, driven as a player drives them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The Robolectric application that every activity here is built on; settings written through
     * it are the ones later screens read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private DisplayHelper store;
    /**
     * The service returned by hostServices; player() reads its private field so a test can compare
     * the same MediaPlayer across several toggles.
     */
    private MusicService music;

    @Before
    public void setUp() {
        // The services are hosted before any SettingsActivity is built, so getMusicService() can
        // become non-null.
        music = TestSupport.hostServices();
        store = DisplayHelper.getInstance(app);
        // A static flag: the settings test turns it on with five taps, so it is cleared here
        // before every test.
        DebugFlags.enabled = false;
        // Music, sound and vibration are stored on, so a test that switched them off does not
        // leave them off for the next test.
        AudioController.getInstance().setMusicEnabled(true, app);
        AudioController.getInstance().setSoundEnabled(true, app);
        VibrationHelper.setEnabled(true, app);
    }

    @Test
    public void tutorialStepsThroughItsPagesAndFinishesWithTheLevel() {
        // Level 2 goes in as LEVEL_SELECTED; Finish must return it in the result.
        TutorialActivity t = tutorial(2);
        ViewPager pager = t.findViewById(R.id.pager_introduction);
        ViewGroup dots = t.findViewById(R.id.viewPagerCountDots);
        View next = t.findViewById(R.id.btn_next), finish = t.findViewById(R.id.btn_finish);
        // Ten pages but only nine dots, because the tenth page has none; reaching that page ends
        // the tutorial, as the next test shows.
        assertEquals(10, pager.getAdapter().getCount());
        assertEquals(9, dots.getChildCount()); // none for the last page
        // On the first page, the second child of the page view is the text that tells the player
        // to tap.
        assertEquals(t.getString(R.string.tutorial_tap), ((TextView) ((ViewGroup) pager.getChildAt(0)).getChildAt(1)).getText().toString());
        // Pages 1 to 8 are reached with Next; after each click the pager is on `page` and dot
        // `page` shows the selected drawable, identified by the resource it was created from.
        for (int page = 1; page <= 8; page++) {
            assertEquals(View.VISIBLE, next.getVisibility());
            next.performClick();
            idle();
            assertEquals(page, pager.getCurrentItem());
            assertEquals(R.drawable.tutorial_selected_item_dot,
                    shadowOf(((ImageView) dots.getChildAt(page)).getDrawable()).getCreatedFromResId());
        }
        // On page 8, the last page with a dot, Next is hidden and Finish takes its place.
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(View.VISIBLE, finish.getVisibility());
        View lastDot = dots.getChildAt(8);
        // Screen x positions: the right edge of the last dot, dot[0] plus its width, must lie
        // strictly left of Finish's left edge.
        int[] dot = new int[2], button = new int[2];
        lastDot.getLocationOnScreen(dot);
        finish.getLocationOnScreen(button);
        assertTrue(dot[0] + lastDot.getWidth() < button[0]); // every dot clear of the button
        finish.performClick();
        // Finish returns RESULT_OK with level 2 in the result intent.
        assertResult(t, Activity.RESULT_OK, 2);
    }

    @Test
    public void tutorialWithoutLevelCancelsAndBackOrCloseLeave() {
        // Opened without a level, the close button is not shown.
        TutorialActivity t = tutorial(-1);
        assertEquals(View.GONE, t.findViewById(R.id.tutorial_button_close).getVisibility());
        ((ViewPager) t.findViewById(R.id.pager_introduction)).setCurrentItem(9); // swiped past the last dot
        // Idling lets the page-change handling run; landing on page 9 finishes the activity with
        // RESULT_CANCELED and no level.
        idle();
        assertResult(t, Activity.RESULT_CANCELED, -1);
        (t = tutorial(-1)).findViewById(R.id.tutorial_button_back).performClick();
        // Back cancels in the same way.
        assertResult(t, Activity.RESULT_CANCELED, -1);
        (t = tutorial(4)).findViewById(R.id.tutorial_button_close).performClick();
        // With a level, Close is visible and returns RESULT_OK with that level.
        assertResult(t, Activity.RESULT_OK, 4);
        // rotated, the level is kept: Close still gives it back
        t = Robolectric.buildActivity(TutorialActivity.class, new Intent(app, TutorialActivity.class)
                .putExtra("LEVEL_SELECTED", 3)).setup().recreate().get();
        // The activity built by recreate() is a new instance, so this checks that its Close
        // handler still has the level from the intent.
        t.findViewById(R.id.tutorial_button_close).performClick();
        assertResult(t, Activity.RESULT_OK, 3);
    }

    @Test
    public void toggledSettingsAreStoredAndReadByTheNextStart() throws Exception {
        // Known starting values: double tap off, counters on, music off. The clicks below then
        // flip every toggle from a known state.
        store.setDoubleTapEnabled(false, app);
        store.setCountersEnabled(true, app);
        AudioController.getInstance().setMusicEnabled(false, app);
        SettingsActivity s = settings();
        // The music toggle needs the bound service; without waiting, the first click would have no
        // player to start.
        waitFor(() -> s.getMusicService() != null);
        View toggle = s.findViewById(R.id.settings_toggleButton_music);
        toggle.performClick(); // on: plays
        // The player is read after the first click, which is the click that starts it.
        MediaPlayer track = player();
        assertTrue(track.isPlaying());
        toggle.performClick(); // off: pauses
        assertEquals(State.PAUSED, shadowOf(track).getState());
        toggle.performClick(); // on: the paused track goes on
        // Switching back on resumes the paused instance; it does not create a new player.
        assertSame(track, player());
        assertTrue(track.isPlaying());
        toggle.performClick(); // off
        int[] toggles = {R.id.settings_toggleButton_music, R.id.settings_toggleButton_sound, R.id.settings_toggleButton_vibration,
                R.id.settings_toggleButton_doubleTap, R.id.settings_toggleButton_counters};
        // Starts at 1 because music has already been clicked four times and is now off; one click
        // each turns sound and vibration off, double tap on and counters off.
        for (int i = 1; i < toggles.length; i++) {
            s.findViewById(toggles[i]).performClick();
        }
        idle();
        // Turning counters off shows the "inactive" toast, which is the latest toast.
        assertEquals(s.getString(R.string.settings_counters_inactive), ShadowToast.getTextOfLatestToast());

        // what the next start (SplashActivity) and the game read
        AudioController.getInstance().loadPreferences(app);
        // Both loaders read the stored values again, so the checks below see what was saved and
        // not only what is held in memory.
        VibrationHelper.loadEnabled(app);
        // Both music and sound must now be off.
        assertFalse(AudioController.getInstance().isMusicEnabled(app) || AudioController.getInstance().isSoundEnabled(app));
        assertFalse(VibrationHelper.isEnabled());
        assertTrue(store.isDoubleTapEnabled(app));
        SettingsActivity again = settings();
        // A freshly built settings screen must show only index 3, double tap, as checked.
        for (int i = 0; i < toggles.length; i++) {
            assertEquals(i == 3, ((ToggleButton) again.findViewById(toggles[i])).isChecked());
        }
    }

    @Test
    public void audioThemeDialogStepsThroughThemesRoundAndChangesTheTrack() throws Exception {
        // Both themes start at 0, shown as "Classic".
        store.setSoundTheme(0, app);
        store.setMusicTheme(0, app);
        SettingsActivity s = settings();
        waitFor(() -> s.getMusicService() != null);
        s.findViewById(R.id.settings_button_audio_theme).performClick();
        idle();
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Classic", text(d, R.id.settings_theme_sound_selector_text));
        assertEquals("Classic", text(d, R.id.settings_theme_music_selector_text));
        // Theme numbers index this array.
        String[] names = {"Classic", "Relax", "Kids"};
        // sound: next, next, next (round), previous (round back); then music the same way
        int sn = R.id.settings_theme_sound_selector_next, mn = R.id.settings_theme_music_selector_next;
        int[] clicks = {sn, sn, sn, R.id.settings_theme_sound_selector_previous, mn, mn, R.id.settings_theme_music_selector_previous};
        // Expected theme after each click. Sound: 0→1→2, wraps to 0, then previous wraps back to
        // 2. Music: 0→1, then next gives 0 and previous gives 1, so music cycles through only the
        // first two themes.
        int[] themes = {1, 2, 0, 2, 1, 0, 1};
        for (int i = 0; i < clicks.length; i++) {
            MediaPlayer before = player();
            d.findViewById(clicks[i]).performClick();
            // Clicks 4 to 6 are the music selector.
            boolean music = i > 3;
            assertEquals(names[themes[i]], text(d, music ? R.id.settings_theme_music_selector_text : R.id.settings_theme_sound_selector_text));
            assertEquals(themes[i], music ? store.getMusicTheme(app) : store.getSoundTheme(app));
            if (music) {
                // Each music change must be playing the raw track that belongs to the new theme.
                assertPlaying(themes[i] == 0 ? R.raw.def_background_theme : R.raw.rel_background_theme);
            }
            if (i > 4) {
                // From click 5 on, the player seen before the click has reached State.END.
                assertEquals("the last track released", State.END, shadowOf(before).getState());
            }
        }
    }

    @Test
    public void settingsActionsOpenTheirScreensAndPassBackMinus100() {
        SettingsActivity s = settings();
        s.findViewById(R.id.settings_button_help).performClick();
        // Help starts the tutorial.
        assertEquals(TutorialActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        s.findViewById(R.id.settings_button_moreGames).performClick();
        Intent page = shadowOf(s).getNextStartedActivity();
        // Action and scheme are compared in one string, so a failure shows both values.
        assertEquals(Intent.ACTION_VIEW + " market", page.getAction() + " " + page.getData().getScheme());

        s.findViewById(R.id.settings_button_feedback).performClick();
        idle();
        // Feedback shows a confirmation dialog first; nothing is started until it is accepted.
        assertEquals(null, shadowOf(s).getNextStartedActivity()); // it asks first
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button starts a chooser that wraps a SEND intent, and stores that the
        // feedback email was sent.
        Intent chooser = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertTrue(store.isFeedbackEmailSent(app));

        View test = s.findViewById(R.id.settings_button_test);
        // The flag is checked before every tap: it is still off through tap 5 and is on only after
        // the fifth tap.
        for (int tap = 1; tap <= 5; tap++) {
            assertFalse(DebugFlags.enabled);
            test.performClick();
        }
        assertTrue(DebugFlags.enabled);

        s.findViewById(R.id.settings_button_gameData).performClick();
        // Game data is opened for a result; feeding back -100 checks that Back passes that code on
        // as the settings result.
        Intent progress = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(ProgressActivity.class.getName(), progress.getComponent().getClassName());
        shadowOf(s).receiveResult(progress, -100, new Intent());
        s.findViewById(R.id.settings_button_back).performClick();
        assertTrue(s.isFinishing());
        assertEquals(-100, shadowOf(s).getResultCode());
    }

    @Test
    public void rateButtonShowsOnlyAboveThresholdUntilRatedOrWritten() {
        // The threshold comes from Firebase Remote Config; the loop wins levels 0 to threshold-1,
        // which is exactly `threshold` wins.
        int threshold = (int) FirebaseRemoteConfig.getInstance().getLong(AdConfigKeys.RANK_BUTTON_THRESHOLD);
        for (int id = 0; id < threshold; id++) {
            endGame(id, true, 60, 0, 0);
        }
        endGame(threshold, false, 60, 0, 0); // a lost level has no medal
        // Exactly `threshold` wins plus a loss: the button stays hidden. For a threshold of 5,
        // wins on levels 0–4 and a loss on level 5 give no button.
        assertEquals(View.GONE, settings().findViewById(R.id.settings_button_rank).getVisibility());

        // Winning level `threshold` gives threshold+1 medals, and the button appears.
        endGame(threshold, true, 60, 0, 0);
        SettingsActivity s = settings();
        View rate = s.findViewById(R.id.settings_button_rank);
        assertEquals(View.VISIBLE, rate.getVisibility());
        rate.performClick();
        Intent page = shadowOf(s).getNextStartedActivity();
        // Rate opens this package's market details page.
        assertEquals("market://details?id=" + app.getPackageName(), page.getDataString());
        // Once rated, a new settings screen hides the button.
        assertEquals(View.GONE, settings().findViewById(R.id.settings_button_rank).getVisibility());

        store.setRankDone(false, app);
        store.setFeedbackEmailSent(true, app);
        // The rank flag is cleared but a feedback email is marked sent: this alone also keeps the
        // button hidden.
        assertEquals(View.GONE, settings().findViewById(R.id.settings_button_rank).getVisibility());
    }

    /**
     * The h2000dp qualifier gives a screen tall enough for the RecyclerView to lay out all 15 rows
     * as children, which stats() counts.
     */
    @Test
    @Config(qualifiers = "h2000dp")
    public void statsShowZerosWithoutGamesThenWonLostAndAverages() throws Exception {
        // totals: played, gold, silver, bronze, lost, won, found, misses, hints;
        // averages: level time, difference time, hints used, lives used
        assertEquals("| 0 0 0 0 0 0 0 0 0| 0:00 0:00 0.0 0.0", stats());
        // Level 0 won in 75 s with 1 hint and 2 mistakes.
        endGame(0, true, 75, 1, 2); // 4 differences; 3 + 1 + 2 points: bronze
        // Level 1 lost in 40 s with 3 mistakes; only a loss and a play are recorded for it.
        endGame(1, false, 40, 0, 3);
        // Totals: 2 played, 1 bronze, 1 lost, 1 won, the won level's 4 found, 2 misses and 1 hint,
        // all from the won level. Averages: 75 s shows as 1:15; 75/4 = 18.75 s per difference
        // shows as 0:19; 1 hint and 2 lives used.
        assertEquals("| 2 0 0 1 1 1 4 2 1| 1:15 0:19 1.0 2.0", stats());
    }

    /** A level ended as GameController ends it: checkGameEnd, updateLevelStats, the saves. */
    private void endGame(int id, boolean won, int seconds, int hints, int mistakes) {
        // The stored state of the level is loaded, changed here and saved back.
        LevelState level = store.getLevel(id, app);
        level.setElapsedSeconds(seconds);
        level.setHintsUsed(hints);
        level.setMistakes(mistakes);
        // Every difference is marked found for a win and left unfound for a loss.
        level.getItems().forEach(d -> ((Difference) d).setFound(won));
        // One life left for a win and none for a loss, so that the matching end check below holds.
        level.setLives(won ? 1 : 0);
        // Checks that the prepared level really is a win or a loss before anything is saved.
        assertTrue(won ? level.checkWin() : level.checkLoss());
        // The medal comes from hints, mistakes and time, the same inputs the stats test uses.
        level.setWinBonus(ScoreCalculator.rateLevel(hints, mistakes, seconds));
        store.saveLevelData(new LevelData(level), app);
        if (won) {
            // Only won levels go to StatsRecorder; this is why misses and the averages count the
            // won level alone.
            StatsRecorder.recordLevel(id, seconds, hints, mistakes);
        } else {
            store.registerLoss(app);
        }
        // Counted as played whether won or lost.
        store.registerLevelPlayed(app);
    }

    /** The numbers of the list, in its order (see StatsActivity.buildStatsItems). */
    private String stats() throws Exception {
        StatsActivity s = Robolectric.buildActivity(StatsActivity.class).setup().get();
        // `loaded` turns true once the activity's background load has filled the list.
        waitFor(() -> s.loaded);
        RecyclerView list = s.findViewById(R.id.stats_recycler_view);
        // 15 rows: two headers, nine totals and four averages.
        assertEquals(15, list.getChildCount());
        StringBuilder numbers = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View number = list.getChildAt(i).findViewById(R.id.stats_item_text_number);
            // Rows without a number view are section headers and show as "|".
            numbers.append(number == null ? "|" : " " + ((TextView) number).getText());
        }
        return numbers.toString();
    }

    private TutorialActivity tutorial(int level) {
        Intent intent = new Intent(app, TutorialActivity.class);
        // A negative level leaves the extra out entirely, which is the case of a tutorial opened
        // without a level.
        if (level >= 0) {
            intent.putExtra("LEVEL_SELECTED", level);
        }
        return Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
    }

    private SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static void assertResult(Activity a, int code, int level) {
        assertTrue(a.isFinishing());
        assertEquals(code, shadowOf(a).getResultCode());
        Intent data = shadowOf(a).getResultIntent();
        // A missing result intent or a missing extra both read as -1, so -1 means no level was
        // returned.
        assertEquals(level, data == null ? -1 : data.getIntExtra("LEVEL_SELECTED", -1));
    }

    private void assertPlaying(int track) throws Exception {
        // Builds the android.resource URI of the raw track and compares it with the data source
        // the player shadow recorded.
        Uri uri = Uri.parse("android.resource://" + app.getPackageName() + "/" + track);
        assertEquals(DataSource.toDataSource(app, uri), shadowOf(player()).getDataSource());
        assertTrue(player().isPlaying());
    }

    private MediaPlayer player() throws Exception {
        // The service's private "player" field is read by reflection, so this always returns the
        // player the service holds at that moment.
        Field field = MusicService.class.getDeclaredField("player");
        field.setAccessible(true);
        return (MediaPlayer) field.get(music);
    }
}
