/*
 * Reads the heap limit once, when the class loads, and builds an info dialog from the package
 * manager, Build constants and display metrics; the two members are independent and need no order
 * of calls.
 */
package utils;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AlertDialog;

import com.welnora.findthedifference.R;

import logging.ErrorLogger;

/**
 * What the device and the app are: lowEnd tells the game to use its lighter touch handling, and
 * showInfo shows the app's name and version, the Android version, the device and its screen.
 */
public final class DeviceInfo {
    /**
     * A heap limit of 128 MB or less marks a low-end device.
     */
    public static final boolean lowEnd = Runtime.getRuntime().maxMemory() <= 128L * 1024 * 1024;

    private DeviceInfo() {
    }

    public static void showInfo(Activity activity) {
        // Stays empty if the package lookup fails, so the title then ends in a space after the app
        // name.
        String version = "";
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ErrorLogger.log(e);
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Three lines: release and API level, maker and model, then size and density such as "1080
        // × 2400 px, 420 dpi".
        String message = "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + metrics.widthPixels + " × " + metrics.heightPixels + " px, " + metrics.densityDpi + " dpi";
        // A null listener on the OK button still dismisses the dialog.
        new AlertDialog.Builder(activity, R.style.DialogTheme)
                .setTitle(activity.getString(R.string.app_name) + " " + version)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, null)
                .show();
    }
}
