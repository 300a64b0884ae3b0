/*
 * Holds the two markers of a found difference, so that they can be taken off both pictures
 * together later.
 */
package level;

import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;

import model.Difference;

/**
 * The two markers of one found difference, one on each picture.
 */
public class FoundViewPair {
    private AppCompatImageView first;
    private AppCompatImageView second;
    private Difference difference;

    public FoundViewPair(AppCompatImageView first, AppCompatImageView second, Difference difference) {
        this.first = first;
        this.second = second;
        this.difference = difference;
    }

    /**
     * Takes each marker out of its picture's container, then drops the references.
     */
    public void remove(FrameLayout firstContainer, FrameLayout secondContainer) {
        // The null checks let either container be missing, and they make a second remove after
        // release do nothing.
        if (firstContainer != null && first != null) {
            firstContainer.removeView(first);
        }
        if (secondContainer != null && second != null) {
            secondContainer.removeView(second);
        }
        release();
    }

    /**
     * Only clears the references; views that are still attached stay in their containers.
     */
    public void release() {
        first = null;
        second = null;
        difference = null;
    }
}
