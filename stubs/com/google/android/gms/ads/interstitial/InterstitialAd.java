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

public class InterstitialAd {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private InterstitialAd() {
    }

    /**
     * Answers with an ad on the main thread, after this call has returned.
     */
    public static void load(Context context, String adUnitId, AdRequest request,
                            InterstitialAdLoadCallback loadCallback) {
        InterstitialAd ad = new InterstitialAd();
        // Never calls onAdFailedToLoad, whereas the library's loads can fail for lack of fill or
        // network.
        ad.mainHandler.post(() -> loadCallback.onAdLoaded(ad));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    /**
     * The events are posted to the main thread and go to the callback set when each one runs; a
     * second show of the same ad reports a failure to show.
     */
    public void show(Activity activity) {
        if (shown) {
            mainHandler.post(() -> fullScreenContentCallback.onAdFailedToShowFullScreenContent(new AdError()));
            return;
        }
        shown = true;
        mainHandler.post(() -> {
            fullScreenContentCallback.onAdShowedFullScreenContent();
            fullScreenContentCallback.onAdImpression();
        });
        mainHandler.post(() -> fullScreenContentCallback.onAdDismissedFullScreenContent());
    }
}
