// Stand-in for Google Mobile Ads' RequestConfiguration: the test device ids the app sets; no ad
// network is rebuilt here, so nothing reads them.
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {
    private RequestConfiguration() {
    }

    public static class Builder {
        /**
         * Drops the ids, which the library's builder keeps.
         */
        public Builder setTestDeviceIds(List<String> ids) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
