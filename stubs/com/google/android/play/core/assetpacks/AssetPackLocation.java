// Stand-in for Play Asset Delivery's AssetPackLocation: where an installed stand-in pack lies.
package com.google.android.play.core.assetpacks;

public final class AssetPackLocation {
    private final String assetsPath;

    AssetPackLocation(String assetsPath) {
        this.assetsPath = assetsPath;
    }

    /** Absolute path of the folder that holds the pack's assets. */
    public String assetsPath() {
        return assetsPath;
    }
}
