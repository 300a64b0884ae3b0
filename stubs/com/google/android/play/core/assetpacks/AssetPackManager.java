// Stand-in for Play Asset Delivery's AssetPackManager: the calls the app makes on it. The store is
// not rebuilt; AssetPackManagerFactory gives the stand-in implementation.
package com.google.android.play.core.assetpacks;

import com.google.android.gms.tasks.Task;

import java.util.List;

public interface AssetPackManager {
    /**
     * Starts downloading the packs not yet installed; the listeners are told each state on the main
     * thread.
     */
    Task<AssetPackStates> fetch(List<String> packNames);

    Task<AssetPackStates> getPackStates(List<String> packNames);

    /** Cancels the downloads of these packs that are pending or downloading. */
    AssetPackStates cancel(List<String> packNames);

    void registerListener(AssetPackStateUpdateListener listener);

    void unregisterListener(AssetPackStateUpdateListener listener);

    /** @return where the pack is installed, or null while it is not */
    AssetPackLocation getPackLocation(String packName);
}
