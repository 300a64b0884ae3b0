// Stand-in for Google Mobile Ads' InterstitialAdLoadCallback: the answer to a stand-in
// InterstitialAd.load. Subclasses override the ones they need.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
