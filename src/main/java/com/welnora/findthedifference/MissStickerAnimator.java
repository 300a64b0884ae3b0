/*
 * Shows a miss marker centered on a tapped point of a game layout, with a long vibration on each
 * miss. The sticker view and a 750 ms animator are built on the first call and then reused, so
 * later misses only move and restart them. Normally the animator fades and shrinks the sticker,
 * and its listeners show it on start and hide it on end or cancel. In power-save mode the sticker
 * is shown still at double size, and a main-thread Handler hides it after one second.
 */
package com.welnora.findthedifference;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import logging.ErrorLogger;
import utils.DensityUtils;

import java.lang.ref.WeakReference;

public class MissStickerAnimator {
    private ValueAnimator animator;
    private AppCompatImageView stickerView;
    private WeakReference stickerRef;

    Handler handler;

    /**
     * Per-frame update that maps progress p from 0 to 1 to a = 1 - p: p = 0 gives alpha 1.5 and
     * scale 2.0, p = 0.5 gives alpha 1.0 and scale 1.5, and p = 1 ends at alpha 0.5 and normal
     * scale. Frames that arrive after the view is collected or released change nothing.
     */
    private void applyAnimationFrame(ValueAnimator animation) {
        float progress = (Float) animation.getAnimatedValue();
        float alphaProgress = -(progress - 1.0F);

        if (stickerRef == null) return;

        AppCompatImageView stickerView = (AppCompatImageView) stickerRef.get();
        if (stickerView != null) {
            // Fade out and shrink back to normal size
            stickerView.setAlpha(0.5F + alphaProgress);
            stickerView.setScaleY(1.0F + alphaProgress);
            stickerView.setScaleX(1.0F + alphaProgress);
        }
    }

    private void hideSticker() {
        if (stickerRef == null) return;

        AppCompatImageView stickerView = (AppCompatImageView) stickerRef.get();
        if (stickerView != null) {
            stickerView.setVisibility(View.GONE);
        }
    }

    /**
     * stickerRef is cleared before the animator is cancelled, so onAnimationCancel finds it null
     * and returns, and the view keeps its current visibility.
     */
    void release() {
        try
        {
            if(stickerRef != null)
            {
                stickerRef.clear();
                stickerRef = null;
            }
            stickerView = null;
            if (animator != null) {
                if (animator.isRunning()) {
                    animator.cancel();
                }
                animator = null;
            }
            handler = null;
        }
        catch (NullPointerException ex){
            ErrorLogger.log(ex);
            Log.e("cleanUp: ", "error def_miss");
        }
    }

    void showMissSticker(GameActivity activity, ConstraintLayout layout, int clickX, int clickY) {
        VibrationHelper.vibrateLong(activity.getApplicationContext());

        // Cancelling a run that is still in progress fires onAnimationCancel, which hides the
        // sticker; both paths below make it visible again.
        if (this.animator != null) {
            this.animator.cancel();
        }
        // A power-save hide still pending from an earlier miss would cut this sticker short.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        // Only the first miss, or the first after release(), inflates the sticker, adds it to the
        // layout and builds the animator with its listeners; later misses reuse all three.
        if (this.stickerView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            stickerView = (AppCompatImageView) inflater.inflate(R.layout.game_sticker_miss, layout, false);
            stickerRef = new WeakReference(stickerView);
            layout.addView(this.stickerView);

            this.animator = ValueAnimator.ofFloat(0.0F, 1.0F);
            this.animator.addUpdateListener(animation -> {
                applyAnimationFrame(animation);
                return;
            });

            this.animator.addListener(new Animator.AnimatorListener() {
                public void onAnimationCancel(Animator animation) {
                    if (stickerRef == null) return;

                    AppCompatImageView stickerView = (AppCompatImageView) stickerRef.get();
                    if (stickerView != null) {
                        stickerView.setVisibility(View.GONE);
                        return;
                    }
                }

                public void onAnimationEnd(Animator animation) {
                    if (stickerRef == null) return;

                    AppCompatImageView stickerView = (AppCompatImageView) stickerRef.get();
                    if (stickerView != null) {
                        stickerView.setVisibility(View.GONE);
                    }
                }

                public void onAnimationRepeat(Animator animation) {
                }

                // The sticker is hidden between misses, so each run reveals it here as the
                // animation starts.
                public void onAnimationStart(Animator animation) {
                    if (stickerRef == null) return;

                    AppCompatImageView stickerView = (AppCompatImageView) stickerRef.get();
                    if (stickerView != null) {
                        stickerView.setVisibility(View.VISIBLE);
                    }
                }
            });

            this.animator.setInterpolator(new AccelerateInterpolator());
            this.animator.setDuration(750L);
        }
        if (this.stickerView != null) {
            // Centers the 40 dp sticker on the tap: if 40 dp is 105 px, the integer halving gives
            // 52, so a tap at x = 300 places the view at translationX 248.
            int iconSize = DensityUtils.toPx(activity.getApplicationContext(), 40);
            float centerOffset = iconSize / 2;

            // Scale is reset here because a power-save miss leaves the sticker at 2.0.
            this.stickerView.setScaleY(1.0F);
            this.stickerView.setScaleX(1.0F);
            this.stickerView.setTranslationX(clickX - centerOffset);
            this.stickerView.setTranslationY(clickY - centerOffset);
        }

        boolean isPowerSaveMode = false;
        PowerManager pm = (PowerManager) activity.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            isPowerSaveMode = pm.isPowerSaveMode();
        }
        // The Handler is kept in a field so the next miss can remove this pending hide before it
        // fires.
        if (isPowerSaveMode) {
            handler = new Handler(Looper.getMainLooper());

            if(stickerView != null){
                stickerView.setScaleY(2.0F);
                stickerView.setScaleX(2.0F);
                stickerView.setAlpha(1.0F);
                stickerView.setVisibility(View.VISIBLE);
            }

            handler.postDelayed(() -> hideSticker(), 1000L); // Keep the sticker visible for 1 second
        } else {
            this.animator.start();
        }
    }
}
