/*
 * Shows the end-of-level result panel inside the game activity's finish container and sends the
 * player's choice back to the activity. onGameOver marks the result as shown and hides the board
 * bar. It then either builds the win or loss screen at once, for a restored level, or posts a
 * delayed callback on the main looper that reaches the controller through selfRef. Each screen
 * toggles views, rewrites the container's constraints for the current orientation, loads images
 * with Glide, optionally fades the image in, and wires buttons to handlers that go through
 * AppLinkHelper.runWithAd before restarting or advancing the level. showBoardBar reverses the
 * hidden state, and cleanUp drops the activity, self and view references so pending callbacks
 * return early.
 */
package com.welnora.findthedifference;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.bumptech.glide.Glide;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

import logging.ErrorLogger;
import stats.StatsRecorder;

public class GameFinishController {

    /**
     * Created by startFadeIn, a new instance on each call; cleanUp ends and cancels it.
     */
    private ValueAnimator fadeAnimator;
    /**
     * The image that onFadeUpdate sets the alpha on for each animation frame.
     */
    private SoftReference fadeImageRef;
    /**
     * Set by onGameOver and cleared by showBoardBar; isResultShown reports it.
     */
    private boolean boardHidden = false;
    private ConstraintLayout container;
    /**
     * Soft reference read by the show, load and click paths, which return early when it or its
     * target is null; cleanUp clears and nulls it.
     */
    private SoftReference activityRef;
    /**
     * Weak reference to the same activity, used only by onGameOver and showBoardBar to reach the
     * board bar.
     */
    private WeakReference activityWeakRef;
    /**
     * The delayed win and loss callbacks reach the controller through this, so once cleanUp nulls
     * it a pending callback does nothing.
     */
    private WeakReference selfRef;
    /**
     * Set by both show methods, used by releaseImage and cleanUp; cleanUp removes its listener and
     * nulls it.
     */
    AppCompatImageView finishImage;

    /**
     * The activity's layout must already contain game_finish_container with a back button inside
     * it, since both lookups are dereferenced without a null check.
     */
    public GameFinishController(GameActivity activity) {
        activityRef = new SoftReference<>(activity);
        activityWeakRef = new WeakReference<>(activity);
        selfRef = new WeakReference<>(this);
        container = activity.findViewById(R.id.game_finish_container);
        GameFinishController.this.container.findViewById(R.id.game_finish_button_back).setOnClickListener((view) -> GameFinishController.this.onBackClicked(view));
    }

    /**
     * Back handler installed by bindActivity; it behaves like onBackClicked.
     */
    private void goBack(View view) {
        GameActivity activity = (GameActivity)activityRef.get();
        activity.onBackPressed();
    }

    /**
     * gold picks the gold drawable; visible false uses INVISIBLE, so the icon keeps its layout
     * space. The clock and lives setters below work the same way.
     */
    private void setHintIcon(boolean visible, GameActivity activity, ConstraintLayout layout, boolean gold) {
        AppCompatImageView icon = layout.findViewById(R.id.game_stats_icon_hint);
        icon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        Glide.with(activity.getApplicationContext()).load(gold ? R.drawable.icon_hint_gold : R.drawable.icon_hint).into(icon);
    }

    private void setLivesIcon(boolean visible, GameActivity activity, ConstraintLayout layout, boolean gold) {
        AppCompatImageView icon = layout.findViewById(R.id.game_stats_icon_lives);
        icon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        Glide.with(activity.getApplicationContext()).load(gold ? R.drawable.icon_lives_gold : R.drawable.icon_lives).into(icon);
    }

    private void setClockIcon(boolean visible, GameActivity activity, ConstraintLayout layout, boolean gold) {
        AppCompatImageView icon = layout.findViewById(R.id.game_stats_icon_clock);
        icon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        Glide.with(activity.getApplicationContext()).load(gold ? R.drawable.icon_clock_gold : R.drawable.icon_clock).into(icon);
    }

    /**
     * Animates a value from 0 to 1 over 1500 ms, and onFadeUpdate applies each value as the image
     * alpha, so the image goes from transparent to opaque.
     */
    private void startFadeIn(AppCompatImageView image) {
        GameFinishController.this.fadeImageRef = new SoftReference(image);
        fadeAnimator = ValueAnimator.ofFloat(new float[]{0.0F, 1});
        fadeAnimator.addUpdateListener((animation) -> {
            GameFinishController.this.onFadeUpdate(animation);
        });
        fadeAnimator.setDuration(1500L);
        fadeAnimator.start();
    }

    /**
     * The container is made visible before the activity checks, so it stays visible even if a
     * later check returns early.
     */
    private void showLossScreen(boolean skipAnimation) {
        if (container == null) return;
        container.setVisibility(View.VISIBLE);
        if (activityRef == null) return;
        GameActivity activity = (GameActivity) activityRef.get();
        if (activity == null) return;
        if (activity.isClosing()) return;
        if (activity.isFinishing()) return;
        finishImage = container.findViewById(R.id.game_finish_image);
        finishImage.setVisibility(View.VISIBLE);
        // A loss hides the stats block and level number and shows the replay button with its
        // label.
        container.findViewById(R.id.game_stats_container).setVisibility(View.GONE);
        container.findViewById(R.id.game_finish_text_level).setVisibility(View.GONE);
        container.findViewById(R.id.game_finish_image).setVisibility(View.VISIBLE);
        container.findViewById(R.id.game_finish_button_replay).setVisibility(View.VISIBLE);
        container.findViewById(R.id.game_finish_button_replay_text).setVisibility(View.VISIBLE);
        // Cloning copies the container's current constraints, so only the connections set below
        // change when applyTo runs.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(container);
        // In connect() the last argument is the margin in pixels. In portrait, next sits on
        // the start side of guideline5 and replay on the end side.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            constraintSet.connect(R.id.game_finish_button_next, ConstraintSet.START, R.id.game_finish_container, ConstraintSet.START, 8);
            constraintSet.connect(R.id.game_finish_button_next, ConstraintSet.END, R.id.guideline5, ConstraintSet.START, 8);

            constraintSet.connect(R.id.game_finish_button_next_text, ConstraintSet.START, R.id.game_finish_container, ConstraintSet.START, 8);
            constraintSet.connect(R.id.game_finish_button_next_text, ConstraintSet.END, R.id.guideline5, ConstraintSet.START, 8);

            constraintSet.connect(R.id.game_finish_button_replay, ConstraintSet.RIGHT, R.id.game_finish_container, ConstraintSet.RIGHT, 8);
            constraintSet.connect(R.id.game_finish_button_replay, ConstraintSet.START, R.id.guideline5, ConstraintSet.END, 8);
            constraintSet.connect(R.id.game_finish_button_replay_text, ConstraintSet.END, R.id.game_finish_container, ConstraintSet.END, 8);
            constraintSet.connect(R.id.game_finish_button_replay_text, ConstraintSet.START, R.id.guideline5, ConstraintSet.END, 8);

            constraintSet.constrainWidth(R.id.game_finish_button_next, ConstraintSet.MATCH_CONSTRAINT);
            constraintSet.constrainWidth(R.id.game_finish_button_next_text, ConstraintSet.MATCH_CONSTRAINT);

            constraintSet.constrainWidth(R.id.game_finish_button_replay, ConstraintSet.MATCH_CONSTRAINT);
            constraintSet.constrainWidth(R.id.game_finish_button_replay_text, ConstraintSet.MATCH_CONSTRAINT);
        } else {
            // In landscape both buttons sit in the area right of guideline5, stacked from the
            // bottom: the next label 28 px above the container bottom, next above it, replay above
            // next and below the back button, and the replay label under replay.
            constraintSet.connect(R.id.game_finish_button_next_text, ConstraintSet.START, R.id.guideline5, ConstraintSet.END, 8);
            constraintSet.connect(R.id.game_finish_button_next_text, ConstraintSet.END, R.id.game_finish_container, ConstraintSet.END, 8);
            constraintSet.clear(R.id.game_finish_button_next_text, ConstraintSet.TOP);
            constraintSet.connect(R.id.game_finish_button_next_text, ConstraintSet.BOTTOM, R.id.game_finish_container, ConstraintSet.BOTTOM, 28);
            constraintSet.constrainDefaultWidth(R.id.game_finish_button_next_text, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT_PERCENT);
            constraintSet.constrainWidth(R.id.game_finish_button_next_text, ConstraintSet.MATCH_CONSTRAINT);

            constraintSet.connect(R.id.game_finish_button_next, ConstraintSet.START, R.id.guideline5, ConstraintSet.END, 8);
            constraintSet.connect(R.id.game_finish_button_next, ConstraintSet.END, R.id.game_finish_container, ConstraintSet.END, 8);
            constraintSet.clear(R.id.game_finish_button_next, ConstraintSet.TOP);
            constraintSet.connect(R.id.game_finish_button_next, ConstraintSet.BOTTOM, R.id.game_finish_button_next_text, ConstraintSet.TOP, 8);
            constraintSet.constrainWidth(R.id.game_finish_button_next, ConstraintSet.MATCH_CONSTRAINT);
            constraintSet.constrainDefaultWidth(R.id.game_finish_button_next, ConstraintSet.MATCH_CONSTRAINT_SPREAD);

            constraintSet.connect(R.id.game_finish_button_replay, ConstraintSet.START, R.id.guideline5, ConstraintSet.END, 8);
            constraintSet.connect(R.id.game_finish_button_replay, ConstraintSet.END, R.id.game_finish_container, ConstraintSet.END, 8);
            constraintSet.connect(R.id.game_finish_button_replay, ConstraintSet.BOTTOM, R.id.game_finish_button_next, ConstraintSet.TOP, 8);
            constraintSet.connect(R.id.game_finish_button_replay, ConstraintSet.TOP, R.id.game_finish_button_back, ConstraintSet.BOTTOM, 8);
            constraintSet.constrainWidth(R.id.game_finish_button_replay, ConstraintSet.MATCH_CONSTRAINT);
            constraintSet.constrainDefaultWidth(R.id.game_finish_button_replay, ConstraintSet.MATCH_CONSTRAINT_SPREAD);

            constraintSet.connect(R.id.game_finish_button_replay_text, ConstraintSet.START, R.id.game_finish_button_replay, ConstraintSet.START, 0);
            constraintSet.connect(R.id.game_finish_button_replay_text, ConstraintSet.END, R.id.game_finish_button_replay, ConstraintSet.END, 0);
            constraintSet.clear(R.id.game_finish_button_replay_text, ConstraintSet.BOTTOM);
            constraintSet.connect(R.id.game_finish_button_replay_text, ConstraintSet.TOP, R.id.game_finish_button_replay, ConstraintSet.BOTTOM, 8);
            constraintSet.constrainWidth(R.id.game_finish_button_replay_text, ConstraintSet.MATCH_CONSTRAINT);
            constraintSet.constrainDefaultWidth(R.id.game_finish_button_replay_text, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT_PERCENT);
        }
        constraintSet.applyTo(container);


        // On the loss screen next goes to onNextClicked, while the replay button and the finish
        // image share one listener, so tapping the image also replays.
        container.findViewById(R.id.game_finish_button_next).setOnClickListener((view) -> GameFinishController.this.onNextClicked(view));
        View.OnClickListener ocl = (view) -> GameFinishController.this.onReplayClicked(view);
        container.findViewById(R.id.game_finish_button_replay).setOnClickListener(ocl);

        loadLooseIcon(finishImage);
        finishImage.setOnClickListener(ocl);
        if (!skipAnimation)
            startFadeIn(finishImage);
        DisplayHelper.updateDisplay(activity);
        // The average time is shown only on the win screen with stats, so it is hidden here.
        AppCompatTextView averageTimeText = container.findViewById(R.id.game_finish_average_time);
        if (averageTimeText != null) {
            averageTimeText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * levelId 0 is shown as "#1". Stats are filled in only when the user has
     * them enabled. Otherwise the plain win icon is shown and the stats block stays in the layout
     * but invisible.
     */
    private void showWinScreen(final int levelId, boolean skipAnimation) {
        if (activityRef == null) return;
        GameActivity activity = (GameActivity) activityRef.get();
        if (activity == null) return;
        if (activity.isClosing()) return;
        if (activity.isFinishing()) return;
        // Hint and mistake counts come from this state; the elapsed time is read through
        // activity.level.
        LevelState levelState = activity.level;
        boolean isStats = DisplayHelper.getInstance(activity.getApplicationContext()).isStatsEnabled(activity.getApplicationContext());
        container.setVisibility(View.VISIBLE);
        String winMedalImageName;
        finishImage = container.findViewById(R.id.game_finish_image);
        container.findViewById(R.id.game_finish_button_replay).setVisibility(View.GONE);
        container.findViewById(R.id.game_finish_button_replay_text).setVisibility(View.GONE);
        finishImage.setVisibility(View.VISIBLE);
        container.findViewById(R.id.game_finish_text_level).setVisibility(View.VISIBLE);
        if (isStats) {
            container.findViewById(R.id.game_stats_container).setVisibility(View.VISIBLE);
            AppCompatTextView clockText = container.findViewById(R.id.game_stats_text_clock);
            AppCompatTextView hintText = container.findViewById(R.id.game_stats_text_hint);
            AppCompatTextView livesText = container.findViewById(R.id.game_stats_text_lives);
            // These "0" defaults are what the text views show for any value not yet read when the
            // catch below runs.
            String clock = "0";
            String hint = "0";
            String lives = "0";
            int winBonus;
            try {
                float elapsedSeconds = activity.level.getElapsedSeconds();
                // Example: 135.7 s gives 2 minutes and 15 seconds, formatted "02:15"; minutes are
                // not capped, so 6000 s gives "100:00".
                int minutes = (int) (elapsedSeconds / 60.0F);
                int seconds = (int) (elapsedSeconds % 60.0F);
                clock = String.format("%02d:%02d", minutes, seconds);
                int hints = levelState.getHintsUsed();
                hint = Integer.toString(hints);
                int mistakes = levelState.getMistakes();
                lives = Integer.toString(mistakes);

                winBonus = levelState.getWinBonus();
                winMedalImageName = ScoreCalculator.medalImageName(winBonus);
                // Each icon turns gold on its own rule: no mistakes, no hints, or a time under 90
                // s.
                setLivesIcon(true, activity, container, mistakes == 0);
                setHintIcon(true, activity, container, hints == 0);
                setClockIcon(true, activity, container, elapsedSeconds < 90.0F);
            } catch (NullPointerException ex) {
                Log.e("gameFinish", " Could not get data");
                ErrorLogger.log(ex);
                ErrorsController.showGenericError(activity.getApplicationContext());
                // stats read before the failure are still shown
                winBonus = 0;
                // Fallback medal name, passed to loadIcon as a drawable name.
                winMedalImageName = "icon_win";
                setClockIcon(false, activity, container, false);
                setHintIcon(false, activity, container, false);
                setLivesIcon(false, activity, container, false);
            }

            clockText.setText(clock);
            hintText.setText(hint);
            livesText.setText(lives);

            // The medal is looked up by drawable name in loadIcon; if the load fails, Glide shows
            // icon_win instead.
            loadIcon(finishImage, winMedalImageName);
            final AppCompatTextView averageTimeText = container.findViewById(R.id.game_finish_average_time);
            // Hidden until the background thread has a nonzero average to show.
            if (averageTimeText != null) {
                averageTimeText.setVisibility(View.INVISIBLE);
            }
            // The thread holds the view only weakly and skips the work if the view has been
            // collected.
            final WeakReference<AppCompatTextView> averageTimeTextRef = new WeakReference(averageTimeText);
            final int winBonusFinal = winBonus;
            // Runs StatsRecorder.getAverageTime off the UI thread, then posts the view update back
            // with runOnUiThread. Example: 125 gives "02:05" after the game_finish_average_score
            // prefix, and 0 leaves the view hidden.
            Thread thread = new Thread() {
                public void run() {
                    AppCompatTextView averageView = averageTimeTextRef.get();
                    if (averageView == null) return;
                    // cleanUp may null the field on the UI thread meanwhile, so it is read once.
                    SoftReference ref = activityRef;
                    if (ref == null) return;
                    GameActivity gameActivity = (GameActivity) ref.get();
                    if (gameActivity == null) return;
                    // winBonusFinal is the bonus used for the medal, or 0 after the fallback.
                    final int averageTime = StatsRecorder.getAverageTime(levelId, winBonusFinal);
                    int minutes = averageTime / 60;
                    int seconds = averageTime % 60;
                    String average = gameActivity.getString(R.string.game_finish_average_score) + String.format("%02d:%02d", minutes, seconds);
                    gameActivity.runOnUiThread(() -> {
                        if (averageTime == 0) {
                            averageView.setVisibility(View.INVISIBLE);
                            return;
                        }
                        averageView.setText(average);
                        averageView.setVisibility(View.VISIBLE);
                    });
                }
            };
            thread.start();
        } else {
            loadWinIcon(finishImage);
            container.findViewById(R.id.game_stats_container).setVisibility(View.INVISIBLE);
        }
        // On the win screen the next button and the finish image both lead to onNextLevelClicked.
        View.OnClickListener ocl = new View.OnClickListener() {
            public void onClick(View view) {
                GameFinishController.this.onNextLevelClicked(view);
            }
        };


        container.findViewById(R.id.game_finish_button_next).setOnClickListener(ocl);
        finishImage.setOnClickListener(ocl);
        String level_text = "#" + (levelId + 1);
        ((AppCompatTextView)container.findViewById(R.id.game_finish_text_level)).setText(level_text);
        if (!skipAnimation) {
            this.startFadeIn(finishImage);
        }
        DisplayHelper.updateDisplay(activity);

        // In portrait next and its label span the full container width; in landscape they are
        // centred right of guideline5, with the button between the level text and the container
        // bottom and the label under it.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(GameFinishController.this.container);
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            constraintSet.connect(R.id.game_finish_button_next, ConstraintSet.START, R.id.game_finish_container, ConstraintSet.START, 8);
            constraintSet.connect(R.id.game_finish_button_next, ConstraintSet.END, R.id.game_finish_container, ConstraintSet.END, 8);
            constraintSet.constrainWidth(R.id.game_finish_button_next, ConstraintSet.MATCH_CONSTRAINT);
            constraintSet.connect(R.id.game_finish_button_next_text, ConstraintSet.START, R.id.game_finish_container, ConstraintSet.START, 8);
            constraintSet.connect(R.id.game_finish_button_next_text, ConstraintSet.END, R.id.game_finish_container, ConstraintSet.END, 8);
            constraintSet.constrainWidth(R.id.game_finish_button_next_text, ConstraintSet.MATCH_CONSTRAINT);
        } else {
            constraintSet.centerHorizontallyRtl(R.id.game_finish_button_next, R.id.guideline5, ConstraintSet.START, 8, R.id.game_finish_container, ConstraintSet.END, 8, 0.5f);
          constraintSet.centerVertically(R.id.game_finish_button_next, R.id.game_finish_text_level, ConstraintSet.TOP, 8, R.id.game_finish_container, ConstraintSet.BOTTOM, 8, 0.5f);
            // The label's bottom link is cleared so its position comes only from the top link to
            // the button.
            constraintSet.clear(R.id.game_finish_button_next_text, ConstraintSet.BOTTOM);
            constraintSet.centerHorizontallyRtl(R.id.game_finish_button_next_text, R.id.guideline5, ConstraintSet.START, 8, R.id.game_finish_container, ConstraintSet.END, 8, 0.5f);
            constraintSet.connect(R.id.game_finish_button_next_text, ConstraintSet.TOP, R.id.game_finish_button_next, ConstraintSet.BOTTOM, 8);
      }
        constraintSet.applyTo(GameFinishController.this.container);

    }

    private void onFadeUpdate(ValueAnimator animator) {
        // Throws NullPointerException, which is caught and logged, when the image has been
        // collected.
        float alpha = (Float) animator.getAnimatedValue();
        try {
            ((ImageView)GameFinishController.this.fadeImageRef.get()).setAlpha(alpha);
        } catch (NullPointerException ex) {
            ErrorLogger.log(ex);
            Log.e("onAnimationUpdate: ", "could not set finish image translucence");
        }
    }

    /**
     * Both next handlers pass runWithAd the ad flag and two actions, a NEXT restart and
     * onNextLevel; which action runs and when is decided by AppLinkHelper.
     */
    private static void navigateNext(GameActivity activity) {
        activity.restartLevel(GameActivity.StartReason.NEXT);
    }
    /**
     * Used by the loss screen's next button; it does the same as onNextLevelClicked.
     */
    private void onNextClicked(View view) {
        GameActivity activity = (GameActivity) activityRef.get();
        if (activity == null) return;
        Context context = activity.getApplicationContext();
        DisplayHelper user = DisplayHelper.getInstance(context);
        boolean ad = user.shouldShowAds(context);
        AppLinkHelper.runWithAd(ad, activity, () -> {
            navigateNext(activity);
        }, () -> {
            activity.onNextLevel();
        });
    }

    private static void navigateRetry(GameActivity activity) {
        activity.restartLevel(GameActivity.StartReason.RETRY);
    }

    /**
     * The same as the next handlers, but with a RETRY restart and onRetry.
     */
    private void onReplayClicked(View view) {
        GameActivity activity = (GameActivity) activityRef.get();
        if (activity == null) return;
        Context context = activity.getApplicationContext();
        DisplayHelper user = DisplayHelper.getInstance(context);
        boolean ad = user.shouldShowAds(context);
        AppLinkHelper.runWithAd(ad, activity, () -> {
            navigateRetry(activity);
        }, () -> {
            activity.onRetry();
        });
    }

    private static void navigateToNextLevel(GameActivity activity) {
        activity.restartLevel(GameActivity.StartReason.NEXT);
    }

    /**
     * Used by the win screen's next button and the finish image.
     */
    private void onNextLevelClicked(View view) {
        GameActivity activity = (GameActivity) activityRef.get();
        if (activity == null) return;
        Context context = activity.getApplicationContext();
        DisplayHelper user = DisplayHelper.getInstance(context);
        boolean ad = user.shouldShowAds(context);
        AppLinkHelper.runWithAd(ad, activity, () -> {
            navigateToNextLevel(activity);
        }, () -> {
            activity.onNextLevel();
        });

    }

    /**
     * Back handler installed by the constructor.
     */
    private void onBackClicked(View view) {
        GameActivity activity = (GameActivity) GameFinishController.this.activityRef.get();
        activity.onBackPressed();
    }

    /**
     * Runs on the main looper after the win delay; a null selfRef or a collected controller means
     * cleanUp ran first, so nothing is shown.
     */
    private void onWinDelayed(int levelId) {
        if (selfRef == null) return;
        final GameFinishController finishController = (GameFinishController) selfRef.get();
        if (finishController == null) return;
        finishController.showWinScreen(levelId, false);
    }

    private void onLossDelayed() {
        if (selfRef == null) return;
        final GameFinishController finishController = (GameFinishController) selfRef.get();
        if (finishController == null) return;
        finishController.showLossScreen(false);
    }

    /**
     * Resolves icon_loose by name at run time and falls back to icon_win if loading fails. It does
     * nothing when the activity is gone or finishing.
     */
    public void loadLooseIcon(AppCompatImageView image) {
        if (activityRef == null) return;
        GameActivity activity = (GameActivity) activityRef.get();
        if (activity == null) return;
        if (activity.isFinishing()) return;
        int image_resource = activity.getResources().getIdentifier("icon_loose", "drawable", activity.getPackageName());
        Glide.with(activity.getApplicationContext())
                .load(image_resource)
                .error(R.drawable.icon_win)
                .into(image);
    }

    /**
     * icon_id is a drawable name such as the one from ScoreCalculator.medalImageName, resolved
     * with getIdentifier; on load failure icon_win is shown.
     */
    public void loadIcon(AppCompatImageView image, String icon_id) {
        if (activityRef == null) return;
        GameActivity activity = (GameActivity) activityRef.get();
        if (activity == null) return;
        if (activity.isFinishing()) return;
        int image_resource = activity.getResources().getIdentifier(icon_id, "drawable", activity.getPackageName());
        Glide.with(activity.getApplicationContext())
                .load(image_resource)
                .error(R.drawable.icon_win)
                .into(image);
    }

    /**
     * Loads icon_win by resource id with no error fallback.
     */
    public void loadWinIcon(AppCompatImageView image) {
        if (activityRef == null) return;
        GameActivity activity = (GameActivity) activityRef.get();
        if (activity == null) return;
        if (activity.isFinishing()) return;
        Glide.with(activity.getApplicationContext())
                .load(R.drawable.icon_win)
                .into(image);
    }

    /**
     * Cancels Glide's request on the image but, unlike cleanUp, keeps the field and its click
     * listener.
     */
    void releaseImage(GameActivity activity) {
        if (finishImage != null)
            Glide.with(activity.getApplicationContext()).clear(finishImage);
    }

    /**
     * True from onGameOver until showBoardBar, while the result screen is, or is about to be, shown.
     */
    boolean isResultShown() {
        return boardHidden;
    }

    /**
     * Undoes onGameOver: clears the flag, shows the board bar again and removes the result panel
     * from layout with GONE.
     */
    public void showBoardBar() {
        this.boardHidden = false;
        GameActivity activity = (GameActivity) this.activityWeakRef.get();
        activity.findViewById(R.id.game_board_bar_include).setVisibility(View.VISIBLE);
        container.setVisibility(View.GONE);
    }

    /**
     * When isLevelRestored is false, the board bar is hidden at once and the result screen
     * follows after a pause: 2000 ms for a win, 1000 ms for a loss, both posted to the main
     * looper. When it is true, the screen appears immediately with no fade.
     */
    public void onGameOver(LevelState.GameResult result, boolean isLevelRestored, int levelId) {
        // Notified before any view changes, using the soft reference to the activity.
        AppLinkHelper.notifyGameOver((Activity)activityRef.get());
        boardHidden = true;
        GameActivity activity = (GameActivity) this.activityWeakRef.get();
        // INVISIBLE keeps the bar's space, so the board does not shift while the result is
        // pending.
        activity.findViewById(R.id.game_board_bar_include).setVisibility(View.INVISIBLE);
        if (!isLevelRestored) {
            Handler handler;
            Runnable runnable;
            long delay;
            if (result == LevelState.GameResult.WON) {
                // The main looper runs the callback on the UI thread, where the views may be
                // changed.
                handler = new Handler(Looper.getMainLooper());
                runnable = () -> {
                    GameFinishController.this.onWinDelayed(levelId);
                };
                delay = 2000L;
            } else {
                handler = new Handler(Looper.getMainLooper());
                runnable = () -> {
                    GameFinishController.this.onLossDelayed();
                };
                delay = 1000L;
            }
            // The handler is local and the post is not removed here; the callback checks selfRef
            // instead, which cleanUp nulls.
            handler.postDelayed(runnable, delay);
        }
        else {
            // A NullPointerException from building the screen is logged, so restoring a finished
            // level does not crash.
            try {
                if (result == LevelState.GameResult.WON) {
                    this.showWinScreen(levelId, true);
                } else {
                    this.showLossScreen(true);
                }
            } catch (NullPointerException ex) {
                ErrorLogger.log(ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Looks the container up again in the given activity and rewires back to goBack; the activity
     * references set in the constructor are left as they are.
     */
    public void bindActivity(GameActivity activity) {
        container = activity.findViewById(R.id.game_finish_container);
        GameFinishController.this.container.findViewById(R.id.game_finish_button_back).setOnClickListener((view) -> GameFinishController.this.goBack(view));
    }

    /**
     * All steps share one catch, so the first NullPointerException stops the rest. For example, a
     * second call passes the finishImage check but hits the nulled activityRef and only logs.
     */
    void cleanUp(GameActivity activity) {
        try {
            if (finishImage != null) {
                Glide.with(activity.getApplicationContext()).clear(finishImage);
                finishImage.setOnClickListener(null);
                finishImage = null;
            }
            activityRef.clear();
            activityRef = null;
            activityWeakRef.clear();
            activityWeakRef = null;
            selfRef.clear();
            selfRef = null;
            container.setOnClickListener(null);
            container = null;
            // end() jumps the fade to its final value, leaving the image opaque, before cancel()
            // and the field is dropped.
            if (fadeAnimator != null) {
                fadeAnimator.end();
                fadeAnimator.cancel();
                fadeAnimator = null;
            }
        } catch (NullPointerException ex) {
            ErrorLogger.log(ex);
            Log.e("cleanUp: ", "error finishing");
        }
    }
}
