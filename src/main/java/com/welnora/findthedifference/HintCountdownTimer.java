/*
 * Runs the hint star burst on the power-save path by ticking a CountDownTimer instead of a
 * ValueAnimator. onTick turns the time remaining into the same 0 to 60 travel value the animator
 * path uses, and gives every star the same translation and fade. onFinish hides the stars and
 * clears the controller's animating flag, and both reach the activity and controller only through
 * weak references.
 */
package com.welnora.findthedifference;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import model.HintStar;

class HintCountdownTimer extends CountDownTimer {
   final HintController owner;
   final WeakReference activityRef;
   final WeakReference controllerRef;

   HintCountdownTimer(HintController controller, long millis, long countDownInterval, WeakReference activityReference, WeakReference controllerReference) {
      super(millis, countDownInterval);
      this.owner = controller;
      this.activityRef = activityReference;
      this.controllerRef = controllerReference;
   }

   /**
    * HintController.stopAnimation also calls this directly; it returns quietly once the controller
    * has been collected.
    */
   public void onFinish() {
      if (this.controllerRef == null)
         return;
      HintController controller = (HintController)this.controllerRef.get();
      if (controller == null)
         return;
      if (controller.stars != null)
         for (Object star : controller.stars) {
            if (star != null)
               ((HintStar)star).hide();
         }
      controller.animating = false;
   }

   public void onTick(long untilFinished) {
      if(this.activityRef==null) return;
      GameActivity activity = (GameActivity)this.activityRef.get();
      if(activity==null) return;
      HintController controller = activity.hintController;
      if(controller.released) return;
      // For untilFinished 1200 of 1600, progress is 400/1600 = 0.25, the travel value 15 and alpha
      // 0.75.
      float progress = (float)(HintController.HINT_ANIMATION_MS - untilFinished) / HintController.HINT_ANIMATION_MS;
      float animatedValue = HintController.HINT_MOVEMENT_TRAVEL * progress;
      float alpha = -(animatedValue/HintController.HINT_MOVEMENT_TRAVEL - 1);
      if(controller.stars==null) return;
      for (Object item : controller.stars) {
         HintStar star = (HintStar) item;
         ImageView image = (ImageView) star.getView();
         if (image != null) {
            if (image.getVisibility() != View.VISIBLE)
               image.setVisibility(View.VISIBLE);
            float dx = star.getVelocityX() * animatedValue;
            float dy = star.getVelocityY() * animatedValue;
            image.setTranslationX(star.getBaseX() + dx);
            image.setTranslationY(star.getBaseY() + dy);
            image.setAlpha(alpha);
         }
      }
   }
}
