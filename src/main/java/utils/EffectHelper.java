/*
 * Adds short-lived views to a ConstraintLayout over the board: a tap ring that animates and then
 * removes itself, and debug dots that map a picture-pixel point onto both picture containers
 * through their screen locations and scale. Both place their views by translation rather than by
 * constraints. The debug dots are found again by their tag, so each call replaces the last call's
 * dots.
 */
package utils;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.welnora.findthedifference.GameActivity;
import com.welnora.findthedifference.R;

/**
 * Small visual cues drawn over the board.
 */
public final class EffectHelper {
    /**
     * Every debug dot carries this tag, which is how the next call finds and removes them.
     */
    private static final String DEBUG_MARKER_TAG = "DEBUG_MARKER";

    private EffectHelper() {
    }

    /**
     * A white ring at the tap, in the layout's coordinates, that grows and fades out in 400 ms and
     * then removes itself.
     */
    public static void showTapEffect(GameActivity activity, ConstraintLayout layout, int x, int y) {
        int size = DensityUtils.dpToPx(activity, 32);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setStroke(DensityUtils.dpToPx(activity, 2), Color.WHITE);
        View ringView = new View(activity);
        ringView.setBackground(ring);
        layout.addView(ringView, new ConstraintLayout.LayoutParams(size, size));
        // Offsetting by half the size centres the ring on the tap: a 32 px ring at (100, 200) is
        // translated to (84, 184).
        ringView.setTranslationX(x - size / 2f);
        ringView.setTranslationY(y - size / 2f);
        ringView.setScaleX(0.5f);
        ringView.setScaleY(0.5f);
        // Removing the view at the end keeps finished rings from piling up in the layout.
        ringView.animate().scaleX(1.5f).scaleY(1.5f).alpha(0f).setDuration(400)
                .withEndAction(() -> layout.removeView(ringView));
    }

    /**
     * Marks a point given in picture pixels on both pictures with a red dot, replacing the
     * previous marks. The layout must hold the two picture containers.
     */
    public static void drawDebugMarker(int x, int y, GameActivity activity, ConstraintLayout layout) {
        View old;
        // Looped because findViewWithTag returns one match at a time, and each call leaves one dot
        // per picture.
        while ((old = layout.findViewWithTag(DEBUG_MARKER_TAG)) != null) {
            layout.removeView(old);
        }
        int size = DensityUtils.dpToPx(activity, 8);
        int[] layoutLocation = new int[2];
        // Subtracted below to turn screen coordinates into the layout's own.
        layout.getLocationOnScreen(layoutLocation);
        for (int containerId : new int[]{R.id.game_diff_container_first, R.id.game_diff_container_second}) {
            View container = layout.findViewById(containerId);
            if (container == null) {
                continue;
            }
            // The containers scale about their top-left corner, so that corner's place on screen
            // plus the scaled point gives the point on screen.
            int[] containerLocation = new int[2];
            container.getLocationOnScreen(containerLocation);
            // For example, a container at screen x 100 with scale 0.5, in a layout at screen x 0,
            // puts picture x 200 at 100 + 200 × 0.5 = 200.
            float pointX = containerLocation[0] + x * container.getScaleX() - layoutLocation[0];
            float pointY = containerLocation[1] + y * container.getScaleY() - layoutLocation[1];
            View marker = new View(activity);
            marker.setTag(DEBUG_MARKER_TAG);
            marker.setBackgroundColor(Color.RED);
            layout.addView(marker, new ConstraintLayout.LayoutParams(size, size));
            marker.setTranslationX(pointX - size / 2f);
            marker.setTranslationY(pointY - size / 2f);
        }
    }
}
