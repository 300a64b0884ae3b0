// Stand-in for Google Mobile Ads' MobileAds: no ad network is rebuilt here. The settings the app
// gives go nowhere, and initialize answers with a status that lists no mediation adapters.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public class MobileAds {
    private MobileAds() {
    }

    /**
     * The listener is called once on the main thread, after this call has returned.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Posts completion with an empty adapter map and contacts no ad network, unlike the
        // library.
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(Collections::emptyMap));
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }

    public static void setAppMuted(boolean muted) {
    }

    public static void setAppVolume(float volume) {
    }
}
