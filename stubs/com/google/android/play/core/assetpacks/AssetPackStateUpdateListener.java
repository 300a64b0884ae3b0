// Stand-in for Play Asset Delivery's AssetPackStateUpdateListener: told of each state a stand-in
// fetch goes through, on the main thread.
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    void onStateUpdate(AssetPackState state);
}
