/*
 * Shows a marker at a found difference's point on both picture containers, either as a pulse that
 * shrinks and fades before hiding or, when the system is in power save mode, as a still enlarged
 * marker hidden after one second. showDifference passes the cached markers to showMarkers.
 * showMarkers inflates any missing marker into its container, builds a 750 ms animator whenever it
 * inflated one, moves both markers to the point and picks the mode from PowerManager. The markers,
 * animator, handler and pending hide carry over between calls, so each show first cancels the
 * running animator and removes the pending hide. stopAnimation stops whichever mode last started,
 * and cleanUp drops the markers and animator so the next show builds new ones.
 */
package com.welnora.findthedifference;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.ViewCompat;

import model.Difference;
import logging.ErrorLogger;

public class DiffFoundAnimator {
    /**
     * Created only in the power save path, on the main looper, and replaced on each power save
     * show; that is why the pending hide is removed through the old handler before a new one is
     * made.
     */
    private Handler handler;
    private boolean powerSaveMode = false;
    private Runnable hideRunnable;
    /**
     * Set on each show; only hideViews clears it, and stopAnimation does nothing while it is
     * false.
     */
    private boolean active = false;
    /**
     * Built only when a marker had to be inflated, then reused by later shows that get the same
     * cached markers.
     */
    private ValueAnimator animator;
    /**
     * Marker for the first container; markerViewTwo is the one for the second. Both are cached
     * between shows and inflated again after cleanUp clears them.
     */
    private AppCompatImageView markerViewOne;
    private AppCompatImageView markerViewTwo;

    /**
     * Turns the animated value into a pulse: value runs from 1 down to 0, so alpha goes from 1.5
     * to 0.5 and scale from 2.5 to 1. At an animated value of 0.5, value is 0.5, alpha is 1.0 and
     * scale is 1.75.
     */
    private static void applyAnimationFrame(AppCompatImageView imgOne, AppCompatImageView imgTwo, ValueAnimator valueAnimator) {
        float fraction = (Float) valueAnimator.getAnimatedValue();
        float value = -(fraction - 1f);
        if (imgOne != null) {
            imgOne.setAlpha(0.5f + value);
            imgOne.setScaleY(1 + (0.5f * 3 * value));
            imgOne.setScaleX(1 + (0.5f * 3 * value));
        }
        if (imgTwo != null) {
            imgTwo.setAlpha(0.5f + value);
            imgTwo.setScaleY(1 + (0.5f * 3 * value));
            imgTwo.setScaleX(1 + (0.5f * 3 * value));
        }
    }

    /**
     * Runs only from the power save hide runnable.
     */
    private void hideViews(AppCompatImageView viewOne, AppCompatImageView viewTwo) {
        if (viewOne != null) {
            viewOne.setVisibility(View.GONE);
        }
        if (viewTwo != null) {
            viewTwo.setVisibility(View.GONE);
        }
        active = false;
    }

    private void showMarkers(GameActivity activity, AppCompatImageView viewOne, AppCompatImageView viewTwo, Point position, FrameLayout layoutOne, FrameLayout layoutTwo) {
        if (position == null) {
            return;
        }
        AppCompatImageView imageViewOne = viewOne;
        AppCompatImageView imageViewTwo = viewTwo;
        // Cancelling fires onAnimationCancel, which hides the markers of the previous run before
        // they are moved.
        if (animator != null) {
            animator.cancel();
        }
        // A power save hide still pending from an earlier find would hide these markers early.
        if (handler != null && hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
        }
        boolean isPowerSave = true;
        // With attachToRoot false, the new marker is added to its container by addView; the 90 by
        // 90 size matches the 45 pixel offset used below.
        if (viewOne == null || viewTwo == null) {
            if (viewOne == null) {
                imageViewOne = (AppCompatImageView) LayoutInflater.from(activity).inflate(R.layout.game_sticker_remark, layoutOne, false);
                markerViewOne = imageViewOne;
                layoutOne.addView(imageViewOne);
                imageViewOne.setLayoutParams(new FrameLayout.LayoutParams(90, 90));
            }
            if (viewTwo == null) {
                imageViewTwo = (AppCompatImageView) LayoutInflater.from(activity).inflate(R.layout.game_sticker_remark, layoutTwo, false);
                markerViewTwo = imageViewTwo;
                layoutTwo.addView(imageViewTwo);
                imageViewTwo.setLayoutParams(new FrameLayout.LayoutParams(90, 90));
            }
            AppCompatImageView finalViewOne = imageViewOne;
            AppCompatImageView finalViewTwo = imageViewTwo;
            animator = ValueAnimator.ofFloat(0f, 1f);
            // The listeners capture these final references, so this animator keeps driving these
            // exact views even after the fields change.
            animator.addUpdateListener(animation -> DiffFoundAnimator.applyAnimationFrame(finalViewOne, finalViewTwo, animation));
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animator) {
                    if (finalViewOne != null) {
                        finalViewOne.setVisibility(View.GONE);
                    }
                    if (finalViewTwo != null) {
                        finalViewTwo.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (finalViewOne != null) {
                        finalViewOne.setVisibility(View.GONE);
                    }
                    if (finalViewTwo != null) {
                        finalViewTwo.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }

                // Between runs the markers stay hidden; they appear when the animation starts, and
                // both end and cancel hide them again.
                @Override
                public void onAnimationStart(Animator animator) {
                    if (finalViewOne != null) {
                        finalViewOne.setVisibility(View.VISIBLE);
                    }
                    if (finalViewTwo != null) {
                        finalViewTwo.setVisibility(View.VISIBLE);
                    }
                }
            });
            animator.setInterpolator(new AccelerateInterpolator());
            animator.setDuration(750);
        }
        try {
            // Subtracting 45, half of the 90 pixel marker, centres it on the point: position (200,
            // 300) gives translation (155, 255). Both containers get the same offset, so the two
            // markers mark the same spot.
            imageViewOne.setTranslationX(position.x - 45);
            imageViewOne.setTranslationY(position.y - 45);
            imageViewTwo.setTranslationX(position.x - 45);
            imageViewTwo.setTranslationY(position.y - 45);
            imageViewOne.bringToFront();
            imageViewTwo.bringToFront();
            ViewCompat.setZ(imageViewOne, Float.MAX_VALUE);
            ViewCompat.setZ(imageViewTwo, Float.MAX_VALUE);
        } catch (Exception e) {
            Log.e("drawDiffFoundVector", "error bringing front views");
            ErrorLogger.logException(e);
        }
        // If the PowerManager service is unavailable, the animated path is used.
        PowerManager powerManager = (PowerManager) activity.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (powerManager == null || !powerManager.isPowerSaveMode()) {
            isPowerSave = false;
        }
        powerSaveMode = isPowerSave;
        if (powerSaveMode) {
            // In power save mode the markers are shown without animation and hidden after a delay.
            handler = new Handler(Looper.getMainLooper());
            if (imageViewOne != null) {
                imageViewOne.setScaleY(1.5f);
                imageViewOne.setScaleX(1.5f);
                imageViewOne.setVisibility(View.VISIBLE);
            }
            if (imageViewTwo != null) {
                imageViewTwo.setScaleY(1.5f);
                imageViewTwo.setScaleX(1.5f);
                imageViewTwo.setVisibility(View.VISIBLE);
            }
            AppCompatImageView hideViewOne = imageViewOne;
            AppCompatImageView hideViewTwo = imageViewTwo;
            // The runnable is kept in a field so that a later show or stopAnimation can remove it
            // before it fires.
            hideRunnable = () -> hideViews(hideViewOne, hideViewTwo);
            active = true;
            handler.postDelayed(hideRunnable, 1000L);
            return;
        }
        active = true;
        // This may be an animator reused from an earlier show; it runs for 750 ms on an
        // accelerating curve.
        animator.start();
    }


    /**
     * Drops the cached markers, so the next showMarkers inflates new ones. end() on a running
     * animator fires onAnimationEnd, which hides the markers.
     */
    void cleanUp() {
        try {
            markerViewOne = null;
            markerViewTwo = null;
            if (animator != null) {
                if (animator.isRunning()) {
                    animator.end();
                }
                animator.cancel();
                animator = null;
            }
            handler = null;
        } catch (NullPointerException e) {
            ErrorLogger.logException(e);
            Log.e("cleanUp: ", "error remark");
        }
    }

    /**
     * If getPosition() returns null, showMarkers returns without cancelling or moving anything.
     */
    void showDifference(GameActivity gameActivity, Difference difference, FrameLayout firstContainer, FrameLayout secondContainer) {
        showMarkers(gameActivity, markerViewOne, markerViewTwo, difference.getPosition(), firstContainer, secondContainer);
    }

    /**
     * Only acts while a marker is showing. The cancel path follows the mode chosen by the last
     * showMarkers; then both cached markers are hidden.
     */
    void stopAnimation() {
        if (active) {
            if (powerSaveMode) {
                if (handler != null && hideRunnable != null) {
                    handler.removeCallbacks(hideRunnable);
                }
            } else {
                if (animator != null) {
                    animator.cancel();
                }
            }
            if (markerViewOne != null) {
                markerViewOne.setVisibility(View.GONE);
            }
            if (markerViewTwo != null) {
                markerViewTwo.setVisibility(View.GONE);
            }
        }
    }
}
