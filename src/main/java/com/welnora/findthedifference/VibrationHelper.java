/*
 * Static vibration switch with an in-memory flag, read from DisplayHelper by loadEnabled and
 * written through to it by setEnabled. Short, medium and long requests vibrate for 25, 50 and 100
 * ms. Until loadEnabled or setEnabled runs, the flag is false and no vibration happens.
 */
package com.welnora.findthedifference;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import logging.ErrorLogger;

public abstract class VibrationHelper {
    private static boolean enabled;

    public static void vibrateShort(Context context) {
        vibrate(context, 25);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void loadEnabled(Context context) {
        enabled = DisplayHelper.getInstance(context).isVibrationEnabled(context);
    }

    public static void setEnabled(boolean value, Context context) {
        enabled = value;
        DisplayHelper.getInstance(context).setVibrationEnabled(value, context);
    }

    public static void vibrateLong(Context context) {
        vibrate(context, 100);
    }

    public static void vibrateMedium(Context context) {
        vibrate(context, 50);
    }

    /**
     * Does nothing when vibration is disabled, the context is null or there is no vibrator
     * service; any exception is logged, not thrown.
     */
    private static void vibrate(Context context, int duration) {
        try {
            if (enabled && context != null) {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.vibrate(duration);
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
            Log.e("vibrate: ", "could not perform vibration");
        }

    }
}
