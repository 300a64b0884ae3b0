/*
 * Keeps one shared measurement of the display's long and short side in pixels. Both getters call
 * measure first, which reads the default display's size through the application context's window
 * manager. It measures only while the long side is still 0, so a missing window manager or a zero
 * reading is tried again on the next call, while a good reading is kept.
 */
package com.welnora.findthedifference;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

/**
 * The long and short side of the display area apps get, system bars left out, whatever the
 * orientation. Measured once, and again while the display reports 0.
 */
public class DisplaySizeHelper {
    private static DisplaySizeHelper instance;
    private int longSide;
    private int shortSide;

    /**
     * The context argument is not used here; each getter takes its own context for measuring.
     */
    public static synchronized DisplaySizeHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DisplaySizeHelper();
        }
        return instance;
    }

    public int getDisplayLongSizePx(Context context) {
        measure(context);
        return longSide;
    }

    public int getDisplayShortSizePx(Context context) {
        measure(context);
        return shortSide;
    }

    private void measure(Context context) {
        if (longSide != 0) {
            return;
        }
        WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return;
        }
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        // Taking the max and min makes the result the same in portrait and landscape: 1080 by 2220
        // gives a long side of 2220 and a short side of 1080.
        longSide = Math.max(size.x, size.y);
        shortSide = Math.min(size.x, size.y);
    }
}
