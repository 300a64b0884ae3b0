/*
 * Tracks the view, fixed direction and base position of one hint star. The hint animation reads
 * the velocity and base to move the star, and show, hide and isShown mark which stars are in use.
 * Once release has detached the view, every method that touches the view does nothing, while the
 * position and velocity can still be read.
 */
package model;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * One star of the hint animation, inside one picture's container. The animation moves it from its
 * base position along its velocity while it fades.
 */
public class HintStar {
    private AppCompatImageView view;
    private final FrameLayout anchor;
    private final float velocityX;
    private final float velocityY;
    private int baseX;
    private int baseY;
    private boolean shown;

    /**
     * Each index drifts its own way: eight directions 45 degrees apart.
     */
    public HintStar(int index, AppCompatImageView view, FrameLayout anchor) {
        this.view = view;
        this.anchor = anchor;
        // Example: index 2 gives an angle of pi/2, so velocity (0, 1), straight down, because view
        // y grows downward; index 0 gives (1, 0), to the right. Index 8 repeats index 0.
        double angle = index * Math.PI / 4;
        this.velocityX = (float) Math.cos(angle);
        this.velocityY = (float) Math.sin(angle);
    }

    /**
     * The base is stored even after release, so the animation can still read it.
     */
    public void setPosition(int x, int y) {
        baseX = x;
        baseY = y;
        if (view != null) {
            view.setTranslationX(x);
            view.setTranslationY(y);
        }
    }

    /**
     * A shown star is out on the board: isShown is true until hide(), so the next position
     * takes another star.
     */
    public void show() {
        shown = true;
        if (view != null) {
            // Alpha goes back to 1 because the animation fades the star; a reused star starts
            // opaque.
            view.setAlpha(1f);
            view.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        shown = false;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * Takes the view out of its container for good; getView is null afterwards.
     */
    public void release() {
        if (view != null) {
            // The anchor must be the container that holds the view, because removeView only takes
            // out its own child.
            anchor.removeView(view);
            view = null;
        }
    }

    public View getView() {
        return view;
    }

    public View getAnchor() {
        return anchor;
    }

    public float getVelocityX() {
        return velocityX;
    }

    public float getVelocityY() {
        return velocityY;
    }

    public int getBaseX() {
        return baseX;
    }

    public int getBaseY() {
        return baseY;
    }
}
