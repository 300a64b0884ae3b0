// Stand-in for Google Mobile Ads' RewardedAd: the app only declares a field of this type and
// never loads one, so the stand-in is the type alone.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAd {
}
