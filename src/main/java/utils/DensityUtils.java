/*
 * Stateless static helpers used across screens. Most toast helpers go through show, which always
 * uses the application context and posts to the main looper when called from another thread; the
 * cancellable pair instead builds the Toast on the calling thread and returns it. Formatting
 * follows the default locale. The connection type uses NetworkCapabilities from API 23 on and
 * NetworkInfo before that.
 */
package utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.welnora.findthedifference.LevelsActivity;
import com.welnora.findthedifference.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Random;

/**
 * Static helpers shared by the screens: density conversion, toasts, number and time formatting,
 * view and bitmap chores, and the connection type.
 */
public final class DensityUtils {

    /**
     * Result of getConnectionType: ethernet counts as Wifi, and any other connected network counts
     * as CellularData.
     */
    public enum ConnectionType {
        Offline,
        Wifi,
        CellularData
    }

    private DensityUtils() {
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds rather than truncates: for example, 10 dp at density 2.625 is 26.25, which gives
        // 26 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int toPx(Context context, int dp) {
        return dpToPx(context, dp);
    }

    // --- toasts (shown on the main thread, whichever thread asks) ---

    public static void showToast(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId) {
        // The resource is resolved with the caller's context before the text is handed on.
        show(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String text, int duration) {
        show(context, text, duration);
    }

    public static void showToast(Context context, int resId, int duration) {
        show(context, context.getString(resId), duration);
    }

    /**
     * Cancels the given toast, if any, and shows a new one; the caller may keep the returned toast
     * to cancel it later.
     */
    public static Toast showToast(Context context, Toast current, String text) {
        // Cancelling the previous toast first keeps at most one toast from this caller queued.
        if (current != null) {
            current.cancel();
        }
        // Unlike show, this builds and shows the toast on the calling thread.
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
        return toast;
    }

    public static Toast replaceToast(Activity activity, Toast current, String text) {
        // The application context keeps the toast from holding the activity.
        return showToast(activity.getApplicationContext(), current, text);
    }

    public static void showMessage(Context context, String text) {
        show(context, text, Toast.LENGTH_LONG);
    }

    public static void showMessage(Context context, int resId) {
        show(context, context.getString(resId), Toast.LENGTH_LONG);
    }

    public static void showTextMessage(Context context, String text) {
        show(context, text, Toast.LENGTH_LONG);
    }

    private static void show(Context context, String text, int duration) {
        // The application context is taken first, so a posted lambda does not keep an activity
        // alive.
        final Context app = context.getApplicationContext();
        // On the main thread the toast shows at once; from any other thread it is posted, and the
        // call returns before the toast appears.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(app, text, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(app, text, duration).show());
        }
    }

    /**
     * Shows the tap hint of the tutorial over the levels screen on a first start; a tap on it
     * removes it.
     */
    public static void showFirstTimeHint(ConstraintLayout layout, LevelsActivity activity) {
        final AppCompatTextView hint = new AppCompatTextView(activity);
        hint.setText(R.string.tutorial_tap);
        hint.setTextColor(Color.WHITE);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        hint.setGravity(Gravity.CENTER);
        hint.setBackgroundColor(0xB0000000);
        hint.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tutorial_tap, 0, 0);
        // The top padding set next is a quarter of layout.getHeight(), e.g. 400 px for a 1600 px
        // layout, and is 0 if the layout has not been measured yet.
        hint.setCompoundDrawablePadding(dpToPx(activity, 16));
        // A top drawable sits at the top padding: this keeps the picture just above the centred text.
        hint.setPadding(0, layout.getHeight() / 4, 0, 0);
        // Clickable and sized MATCH_PARENT, the hint takes every tap, so the levels under it
        // cannot be touched until it is dismissed.
        hint.setClickable(true);
        // Elevation draws the hint above lower-elevation siblings of the ConstraintLayout.
        hint.setElevation(dpToPx(activity, 8));
        hint.setOnClickListener(v -> layout.removeView(v));
        layout.addView(hint, new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT));
    }

    // --- formatting ---

    /**
     * Seconds as minutes and seconds, e.g. 75.4 -> "1:15".
     */
    public static String formatTime(double seconds) {
        // Rounding comes before splitting into minutes, so 59.6 becomes 60 and shows as "1:00",
        // not "0:60".
        long total = Math.round(seconds);
        return String.format(Locale.getDefault(), "%d:%02d", total / 60, total % 60);
    }

    /**
     * One decimal, e.g. 1.25 -> "1.3".
     */
    public static String formatNumber(double value) {
        // Uses the default locale, so 1.25 shows as "1,3" where the comma is the decimal
        // separator.
        return String.format(Locale.getDefault(), "%.1f", value);
    }

    // --- geometry and randomness ---

    public static float distance(float dx, float dy) {
        // Math.hypot avoids the overflow and underflow that squaring by hand can cause.
        return (float) Math.hypot(dx, dy);
    }

    public static float lerp(int start, int end, float t) {
        // t = 0 gives start and t = 1 gives end; for example 10 to 30 at t = 0.25 gives 15. Values
        // of t outside 0 to 1 extrapolate.
        return start + (end - start) * t;
    }

    /** A random offset in [0, range). */
    public static int nextOffset(Random random, int range) {
        // range must be positive, because Random.nextInt throws IllegalArgumentException for zero
        // or less; the same holds for the two helpers below.
        return random.nextInt(range);
    }

    /** A random offset in (-range, 0]. */
    public static int nextNegativeOffset(Random random, int range) {
        // For example, range 5 gives one of 0, -1, -2, -3 or -4.
        return -random.nextInt(range);
    }

    /** A random offset in [-range, range). */
    public static int nextFullOffset(Random random, int range) {
        // For example, range 3 gives nextInt(6), which is 0 to 5, shifted to -3 to 2. A range
        // above 2^30 makes 2 * range overflow to a negative number, and nextInt then throws.
        return random.nextInt(2 * range) - range;
    }

    /**
     * Whether a point in screen coordinates lies inside the view's bounds on screen.
     */
    public static boolean isPointInside(View view, float x, float y) {
        // A null view never contains the point.
        if (view == null) {
            return false;
        }
        int[] location = new int[2];
        // x and y must be raw screen coordinates. Left and top are inside and right and bottom are
        // not: for a view at (100, 200) that is 50 px wide, x = 100 to 149 is inside and x = 150
        // is not.
        view.getLocationOnScreen(location);
        return x >= location[0] && x < location[0] + view.getWidth()
                && y >= location[1] && y < location[1] + view.getHeight();
    }

    // --- views, bitmaps, streams, packages ---

    /**
     * Drops the drawable callbacks of a view tree and empties its groups, so a finished screen
     * does not keep its bitmaps alive.
     */
    public static void unbindDrawables(View view) {
        // Only background drawables lose their callbacks; image drawables of ImageViews are left
        // as they are.
        Drawable background = view.getBackground();
        if (background != null) {
            background.setCallback(null);
        }
        // AdapterViews are skipped, children included, because their removeAllViews throws
        // UnsupportedOperationException.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindDrawables(group.getChildAt(i));
            }
            // The children are detached only after the recursion has visited them.
            group.removeAllViews();
        }
    }

    public static Bitmap toMutableBitmap(Bitmap bitmap) {
        return bitmap.copy(bitmap.getConfig(), true);
    }

    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads 4 KB chunks until read returns -1. Decoding as UTF-8 once at the end keeps
        // multi-byte characters that are split across chunks intact. The stream is not closed
        // here.
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // NameNotFoundException is the only outcome taken to mean not installed; any other
            // exception reaches the caller.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static ConnectionType getConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = cm.getActiveNetwork();
            NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
            // No active network, or no capabilities for it, counts as Offline.
            if (caps == null) {
                return ConnectionType.Offline;
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return ConnectionType.Wifi;
            }
            // Any connected transport other than Wi-Fi or ethernet falls to CellularData.
            return ConnectionType.CellularData;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Before API 23, a network that exists but is not yet connected also counts as Offline.
        if (info == null || !info.isConnected()) {
            return ConnectionType.Offline;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET
                ? ConnectionType.Wifi : ConnectionType.CellularData;
    }
}
