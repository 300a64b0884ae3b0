// Stand-in for Google Mobile Ads' InitializationStatus: what MobileAds.initialize reports.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    /**
     * Status of each mediation adapter by class name; the stand-in has none.
     */
    Map<String, AdapterStatus> getAdapterStatusMap();
}
