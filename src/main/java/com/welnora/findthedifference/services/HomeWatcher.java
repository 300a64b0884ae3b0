/*
 * Turns the system's close-dialogs broadcast into home-key and recent-apps callbacks. startWatch
 * registers one receiver on the given context and stopWatch unregisters it. A registered flag,
 * read under the instance lock, makes both calls safe to repeat. The receiver reads the reason
 * extra and calls the listener, ignoring every other reason. A listener must be set before a
 * matching broadcast arrives, as the receiver calls it directly.
 */
package com.welnora.findthedifference.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Watches the home and recent-apps keys through the system's close-dialogs broadcast, whose
 * "reason" extra names the key, and tells the listener.
 */
public class HomeWatcher {
    private static final String EXTRA_REASON = "reason";
    private static final String REASON_HOME_KEY = "homekey";
    private static final String REASON_RECENT_APPS = "recentapps";

    public interface OnHomePressedListener {
        void onHomePressed();

        void onHomeLongPressed();
    }

    private final Context context;
    private final IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    private final BroadcastReceiver receiver = new HomeKeyReceiver();
    /**
     * volatile, so a listener set on one thread is seen by the receiver's callback on another.
     */
    private volatile OnHomePressedListener listener;
    /**
     * Guards both start and stop: unregistering a receiver that was never registered would throw
     * IllegalArgumentException.
     */
    private boolean registered;

    public HomeWatcher(Context context) {
        this.context = context;
    }

    public void setOnHomePressedListener(OnHomePressedListener listener) {
        this.listener = listener;
    }

    /**
     * Registers the receiver once; later calls while watching do nothing.
     */
    public synchronized void startWatch() {
        if (registered) {
            return;
        }
        // The flag argument to registerReceiver exists from Android 13 (TIRAMISU); older versions
        // use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // A system broadcast: the receiver need not be exported to other apps.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        registered = true;
    }

    public synchronized void stopWatch() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    private class HomeKeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra(EXTRA_REASON);
            if (REASON_HOME_KEY.equals(reason)) {
                listener.onHomePressed();
            } else if (REASON_RECENT_APPS.equals(reason)) {
                // The recent-apps reason is reported to the listener as a long press of home.
                listener.onHomeLongPressed();
            }
        }
    }
}
