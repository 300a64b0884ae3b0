// Stand-in for Google Mobile Ads' InterstitialAd: no ad network is rebuilt here. A load answers on
// the main thread with an ad; showing it reports shown, impression and dismissed at once, and an
// ad can be shown only once, as a real one.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    private static final String DOMAIN = "com.google.android.gms.ads";
    private static final int ERROR_CODE_INVALID_REQUEST = 1;
    private static final int ERROR_CODE_AD_REUSED = 1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private InterstitialAd() {
    }

    /**
     * Answers on the main thread after this call has returned: an empty ad unit id fails, any other
     * loads an ad.
     */
    public static void load(Context context, String adUnitId, AdRequest request,
                            final InterstitialAdLoadCallback loadCallback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        if (adUnitId == null || adUnitId.isEmpty()) {
            final LoadAdError error = new LoadAdError(ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id.", DOMAIN);
            handler.post(() -> loadCallback.onAdFailedToLoad(error));
        } else {
            final InterstitialAd ad = new InterstitialAd();
            handler.post(() -> loadCallback.onAdLoaded(ad));
        }
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    /**
     * The events are posted to the main thread and go to the callback set when each one runs.
     */
    public void show(Activity activity) {
        if (shown) {
            final AdError error = new AdError(ERROR_CODE_AD_REUSED, "The ad has already been shown.", DOMAIN);
            mainHandler.post(() -> {
                if (fullScreenContentCallback != null) {
                    fullScreenContentCallback.onAdFailedToShowFullScreenContent(error);
                }
            });
            return;
        }
        shown = true;
        mainHandler.post(() -> {
            if (fullScreenContentCallback != null) {
                fullScreenContentCallback.onAdShowedFullScreenContent();
                fullScreenContentCallback.onAdImpression();
            }
        });
        mainHandler.post(() -> {
            if (fullScreenContentCallback != null) {
                fullScreenContentCallback.onAdDismissedFullScreenContent();
            }
        });
    }
}
