/*
 * Tracks the hint button's recharge and plays a burst of stars around one unfound difference.
 * useHint checks that a hint is ready, sets timeLeft to the full 4500 charge and records the use.
 * reduceTime then drains timeLeft, and updateState maps the remaining fraction onto one of five
 * button icons loaded through Glide, reaching full (ready) at zero. startHintAnimation places
 * eight star positions in both board containers and moves and fades them. It uses a ValueAnimator,
 * or, when power saving is on and the animator scale is 1, a HintCountdownTimer started after 500
 * ms. The animating flag spans one burst, and released, set by cleanUp, makes the per-frame
 * updates return early.
 */
package com.welnora.findthedifference;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

import debug.DebugFlags;
import logging.ErrorLogger;
import model.Difference;
import model.HintStar;
import utils.DensityUtils;
import utils.EffectHelper;

public class HintController {
    /**
     * Icon stages in the order a charge passes through them: empty right after a hint is used,
     * then loadingOne to loadingThree, then full when a hint can be used again.
     */
    enum HintState {
        empty,
        loadingOne,
        loadingTwo,
        loadingThree,
        full
    }

    /**
     * Length of one recharge in the units of reduceTime's delta; getSecondsLeft divides timeLeft
     * by 1000, so it reads as milliseconds.
     */
    private static final float HINT_CHARGE_TIME = 4500.0F;
    /**
     * Duration of one star burst on either animation path.
     */
    static final long HINT_ANIMATION_MS = 1600L;
    /**
     * Star width and height, passed as pixels to FrameLayout.LayoutParams and halved to centre a
     * star on its point.
     */
    private static final int HINT_STAR_SIZE = 36;
    /**
     * End value of the burst's travel; a star's offset is its velocity times the current value,
     * and alpha falls linearly from 1 to 0 over it.
     */
    static final int HINT_MOVEMENT_TRAVEL = 60;

    private ValueAnimator animator;
    /**
     * True from the start of a burst until it ends, is cancelled or is stopped; stopAnimation does
     * nothing while it is false.
     */
    boolean animating = false;
    /**
     * Once set by cleanUp, updateStars and the countdown ticks return without touching any star
     * view.
     */
    boolean released = false;
    /**
     * HintStar objects for both containers; cleanUp sets it to null, so every reader checks for
     * null first.
     */
    ArrayList stars = new ArrayList();
    /**
     * Remaining recharge; zero or below means a hint is ready, and it starts at 0, so the first
     * hint is available at once.
     */
    private float timeLeft;
    private AppCompatButton button;
    private Handler handler;
    private CountDownTimer hintTimer;
    /**
     * Remembers which path the current burst uses so stopAnimation stops the right one.
     */
    private boolean powerSaveMode = false;
    /**
     * Last stage applied; null until the first updateState, which therefore always loads an icon.
     */
    private HintState state;

    public HintController(AppCompatButton button) {
        this.button = button;
        this.timeLeft = 0;
    }


    /**
     * Shows star i at the given translation inside one container, reusing a hidden star there when
     * one exists.
     */
    private void placeStar(int i, GameActivity activity, FrameLayout container, int x, int y) {
        HintStar star = findOrCreateStar(i, activity, container);
        star.setPosition(x, y);
        star.show();
    }

    /**
     * Returns a star attached to container; a newly inflated star is added both to the container
     * and to stars, and every returned star, new or reused, gets fresh 36 by 36 layout params.
     */
    private HintStar findOrCreateStar(int i, GameActivity activity, FrameLayout container) {
        HintStar star = null;
            for (Object o : stars) {
                HintStar hintStar = (HintStar) o;
                // Reuses the last hidden star with a view whose anchor is this container. A
                // new star is inflated only when there is none.
                if(!hintStar.isShown()&&hintStar.getView()!=null) {
                    if(container.getId()==hintStar.getAnchor().getId())
                        star = hintStar;
                }
            }
            if(star==null) {
                AppCompatImageView starView = (AppCompatImageView) LayoutInflater.from(activity).inflate(R.layout.game_hint_star, container, false);
                star = new HintStar(i, starView, container);
                container.addView(star.getView());
                stars.add(star);
            }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(HINT_STAR_SIZE, HINT_STAR_SIZE);
        star.getView().setLayoutParams(params);
        star.show();
        return star;
    }

    /**
     * Power-save path: runs the burst as a 1600 ms countdown ticking every millisecond, and does
     * nothing if the activity has been collected.
     */
    private void startCountdown(final WeakReference activityReference, final WeakReference controllerReference) {
        if(activityReference==null)
            return;
        GameActivity activity = (GameActivity) activityReference.get();
        if(activity==null)
            return;

        hintTimer = new HintCountdownTimer(this, HINT_ANIMATION_MS, 1, activityReference, controllerReference);
        hintTimer.start();
    }

    /**
     * Per-frame step of the animator path; it reads the controller from the activity instead of
     * capturing it and returns if the activity is gone or the controller released. At travel value
     * 15 of 60, alpha is -(15/60 - 1) = 0.75 and each star sits at its base position plus 15 times
     * its velocity.
     */
    private static void updateStars(WeakReference activityReference, ValueAnimator animation) {
        if (activityReference == null)
            return;
        GameActivity activity = (GameActivity) activityReference.get();
        if (activity == null)
            return;
        HintController controller = activity.hintController;
        if (controller.released)
            return;
        float animatedValue = (float) animation.getAnimatedValue();
        float alpha = -(animatedValue/HINT_MOVEMENT_TRAVEL - 1);
        if (controller.stars==null) return;
        for (Object star : controller.stars) {
            HintStar hintStar = (HintStar) star;
            ImageView imageView = (ImageView) hintStar.getView();
            if(imageView==null) continue;
            if (imageView.getVisibility() != View.VISIBLE)
                imageView.setVisibility(View.VISIBLE);
            float dx = hintStar.getVelocityX() * animatedValue;
            float dy = hintStar.getVelocityY() * animatedValue;
            imageView.setTranslationX(hintStar.getBaseX() + dx);
            imageView.setTranslationY(hintStar.getBaseY() + dy);
            imageView.setAlpha(alpha);
        }
    }

    /**
     * Loads a drawable resource into the button background through Glide with no disk caching; the
     * target acts only on a ready resource, so a cleared load leaves the current background in
     * place.
     */
    private void loadButtonImage(AppCompatButton buttonNew, int resId){
        if(buttonNew==null) return;
        CustomTarget<Drawable> drawableCustomTarget = new CustomTarget<Drawable>() {
            @Override
            public void onLoadCleared(Drawable placeholder) {

            }

            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                setBackground(resource, transition);
            }

            public void setBackground(Drawable drawable, Transition<? super Drawable> transition) {
                if (buttonNew != null) {
                    buttonNew.setBackgroundDrawable(drawable);
                }
            }
        };
        Glide.with(buttonNew.getContext().getApplicationContext()).load(resId).fitCenter().diskCacheStrategy(DiskCacheStrategy.NONE).into(drawableCustomTarget);
    }

    /**
     * Stores the new stage and loads its icon; reaching full also zeroes timeLeft, so a negative
     * remainder left by reduceTime is cleared.
     */
    private void applyState(HintState newState){
        switch (newState) {
            case empty:
                this.state = HintState.empty;
                loadButtonImage(button, R.drawable.button_hint_normal_0);
                break;
            case loadingOne:
                this.state = HintState.loadingOne;
                loadButtonImage(button, R.drawable.button_hint_normal_1);
                break;
            case loadingTwo:
                this.state = HintState.loadingTwo;
                loadButtonImage(button, R.drawable.button_hint_normal_2);
                break;
            case loadingThree:
                this.state = HintState.loadingThree;
                loadButtonImage(button, R.drawable.button_hint_normal_3);
                break;
            case full:
                this.state = HintState.full;
                loadButtonImage(button, R.drawable.button_hint_normal_4);
                this.timeLeft = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Once time is up further calls are ignored; the call that crosses zero moves the stage to
     * full, which resets timeLeft to 0.
     */
    public void reduceTime(float delta) {
        if(!this.isTimeUp()) {
            this.timeLeft -= delta;
            this.updateState();
        }
    }

    /**
     * Maps the remaining fraction of 4500 to a stage: zero or less is full, below 0.25
     * loadingThree, below 0.5 loadingTwo, below 0.75 loadingOne, otherwise empty. For example
     * timeLeft 3000 gives 0.67, loadingOne, and 1000 gives 0.22, loadingThree; the icon is
     * reloaded only when the stage changes.
     */
    public void updateState() {
        float remainingRatio = (this.timeLeft <= 0) ? 0 : (this.timeLeft/HINT_CHARGE_TIME);
        HintState newState = (remainingRatio<=0)?(HintState.full):(remainingRatio<0.25f)?(HintState.loadingThree):(remainingRatio<0.5f)?(HintState.loadingTwo):((remainingRatio<0.75f)?(HintState.loadingOne):(HintState.empty));

        if(this.state!=newState) {
            this.applyState(newState);
        }
    }

    /**
     * Releases the button, timer, stars and animator and sets released; a NullPointerException at
     * any step is logged and the steps after it are skipped.
     */
    void cleanUp(GameActivity activity){
        try{
            Glide.with(activity.getApplicationContext()).clear(button);
            if(button!=null){
                button.setOnClickListener(null);
                button=null;
            }
            this.released=true;

            if(hintTimer!=null){
                hintTimer.cancel();
                hintTimer=null;
            }
            handler=null;

            if(this.stars!=null){
                for (Object star : this.stars) {
                    ((HintStar)star).release();
                }
                this.stars.clear();
                // From here stars stays null, because clearStars leaves a null list alone.
                this.stars=null;
            }
            // cancel runs before removeAllListeners, so the cancel listener still clears
            // animating.
            if(animator!=null){
                if(animator.isRunning())
                    animator.cancel();
                animator.removeAllListeners();
                animator=null;
            }
        } catch (NullPointerException ex){
            ErrorLogger.logError(ex);
            Log.e("cleanUp: ","error def_hint");
        }

    }

    /**
     * Releases every star and starts a fresh empty list, unlike cleanUp, which leaves stars null.
     */
    public void clearStars(){
        if(this.stars!=null) {
            for (Object star : this.stars) {
                ((HintStar)star).release();
            }
            this.stars.clear();
            this.stars = new ArrayList<>();
        }
    }

    /**
     * Uses a hint only when a level is loaded, it still has an unfound difference and the charge
     * has run out; otherwise returns false and changes nothing. On success the charge restarts at
     * 4500 (icon back to empty), the level counts the use, any running burst is stopped, and the
     * back handler shows the hint.
     */
    public boolean useHint(GameActivity activity, BackHandler backHandler, LevelState level) {
        if (activity.level == null) {
            return false;
        }
        if (!level.hasRemainingItems() || !this.isTimeUp()) {
            return false;
        }

        this.timeLeft = HINT_CHARGE_TIME;
        this.updateState();
        level.recordHintUse();
        this.stopAnimation();

        backHandler.showHint(activity, this);
        return true;
    }

    public float getTimeLeft() {
        return timeLeft;
    }

    /**
     * Whole seconds, truncated: 4500 gives 4 and 999 gives 0.
     */
    public int getSecondsLeft() {
        return (int)(timeLeft/1000f);
    }

    /**
     * Starts one burst around a random unfound difference; pickRandomOpenItem throws
     * ArithmeticException when none is left. Listeners and the posted runnable reach the activity
     * and this controller only through weak references, so a pending animation does not keep them
     * reachable.
     */
    void startHintAnimation(GameActivity activity, BackHandler backHandler) {
        Context app = activity.getApplicationContext();
        WeakReference activityReference = new WeakReference(activity);
        WeakReference controllerReference = new WeakReference(this);

        Difference difference = activity.level.pickRandomOpenItem();
        Random rnd = new Random();
        Point anchorPosition = difference.getPosition();

        // i % 4 picks the offset helpers: 0 uses nextOffset for y and nextNegativeOffset for x, 2
        // nextOffset for both, 3 nextNegativeOffset for y and nextOffset for x, 1
        // nextNegativeOffset for both, so indices four apart share a pair.
        for (int i = 0; i<8; i++) {
            int centerXOffset;
            int centerYOffset;
            if (i < 8) {
                if (i % 2 == 0) {
                    if ((i % 4 == 0) || (i % 4 == 3)) {
                        centerYOffset = anchorPosition.y + DensityUtils.nextOffset(rnd, 120);
                        centerXOffset = anchorPosition.x + DensityUtils.nextNegativeOffset(rnd, 120);
                    } else {
                        centerYOffset = anchorPosition.y + DensityUtils.nextOffset(rnd, 120);
                        centerXOffset = anchorPosition.x + DensityUtils.nextOffset(rnd, 120);
                    }
                } else if ((i % 4 == 0) || (i % 4 == 3)) {
                    centerYOffset = anchorPosition.y + DensityUtils.nextNegativeOffset(rnd, 120);
                    centerXOffset = anchorPosition.x + DensityUtils.nextOffset(rnd, 120);
                } else {
                    centerYOffset = anchorPosition.y + DensityUtils.nextNegativeOffset(rnd, 120);
                    centerXOffset = anchorPosition.x + DensityUtils.nextNegativeOffset(rnd, 120);
                }
            } else {
                centerYOffset = anchorPosition.y + DensityUtils.nextFullOffset(rnd, 120);
                centerXOffset = anchorPosition.x + DensityUtils.nextFullOffset(rnd, 120);
            }
            // Subtracting half of 36 centres the star on its point: a point at x 200 gives
            // translation 182.
            int centeredXOffset = centerXOffset - (HINT_STAR_SIZE/2);
            int centeredYOffset = centerYOffset - (HINT_STAR_SIZE/2);

            if (DebugFlags.enabled) {
                EffectHelper.drawDebugMarker(anchorPosition.x, anchorPosition.y, activity, activity.differencesContainer);
            }

            // The same position is used in both containers, so every index shows a star in each
            // picture.
            placeStar(i, activity, backHandler.firstContainer, centeredXOffset, centeredYOffset);
            placeStar(i, activity, backHandler.secondContainer, centeredXOffset, centeredYOffset);
        }



        // Reads the system animator duration scale; a missing setting or a failed read leaves it
        // at 0.
        float currentScale = 0f;
        try {
            currentScale = Settings.Global.getFloat(app.getContentResolver(), "animator_duration_scale", 0f);
        } catch (Exception error) {
            ErrorLogger.logError(error);
            Log.e("hintAnimation: ","could not set duration");
        }

        // When the scale is not 1, ValueAnimator's static setDurationScale is invoked by
        // reflection to force 1; only a successful call marks currentScale as 1.
        float normalScale = 1f;
        if (currentScale != normalScale)
            try {
                ValueAnimator.class.getMethod("setDurationScale", Float.TYPE).invoke(null, Float.valueOf(normalScale));
                currentScale = normalScale;
            } catch (Throwable durationMethodError) {
                ErrorLogger.logThrowable(durationMethodError);
                Log.e("hintAnimation: ","could not set duration val");
            }
        // The countdown path runs only when the device is in power save mode and the scale is 1;
        // every other case uses the ValueAnimator.
        if (((PowerManager)app.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode() && currentScale == normalScale) {
            powerSaveMode = true;

            handler = new Handler(android.os.Looper.getMainLooper());
            Runnable hintAnimationRunnable = () -> startCountdown(activityReference, controllerReference);
            animating = true;
            // animating is set before the 500 ms delay, so the burst counts as running while it
            // waits.
            handler.postDelayed(hintAnimationRunnable, 500L);
        } else {
            powerSaveMode = false;
            // Animates the travel value from 0 to 60 over 1600 ms, each frame handled by
            // updateStars.
            animator = ValueAnimator.ofFloat(0.0F, HINT_MOVEMENT_TRAVEL);
            animator.addUpdateListener(animation -> {
                HintController.updateStars(activityReference, animation);
            });

            // Cancel and end both hide every star and clear animating on the controller, if it
            // still exists.
            animator.addListener(new Animator.AnimatorListener() {
                public void onAnimationCancel(Animator animation) {
                    if (controllerReference == null)
                        return;
                    HintController controller = (HintController) controllerReference.get();
                    if (controller == null)
                        return;
                    if (controller.stars != null)
                        for (Object star : controller.stars) {
                            if (star != null)
                                ((HintStar)star).hide();
                        }
                    controller.animating = false;
                }

                public void onAnimationEnd(Animator animation) {
                    if (controllerReference == null)
                        return;
                    HintController controller = (HintController) controllerReference.get();
                    if (controller == null)
                        return;
                    if (controller.stars != null)
                        for (Object star : controller.stars) {
                            if (star != null)
                                ((HintStar)star).hide();
                        }
                    controller.animating = false;
                }

                public void onAnimationRepeat(Animator animation) {}

                // Plays the hint sound when the animator starts, which is after any start delay.
                public void onAnimationStart(Animator animation) {
                    if (activityReference == null)
                        return;
                    Context c = (Context)activityReference.get();
                    if(c==null)
                        return;
                    AudioController.getInstance().playHint(c);
                }
            });
            animator.setDuration(HINT_ANIMATION_MS);
            // While the board is zoomed the burst waits 500 ms before it moves.
            if (activity.boardController.isZoomed())
                animator.setStartDelay(500L);
            animating = true;
            animator.start();
        }
    }

    public boolean isTimeUp() {
        return (timeLeft<=0f);
    }

    boolean isAnimating() { return animating; }

    /**
     * On the timer path onFinish is called directly to hide stars and clear animating, since
     * cancelling a CountDownTimer does not call it; on the animator path cancel runs the cancel
     * listener, which clears animating.
     */
    void stopAnimation(){
        if(this.isAnimating()){
            if(powerSaveMode){
                if(stars!=null){
                    for (Object star : stars) {
                        ((HintStar)star).hide();
                    }
                }
                if(hintTimer!=null){
                    hintTimer.onFinish();
                    hintTimer.cancel();
                }
            }else{
                if(stars!=null){
                    for (Object star : stars) {
                        ((HintStar)star).hide();
                    }
                }
                if(animator!=null){
                    animator.cancel();
                }
            }
        }
    }

    /**
     * Makes a hint usable at once; the full icon is reloaded even when the stage is already full.
     */
    public void makeHintReady(){
        this.applyState(HintState.full);
        timeLeft=0;
    }

    /**
     * Changes the charge without touching the icon; the next updateState reflects it.
     */
    public void setTimeLeft(float timeLeft) {
        this.timeLeft = timeLeft;
    }

    /**
     * Binds a new button and releases existing stars. Starting from empty makes updateState load
     * the icon for every stage except empty; when the computed stage is empty, this call loads no
     * icon.
     */
    public void attachButton(AppCompatButton buttonView){
        button=buttonView;
        state= HintState.empty;

        this.clearStars();

        this.updateState();
    }
}
