// Stand-in for Play Asset Delivery's AssetPackErrorCode: the error codes of a failed pack.
package com.google.android.play.core.assetpacks.model;

public final class AssetPackErrorCode {
    public static final int NETWORK_ERROR = -6;
    public static final int INSUFFICIENT_STORAGE = -10;

    private AssetPackErrorCode() {
    }
}
