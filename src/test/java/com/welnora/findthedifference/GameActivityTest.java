/*
 * Drives GameActivity under Robolectric through whole games. start builds the activity with a
 * level extra and waits for PLAYING; tap, touch and drag then send input to the board, while idle
 * advances the main looper's clock so timers, animations and delayed steps run. Assertions read
 * the activity's controllers and level, the counters' toasts, visible panels and the progress
 * stored through DisplayHelper. The store and the static flags are shared by all tests, so setUp
 * resets them before each one. Many checks depend on timing, so the idle durations are part of
 * each test's meaning.
 */
package com.welnora.findthedifference;

import static com.welnora.findthedifference.GameActivity.GameState.*;
import static com.welnora.findthedifference.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.*;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.concurrent.TimeUnit;

import model.Difference;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DisplayHelper store = DisplayHelper.getInstance(app);
    private ActivityController<GameActivity> ctl;
    private GameActivity a;
    private long down;
    private int gap = 400; // after a tap

    @Before
    public void setUp() {
        // The store and these static flags outlive a test, so each test starts from single-tap
        // selection with debug drawing and interstitial ads off.
        TestSupport.hostServices();
        store.setDoubleTapEnabled(false, app);
        debug.DebugFlags.enabled = false;
        InterstitialAdHelper.enabled = false;
    }

    /**
     * Advances the main looper's clock by ms, running every task that falls due by then.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Starts the game as LevelsActivity does and waits for the level to show. */
    private void start(int level) throws InterruptedException {
        // lv_scroll is passed through the game and handed back to the level list, as
        // pauseMenuAndBackToList checks.
        ctl = Robolectric.buildActivity(GameActivity.class, new Intent(app, GameActivity.class)
                .putExtra("LEVEL_SELECTED", level).putExtra("lv_scroll", 6)).setup();
        a = ctl.get();
        // Loading finishes after setup returns, so the test waits for the PLAYING state.
        TestSupport.waitFor(() -> a.state == PLAYING);
    }

    private Difference diff(int i) {
        return (Difference) a.level.getItems().get(i);
    }

    /** Touches the board where picture point (x, y) of one picture shows; misses at (30, 30). */
    private void tap(int x, int y, boolean first) {
        TestSupport.tap(a, x, y, first);
        // Running looper time after the tap lets its animations and delayed steps finish before
        // the next tap.
        if (gap > 0) idle(gap);
    }

    private void tap(Difference d, boolean first) {
        tap(d.getX(), d.getY(), first);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // MOVE and UP reuse the DOWN time, so the board sees a single gesture.
        down = action == MotionEvent.ACTION_DOWN ? now : down;
        a.differencesContainer.dispatchTouchEvent(MotionEvent.obtain(down, now, action, x, y, 0));
    }

    // the plain placeholder drawables differ in their centre colour
    private static int centre(Drawable d) {
        // Assumes a BitmapDrawable; looksLike checks for one first.
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private boolean looksLike(Drawable d, String name) {
        // Compares the centre pixel with the named drawable decoded fresh from resources, which is
        // enough to tell the placeholders apart.
        return d instanceof BitmapDrawable && centre(d) == centre(new BitmapDrawable(app.getResources(),
                BitmapFactory.decodeResource(app.getResources(), app.getResources().getIdentifier(name, "drawable", app.getPackageName()))));
    }

    /** The counters' toasts: differences found of all, lives left of 3. */
    private void assertCounters(int found, int lives) {
        // Each counter shows its value as a toast when clicked.
        a.differencesCounter.performClick();
        assertEquals(app.getString(R.string.game_diffs_toast_message, found, a.level.getItemCount()), ShadowToast.getTextOfLatestToast());
        a.livesCounter.performClick();
        assertEquals(app.getString(R.string.game_lives_toast_message, lives, 3), ShadowToast.getTextOfLatestToast());
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        idle(0);
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void loadShowsPicturesCountersHintAndRunsTimer() throws Exception {
        start(0);
        Bitmap first = ((BitmapDrawable) a.firstImageView.getDrawable()).getBitmap();
        Bitmap second = ((BitmapDrawable) a.secondImageView.getDrawable()).getBitmap();
        // The second picture is 580 px high, a size that boardFitsPictureAndClampsZoomAndPan also
        // relies on.
        assertEquals(580, second.getHeight());
        assertNotEquals(first.getPixel(610, 100), second.getPixel(610, 100)); // b over one side only
        assertCounters(0, 3);
        assertEquals(app.getString(R.string.game_photography_by, "Placeholder Art"),
                ((TextView) a.findViewById(game_pause_photography_by_text)).getText().toString());
        TestSupport.waitFor(() -> looksLike(a.hintButton.getBackground(), "button_hint_normal_4"));
        // 3.5 s of looper time counts as 3 whole elapsed seconds.
        idle(3500);
        assertEquals(3, a.level.getElapsedSeconds());
    }

    @Test
    public void missCostsLifeFindMarksBothAndRefunds() throws Exception {
        start(0);
        // Child counts are taken before any tap, so the marks that taps add can be counted.
        int markers = a.boardController.firstContainer.getChildCount(), board = a.differencesContainer.getChildCount();
        tap(30, 30, true);
        // A miss adds one view to the board.
        assertEquals(board + 1, a.differencesContainer.getChildCount());
        assertEquals(1, a.level.getMistakes());
        assertCounters(0, 2);
        // A find on the second picture marks both containers and gives back the life lost above,
        // taking lives from 2 to 3.
        tap(diff(0), false);
        assertTrue(diff(0).isFound());
        assertEquals(markers + 1, a.boardController.firstContainer.getChildCount());
        assertEquals(markers + 1, a.boardController.secondContainer.getChildCount());
        assertCounters(1, 3);
        // Two more misses; lives come back one at a time, the first within 8 s and the next within
        // a further 30 s.
        tap(30, 30, false);
        tap(30, 30, false);
        idle(8000);
        assertEquals(2, a.level.getLives());
        idle(30000);
        assertEquals(3, a.level.getLives());
    }

    @Test
    public void chargedHintShowsStarsEarlyOneToastsSeconds() throws Exception {
        start(0);
        // Finding three leaves diff(3) as the one difference the hint points at.
        for (int i = 0; i < 3; i++) tap(diff(i), true);
        a.hintButton.performClick();
        assertEquals(1, a.level.getHintsUsed());
        assertEquals(16, a.hintController.stars.size()); // eight on each picture
        for (Object o : a.hintController.stars) { // around the one difference left
            model.HintStar star = (model.HintStar) o;
            assertEquals(View.VISIBLE, star.getView().getVisibility());
            assertEquals(diff(3).getX() - 18, star.getBaseX(), 120); // centred within 120 of it
            assertEquals(diff(3).getY() - 18, star.getBaseY(), 120);
        }
        a.hintButton.performClick();
        // A hint pressed while recharging only shows the wait, here 4 s, and is not counted.
        assertEquals(app.getString(R.string.game_hints_not_available, 4), ShadowToast.getTextOfLatestToast());
        idle(6000); // charged at the first timer tick after 4.5 s
        a.hintButton.performClick();
        assertEquals(2, a.level.getHintsUsed());
    }

    @Test
    public void withTheDoubleTapSettingATapOnlyMarksItsPointAndADoubleTapSelects() throws Exception {
        store.setDoubleTapEnabled(true, app);
        start(0);
        // Lone taps, with gap time after each, neither select nor cost a life in double-tap mode.
        tap(30, 30, true);
        tap(diff(0), true);
        assertEquals(3, a.level.getLives());
        assertFalse(diff(0).isFound());
        tap(30, 30, true); // a lone tap, whose time runs out before the pair
        gap = 0; // a quick pair: the clock moves on, but no animation frame runs in between
        tap(diff(0), true);
        // 100 ms between the two taps keeps them within one double tap.
        ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(100));
        tap(diff(0), true);
        idle(400);
        assertTrue(diff(0).isFound());
        // A double tap on empty space costs one life, as a single miss does without the setting.
        tap(30, 30, false);
        ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(100));
        tap(30, 30, false);
        idle(400);
        assertEquals(2, a.level.getLives());
    }

    @Test
    public void zoomButtonAndTapOnZoomedBoard() throws Exception {
        start(0);
        a.zoomButton.performClick();
        // 600 ms lets the zoom animation end.
        idle(600);
        assertEquals(a.boardController.doubleTapZoom, a.boardController.getZoom(), 0);
        // The label shows the zoom as a whole percentage, for example 2.5 becomes "250%".
        assertEquals((int) (a.boardController.doubleTapZoom * 100) + "%", a.zoomText.getText().toString());
        // A tap still hits the difference while the board is zoomed.
        tap(diff(1), true);
        assertTrue(diff(1).isFound());
        assertEquals(3, a.level.getLives());
        a.zoomButton.performClick();
        idle(600);
        assertEquals(1, a.boardController.getZoom(), 0);
        // At 1x the zoom label is hidden.
        assertFalse(a.zoomText.isShown());
    }

    @Test
    public void pauseMenuAndBackToList() throws Exception {
        start(0);
        a.pauseButton.performClick();
        assertEquals(PAUSED, a.state);
        int seconds = a.level.getElapsedSeconds();
        // While paused, the level clock does not advance.
        idle(3000);
        assertEquals(seconds, a.level.getElapsedSeconds());
        // toggle returns the state after its click, which must match what the store now holds.
        assertEquals(toggle(game_pause_toggleButton_music), store.isMusicEnabled(app));
        assertEquals(toggle(game_pause_toggleButton_sound), store.isSoundEnabled(app));
        assertEquals(toggle(game_pause_toggleButton_vibration), store.isVibrationEnabled(app));
        click(game_pause_button_help);
        assertEquals(TutorialActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        click(game_pause_continue_touch_area);
        assertFalse(shown(game_pause_container));
        idle(2500);
        // 2.5 s after resuming adds 2 whole seconds.
        assertEquals(seconds + 2, a.level.getElapsedSeconds());
        a.pauseButton.performClick();
        // Back while paused resumes play instead of leaving the screen.
        a.onBackPressed();
        assertEquals(PLAYING, a.state);
        assertFalse(a.isFinishing());
        a = ctl.recreate().get(); // rotated: back still opens the list where it was
        TestSupport.waitFor(() -> a.state == PLAYING);
        a.pauseButton.performClick();
        click(game_pause_button_back_levels);
        assertTrue(a.isFinishing());
        Intent levels = shadowOf(a).getNextStartedActivity();
        assertEquals(LevelsActivity.class.getName(), levels.getComponent().getClassName());
        // The lv_scroll of 6 given at start comes back.
        assertEquals(6, levels.getIntExtra("lv_scroll", 0));
    }

    private boolean toggle(int id) {
        // Returns the inverted state rather than reading it again after the click.
        boolean was = ((ToggleButton) a.findViewById(id)).isChecked();
        click(id);
        return !was;
    }

    private void win() {
        for (Object d : a.level.getItems()) {
            // Taps every difference not yet found, always on the first picture.
            if (!((Difference) d).isFound()) tap((Difference) d, true);
        }
        assertEquals(END, a.state);
        // The finish panel appears after a delay, which 2.5 s covers.
        idle(2500);
        assertTrue(shown(game_finish_container));
    }

    @Test
    public void winSavedWithMedalThenNext() throws Exception {
        int played = store.getTimesPlayed(app);
        start(0);
        tap(30, 30, true);
        win();
        // The expected medal for this run, from its hints, the 1 mistake made above and its
        // elapsed seconds.
        int medal = ScoreCalculator.rateLevel(a.level.getHintsUsed(), 1, a.level.getElapsedSeconds());
        assertEquals("#1", ((TextView) a.findViewById(game_finish_text_level)).getText().toString());
        assertEquals("1", ((TextView) a.findViewById(game_stats_text_lives)).getText().toString()); // mistakes
        TestSupport.waitFor(() -> looksLike(((ImageView) a.findViewById(game_finish_image)).getDrawable(), ScoreCalculator.medalImageName(medal)));
        // The play count and stored score are waited for rather than read at once.
        TestSupport.waitFor(() -> store.getTimesPlayed(app) == played + 1 && store.getLevelProgress(0, app).getScore() == medal);
        a = ctl.recreate().get(); // restored by the system: the result shows again, not counted again
        TestSupport.waitFor(() -> a.state == END && shown(game_finish_container));
        assertEquals(played + 1, store.getTimesPlayed(app));
        // The next level is looked up in the store before the click and must match the level
        // loaded after it.
        int next = store.getNextLevelId(app, 0);
        click(game_finish_button_next);
        TestSupport.waitFor(() -> a.state == PLAYING);
        assertEquals(next, (int) a.levelId);
        // Marks every level but the next one as won in the store, so after winning that one no
        // level is left to play.
        for (int id = 0; id < store.getLevelCount(app); id++) {
            LevelState done = store.getLevel(id, app);
            done.getItems().forEach(d -> ((Difference) d).setFound(true));
            done.setResult(LevelState.GameResult.WON);
            if (id != next) store.saveLevelState(done, app);
        }
        win();
        click(game_finish_button_next);
        TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null); // started off the UI thread
        Intent levels = shadowOf(a).getNextStartedActivity();
        assertEquals(LevelsActivity.class.getName(), levels.getComponent().getClassName());
        assertEquals(3, levels.getIntExtra("lv_rank_msg", 0));
        idle(0);
        assertNotEquals(app.getString(R.string.levels_toast_level) + " 0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lossThenReplay() throws Exception {
        int lost = store.getStats(app).getLostCount();
        start(2);
        int markers = a.boardController.secondContainer.getChildCount();
        // One find before losing, to check that the replay restores it below.
        tap(diff(0), true);
        // Three misses use up all three lives.
        for (int i = 0; i < 3; i++) tap(30, 30, true);
        assertEquals(LevelState.GameResult.LOOSED, a.level.getResult());
        // 1.5 s lets the loss panel appear.
        idle(1500);
        assertTrue(shown(game_finish_button_replay));
        // A loss shows the replay button but not the level number.
        assertFalse(shown(game_finish_text_level));
        assertEquals(lost + 1, store.getStats(app).getLostCount());
        click(game_finish_button_replay);
        TestSupport.waitFor(() -> a.state == PLAYING);
        // Replay refills lives to 3 but keeps the difference found before the loss.
        assertEquals(3, a.level.getLives());
        assertFalse(shown(game_finish_container));
        assertTrue(diff(0).isFound()); // its marks cleared from both pictures and drawn again, once
        assertEquals(markers + 1, a.boardController.secondContainer.getChildCount());
        assertEquals(markers + 1, a.boardController.firstContainer.getChildCount());
        a.level = null; // a retry with no level loaded leaves for the list
        GameController.startLevel(a, GameActivity.StartReason.RETRY);
        assertTrue(a.isFinishing());
        TestSupport.started(LevelsActivity.class);
    }

    @Test
    public void savedOnPauseRestoredAndKeptOnRotation() throws Exception {
        start(1);
        tap(diff(0), true);
        int children = a.boardController.firstContainer.getChildCount();
        tap(30, 30, true);
        a.hintButton.performClick();
        // 2 s lets both the hint timer and the lives timer run down before the pause.
        idle(2000);
        ctl.pause();
        // Timers and elapsed seconds as saved by the pause, to compare after the restart.
        float hint = a.hintController.getTimeLeft(), lives = a.livesController.getTimeLeft();
        int seconds = a.level.getElapsedSeconds();
        // The hint is still recharging and a life is coming back with under 7 s left.
        assertTrue(hint > 0 && lives < 7000);
        ctl.stop().destroy();
        // A new activity for the same level must restore found marks, lives, timers and the clock
        // from the save.
        start(1);
        assertTrue(diff(0).isFound());
        assertEquals(children, a.boardController.firstContainer.getChildCount());
        assertEquals(2, a.level.getLives());
        assertEquals(hint, a.hintController.getTimeLeft(), 50); // the new timer may tick at once
        assertEquals(lives, a.livesController.getTimeLeft(), 50);
        assertEquals(seconds, a.level.getElapsedSeconds());
        View board = a.differencesContainer;
        // Switching to landscape rebuilds the views, so the board is a new object afterwards.
        RuntimeEnvironment.setQualifiers("+land");
        ctl.configurationChange();
        TestSupport.waitFor(() -> a.state == PLAYING);
        assertNotSame(board, a.differencesContainer);
        assertEquals(2, a.level.getLives());
        // The rebuilt board still takes taps: a second find makes 2 solved.
        tap(diff(1), false);
        assertEquals(2, a.level.countSolved());
    }

    @Test
    public void boardFitsPictureAndClampsZoomAndPan() throws Exception {
        start(0);
        BackHandler b = a.boardController;
        // The picture fits the content area: one side fills it and the other is no larger.
        assertTrue(b.scaledWidth == b.contentWidth && b.scaledHeight <= b.contentHeight
                || b.scaledHeight == b.contentHeight && b.scaledWidth <= b.contentWidth);
        // The fitted size keeps the 720 × 580 picture's proportions.
        assertEquals(720f / 580, (float) b.scaledWidth / b.scaledHeight, 0.01);
        // Containers are scaled from picture pixels, so a 720 px wide picture fitted to 1440 px
        // gets scale 2.
        assertEquals(b.scaledWidth / 720f, b.firstContainer.getScaleX(), 0.001);
        // setZoom clamps a huge value to zoomCeiling; snapZoomIntoRange then animates it back to
        // maxZoom.
        b.setZoom(100);
        assertEquals(b.zoomCeiling, b.getZoom(), 0);
        b.snapZoomIntoRange(a);
        idle(600);
        assertEquals(b.maxZoom, b.getZoom(), 0);
        // A large drag right and down stops at translation 0, the pictures' top-left edge.
        drag(5000);
        assertEquals(0, b.firstContainer.getTranslationX(), 0);
        assertEquals(0, b.firstContainer.getTranslationY(), 0);
        drag(-5000);
        // Dragging the other way stops where the zoomed picture's far edge meets the content edge;
        // for example, content 1000 and scaled 1000 at zoom 3 gives −2000.
        assertEquals(b.contentWidth - b.scaledWidth * b.maxZoom, b.secondContainer.getTranslationX(), 1);
        assertEquals(b.contentHeight - b.scaledHeight * b.maxZoom, b.secondContainer.getTranslationY(), 1);
    }

    private void drag(float by) {
        // A press, a 200 ms wait, a single move and the release, then 1 s for any settling
        // animation.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        idle(200);
        touch(MotionEvent.ACTION_MOVE, 100 + by, 100 + by);
        touch(MotionEvent.ACTION_UP, 100 + by, 100 + by);
        idle(1000);
    }
}

