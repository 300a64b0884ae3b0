/*
 * Snapshots the app-area display metrics and the full display size once, in the constructor; the
 * fields are final, so a fresh instance is needed after the orientation changes.
 */
package utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * The activity's display metrics, plus the size of the whole display (displayWidth and
 * displayHeight), system bars and cutout included, in the current orientation.
 */
public class ScreenMetrics {
    public final int widthPixels;
    public final int heightPixels;
    public final float xdpi;
    public final float ydpi;
    public final int displayWidth;
    public final int displayHeight;

    public ScreenMetrics(Activity activity) {
        // These metrics cover the app's area, so they can be smaller than the display values read
        // below.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        widthPixels = metrics.widthPixels;
        heightPixels = metrics.heightPixels;
        xdpi = metrics.xdpi;
        ydpi = metrics.ydpi;
        DisplayMetrics real = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(real);
        displayWidth = real.widthPixels;
        displayHeight = real.heightPixels;
    }
}
