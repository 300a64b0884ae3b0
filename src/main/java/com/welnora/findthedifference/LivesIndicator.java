package com.welnora.findthedifference;

import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.lang.ref.WeakReference;

import logging.ErrorLogger;

/**
 * Shows the remaining lives as an icon and, while below full, gives back one life each time a
 * 7000-unit countdown runs out. The activity is held weakly.
 */
public class LivesIndicator {
    private WeakReference<GameActivity> activityRef;
    private boolean atFullLives;
    private AppCompatImageView imageView;
    private float timeLeft;

    public LivesIndicator(final GameActivity activity, final AppCompatImageView imageView) {
        this.imageView = imageView;
        this.activityRef = new WeakReference<>(activity);
        this.atFullLives = true;
        this.timeLeft = 7000;
    }

    private void setLivesIcon(final int icon) {
        if (this.imageView != null)
            Glide.with(imageView.getContext().getApplicationContext())
                    .load(icon)
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(this.imageView);
    }

    public void timeUp() {
        if (activityRef == null)
            return;

        final GameActivity activity = activityRef.get();

        if (activity == null)
            return;

        // The life is given back before updateLivesIcon, so the icon shows the new count.
        activity.level.gainLife();
        timeLeft = 7000;

        updateLivesIcon();
    }

    /**
     * The countdown runs only while atFullLives is false. With a delta of about 1000 ms per
     * tick, a life comes back after 7 ticks. Overshoot below zero is dropped, because timeUp resets the counter
     * to 7000 instead of carrying the remainder over.
     */
    public void tick(final float delta) {
        if (!atFullLives) {
            if (timeLeft > 0) {
                timeLeft -= delta;
            }
            if (timeLeft <= 0) {
                timeUp();
            }
        }
    }

    /**
     * Afterwards activityRef is null. timeUp then returns early, but updateLivesIcon and
     * setImageView must not be called.
     */
    void cleanUp(final GameActivity activity) {
        try {
            Glide.with(activity.getApplicationContext()).clear(imageView);
            if (imageView != null) {
                imageView.setOnClickListener(null);
                imageView = null;
            }
            activityRef.clear();
            activityRef = null;
            imageView = null;
        } catch (NullPointerException e) {
            ErrorLogger.report(e);
            Log.e("cleanUp: ", "error lives");
        }
    }

    public float getTimeLeft() {
        return timeLeft;
    }

    public void updateLivesIcon() {
        final GameActivity activity = activityRef.get();

        if (activity == null) {
            return;
        }
        if (activity.isClosing() || activity.isFinishing()) {
            return;
        }
        if (activity.level == null) {
            return;
        }
        final int livesLeft = activity.level.getLives();

        // Case 3 returns early when already full, which avoids reloading the same image. Reaching
        // 3 from a lower count sets atFullLives and stops the countdown. Any value above 3 or
        // below 0 shows lives_0.
        switch (livesLeft) {
            case 3:
                if (atFullLives)
                    return;
                else
                    atFullLives = true;
                setLivesIcon(R.drawable.lives_3);
                break;
            case 2:
                if (atFullLives)
                    atFullLives = false;
                setLivesIcon(R.drawable.lives_2);
                break;
            case 1:
                if (atFullLives)
                    atFullLives = false;
                setLivesIcon(R.drawable.lives_1);
                break;
            case 0:
            default:
                if (atFullLives)
                    atFullLives = false;
                setLivesIcon(R.drawable.lives_0);
                break;
        }
    }

    public void resetTimer() {
        this.timeLeft = 7000;
    }

    public void setTimeLeft(float timeLeft) {
        this.timeLeft = timeLeft;
    }

    public void setImageView(final AppCompatImageView imageView) {
        this.imageView = imageView;
        this.updateLivesIcon();
    }
}
