/*
 * Drives a level through loading, play, ending and saving, with all shared state kept in
 * GameActivity fields such as level, levelId and state. prepareLevel runs on the caller's thread:
 * it resets views for NEXT or RETRY, then queues loadLevelInBackground on the activity's executor.
 * That task picks the level id, reads the level through DisplayHelper, loads the board images and,
 * for STARTING or RELOADING, posts endGameOnUi back to the UI thread so that a level which had
 * already ended is closed again. checkGameEnd and finishLevel end a level, saving it
 * asynchronously and recording results on a separate thread. Background work reaches the activity
 * only through a WeakReference and rechecks isFinishing and isClosing between steps.
 */
package com.welnora.findthedifference;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteDiskIOException;
import android.util.Log;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welnora.findthedifference.data.LevelData;

import exceptions.DataAccessException;
import logging.ErrorLogger;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

import stats.StatsRecorder;

public abstract class GameController {
	/**
	 * Returns null when the read fails, and in that case binds nothing; callers must handle a null
	 * level.
	 */
	public static LevelState loadLevel(GameActivity gameActivity, int levelNumber, LivesIndicator livesController, HintController hintController) {
		LevelState level = restoreLevelData(gameActivity, levelNumber);
		if (level != null) {
			bindLevelToViews(level, livesController, hintController);
		}
		return level;
	}

	/**
	 * Loss is checked before win, and the first true check finishes the level.
	 */
	static void checkGameEnd(final GameActivity gameActivity) {
		// Passes isLevelRestored false, so finishLevel runs the full path of stats, save, results
		// and sound.
		if (gameActivity.level != null) {
			if (gameActivity.level.checkLoss()) {
				finishLevel(gameActivity, LevelState.GameResult.LOOSED, false, gameActivity.level.getLevelId());
			} else if (gameActivity.level.checkWin()) {
				finishLevel(gameActivity, LevelState.GameResult.WON, false, gameActivity.level.getLevelId());
			}
		}
	}

	/**
	 * Runs on the UI thread after a background load. When the result is NONE, which is what
	 * startLevel passes, neither branch matches and nothing happens.
	 */
	private static void endGameOnUi(WeakReference weakGameActivity, LevelState.GameResult result) {
		if (weakGameActivity == null) {
			return;
		}
		GameActivity gameActivity = (GameActivity) weakGameActivity.get();
		if (gameActivity == null || gameActivity.isFinishing() || gameActivity.isClosing()) {
			return;
		}
		if (result == LevelState.GameResult.WON) {
			// Passes isLevelRestored true, so finishLevel only updates the game-over layout and
			// does not save or record the result a second time.
			GameController.finishLevel(gameActivity, LevelState.GameResult.WON, true, gameActivity.levelId);
		} else if (result == LevelState.GameResult.LOOSED) {
			GameController.finishLevel(gameActivity, LevelState.GameResult.LOOSED, true, gameActivity.levelId);
		}

	}

	/**
	 * Runs on the executor thread. It rereads the activity from the weak reference and returns if
	 * it is gone, finishing or closing, checking again before each step.
	 */
	private static void loadLevelInBackground(WeakReference weakGameActivity, GameActivity.StartReason reason, final GameActivity gameActivity, LevelState.GameResult result) {
		GameActivity gameActivityInner = (GameActivity) weakGameActivity.get();
		if (gameActivityInner == null) {
			return;
		}
		final Context context = gameActivityInner.getApplicationContext();
		if (gameActivityInner.isFinishing() || gameActivityInner.isClosing()) {
			return;
		}
		if (reason == GameActivity.StartReason.NEXT) {
			try {
				// If the lookup throws, the failure is logged and reported, and levelId keeps its
				// previous value.
				gameActivityInner.levelId = DisplayHelper.getInstance(context).getNextLevelId(context, gameActivityInner.levelId);
			} catch (final SQLiteDatabaseLockedException | NullPointerException | IllegalStateException | DataAccessException e) {
				ErrorLogger.logException(e);
				ErrorsController.showRestoringLevelError((Activity) weakGameActivity.get());
			}
			// A negative id means there is no next level, so the level list is opened instead of
			// loading anything.
			if (gameActivityInner.levelId < 0) {
				gameActivityInner.openLevelsWithResult();
				return;
			}
			BackHandler.showLevelToast(gameActivityInner, gameActivityInner.levelId);
		}
		if (gameActivityInner.isFinishing() || gameActivityInner.isClosing()) {
			return;
		}
		// Only NEXT and STARTING read the level from storage. RETRY keeps the level that
		// prepareLevel reset in memory, and RELOADING keeps the current one.
		if (reason == GameActivity.StartReason.NEXT || reason == GameActivity.StartReason.STARTING) {
			try {
				gameActivityInner.level = GameController.loadLevel(gameActivityInner, gameActivityInner.levelId, gameActivityInner.livesController, gameActivityInner.hintController);
			} catch (final SQLiteDatabaseLockedException | NullPointerException | IllegalStateException e) {
				ErrorLogger.logException(e);
				ErrorsController.showRestoringLevelError((Activity) weakGameActivity.get());
			}
		}

		if (gameActivityInner.isFinishing() || gameActivityInner.isClosing()) {
			return;
		}
		gameActivityInner.boardController.calculateScreenAndLoadImages(gameActivity, gameActivityInner.levelId, 720, 580);

		// Only STARTING and RELOADING go on to endGameOnUi; NEXT and RETRY stop once the images
		// are requested.
		if (reason == GameActivity.StartReason.STARTING || reason == GameActivity.StartReason.RELOADING) {
			if (!gameActivityInner.isFinishing() && !gameActivityInner.isClosing()) {

				gameActivityInner.runOnUiThread(() -> GameController.endGameOnUi(weakGameActivity, result));
			}
		}
	}

	/**
	 * Runs on a background thread. Only locked-database and disk I/O failures are caught, and they
	 * are reported through the generic error message.
	 */
	private static void persistLevel(Context context, LevelData value) {
		try {
			DisplayHelper.getInstance(context).saveLevelData(value, context);
			return;
		} catch (final SQLiteDatabaseLockedException | SQLiteDiskIOException e) {
			ErrorsController.showGenericError(context);
			return;
		}
	}

	/**
	 * Runs on its own thread, started from finishLevel. A loss is registered as a loss. A win is
	 * recorded in StatsRecorder only when elapsedSeconds is above 0; for example, a level finished
	 * in 0.4 s rounds to 0 and is skipped. Either outcome is counted as a level played.
	 */
	private static void saveResults(WeakReference weakGameActivity, boolean lost, int elapsedSeconds, int levelId, int hintsUsed, int mistakesMade) {
		if (weakGameActivity == null) {
			return;
		}
		GameActivity gameActivity = (GameActivity) weakGameActivity.get();
		if (gameActivity == null || gameActivity.isFinishing() || gameActivity.isClosing()) {
			return;
		}
		ErrorLogger.logLevel(gameActivity.getApplicationContext(), gameActivity.level);
		if (lost) { // loose
			DisplayHelper.getInstance(gameActivity.getApplicationContext()).registerLoss(gameActivity.getApplicationContext());
		} else { // WIN
			if (elapsedSeconds > 0) {
				StatsRecorder.recordLevel(levelId, elapsedSeconds, hintsUsed, mistakesMade);
			}
		}
		DisplayHelper.getInstance(gameActivity.getApplicationContext()).registerLevelPlayed(gameActivity.getApplicationContext());
	}

	/**
	 * Sets the analytics user property level_number before the read, so it is set even when the
	 * read fails. On failure the error is logged and reported and null is returned.
	 */
	public static LevelState restoreLevelData(GameActivity gameActivity, int levelNumber) {
		FirebaseAnalytics.getInstance(gameActivity.getApplicationContext()).setUserProperty("level_number", Integer.toString(levelNumber));
		LevelState levelState = null;
		try {
			levelState = DisplayHelper.getInstance(gameActivity.getApplicationContext()).getLevel(levelNumber,
					gameActivity.getApplicationContext());
		} catch (final IllegalStateException | NullPointerException | DataAccessException e) {
			Log.e("restoreLevelData ", "illegalState exception");
			ErrorLogger.logException(e);
			ErrorsController.showRestoringLevelError(gameActivity);
		}
		return levelState;
	}

	public static void startLevel(GameActivity gameActivity, GameActivity.StartReason reason) {
		GameController.prepareLevel(gameActivity, reason, LevelState.GameResult.NONE);
	}

	/**
	 * Marks the activity as loading and records the start time before any work is queued.
	 */
	public static void prepareLevel(final GameActivity gameActivity, final GameActivity.StartReason reason, final LevelState.GameResult result) {
		if (gameActivity != null && !gameActivity.isFinishing() && !gameActivity.isClosing()) {
			gameActivity.setLoading(true);
			gameActivity.state = GameActivity.GameState.LOADING;
			WeakReference weakGameActivity = new WeakReference(gameActivity);
			gameActivity.markStartTime();
			// NEXT drops the current level, so the background task loads a fresh one for the new
			// id.
			if (reason == GameActivity.StartReason.NEXT) {
				gameActivity.level = null;
				gameActivity.layoutController.showBoardBar();
				gameActivity.boardController.reset();
			}
			// RETRY needs a level already in memory; without one the game is left, and nothing is
			// queued.
			if (reason == GameActivity.StartReason.RETRY) {
				gameActivity.layoutController.showBoardBar();
				if (gameActivity.level == null) {
					gameActivity.leaveGame();
					return;
				}
				gameActivity.level.resetLevel();
				gameActivity.boardController.reset();

			}
			// The differences view is hidden during loading. When the field is not set, the view
			// is looked up by its id instead.
			if (gameActivity.differencesContainer != null) {
				gameActivity.differencesContainer.setVisibility(View.INVISIBLE);
			} else {
				final ConstraintLayout differencesFrame = gameActivity.findViewById(R.id.game_container_differences);
				if (differencesFrame != null) {
					differencesFrame.setVisibility(View.INVISIBLE);
				}
			}
			// The task reads the activity from the weak reference when it runs, not when it is
			// queued.
			Runnable loadLevelTask = () -> GameController.loadLevelInBackground(weakGameActivity, reason, (GameActivity) weakGameActivity.get(), result);
			if (!gameActivity.isFinishing() && !gameActivity.isClosing()) {
				gameActivity.executor.execute(loadLevelTask);
			}
		}
	}

	/**
	 * Runs synchronously on the caller's thread. Both catch blocks do the same thing: the failure
	 * is logged and the method returns without rethrowing.
	 */
	static void saveLevel(Context context, LevelState level) {
		Exception error;
		try {
			DisplayHelper.getInstance(context).saveLevelState(level, context);
			return;
		} catch (final SQLiteDatabaseLockedException e) {
			error = e;
		} catch (Exception e) {
			error = e;
		}
		Log.e("saveLevel", "Could not save level");
		ErrorLogger.logException(error);
	}

	/**
	 * LevelData is built on the calling thread, before the task is handed off. Without an
	 * executor, a new thread is started instead.
	 */
	static void saveLevelAsync(ExecutorService executor, Context context, LevelState level) {
		LevelData levelData = new LevelData(level);
		final Runnable saveTask = () -> GameController.persistLevel(context, levelData);
		if (executor != null) {
			executor.execute(saveTask);
		} else {
			(new Thread(saveTask)).start();
		}
	}

	/**
	 * The state is set to END and the timer is stopped even when the activity is closing, so no
	 * timer keeps running after a closed activity.
	 */
	static void finishLevel(final GameActivity gameActivity, LevelState.GameResult result, boolean isLevelRestored, int levelId) {
		gameActivity.state = GameActivity.GameState.END;
		gameActivity.stopGameTimer();
		if (gameActivity.isClosing() || gameActivity.isFinishing()) {
			return;
		}
		if (result == LevelState.GameResult.WON) {
			gameActivity.level.setResult(LevelState.GameResult.WON);
		} else {
			gameActivity.level.setResult(LevelState.GameResult.LOOSED);
		}
		boolean lost = (result == LevelState.GameResult.LOOSED);
		// A restored level skips stats, saving, result recording, sound and the loss reset, and
		// only updates the game-over layout.
		if (!isLevelRestored) {
			// updateLevelStats runs before saveLevelAsync, so the saved data already holds the
			// controllers' timers and the win bonus.
			updateLevelStats(gameActivity, gameActivity.level);
			GameController.saveLevelAsync(gameActivity.executor, gameActivity.getApplicationContext(), gameActivity.level);
			// Elapsed time, hints and mistakes are read here, before the background thread starts
			// and before a loss resets lives and timers.
			final int elapsedSeconds = Math.round(gameActivity.level.getElapsedSeconds());
			final int hintsUsed = gameActivity.level.getHintsUsed();
			final int mistakesMade = gameActivity.level.getMistakes();
			WeakReference weakGameActivity = new WeakReference(gameActivity);
			WeakReference contextRef = new WeakReference(gameActivity.getApplicationContext());
			Thread thread = new Thread(() -> GameController.saveResults(weakGameActivity, lost, elapsedSeconds, levelId, hintsUsed, mistakesMade));
			thread.start();
			InterstitialAdHelper.ensureAdLoaded(gameActivity);
			if (result == LevelState.GameResult.WON) {
				AudioController.getInstance().playWin((Context) contextRef.get());
			} else { // LOOSED
				gameActivity.level.resetLivesAndTimers();
				gameActivity.livesController.resetTimer();
				gameActivity.hintController.makeHintReady();
				AudioController.getInstance().playLoose((Context) contextRef.get());
			}
		}
		gameActivity.layoutController.onGameOver(result, isLevelRestored, levelId);
	}

	/**
	 * Expects gameActivity.level and differencesContainer to be set, since both are used without
	 * null checks.
	 */
	public static void resumeGame(GameActivity gameActivity) {
		if (!gameActivity.isFinishing() && !gameActivity.isClosing()) {
			gameActivity.state = GameActivity.GameState.PLAYING;
			LevelState level = gameActivity.level;
			StarAnimator.setStarImage(gameActivity, level, gameActivity.differencesCounter);
			gameActivity.livesController.updateLivesIcon();
			gameActivity.hintController.updateState();
			//SHOW OTHER LEVEL-SPECIFIC DATA
			final String photoCredits = String.format(gameActivity.getString(R.string.game_photography_by), level.getAuthor());
			gameActivity.pauseController.setLicenseText(level.getLicenseText());

			gameActivity.pauseController.setCreditsText(photoCredits);

			gameActivity.boardController.showFoundMarkers(gameActivity, level);

			gameActivity.boardController.show();

			gameActivity.startGameTimer();

			gameActivity.differencesContainer.setVisibility(View.VISIBLE);
			gameActivity.setLoading(false);
			gameActivity.onLevelResumed();
		}
	}

	public static void bindLevelToViews(LevelState level, LivesIndicator livesController, HintController hintController) {
		level.setValid(true);
		livesController.setTimeLeft(level.getLivesTimeLeft());
		hintController.setTimeLeft(level.getHintTimeLeft());
	}

	/**
	 * A null level is reloaded from storage for the current levelId. Timer values are copied only
	 * from controllers that exist, and the win bonus is rated from hints, mistakes and elapsed
	 * seconds.
	 */
	public static void updateLevelStats(GameActivity gameActivity, LevelState level) {
		if (level == null) {
			level = GameController.restoreLevelData(gameActivity, gameActivity.levelId);
		}
		if (gameActivity.hintController != null) {
			level.setHintTimeLeft(gameActivity.hintController.getTimeLeft());
		}
		if (gameActivity.livesController != null) {
			level.setLivesTimeLeft(gameActivity.livesController.getTimeLeft());
		}
		level.setWinBonus(ScoreCalculator.rateLevel(level.getHintsUsed(), level.getMistakes(), level.getElapsedSeconds()));
	}

}
