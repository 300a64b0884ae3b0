/*
 * Draws the image through a circular clip centred in the area inside the padding. For a 100x80
 * view with 10 px padding on every side, the area is 80x60, the centre is (50, 40) and the radius
 * is 30.
 */
package com.welnora.findthedifference.viewCustom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that draws its image clipped to the largest circle that fits inside its padding.
 */
public class CircleImageView extends AppCompatImageView {
    private final Path clip = new Path();

    /** Inflated from levels_slot_item_preview. */
    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        clip.reset();
        clip.addCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f,
                Math.min(width, height) / 2f, Path.Direction.CW);
        // Saving and restoring keeps the clip to the image drawing only, so anything drawn on the
        // canvas later is not clipped.
        int saved = canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
    }
}
