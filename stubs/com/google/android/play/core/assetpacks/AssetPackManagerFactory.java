// Stand-in for Play Asset Delivery's AssetPackManagerFactory: the store is not rebuilt. Its
// manager "downloads" a pack by going through PENDING, DOWNLOADING, TRANSFERRING and COMPLETED on
// the main thread; an installed pack is a folder <files dir>/assetpacks/<name>/assets, so it stays
// installed. A pack's size is a nominal PACK_BYTES, as no bytes are fetched.
package com.google.android.play.core.assetpacks;

import static com.google.android.play.core.assetpacks.model.AssetPackStatus.CANCELED;
import static com.google.android.play.core.assetpacks.model.AssetPackStatus.COMPLETED;
import static com.google.android.play.core.assetpacks.model.AssetPackStatus.DOWNLOADING;
import static com.google.android.play.core.assetpacks.model.AssetPackStatus.FAILED;
import static com.google.android.play.core.assetpacks.model.AssetPackStatus.NOT_INSTALLED;
import static com.google.android.play.core.assetpacks.model.AssetPackStatus.PENDING;
import static com.google.android.play.core.assetpacks.model.AssetPackStatus.TRANSFERRING;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AssetPackManagerFactory {
    /**
     * Every pack is reported as 4 << 20 = 4,194,304 bytes, while Play reports each pack's real
     * size.
     */
    private static final long PACK_BYTES = 4L << 20;

    private static LocalAssetPackManager instance;
    private static int nextFetchError;

    private AssetPackManagerFactory() {
    }

    /**
     * One manager per application, so its listeners and download states are shared.
     */
    public static synchronized AssetPackManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new LocalAssetPackManager(app);
        }
        return instance;
    }

    /**
     * For tests only; the app never calls it. The next fetch ends FAILED with this error code (an
     * AssetPackErrorCode value such as NETWORK_ERROR); 0 clears it.
     */
    public static synchronized void failNextFetch(int errorCode) {
        nextFetchError = errorCode;
    }

    private static synchronized int takeFetchError() {
        int errorCode = nextFetchError;
        nextFetchError = 0;
        return errorCode;
    }

    private static final class LocalAssetPackManager implements AssetPackManager {
        final Context context;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final Map<String, AssetPackState> states = new HashMap<>();
        /** The download in progress of each pack; a step of another one stops. */
        private final Map<String, Object> downloads = new HashMap<>();
        private final List<AssetPackStateUpdateListener> listeners = new CopyOnWriteArrayList<>();

        LocalAssetPackManager(Context context) {
            this.context = context;
        }

        @Override
        public synchronized Task<AssetPackStates> fetch(List<String> packNames) {
            int errorCode = takeFetchError();
            for (String name : new LinkedHashSet<>(packNames)) {
                if (state(name).status() == COMPLETED) {
                    update(name, COMPLETED, 0, PACK_BYTES, 100);
                } else if (!downloads.containsKey(name)) {
                    Object download = new Object();
                    downloads.put(name, download);
                    update(name, PENDING, 0, 0, 0);
                    // Only main-looper posts here: the whole fetch ends within a few turns of the
                    // main looper, with no network, and nothing stops early for Wi-Fi or user
                    // confirmation.
                    mainHandler.post(() -> step(name, download, 1, errorCode));
                }
            }
            return Tasks.forResult(states(packNames));
        }

        @Override
        public synchronized Task<AssetPackStates> getPackStates(List<String> packNames) {
            return Tasks.forResult(states(packNames));
        }

        @Override
        public synchronized AssetPackStates cancel(List<String> packNames) {
            for (String name : packNames) {
                AssetPackState state = state(name);
                if (downloads.containsKey(name) && state.status() != TRANSFERRING) {
                    downloads.remove(name);
                    update(name, CANCELED, 0, state.bytesDownloaded(), 0);
                }
            }
            return states(packNames);
        }

        @Override
        public void registerListener(AssetPackStateUpdateListener listener) {
            listeners.add(listener);
        }

        @Override
        public void unregisterListener(AssetPackStateUpdateListener listener) {
            listeners.remove(listener);
        }

        @Override
        public synchronized AssetPackLocation getPackLocation(String packName) {
            File assets = assetsDir(packName);
            return assets.isDirectory() ? new AssetPackLocation(assets.getAbsolutePath()) : null;
        }

        /**
         * One step of a download, each posted after the one before: half the bytes, all bytes,
         * transferring, installed. A failing download ends FAILED at half the bytes.
         */
        private synchronized void step(String name, Object download, int step, int errorCode) {
            if (downloads.get(name) != download) {
                return;
            }
            if (step == 1) {
                update(name, DOWNLOADING, 0, PACK_BYTES / 2, 0);
            } else if (step == 2 && errorCode != 0) {
                downloads.remove(name);
                update(name, FAILED, errorCode, PACK_BYTES / 2, 0);
                return;
            } else if (step == 2) {
                update(name, DOWNLOADING, 0, PACK_BYTES, 0);
            } else if (step == 3) {
                update(name, TRANSFERRING, 0, PACK_BYTES, 50);
            } else {
                downloads.remove(name);
                // The folder made is empty, whereas a pack installed by Play holds the pack's
                // asset files.
                assetsDir(name).mkdirs();
                update(name, COMPLETED, 0, PACK_BYTES, 100);
                return;
            }
            mainHandler.post(() -> step(name, download, step + 1, errorCode));
        }

        /** Keeps the new state and tells the listeners on the main thread. */
        private void update(String name, int status, int errorCode, long bytes, int transferPercent) {
            final AssetPackState state = new AssetPackState(name, status, errorCode, bytes, PACK_BYTES, transferPercent);
            states.put(name, state);
            mainHandler.post(() -> {
                for (AssetPackStateUpdateListener listener : listeners) {
                    listener.onStateUpdate(state);
                }
            });
        }

        private AssetPackState state(String name) {
            if (assetsDir(name).isDirectory()) {
                return new AssetPackState(name, COMPLETED, 0, PACK_BYTES, PACK_BYTES, 100);
            }
            AssetPackState state = states.get(name);
            return state != null ? state : new AssetPackState(name, NOT_INSTALLED, 0, 0, PACK_BYTES, 0);
        }

        private AssetPackStates states(List<String> packNames) {
            Map<String, AssetPackState> result = new LinkedHashMap<>();
            for (String name : packNames) {
                result.put(name, state(name));
            }
            return new AssetPackStates(result);
        }

        private File assetsDir(String packName) {
            return new File(context.getFilesDir(), "assetpacks/" + packName + "/assets");
        }
    }
}
