// Stand-in for Google Mobile Ads' LoadAdError: the type of the error a failed load reports (the
// stand-in's loads do not fail).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
