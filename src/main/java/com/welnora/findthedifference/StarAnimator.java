/*
 * Shows how many differences have been found. setStarImage picks a counter drawable from the
 * level's item count and solved count and loads it with Glide. animateStar flies a star from a
 * touch point to that counter over 500 ms, then hides the star, refreshes the counter and plays a
 * sound. Star views are pooled in starViews and reused once they are GONE. reset and cleanUp
 * cancel the running animator. cleanUp leaves starViews null, so reset must run before another
 * animateStar.
 */
package com.welnora.findthedifference;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import logging.ErrorLogger;
import utils.DensityUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class StarAnimator {

	/**
	 * Holds only the most recent animator. Starting a new star replaces this reference without
	 * cancelling the previous animation, so reset and cleanUp cancel only the latest one.
	 */
	ValueAnimator flyAnimator;
	ArrayList<AppCompatImageView> starViews = new ArrayList<>();

	/**
	 * A view is free once it is GONE, which the animation end and cancel callbacks set. A new star
	 * is inflated without attaching it, then added to both the container and the pool.
	 */
	private AppCompatImageView obtainStarView(Context context, ConstraintLayout container) {
		for (AppCompatImageView starView : starViews) {
			if (starView.getVisibility() == View.GONE) {
				return starView;
			}
		}

		// No hidden view available, create a new one
		AppCompatImageView newStarView = (AppCompatImageView) LayoutInflater.from(context).inflate(R.layout.game_found_star, container, false);
		container.addView(newStarView);
		starViews.add(newStarView); // Add to the list for future reuse
		return newStarView;
	}

	/**
	 * now runs from 0 to 1 and reversedFraction is 1 - now. At now = 0.25 the scale is 0.75; at
	 * the end the scale is 0 and the alpha is 0.5. Only the translation changes, so the star moves
	 * relative to its own layout position.
	 */
	private static void updateStarPosition(WeakReference viewRef, int startX, int endX, int startY, int endY, ValueAnimator animation) {
		final AppCompatImageView foundStar = (AppCompatImageView) viewRef.get();
		if (foundStar == null) {
			return;
		}
		float now = (float) animation.getAnimatedValue();

		float reversedFraction = -(now - 1);
		float newX = DensityUtils.lerp(startX, endX, now);
		float newY = DensityUtils.lerp(startY, endY, now);

		foundStar.setTranslationX(newX);
		foundStar.setTranslationY(newY);
		foundStar.setAlpha(0.5f + reversedFraction);
		foundStar.setScaleY(reversedFraction);
		foundStar.setScaleX(reversedFraction);
	}

	/**
	 * The same drawable serves as the error fallback. Disk caching is off because the source is a
	 * local resource.
	 */
	private static void loadStarImage(@DrawableRes int drawableId, Context context, AppCompatImageView target) {

		Glide.with(context.getApplicationContext())
				.load(drawableId)
				.error(drawableId)
				.fitCenter()
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.into(target);
	}

	/**
	 * Does nothing when the activity is finishing or closing, or when there is no counter view.
	 */
	public static void setStarImage(final GameActivity gameActivity, final LevelState level, AppCompatImageView differencesCounter) {
		if (gameActivity.isFinishing() || gameActivity.isClosing()) {
			return;
		}
		if (differencesCounter == null)
			return;
		Context context = gameActivity.getApplicationContext();
		int found = level.countSolved();
		final int countStars = level.getItemCount();
		@DrawableRes int newStarImage;
		// Cases 4 to 10 have their own drawable sets; any other item count uses the 3-item set. A
		// found count at or above the item count falls through to the full image. For example, 6
		// items with 4 found gives star_differences_6_4, and 6 or more found gives
		// star_differences_6_6.
		switch (countStars) {

			case 4:
				newStarImage = (found == 0 ? R.drawable.star_differences_4_0
						: (found == 1 ? R.drawable.star_differences_4_1
								: (found == 2 ? R.drawable.star_differences_4_2 : (found == 3 ? R.drawable.star_differences_4_3 : R.drawable.star_differences_4_4))));
				break;
			case 5:
				newStarImage = (found == 0 ? R.drawable.star_differences_5_0
						: (found == 1 ? R.drawable.star_differences_5_1
								: (found == 2 ? R.drawable.star_differences_5_2 : (found == 3 ? R.drawable.star_differences_5_3 : (found == 4 ? R.drawable.star_differences_5_4 : R.drawable.star_differences_5_5)))));
				break;
			case 6:
				newStarImage = (found == 0 ? R.drawable.star_differences_6_0
						: (found == 1 ? R.drawable.star_differences_6_1
								: (found == 2 ? R.drawable.star_differences_6_2 :
								(found == 3 ? R.drawable.star_differences_6_3 :
										(found == 4 ? R.drawable.star_differences_6_4 :
												(found == 5 ? R.drawable.star_differences_6_5 : R.drawable.star_differences_6_6))))));
				break;
			case 7:
				newStarImage = (found == 0 ? R.drawable.star_differences_7_0
						: (found == 1 ? R.drawable.star_differences_7_1
								: (found == 2 ? R.drawable.star_differences_7_2 :
								(found == 3 ? R.drawable.star_differences_7_3 :
										(found == 4 ? R.drawable.star_differences_7_4 :
												(found == 5 ? R.drawable.star_differences_7_5 :
														(found == 6 ? R.drawable.star_differences_7_6 : R.drawable.star_differences_7_7)))))));
				break;
			case 8:
				newStarImage = (found == 0 ? R.drawable.star_differences_8_0
						: (found == 1 ? R.drawable.star_differences_8_1
								: (found == 2 ? R.drawable.star_differences_8_2 :
								(found == 3 ? R.drawable.star_differences_8_3 :
										(found == 4 ? R.drawable.star_differences_8_4 :
												(found == 5 ? R.drawable.star_differences_8_5 :
														(found == 6 ? R.drawable.star_differences_8_6 :
																(found == 7 ? R.drawable.star_differences_8_7 : R.drawable.star_differences_8_8))))))));
				break;
			case 9:
				newStarImage = (found == 0 ? R.drawable.star_differences_9_0
						: (found == 1 ? R.drawable.star_differences_9_1
								: (found == 2 ? R.drawable.star_differences_9_2 :
								(found == 3 ? R.drawable.star_differences_9_3 :
										(found == 4 ? R.drawable.star_differences_9_4 :
												(found == 5 ? R.drawable.star_differences_9_5 :
														(found == 6 ? R.drawable.star_differences_9_6 :
																(found == 7 ? R.drawable.star_differences_9_7 :
																		(found == 8 ? R.drawable.star_differences_9_8 : R.drawable.star_differences_9_9)))))))));
				break;
			case 10:
				newStarImage = (found == 0 ? R.drawable.star_differences_10_0
						: (found == 1 ? R.drawable.star_differences_10_1
								: (found == 2 ? R.drawable.star_differences_10_2 :
								(found == 3 ? R.drawable.star_differences_10_3 :
										(found == 4 ? R.drawable.star_differences_10_4 :
												(found == 5 ? R.drawable.star_differences_10_5 :
														(found == 6 ? R.drawable.star_differences_10_6 :
																(found == 7 ? R.drawable.star_differences_10_7 :
																		(found == 8 ? R.drawable.star_differences_10_8 :
																				(found == 9 ? R.drawable.star_differences_10_9 : R.drawable.star_differences_10_10))))))))));
				break;
			default:
				newStarImage = (found == 0 ? R.drawable.star_differences_3_0
						: (found == 1 ? R.drawable.star_differences_3_1
								: (found == 2 ? R.drawable.star_differences_3_2 : R.drawable.star_differences_3_3)));

		}
		loadStarImage(newStarImage, context, differencesCounter);

	}

	void animateStar(int startX, int startY, final GameActivity activity, ConstraintLayout container, AppCompatImageView targetImageView) {
		final WeakReference activityRef = new WeakReference(activity);


		int[] targetPosition = new int[2];
		// The target's position is read on screen, and its centre becomes the end point.
		targetImageView.getLocationOnScreen(targetPosition);

		View foundStar = obtainStarView(activity, container);
		final WeakReference viewRef = new WeakReference(foundStar);
		foundStar.setVisibility(View.VISIBLE);

		// The star's size is read from its layout parameters: a star just inflated is not laid out
		// yet, so its width and height still read 0.
		int startPointX = (int) (startX - foundStar.getLayoutParams().width / 2f);
		int startPointY = (int) (startY - foundStar.getLayoutParams().height / 2f);
		int endPointX = (int) (targetPosition[0] + targetImageView.getWidth() / 2f - foundStar.getLayoutParams().width / 2f);
		int endPointY = (int) (targetPosition[1] + targetImageView.getHeight() / 2f - foundStar.getLayoutParams().height / 2f);

		flyAnimator = ValueAnimator.ofFloat(0f, 1f);
		flyAnimator.addUpdateListener(animation -> StarAnimator.updateStarPosition(viewRef, startPointX, endPointX, startPointY, endPointY, animation));
		flyAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {

			}

			@Override
			public void onAnimationEnd(Animator animator) {
				// The counter is refreshed only when the star arrives, and only while the activity
				// is still active. No sound plays while the game is paused.
				GameActivity game = (GameActivity) activityRef.get();
				if (game == null || game.isFinishing() || game.isClosing()) {
					return;
				}

				AppCompatImageView foundStar = (AppCompatImageView) viewRef.get();
				if (foundStar == null) {
					return;
				}

				foundStar.setVisibility(View.GONE);
				AppCompatImageView differencesCounter = game.differencesCounter;
				StarAnimator.setStarImage(game, game.level, differencesCounter);
				if (game.state != GameActivity.GameState.PAUSED) {
					AudioController.getInstance().playDifference(game.getApplicationContext());
				}
			}

			// A cancelled star is only hidden, so it can go back into the pool; the counter is not
			// refreshed and no sound plays.
			@Override
			public void onAnimationCancel(Animator animator) {
				AppCompatImageView foundStar = (AppCompatImageView) viewRef.get();
				if (foundStar == null) {
					return;
				}
				foundStar.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}
		});
		flyAnimator.setInterpolator(new AccelerateInterpolator());
		flyAnimator.setDuration(500);
		flyAnimator.start();
	}

	/**
	 * Clears the Glide request on the counter, cancels any running flight, and drops the pool. A
	 * NullPointerException is logged rather than thrown.
	 */
	void cleanUp(GameActivity activity) {
		try {
			if (activity.differencesCounter != null) {
				Glide.with(activity.getApplicationContext()).clear(activity.differencesCounter);
			}

			if (flyAnimator != null) {
				if (flyAnimator.isRunning()) {
					flyAnimator.cancel();
				}
				flyAnimator = null;
			}
			starViews.clear();
			starViews = null;
		} catch (NullPointerException e) {
			ErrorLogger.logException(e);
			Log.e("cleanUp: ", "error dif count");
		}
	}

	/**
	 * The new list drops the old star views from the pool without removing them from the
	 * container; the counter image is then set from the level.
	 */
	public void reset(GameActivity activity, LevelState level, AppCompatImageView differencesCounter) {
		// Cancel any ongoing animations
		if (flyAnimator != null) {
			if (flyAnimator.isRunning()) {
				flyAnimator.cancel();
			}
			flyAnimator = null;
		}
		// Clear the list of star views
		starViews.clear();
		starViews = new ArrayList<>();

		StarAnimator.setStarImage(activity, level, differencesCounter);
	}
}
