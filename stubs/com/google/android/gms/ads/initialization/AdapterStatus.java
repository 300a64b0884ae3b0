// Stand-in for Google Mobile Ads' AdapterStatus: the app uses it only as the value type of
// InitializationStatus.getAdapterStatusMap(), which the stand-in leaves empty.
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
}
