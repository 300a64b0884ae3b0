/*
 * makeText builds an ordinary Toast, then uses reflection to reach its private mTN object and
 * swaps that object's mHandler for a SafeHandler that wraps the original handler. The caller still
 * calls show on the returned toast.
 */
package toast;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;

/**
 * A Toast for Android 7.1 (API 25), where showing a toast whose window token has already gone
 * throws BadTokenException on the main thread and ends the app. The toast's internal handler is
 * wrapped so that this exception is only logged. Elsewhere the wrapping fails quietly and the
 * toast stays a plain one.
 */
public final class SafeToast {
    private SafeToast() {
    }

    public static Toast makeText(Context context, String text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        try {
            Field tnField = Toast.class.getDeclaredField("mTN");
            tnField.setAccessible(true);
            Object tn = tnField.get(toast);
            Field handlerField = tn.getClass().getDeclaredField("mHandler");
            handlerField.setAccessible(true);
            handlerField.set(tn, new SafeHandler((Handler) handlerField.get(tn)));
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w("SafeToast", "toast left unguarded: " + e);
        }
        return toast;
    }

    private static final class SafeHandler extends Handler {
        private final Handler delegate;

        SafeHandler(Handler delegate) {
            // Using the delegate's looper keeps messages on the same thread that handled them
            // before.
            super(delegate.getLooper());
            this.delegate = delegate;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                delegate.handleMessage(msg);
            } catch (WindowManager.BadTokenException e) {
                Log.w("SafeToast", "toast window already gone", e);
            }
        }
    }
}
