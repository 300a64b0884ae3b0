/*
 * Runs one level of a find-the-difference game. onCreate reads the level id and restored flags,
 * builds the helper controllers, picks one of two touch listeners and hands the level to
 * GameController.prepareLevel. Touches on the differences container feed the gesture detectors and
 * end in onBoardTap, which maps the point onto one of the two images and asks the LevelState for a
 * Difference there, then rewards a hit or charges a miss and checks whether the game has ended.
 * The state field gates the buttons and touch handlers, while togglePause, onPause, onResume and
 * the GameTimer ticks keep the lives, hint and elapsed times in step with it. Next, retry and back
 * can route through an interstitial ad before GameController.startLevel or LevelsActivity takes
 * over.
 */
package com.welnora.findthedifference;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welnora.findthedifference.viewCustom.DifferenceImageView;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import exceptions.DataAccessException;
import debug.DebugFlags;
import logging.ErrorLogger;
import model.Difference;
import util.AdConfigKeys;
import utils.DensityUtils;
import utils.DeviceInfo;
import utils.EffectHelper;

/**
 * Implements GameTimer.TickListener, so a running timer calls onTick with the elapsed delta.
 */
public class GameActivity extends MusicBoundActivity implements GameTimer.TickListener {
    /**
     * Read from the "lv_scroll" extra and handed back to LevelsActivity in returnToLevels. It
     * stays null only when the intent had no extras, because Bundle.getInt returns 0 for a missing
     * key.
     */
    Integer scrollPosition = null;
    Toast toast = null;
    ProgressBar progressBar;

    Integer levelId = null;
    /**
     * Only PLAYING lets the button handlers and touch listeners act. PAUSED is set and cleared by
     * togglePause, and END by onLevelResumed.
     */
    GameState state = GameState.NONE;
    FrameLayout loadingView;

    /**
     * Read by resumeLevel. onNextLevel and onRetry overwrite it with NEXT or RETRY before starting
     * a level.
     */
    StartReason startReason = StartReason.STARTING;

    ConstraintLayout boardLayout;
    InterstitialAd interstitialAd;
    RewardedAd rewardedAd;

    public enum GameState {NONE, LOADING, PLAYING, PAUSED, END}

    public enum StartReason {STARTING, RETRY, NEXT, RELOADING}


    /**
     * May be null. onLivesClick, putLevelExtras, returnToLevels, onTick, onWrongTap and
     * onSaveInstanceState check it before use.
     */
    LevelState level;

    /**
     * Always changed through setTouchMode, which copies the old value into previousTouchMode.
     */
    TouchMode touchMode = TouchMode.NONE;
    TouchMode previousTouchMode = TouchMode.NONE;
    /**
     * Wall-clock milliseconds set by markStartTime. returnToLevels subtracts it from the current
     * time to decide whether an unfinished level counts as abandoned.
     */
    public long startTime = 0;

    DifferenceImageView firstImageView;
    DifferenceImageView secondImageView;

    /**
     * Created lazily by startGameTimer, and only while the state is PLAYING.
     */
    GameTimer timer;
    LivesIndicator livesController;
    StarAnimator foundEffects;
    HintController hintController;
    PauseMenu pauseController;
    GameFinishController layoutController;
    /**
     * Maps taps onto the images and handles zoom, drag, fling and the found and miss visuals.
     * onConfigurationChanged replaces it with a new instance built from the re-inflated views.
     */
    BackHandler boardController;

    ConstraintLayout differencesContainer;
    // for zoom
    GestureDetector gestureDetector;
    /**
     * Fed every touch event by whichever touch listener is installed. Its callbacks go to
     * ScaleListener.
     */
    ScaleGestureDetector scaleDetector;
    /**
     * Assigned on the background thread started in onCreate, and nulled in onDestroy.
     */
    DisplayHelper progressStore;
    /**
     * Holds either a plain DragTouchListener or its ZoomTouchListener subclass.
     * ScaleListener.onScaleEnd sets its pendingDown flag whichever one is installed.
     */
    DragTouchListener touchHandler;
    /**
     * Divisor that turns the change in finger span into a zoom fraction in ScaleListener.onScale.
     */
    int zoomSpan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded so that onConfigurationChanged and onResume act only when the orientation
        // really differs from the one the layout was built for.
        orientation = getResources().getConfiguration().orientation;
        setContentView(com.welnora.findthedifference.R.layout.activity_game);
        // The click handlers and loadProgressStore reach the activity through this reference.
        // onDestroy clears it.
        selfRef = new WeakReference<>(this);
        Thread thread;

        // Fetches the DisplayHelper instance off the main thread. The result lands in
        // progressStore, while onCreate itself calls DisplayHelper.getInstance directly.
        thread = new Thread(this::loadProgressStore);
        thread.start();

        // findViews must run before setupButtons attaches listeners and before the controllers
        // below are given the button and image views.
        findViews();
        setupButtons();

        progressBar.setProgress(0);


        levelId = null;
        int endCode = 0;
        boolean paused = false;
        // A fresh start reads intent extras, and a recreation reads the saved bundle. Both use the
        // keys that onSaveInstanceState writes.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                levelId = null;
                paused = false;
                scrollPosition = null;
            } else {
                levelId = extras.getInt("LEVEL_SELECTED");
                paused = extras.getBoolean("paused");
                scrollPosition = extras.getInt("lv_scroll");
                endCode = extras.getInt("level_finished_state");
            }
        } else {
            levelId = savedInstanceState.getInt("LEVEL_SELECTED");
            paused = savedInstanceState.getBoolean("paused");
            scrollPosition = savedInstanceState.getInt("lv_scroll");
            endCode = savedInstanceState.getInt("level_finished_state");

        }
        // With no "level_finished_state" entry, endCode stays 0 and that code is what gets mapped
        // to a result.
        LevelState.GameResult result = LevelState.resultFromCode(endCode);
        // With no chosen level, the next level id is used. If that level's save is already
        // complete, the fallback id replaces it, and a negative fallback goes back to the next
        // level id.
        if (levelId == null) {
            levelId = DisplayHelper.getInstance(getApplicationContext()).getNextLevelId(getApplicationContext());

            try {
                if (DisplayHelper.getInstance(getApplicationContext()).loadSave(levelId, getApplicationContext()).isComplete()) {
                    levelId = DisplayHelper.getInstance(getApplicationContext()).getFallbackLevelId(getApplicationContext());
                    if (levelId < 0) {
                        levelId = DisplayHelper.getInstance(getApplicationContext()).getNextLevelId(getApplicationContext());
                    }
                }

            } catch (DataAccessException e) {
                Log.e("restoreLevelData", "cant load data exception after could not get i data");
                ErrorLogger.log(e);
                ErrorsController.showRestoringLevelError(selfRef.get());

            }

        }
        // Single-thread executor. onDestroy shuts it down and drops it.
        this.executor = Executors.newSingleThreadExecutor();

        // The controllers are built after findViews because they are handed the buttons, the lives
        // icon and the image views.
        hintController = new HintController(hintButton);
        livesController = new LivesIndicator(this, livesCounter);
        foundEffects = new StarAnimator();

        pauseController = new PauseMenu(this);

        layoutController = new GameFinishController(this);
        boardController = new BackHandler(this, firstImageView, secondImageView, differencesContainer);
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        // Low-end devices, or the remote altTouchEnabled flag, get ZoomTouchListener with
        // FlingListener, where taps are detected by the listener on ACTION_UP. Otherwise
        // DragTouchListener is paired with GestureListener, which delivers taps through
        // onSingleTapUp.
        if (DeviceInfo.lowEnd || FirebaseRemoteConfig.getInstance().getBoolean(AdConfigKeys.altTouchEnabled)) {
            gestureDetector = new GestureDetector(this, new FlingListener());
            touchHandler = new ZoomTouchListener();
            DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
            try {
                // The slop is 1.5 times the system scaled slop. For example, a system slop of 24
                // px gives 36 px.
                touchHandler.touchSlop = (int)(ViewConfiguration.get(getApplicationContext()).getScaledTouchSlop() * 1.5f);
            } catch (Exception ex) {
                Log.e("ScreenController: ", "error getting threshold");
                ErrorLogger.log(ex);
                // Fallback slop of 12 units scaled by xdpi over the default density of 160. For
                // example, an xdpi of 320 gives round(2 × 12) = 24 px.
                touchHandler.touchSlop = Math.round((metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT) * 12.0f);
            }

        } else {
            gestureDetector = new GestureDetector(this, new GestureListener());
            touchHandler = new DragTouchListener();
        }
        differencesContainer.setOnTouchListener(touchHandler);
        // The board stays invisible here while GameController.prepareLevel sets up the level.
        differencesContainer.setVisibility(View.INVISIBLE);
        // Always prepares with STARTING, together with the result restored from endCode.
        GameController.prepareLevel(this, StartReason.STARTING, result);
        loadAds();

        // Reapplies a restored pause. togglePause opens the menu and stops the timer when the new
        // PauseMenu reports it is not paused.
        if (paused && pauseController != null) {
            togglePause();
        }
    }

    /**
     * Each handler checks isPlaying before doing anything. The back button and its separator are
     * hidden when the remote backButtonEnabled flag is false.
     */
    private void setupButtons() {
        backButton.setOnClickListener(this::onBackButtonClick);
        if (!FirebaseRemoteConfig.getInstance().getBoolean(AdConfigKeys.backButtonEnabled)) {
            backButton.setVisibility(View.GONE);
            findViewById(com.welnora.findthedifference.R.id.game_bar_separator_back).setVisibility(View.GONE);
        }
        hintButton.setOnClickListener(this::onHintClick);
        differencesCounter.setOnClickListener(this::onDifferenceCounterClick);
        livesCounter.setOnClickListener(this::onLivesClick);
        pauseButton.setOnClickListener(this::onPauseClick);
        zoomButton.setOnClickListener(this::onZoomClick);
    }

    /**
     * False once onDestroy has set closing, even if the state is still PLAYING.
     */
    private boolean isPlaying() {
        return state == GameState.PLAYING && !isClosing();
    }

    /**
     * Also rerun by onConfigurationChanged after setContentView, so every field here then points
     * at the newly inflated views.
     */
    private void findViews() {
        firstImageView = findViewById(R.id.game_diff_imageview_first);
        secondImageView = findViewById(com.welnora.findthedifference.R.id.game_diff_imageView_second);
        backButton = findViewById(R.id.game_button_back);
        hintButton = findViewById(R.id.game_button_hint);
        pauseButton = findViewById(com.welnora.findthedifference.R.id.game_button_pause);
        zoomButton = findViewById(com.welnora.findthedifference.R.id.game_button_zoom);
        differencesCounter = findViewById(com.welnora.findthedifference.R.id.game_image_differences_counter);
        livesCounter = findViewById(com.welnora.findthedifference.R.id.game_image_lives_counter);
        zoomText = findViewById(com.welnora.findthedifference.R.id.game_zoom_text);

        loadingView = findViewById(com.welnora.findthedifference.R.id.game_loading);
        progressBar = findViewById(R.id.game_progressBar);
        differencesContainer = findViewById(R.id.game_container_differences);
        boardLayout = findViewById(com.welnora.findthedifference.R.id.game_board);
        rootLayout = findViewById(R.id.activity_game);
    }

    /**
     * Runs on the thread started in onCreate. It returns early when the weak reference has been
     * cleared or the activity is gone.
     */
    private void loadProgressStore() {
        if(selfRef == null) {
            return;
        }
        GameActivity activity = selfRef.get();
        if(activity == null) {
            return;
        }
        activity.progressStore = DisplayHelper.getInstance(getApplicationContext());
    }

    private void onBackButtonClick(View view) {
        GameActivity activity = selfRef.get();
        if(activity.isPlaying()) {
            activity.onBackPressed();
        }
    }

    /**
     * useHint returns false when no hint can be used. The toast then fills the format string with
     * the seconds left from hintController.
     */
    private void onHintClick(View view) {
        GameActivity activity = selfRef.get();
        if(activity.isPlaying()) {
            if (!activity.hintController.useHint(activity, activity.boardController, level)) {
                BackHandler.showInfoToast(activity, String.format(activity.getResources().getString(R.string.game_hints_not_available), activity.hintController.getSecondsLeft()));
            }
        }
    }

    /**
     * Fills the format string with countSolved followed by getItemCount.
     */
    private void onDifferenceCounterClick(View view) {
        GameActivity activity = selfRef.get();
        if (activity.isPlaying()) {
            BackHandler.showInfoToast(activity, String.format(activity.getResources().getString(R.string.game_diffs_toast_message), activity.level.countSolved(), activity.level.getItemCount()));
        }
    }

    /**
     * While DebugFlags is on, tapping the lives icon turns debug off. It hides the two tagged
     * debug views, repaints the board containers black and toasts the change. Otherwise it shows
     * current lives against initial lives when a level exists.
     */
    private void onLivesClick(View view) {
        GameActivity activity = selfRef.get();
        if (activity.isPlaying()) {

            if (DebugFlags.enabled) {
                DebugFlags.enabled = false;
                AppCompatTextView debugView = activity.rootLayout.findViewWithTag("DEBUG_VIEW_SCREEN");
                AppCompatTextView debugStart = activity.rootLayout.findViewWithTag("DEBUG_VIEW_START");
                if (debugView != null) {
                    debugView.setVisibility(View.GONE);
                }
                if (debugStart != null) {
                    debugStart.setVisibility(View.GONE);
                }
                activity.rootLayout.setBackgroundColor(Color.BLACK);
                activity.findViewById(R.id.game_board).setBackgroundColor(Color.BLACK);
                activity.findViewById(R.id.game_diff_frame_first).setBackgroundColor(Color.BLACK);
                activity.findViewById(R.id.game_diff_frame_second).setBackgroundColor(Color.BLACK);
                activity.findViewById(R.id.game_diff_container_first).setBackgroundColor(Color.BLACK);
                activity.findViewById(R.id.game_diff_container_second).setBackgroundColor(Color.BLACK);

                DensityUtils.showToast(activity, "DEBUG OFF");
            } else {
                if (activity.level != null) {
                    BackHandler.showInfoToast(activity, String.format(activity.getResources().getString(R.string.game_lives_toast_message), activity.level.getLives(), activity.level.getInitialLives()));
                }
            }
        }
    }

    private void onPauseClick(View view) {
        GameActivity activity = selfRef.get();
        if (activity.isPlaying()) {
            activity.togglePause();
        }
    }

    private void onZoomClick(View view) {
        GameActivity activity = selfRef.get();
        if (activity.isPlaying()) {
            activity.boardController.onDoubleTap(activity);
        }
    }

    /**
     * Writes four keys describing the level. Nothing is written when level is null.
     * openLevelsWithResult and returnToLevels both use it.
     */
    public void putLevelExtras(Intent intent) {
        if (level != null) {
            intent.putExtra("game_level_id", level.getLevelId());
            intent.putExtra("game_dif_found", level.countSolved());
            intent.putExtra("game_dif_total", level.getItemCount());
            intent.putExtra("game_rank", level.getWinBonus());
        }
    }


    int orientation;
    AppCompatButton backButton;

    public void markStartTime() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Loading resets the bar to 0 and shows it with the overlay. Done sets the bar to 100 and
     * hides both. The null checks cover views that onDestroy has dropped.
     */
    void setLoading(boolean loading) {
            if(loading) {
                if(progressBar !=null) {
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.VISIBLE);
                }
                if(loadingView != null){
                    loadingView.setVisibility(View.VISIBLE);
                }
            } else {
                if(progressBar !=null) {
                    progressBar.setProgress(100);
                    progressBar.setVisibility(View.GONE);
                }
                if(loadingView != null){
                    loadingView.setVisibility(View.GONE);
                }
            }

    }

    public void setTouchMode(TouchMode mode) {
        previousTouchMode = touchMode;
        touchMode = mode;
    }

    /**
     * Does nothing unless the state is PLAYING. The first call only constructs a GameTimer for
     * this listener. Later calls start it only when the static running flag is off, so repeated
     * calls do not restart it.
     */
    void startGameTimer() {
        if (state != GameState.PLAYING) {
            return;
        }
        if (timer == null) {
            timer = new GameTimer(this);
        } else {
            if (!GameTimer.isRunning()) {
                timer.start();
            }
        }
    }

    /**
     * With no instance yet, it only clears the static running flag, so a later startGameTimer call
     * will start the timer.
     */
    void stopGameTimer() {
        if (timer != null) {
            timer.stop();
        } else {
            GameTimer.setRunning(false);
        }
    }

    /**
     * Called by GameController.resumeGame once the level is shown and the timer runs. A level whose
     * result is already on screen stays ended, and one restored while paused stays paused.
     */
    void onLevelResumed() {
        // A result already on screen is checked first, so an ended level is marked END rather than
        // PAUSED.
        if (layoutController != null && layoutController.isResultShown()) {
            state = GameState.END;
            stopGameTimer();
        } else if (pauseController != null && pauseController.isPaused()) {
            state = GameState.PAUSED;
            stopGameTimer();
        }
    }

    enum LoadStatus {
        LOADING,
        FAILED,
        LOADED,
        DISPLAYED
    }

    LoadStatus loadStatus;




    ExecutorService executor;
    /**
     * Held weakly so the background thread and the click handlers do not keep the activity itself
     * alive through this field.
     */
    WeakReference<GameActivity> selfRef;


    /**
     * The event coordinates are relative to differencesContainer, since the touch listener is
     * attached there. It always returns true so the touch counts as consumed.
     */
    public boolean onBoardTap(MotionEvent event) {
        int screenX = (int) event.getX();
        int screenY = (int) event.getY();

        int[] origin = {0, 0};
        // Looked up again if it was dropped. With no container the tap is swallowed.
        if (differencesContainer == null) {
            differencesContainer = findViewById(com.welnora.findthedifference.R.id.game_container_differences);
        }
        if (differencesContainer == null) {
            return true;
        }

        differencesContainer.getLocationOnScreen(origin);


        // With the double-tap setting on, a tap counts only once a second tap close by confirms
        // it; until then the touch is swallowed.
        if (boardController.tapState.needsMapping(this)) {
            Point mappedPoint = boardController.mapTouchPoint(this, differencesContainer, screenX, screenY);
            if (mappedPoint == null) {
                return true;
            }
            screenX = mappedPoint.x;
            screenY = mappedPoint.y;
        }
        // Picks which of the two images contains the point. A null result means the tap fell
        // outside both, and it is ignored without any game-end check.
        DifferenceImageView clickedView = boardController.findImageAt(screenX, screenY, differencesContainer);
        if (clickedView != null) {
            // Converts container coordinates into the tapped image's own coordinates, which
            // level.findItemAt tests against the difference areas.
            Point clickPoint = boardController.convertPoint(differencesContainer, clickedView, new Point(screenX, screenY));
            Difference clickedItem = level.findItemAt(clickPoint.x, clickPoint.y);
            if (clickedItem != null) {
                onDifferenceTapped(clickedItem, screenX, screenY);
            } else {
                // In debug mode a miss only shows the tap effect and costs no life.
                if (!DebugFlags.enabled) {

                    onWrongTap(screenX, screenY);

                } else {
                    EffectHelper.showTapEffect(GameActivity.this, differencesContainer, screenX, screenY);

                }
            }
            // Runs after every hit or miss inside an image, so the last find or the last life lost
            // can end the level.
            GameController.checkGameEnd(this);
        }
        return true;
    }

    /**
     * Shows a generic error, then leaves for the levels screen unless the activity is already
     * finishing.
     */
    public void leaveGame() {
        ErrorsController.showGenericError(getApplicationContext());
        if (!isFinishing()) {
            returnToLevels();
        }
    }

    /**
     * Starts loading an interstitial before restarting with whatever startReason was stored.
     */
    public void resumeLevel() {
        InterstitialAdHelper.startLoading(this);
        GameController.startLevel(this, this.startReason);
    }

    /**
     * Releases the board and hides the loading views before GameController starts the level again.
     */
    public void restartLevel(StartReason reason) {
        boardController.release(this);
        setLoading(false);
        GameController.startLevel(this,reason);
    }

    /**
     * Sets the result intent and also starts LevelsActivity explicitly with the same extras.
     */
    public void openLevelsWithResult() {
        Intent intent = new Intent(this, LevelsActivity.class);
        intent.putExtra("lv_rank_msg", 3);
        putLevelExtras(intent);
        setResult(Activity.RESULT_OK, intent);
        this.finish();
        startActivity(intent);
    }

    /**
     * An unfinished level (result NONE) counts as abandoned only after more than 7500 ms. For
     * example, leaving 5 s after markStartTime records nothing, and leaving after 10 s calls
     * onLevelAbandoned. The intent always carries game_lose=true. super.onBackPressed skips this
     * class's override, so it cannot loop back through the interstitial check.
     */
    public void returnToLevels() {
        Intent intent = new Intent(this, LevelsActivity.class);
        if (scrollPosition != null) {
            intent.putExtra("lv_scroll", scrollPosition);
        }
        if (level != null) {

            putLevelExtras(intent);
            if (level.getResult() == LevelState.GameResult.NONE) {
                long timeSpent = System.currentTimeMillis() - startTime;
                if (timeSpent > 7500) {
                    DisplayHelper.getInstance(getApplicationContext())
                            .onLevelAbandoned(getApplicationContext());
                }
            }
        }
        intent.putExtra("game_lose", true);
        setResult(Activity.RESULT_OK, intent);
        this.finish();
        startActivity(intent);
        super.onBackPressed();
    }


    /**
     * Forwards each delta to the lives countdown, the hint countdown and the level's elapsed time.
     * Each target is null-checked because onDestroy drops them.
     */
    @Override
    public void onTick(float delta) {
        if (livesController != null) {
            livesController.tick(delta);
        }
        if (hintController != null) {
            hintController.reduceTime(delta);
        }
        if(level != null) {
            level.addElapsed(delta);
        }
    }

    /**
     * A new find plays the found sound, vibrates briefly, marks the difference found, flies a star
     * toward the counter and reveals it. Tapping one already found replays the sound with a medium
     * vibration and animates it again.
     */
    void onDifferenceTapped(Difference clickedItem, int screenX, int screenY) {
        if (!clickedItem.isFound()) {
            AudioController.getInstance().playFound(getApplicationContext());
            VibrationHelper.vibrateShort(getApplicationContext());
            clickedItem.setFound(true);
            // The lives controller is told only once some lives have been lost.
            if (level.getInitialLives() != level.getLives()) {
                livesController.timeUp();
            }
            foundEffects.animateStar(screenX, screenY, this, boardLayout, differencesCounter);
            boardController.showFoundDifference(clickedItem);

        } else {
            AudioController.getInstance().playFound(getApplicationContext());
            VibrationHelper.vibrateMedium(getApplicationContext());
            boardController.animateFoundDifference(this, clickedItem);
        }
    }

    boolean isClosing() {
        return closing;
    }

    /**
     * When the remote interstitialOnBack flag is set, InterstitialAdHelper takes over the exit.
     * Otherwise returnToLevels finishes at once.
     */
    @Override
    public void onBackPressed() {
        // While paused, back only closes the pause menu. Leaving goes through returnToLevels,
        // which finishes the activity.
        if (state == GameState.PAUSED) {
            togglePause();
            return;
        }
        if (DebugFlags.enabled) {
            Log.d("SARAZA", "onBackPressed: ALLOW?: " + FirebaseRemoteConfig.getInstance().getBoolean(AdConfigKeys.interstitialOnBack));
        }
        if (FirebaseRemoteConfig.getInstance().getBoolean(AdConfigKeys.interstitialOnBack)) {
            InterstitialAdHelper.showInterstitialBack(this);
        } else {
            returnToLevels();
        }
    }

    /**
     * Paired with DragTouchListener, which moves the board, while this listener turns single taps
     * into board taps and flings into board flings.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // Taps after finishing or destruction are swallowed without touching the board.
            if (isFinishing() || isClosing()) {
                return true;
            }
            return onBoardTap(event);
        }

        /**
         * Where the second finger of a quick pair went down, used to tell whether it was lifted in
         * place.
         */
        private float secondDownX, secondDownY;

        /**
         * The second tap of a quick pair comes here instead of to onSingleTapUp. With the
         * double-tap setting on, lifted where it went down, it is the tap that confirms the first.
         */
        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                secondDownX = event.getX();
                secondDownY = event.getY();
            }
            // The confirming tap counts only on ACTION_UP within the system touch slop of its own
            // down point. For example, down at (100,100) and up at (103,104) is 5 px apart and
            // passes a 24 px slop. Any other event returns false.
            return event.getActionMasked() == MotionEvent.ACTION_UP && boardController.tapState.needsMapping(GameActivity.this)
                    && Math.hypot(event.getX() - secondDownX, event.getY() - secondDownY) <= ViewConfiguration.get(GameActivity.this).getScaledTouchSlop()
                    && onSingleTapUp(event);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Hands the fling velocity to the board, then returns the default result.
            boardController.startFling(GameActivity.this, velocityX, velocityY);
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    /**
     * Paired with ZoomTouchListener, which detects taps and drags itself, so only flings are
     * handled here.
     */
    private class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boardController.startFling(GameActivity.this, velocityX, velocityY);
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    /**
     * Zoom follows baseZoom + zoomRange × fraction, with the fraction clamped to [-1, 1]. For
     * example, with baseZoom 1, zoomRange 3 and a span change of half of zoomSpan, the fraction is
     * 0.5 and the target is 2.5. onScaleEnd then asks the board to snap back into range.
     */
    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private Float startSpan = 1.0f;
        private Float baseZoom = 1.0f;
        private Float zoomRange = 3.0f;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // The span change is measured from the span captured at onScaleBegin, not from the
            // previous step, so the zoom does not compound.
            float zoomInc = (detector.getCurrentSpan() - startSpan) / zoomSpan;

            zoomInc = Math.max(-1, Math.min(1, zoomInc));

            float targetZoom = baseZoom + (zoomRange * zoomInc);
            if (boardController != null) {
                boardController.setZoom(targetZoom);
            }
            return super.onScale(detector);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Captures the starting span, the current zoom and the board's zoomCeiling, and
            // focuses the board on the pinch centre.
            setTouchMode(TouchMode.ZOOM);
            startSpan = detector.getCurrentSpan();

            if (boardController != null) {
                baseZoom = boardController.getZoom();
                zoomRange = boardController.zoomCeiling;
                boardController.focusAt(detector.getFocusX(), detector.getFocusY());
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

            // Cleared here and set again by the next onScaleBegin, which the detector calls before
            // any onScale.
            startSpan = null;
            baseZoom = null;
            // prevent drag after zoom
            touchHandler.pendingDown = true;

            setTouchMode(TouchMode.NONE);

            boardController.snapZoomIntoRange(GameActivity.this);
            super.onScaleEnd(detector);
        }
    }

    public AppCompatTextView zoomText;
    AppCompatButton hintButton;
    AppCompatButton pauseButton;
    AppCompatButton zoomButton;
    AppCompatImageView livesCounter;
    AppCompatImageView differencesCounter;
    FrameLayout rootLayout;
    /**
     * Acts only on a real orientation change while not closing. It re-inflates the layout, drops
     * listeners from the old views, rebinds the controllers to the new ones, builds a new
     * BackHandler, and prepares the level again with RELOADING, reopening the pause menu if it was
     * open.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        if(orientation == getResources().getConfiguration().orientation) {
           return;
        }
        orientation = getResources().getConfiguration().orientation;
        if (isClosing()) {
            return;
        }
        // release and re-inflate the whole fucking layout!
        setContentView(R.layout.activity_game);

        // Listeners are removed from the old views before findViews overwrites these references.
        if (hintButton != null) {
            hintButton.setOnClickListener(null);
            hintButton = null;
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(null);
            pauseButton = null;
        }
        if (zoomButton != null) {
            zoomButton.setOnClickListener(null);
            zoomButton = null;
        }
        if (differencesCounter != null) {
            differencesCounter.setOnClickListener(null);
            differencesCounter = null;
        }
        if (livesCounter != null) {
            livesCounter.setOnClickListener(null);
            livesCounter = null;
        }

        findViews();
        setupButtons();
        hintController.attachButton(hintButton);
        livesController.setImageView(livesCounter);
        foundEffects.reset(GameActivity.this, level, differencesCounter);
        pauseController.reattach(GameActivity.this);
        layoutController.bindActivity(GameActivity.this);
        boardController.cleanUp();
        // The old BackHandler is cleaned up first, and the new one is built from the freshly found
        // image views and container.
        boardController = new BackHandler( GameActivity.this, firstImageView, secondImageView, differencesContainer);

        // The same touchHandler instance is reattached, so its slop and pointer state carry over.
        differencesContainer.setOnTouchListener(touchHandler);

        loadingView = findViewById(com.welnora.findthedifference.R.id.game_loading);
        progressBar = findViewById(R.id.game_progressBar);
        progressBar.setProgress(0);
        // Uses the live level's current result rather than the one read in onCreate.
        LevelState.GameResult result = level.getResult();
        GameController.prepareLevel(GameActivity.this, StartReason.RELOADING, result);
        if (pauseController.isPaused()) {
            pauseController.show(GameActivity.this);
        }
    }

    /**
     * Set only by onDestroy. Once true, isPlaying is false and onConfigurationChanged returns
     * early.
     */
    private boolean closing = false;
    /**
     * Stops the timer, shuts down the executor, cleans up each controller and nulls it, removes
     * listeners from the views, unbinds the layout's drawables and clears Glide's memory cache.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        gestureDetector = null;
        scaleDetector = null;
        closing = true;
        progressStore = null;
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        toast = null;
        if (interstitialAd != null) {
            interstitialAd = null;
        }
        if (rewardedAd != null) {
            rewardedAd = null;
        }
        selfRef.clear();
        selfRef = null;
        if (livesController != null) {
            livesController.cleanUp(this);
            hintButton = null;
        }
        if (timer != null) {
            timer.release();
            timer = null;
        }
        if (hintController != null) {
            hintController.cleanUp(this);
            hintController = null;
        }

        if (foundEffects != null) {
            foundEffects.cleanUp(this);
            foundEffects = null;
        }
        if (pauseController != null) {
            pauseController.release();
            pauseController = null;
        }
        if (layoutController != null) {
            layoutController.cleanUp(this);
            layoutController = null;
        }
        if (boardController != null) {
            boardController.cleanUp();
            boardController = null;
        }
        if (zoomText != null) {
            zoomText = null;
        }

        if (rootLayout != null) {
            rootLayout = null;
        }
        if (backButton != null) {
            backButton.setOnClickListener(null);
            backButton = null;
        }
        if (hintButton != null) {
            hintButton.setOnClickListener(null);
            hintButton = null;
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(null);
            pauseButton = null;
        }
        if (zoomButton != null) {
            zoomButton.setOnClickListener(null);
            zoomButton = null;
        }
        if (differencesCounter != null) {
            differencesCounter.setOnClickListener(null);
            differencesCounter = null;
        }
        if (livesCounter != null) {
            livesCounter.setOnClickListener(null);
            livesCounter = null;
        }
        if (differencesContainer != null) {
            differencesContainer.setOnTouchListener(null);
            differencesContainer = null;
        }
        if (boardLayout != null) {
            boardLayout = null;
        }
        if (firstImageView != null) {
            firstImageView = null;
        }
        if (secondImageView != null) {
            secondImageView = null;
        }
        if (loadingView != null) {
            loadingView = null;
        }
        if (progressBar != null) {
            progressBar = null;
        }
        try {
            DensityUtils.unbindDrawables(findViewById(R.id.activity_game));
        } catch (Exception e) {

            e.printStackTrace();
            Log.e("onDestroy: ", "error unbinding game drawables");
        }
        Glide.get(getApplicationContext()).clearMemory();
        System.gc();
    }


    /**
     * Stops the timer, copies the hint and lives countdowns into the level and saves it. If level
     * or either controller is null, the NullPointerException is logged and nothing is saved.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopGameTimer();
        try {
            level.setHintTimeLeft(hintController.getTimeLeft());
            level.setLivesTimeLeft(livesController.getTimeLeft());
            GameController.saveLevel(getApplicationContext(), level);
        } catch (NullPointerException e) {
            ErrorLogger.log(e);
            Log.e("on pause", "onPause: Error saving");
        }

    }

    /**
     * The timer restarts only if the state is PLAYING. A rotation that happened while the activity
     * was not in front is applied by calling onConfigurationChanged directly.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startGameTimer();
        if (orientation != getResources().getConfiguration().orientation) {
            onConfigurationChanged(getResources().getConfiguration());
        }

    }

    /**
     * Uses the same keys onCreate reads back. paused is true only when the state is PAUSED at the
     * moment of saving.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("LEVEL_SELECTED", levelId);
        savedInstanceState.putBoolean("paused", state == GameState.PAUSED);
        if (scrollPosition != null) {
            savedInstanceState.putInt("lv_scroll", scrollPosition);
        }
        if (level != null) {
            savedInstanceState.putInt("level_finished_state", level.getResultCode());
        }
    }

    public void loadAds() {
        InterstitialAdHelper.startLoading(this);
    }

    /**
     * A miss costs a life, records a mistake and refreshes the lives icon. Each part is skipped
     * when its object is null.
     */
    void onWrongTap(int screenX, int screenY) {
        if(boardController != null) {
            boardController.showMissSticker(this, screenX, screenY);
        }
        if (level != null) {
            level.loseLife();
            level.recordMistake();
            AudioController.getInstance().playMiss(getApplicationContext());
        }
        if (livesController != null) {
            livesController.updateLivesIcon();
        }

    }

   /**
    * Detects taps itself. A touch stays a tap while its tracked pointer remains within touchSlop
    * of the down point and only one pointer is down. A drag starts only after 100 ms once the
    * touch is no longer a tap and no pinch is running.
    */
   private class ZoomTouchListener extends DragTouchListener {
       private int tapStartX = 0;
       private int tapStartY = 0;
       private float prevX = 0;
       private float prevY = 0;
       private int trackedPointerId;
       private long downTime;
       final private int holdDuration = 1000;
       private boolean tapCandidate = false;


       @Override
       public boolean onTouch(View view, MotionEvent event) {
           // During an animated zoom, or outside PLAYING, events are swallowed and pendingDown is
           // set so the next MOVE starts fresh tracking.
           if ((touchMode == TouchMode.ANIMATE_ZOOM || state != GameState.PLAYING)) {
               pendingDown = true;
               return true;
           }
           int action = event.getAction();
           // Both detectors see every event before the switch, so pinches and flings are
           // recognised alongside the tap and drag logic.
           scaleDetector.onTouchEvent(event);
           gestureDetector.onTouchEvent(event);
           int actionCode = action & MotionEvent.ACTION_MASK;
           switch (actionCode) {
               case MotionEvent.ACTION_DOWN:
                   pendingDown = false;
                   float downX = event.getX();
                   float downY = event.getY();
                   tapStartX = (int) downX;
                   tapStartY = (int) downY;
                   prevX = downX;
                   prevY = downY;
                   trackedPointerId = event.getPointerId(0);
                   downTime = SystemClock.elapsedRealtime();
                   tapCandidate = true;
                   setTouchMode(TouchMode.NONE);
                   break;
               case MotionEvent.ACTION_POINTER_DOWN:
                   if (event.getPointerCount() == 2) {
                       setTouchMode(TouchMode.ZOOM);
                   }
                   break;
               case MotionEvent.ACTION_CANCEL:
                   trackedPointerId = MotionEvent.INVALID_POINTER_ID;
                   // fall through
               case MotionEvent.ACTION_POINTER_UP:
                   // When the lifted pointer is the tracked one, tracking moves to the other
                   // finger, and its position becomes the previous point so the drag does not
                   // jump. For example, if index 0 lifts while two are down, the pointer at index
                   // 1 is tracked next.
                   int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                   int pointerId = event.getPointerId(pointerIndex);
                   if (pointerId == trackedPointerId) {
                       pointerIndex = pointerIndex == 0 ? 1 : 0;
                       if (pointerIndex == 1 && event.getPointerCount() >= 2) {
                           prevX = event.getX(pointerIndex);
                           prevY = event.getY(pointerIndex);
                           pointerId = event.getPointerId(pointerIndex);
                       } else {
                           prevX = event.getX(0);
                           prevY = event.getY(0);
                           pointerId = event.getPointerId(0);
                       }
                       trackedPointerId = pointerId;
                   }
                   break;
               case MotionEvent.ACTION_UP:
                   if (event.getPointerId(0) == trackedPointerId) {
                       if (tapCandidate && event.getPointerCount() == 1) {
                           // Counts as a tap unless the touch was dragging at a zoom other than
                           // exactly 1.
                           if (touchMode != TouchMode.DRAG || boardController.getZoom() == 1) {
                               setTouchMode(TouchMode.TOUCH);
                               onBoardTap(event);
                           }
                       }
                   } else {
                       setTouchMode(TouchMode.NONE);
                   }
                   trackedPointerId = MotionEvent.INVALID_POINTER_ID;
                   break;
               case MotionEvent.ACTION_MOVE:
                   // First move after a pinch or a swallowed event acts as a fresh down.
                   if (pendingDown) {
                       downX = event.getX();
                       downY = event.getY();
                       tapStartX = (int) downX;
                       tapStartY = (int) downY;
                       prevX = downX;
                       prevY = downY;
                       trackedPointerId = event.getPointerId(0);
                       downTime = SystemClock.elapsedRealtime();
                       tapCandidate = true;
                       pendingDown = false;
                   }
                   float currentX;
                   float currentY;
                   try {
                       // findPointerIndex returns -1 when the tracked pointer is gone, and getX
                       // then throws. The catch falls back to the primary pointer, or gives up if
                       // no pointer is left.
                       pointerIndex = event.findPointerIndex(trackedPointerId);
                       currentX = event.getX(pointerIndex);
                       currentY = event.getY(pointerIndex);
                   } catch (IllegalArgumentException e) {
                       ErrorLogger.log(e);
                       Log.e("handleTouch: ", "illegal argument exception");
                       if (event.getPointerCount() < 1) {
                           return true;
                       }
                       currentX = event.getX();
                       currentY = event.getY();
                   }
                   // The tap is lost when the primary pointer changes, when it moves beyond
                   // touchSlop on either axis, or when DensityUtils.distance of the two offsets
                   // exceeds it. With a 36 px slop, a 40 px horizontal move is enough.
                   if (event.getPointerId(0) != trackedPointerId || Math.abs(tapStartX - event.getX()) > super.touchSlop
                           || Math.abs(tapStartY - event.getY()) > super.touchSlop
                           || DensityUtils.distance(Math.abs(tapStartX - event.getX()), Math.abs(tapStartY - event.getY())) > super.touchSlop) {
                       tapCandidate = false;
                   }
                   // The 100 ms wait keeps quick taps from nudging the board before they are
                   // recognised.
                   if (event.getEventTime() - event.getDownTime() > 100 && !scaleDetector.isInProgress() && !tapCandidate) {
                       float distanceX = currentX - prevX;
                       float distanceY = currentY - prevY;
                       boardController.onDrag(GameActivity.this, distanceX , distanceY);
                       setTouchMode(TouchMode.DRAG);
                   }
                   prevX = currentX;
                   prevY = currentY;
                   break;
           }
           if (event.getPointerCount() == 2) {
               // dont tap when zooming
               tapCandidate = false;
           }
           return true;

       }
   }

   /**
    * Moves the board by the pointer's delta on every MOVE while the touch mode is NONE, DRAG or
    * FLING. Taps are left to GestureListener. The default slop of 25 matters only for
    * ZoomTouchListener, whose slop onCreate replaces.
    */
   private class DragTouchListener implements View.OnTouchListener {
       private int activePointerId;
       private int touchSlop = 25;
       private int downX = 0;
       private int downY = 0;
       private float lastX = 0;
       private float lastY = 0;
       // set when a zoom gesture ends; the next move restarts tracking
       boolean pendingDown = false;
       private boolean tapCandidate = false;
       @Override
       public boolean onTouch(View view, MotionEvent event) {
           view.performClick();
           if (state != GameState.PLAYING) {
               return true;
           }
           int action = event.getAction();
           scaleDetector.onTouchEvent(event);
           gestureDetector.onTouchEvent(event);
           // In TOUCH, ZOOM or ANIMATE_ZOOM the pointer bookkeeping is skipped, while the
           // detectors above still receive the event.
           if (touchMode == TouchMode.NONE || touchMode == TouchMode.DRAG || touchMode == TouchMode.FLING) {
               int actionCode = action & MotionEvent.ACTION_MASK;
               switch (actionCode) {
                   case MotionEvent.ACTION_DOWN:
                       pendingDown = false;
                       float downX = event.getX();
                       float downY = event.getY();
                       this.downX = (int) downX;
                       this.downY = (int) downY;
                       lastX = downX;
                       lastY = downY;
                       activePointerId = event.getPointerId(0);
                       tapCandidate = true;
                       setTouchMode(TouchMode.NONE);
                       break;
                   case MotionEvent.ACTION_POINTER_DOWN:
                       if (event.getPointerCount() == 2) {
                           setTouchMode(TouchMode.ZOOM);
                       }
                       break;
                   case MotionEvent.ACTION_CANCEL:
                       activePointerId = MotionEvent.INVALID_POINTER_ID;
                       // fall through
                   case MotionEvent.ACTION_POINTER_UP:
                       // Same hand-over as in ZoomTouchListener. When the tracked finger lifts,
                       // the remaining one becomes tracked at its current position.
                       int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                       int pointerId = event.getPointerId(pointerIndex);
                       if (pointerId == activePointerId) {
                           pointerIndex = pointerIndex == 0 ? 1 : 0;
                           if (pointerIndex == 1 && event.getPointerCount() >= 2) {
                               lastX = event.getX(pointerIndex);
                               lastY = event.getY(pointerIndex);
                               pointerId = event.getPointerId(pointerIndex);
                           } else {
                               lastX = event.getX(0);
                               lastY = event.getY(0);
                               pointerId = event.getPointerId(0);
                           }
                           activePointerId = pointerId;
                       }
                       break;
                   case MotionEvent.ACTION_UP:
                       if (event.getPointerId(0) == activePointerId) {
                           setTouchMode(TouchMode.NONE);
                       }
                       activePointerId = MotionEvent.INVALID_POINTER_ID;
                       break;
                   case MotionEvent.ACTION_MOVE:
                       if (pendingDown) {
                           downX = event.getX();
                           downY = event.getY();
                           this.downX = (int) downX;
                           this.downY = (int) downY;
                           lastX = downX;
                           lastY = downY;
                           activePointerId = event.getPointerId(0);
                           tapCandidate = true;
                           pendingDown = false;
                       }
                       float currentX;
                       float currentY;
                       try {
                           pointerIndex = event.findPointerIndex(activePointerId);
                           currentX = event.getX(pointerIndex);
                           currentY = event.getY(pointerIndex);
                       } catch (IllegalArgumentException e) {
                           ErrorLogger.log(e);

                           Log.e("handleTouch: ", "illegal argument exception");
                           if (event.getPointerCount() < 1) {
                               return true;
                           }
                           currentX = event.getX();
                           currentY = event.getY();
                       }
                       float distanceX = currentX - lastX;
                       float distanceY = currentY - lastY;
                       // Every move drags the board by the change since the last event, with no
                       // slop or delay.
                       boardController.onDrag(GameActivity.this,distanceX, distanceY);
                       setTouchMode(TouchMode.DRAG);
                       lastX = currentX;
                       lastY = currentY;
                       break;
               }
           }
           return true;
       }
   }

    /**
     * Releases the board first. An interstitial is shown when one is ready and either the level
     * was lost or DisplayHelper's interstitial count makes it the ad's turn. A
     * NullPointerException on that check also shows it. Otherwise the next level starts at once.
     */
    public void onNextLevel() {
        startReason = StartReason.NEXT;
        if (level == null) {
            leaveGame();
        }
        if(boardController == null) {leaveGame();}
        boardController.release(this);
        boolean shouldShowInterstitial = false;
        if (InterstitialAdHelper.isInterstitialReady(this)
           ) {
            try {
                shouldShowInterstitial = level.isLost() || InterstitialAdHelper.isInterstitialTurn(DisplayHelper.getInstance(getApplicationContext()).getInterstitialCount(getApplicationContext()));
            } catch (NullPointerException e) {
                shouldShowInterstitial = true;
                ErrorLogger.log(e);
            }
        }
        if (shouldShowInterstitial) {
            InterstitialAdHelper.showInterstitial(this, StartReason.NEXT);
        } else {
            GameController.startLevel(this, StartReason.NEXT);
        }
    }

    /**
     * Flips the pause menu, the state and the timer together. Pausing also cancels any toast on
     * screen.
     */
    void togglePause() {
        if (pauseController.isPaused()) {
            state = GameState.PLAYING;
            startGameTimer();
            pauseController.hide();
        } else {
            state = GameState.PAUSED;
            stopGameTimer();
            BackHandler.cancelToast(this);
            pauseController.show(this);
        }
    }

    /**
     * Releases the board, then shows an interstitial whenever one is ready, otherwise restarts
     * straight away with RETRY.
     */
    public void onRetry() {
        startReason = StartReason.RETRY;
        if (level == null) {
            leaveGame();
        }
        if(boardController == null) {leaveGame();}
        boardController.release(this);
        boolean shouldShowInterstitial = false;
        if (InterstitialAdHelper.isInterstitialReady(this)
           ) {
            shouldShowInterstitial = true;
        }
        if (shouldShowInterstitial) {
            InterstitialAdHelper.showInterstitial(this, StartReason.RETRY);
        } else {
            GameController.startLevel(this, StartReason.RETRY);
        }
    }

    /**
     * Set through setTouchMode by the touch listeners and ScaleListener. ANIMATE_ZOOM makes
     * ZoomTouchListener ignore input, and only NONE, DRAG and FLING let DragTouchListener track
     * pointers.
     */
    enum TouchMode {
        NONE,
        TOUCH,
        DRAG,
        ZOOM,
        FLING,
        ANIMATE_ZOOM
    }

}
