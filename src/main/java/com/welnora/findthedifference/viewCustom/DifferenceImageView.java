/*
 * Thin wrapper over the image view that the board uses to set and clear a picture. When the bitmap
 * arrives after the activity has started finishing, it is ignored.
 */
package com.welnora.findthedifference.viewCustom;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.welnora.findthedifference.GameActivity;

/**
 * One of the two pictures of the board. It shows the bitmap the board hands it and lets go of it
 * when the level is released.
 */
public class DifferenceImageView extends AppCompatImageView {
    public DifferenceImageView(Context context) {
        super(context);
    }

    public DifferenceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DifferenceImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Nothing is shown once the activity is finishing.
     */
    public void setDifferenceBitmap(GameActivity activity, Bitmap bitmap) {
        if (activity.isFinishing()) {
            return;
        }
        setImageBitmap(bitmap);
    }

    public void releaseImage(GameActivity activity) {
        // Setting a null drawable drops the view's reference to the bitmap; nothing here recycles
        // the bitmap itself.
        setImageDrawable(null);
    }
}
