/*
 * Static helpers that load a full-screen interstitial ad into a GameActivity, decide when to show
 * it, and route the game afterwards. Load state is kept on the activity: startLoading clears
 * interstitialAd and marks LOADING, the load callbacks set LOADED or FAILED, and the show
 * callbacks set DISPLAYED or FAILED. isInterstitialReady starts a new load whenever the status is
 * not LOADED, then reports whether an ad is held. Callbacks hold the activity through weak
 * references and catch the NullPointerException raised once it has been collected. When
 * DisplayHelper.cyteVioEnabled is set, a cached house ad read on a background thread is tried
 * before the interstitial. Firebase Remote Config supplies the ad unit and the frequency limits.
 */
package com.welnora.findthedifference;

import android.app.Dialog;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import app.cytevio.CyteVioHelper;
import util.AdConfigKeys;
import debug.DebugFlags;
import logging.ErrorLogger;

public abstract class InterstitialAdHelper {

    /**
     * While false, startLoading still marks the activity LOADING but preloadAd sends no request,
     * so readiness stays false and the next check tries again.
     */
    public static boolean enabled;

    public static boolean isInterstitialReady(GameActivity gameActivity) {
        // Side effect: if the status is anything but LOADED, for example DISPLAYED after an ad was
        // shown, the held ad is cleared and a new load starts, so this returns false.
        ensureAdLoaded(gameActivity);

        return gameActivity.interstitialAd != null;
    }

    public static void ensureAdLoaded(GameActivity gameActivity) {
        if (gameActivity.loadStatus != GameActivity.LoadStatus.LOADED) {
            startLoading(gameActivity);
        }
    }

    private static void loadAd(final GameActivity gameActivity, String adUnitId) {
        // The weak reference keeps a pending load from holding the activity alive; the request
        // itself uses the application context.
        final WeakReference<GameActivity> theActivity = new WeakReference<>(gameActivity);
        final AdRequest intersRequest = new AdRequest.Builder().build();

        InterstitialAd.load(gameActivity.getApplicationContext(), adUnitId, intersRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(final InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                try {
                    final GameActivity activity = theActivity.get();

                    // If the activity was collected, get returned null and this assignment throws;
                    // the catch below then drops the loaded ad.
                    activity.loadStatus = GameActivity.LoadStatus.LOADED;
                    activity.interstitialAd = interstitialAd;

                    // The ad must be stored on the activity first, because setAdCallbacks sets the
                    // callback on gameActivity.interstitialAd rather than on its parameter.
                    setAdCallbacks(activity, interstitialAd);
                } catch (NullPointerException e) {
                    ErrorLogger.report(e);
                    Log.e("crash on onAdFail", "onAdFailedToLoad error");
                }
            }
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError)  {
                super.onAdFailedToLoad(loadAdError);
                try {
                    final GameActivity activity = theActivity.get();

                    // FAILED is not LOADED, so the next readiness check starts a new load.
                    activity.loadStatus = GameActivity.LoadStatus.FAILED;
                } catch (NullPointerException e) {
                    ErrorLogger.report(e);
                    Log.e("crash on onAdFail", "onAdFailedToLoad error");
                }
            }
        });
    }

    public static void preloadAd(final GameActivity gameActivity)
    {
        // No ad is requested before the ads SDK has finished initialising (SplashActivity's
        // callback sets enabled); a later ensureAdLoaded asks again.
        if (!enabled) {
            return;
        }
        // Fixed unit id sent when USE_REMOTE_AD_UNIT is false (isTest true); otherwise the id
        // comes from remote config.
        String adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
        final boolean isTest = !FirebaseRemoteConfig.getInstance().getBoolean(AdConfigKeys.USE_REMOTE_AD_UNIT);

        if (!isTest) {
            adUnitId = FirebaseRemoteConfig.getInstance().getString(AdConfigKeys.INTERSTITIAL_AD_UNIT_ID);
        }
        loadAd(gameActivity, adUnitId);
    }

    private static void showAdOrContinue(final WeakReference<GameActivity> gameActivityReference) {
        // Runs on the UI thread after the house-ad lookup found nothing; it stops if the activity
        // is gone or finishing, otherwise it shows the ad or resumes the level.
        final GameActivity gameActivity = gameActivityReference.get();

        if (gameActivity == null) {
            return;
        }
        if (gameActivity.isFinishing()) {
            return;
        }
        // This check may itself start a fresh load and return false, in which case the level
        // resumes without an ad.
        if (InterstitialAdHelper.isInterstitialReady(gameActivity)) {
            gameActivity.interstitialAd.show(gameActivity);
        } else {
            gameActivity.resumeLevel();
        }
    }

    private static void showHouseAd(final WeakReference<GameActivity> gameActivityReference, final JSONObject houseAdObject, final GameActivity.StartReason reason) {
        final GameActivity gameActivity = gameActivityReference.get();

        if (gameActivity == null) {
            return;
        }
        if (gameActivity.isFinishing()) {
            return;
        }
        try {
            // If CyteVioHelper returns no dialog, or show throws NullPointerException, control
            // falls through to restartLevel with the same reason; other exceptions are only
            // reported and logged.
            final Dialog dialog = CyteVioHelper.createAdDialog(gameActivity, houseAdObject, reason);

            if (dialog != null) {
                try {
                    dialog.show();

                    // Returning skips restartLevel, leaving the level untouched while the dialog
                    // is up.
                    return;
                } catch (NullPointerException e) {
                    ErrorLogger.report(e);
                    Log.e("showHouseAd: ", "could not finish activity");
                }
            }
            gameActivity.restartLevel(reason);
        } catch (Exception e) {
            ErrorLogger.report(e);
            Log.e("showHouseAd: ", "could not show house ad");
        }

    }

    public static void fetchHouseAd(final GameActivity gameActivity, final GameActivity.StartReason reason) {
        // The UI-thread handlers recheck the activity through this weak reference, since it may
        // have finished while the cache was being read.
        final WeakReference<GameActivity> gameActivityReference = new WeakReference<>(gameActivity);
        // first fetch object, if not local lets proceed with IAD, else show in the dialog instead
        final Thread t = new Thread(() -> {

            // The cache is read on a separate thread so this call does not run on the UI thread;
            // both outcomes are posted back with runOnUiThread.
            final JSONObject houseAdObject = CyteVioHelper.readCachedDialog(gameActivity.getApplicationContext()); // wait for this to return, could be null

            if (houseAdObject == null) {
                gameActivity.runOnUiThread(() -> showAdOrContinue(gameActivityReference));
            } else {
                gameActivity.runOnUiThread(() -> showHouseAd(gameActivityReference, houseAdObject, reason));
            }
        });
        t.start();
    }

    public static void startLoading(final GameActivity gameActivity) {
        // The ad is cleared and LOADING set before preloadAd, so a skipped or failed request still
        // leaves a consistent not-ready state.
        gameActivity.interstitialAd = null;
        gameActivity.loadStatus = GameActivity.LoadStatus.LOADING;
        preloadAd(gameActivity);
    }

    /**
     * Default show callbacks: dismissing resumes the level, a failed show marks FAILED so the next
     * readiness check reloads, and a shown ad marks DISPLAYED.
     */
    public static void setAdCallbacks(@NonNull GameActivity gameActivity, InterstitialAd interstitialAd) {
        final WeakReference<GameActivity> theActivity = new WeakReference<>(gameActivity);

        gameActivity.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                // On finish Interstitial ad
                try {
                    theActivity.get().resumeLevel();
                } catch (NullPointerException e) {
                    ErrorLogger.report(e);
                    Log.e("crash on ad close: ", "onAdClosed error finishing game");
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                try {
                    theActivity.get().loadStatus = GameActivity.LoadStatus.FAILED;
                } catch (NullPointerException e) {
                    ErrorLogger.report(e);
                    Log.e("crash on onAdFail", "onAdFailedToLoad error");
                }
                super.onAdFailedToShowFullScreenContent(adError);
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
                try {
                    theActivity.get().loadStatus = GameActivity.LoadStatus.DISPLAYED;
                } catch (NullPointerException e) {
                    ErrorLogger.report(e);
                    Log.e("crash on onAdFail", "onAdFailedToLoad error");
                }
            }

        });
    }

    public static boolean shouldShowInterstitial(int timesPlayed, long startGameTimestamp) {
        // Example: with a turn of 3 and timesPlayed 6, the turn test passes, and the ad is allowed
        // only if at least TIME_FROM_LAST_AD milliseconds have passed since startGameTimestamp.
        final int interstitialTurn = (int) FirebaseRemoteConfig.getInstance().getLong(AdConfigKeys.INTERSTITIAL_TURN);
        // Compared against a System.currentTimeMillis difference, so the value is read as
        // milliseconds; with 60000 and 45000 ms elapsed the result is false.
        final double timeFromLastAd = FirebaseRemoteConfig.getInstance().getLong(AdConfigKeys.TIME_FROM_LAST_AD);

        // A count of zero or below never shows an ad.
        if (timesPlayed <= 0) {
            return false;
        }
        if (timesPlayed % interstitialTurn != 0) {
            return false;
        }

        // An elapsed time exactly equal to the limit counts as long enough.
        return !(System.currentTimeMillis() - startGameTimestamp < timeFromLastAd);
    }
    public static boolean isInterstitialTurn(int timesPlayed) {
        // Same turn test without the time condition: with a turn of 4, counts 4 and 8 give true
        // and 6 gives false.
        final int interstitialTurn = (int) FirebaseRemoteConfig.getInstance().getLong(AdConfigKeys.INTERSTITIAL_TURN);

        if (timesPlayed <= 0) {
            return false;
        }
        return timesPlayed % interstitialTurn == 0;
    }

    /**
     * Back-button path. An ad is shown only if one is ready and shouldShowInterstitial agrees;
     * DebugFlags.enabled forces the ad once one is ready. The readiness check also starts a load when needed.
     */
    static void showInterstitialBack(GameActivity gameActivity) {
        final WeakReference<GameActivity> theActivity = new WeakReference<>(gameActivity);
        // May start a load and return false, which sends the player straight back to the level
        // list.
        boolean showAd = isInterstitialReady(gameActivity);

            if (showAd) {
                try {
                    // If this lookup throws NullPointerException, showAd keeps its earlier true value
                    // and the ad is still shown.
                    final int timesPlayed = DisplayHelper.getInstance(gameActivity.getApplicationContext()).getTimesPlayed(gameActivity.getApplicationContext());
                    showAd = shouldShowInterstitial(timesPlayed, gameActivity.startTime);

                    if (DebugFlags.enabled) {
                        showAd = true;
                        Log.d("SARAZA", "showInterstitialBack: SHOW INTERS BACK!");
                    }
                } catch (NullPointerException e) {
                    ErrorLogger.report(e);
                }
            }
            if (DebugFlags.enabled) {
                Log.d("SARAZA", "showInterstitialBack: SHOW INTERS BACK!: " + showAd);
            }
            if (showAd) {
                // The board is released before showing because every outcome of this path leaves
                // the level.
                if (gameActivity.boardController != null) {
                    gameActivity.boardController.release(gameActivity);
                }
                // Replaces the callbacks from setAdCallbacks so that dismissing or failing to show
                // returns to the level list instead of resuming play.
                gameActivity.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        // On finish Interstitial ad
                        try {
                            theActivity.get().returnToLevels();
                        } catch (NullPointerException e) {
                            ErrorLogger.report(e);
                            Log.e("crash on ad back: ", "onAdClosed error back button game");
                        }
                    }
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                        try {
                            final GameActivity activity = theActivity.get();

                            activity.loadStatus = GameActivity.LoadStatus.FAILED;
                            activity.returnToLevels();
                        } catch (NullPointerException e) {
                            ErrorLogger.report(e);
                            Log.e("crash on ad: back", "onAdFailedToShowFullScreenContent error back button game");
                        }
                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        try {
                            theActivity.get().loadStatus = GameActivity.LoadStatus.DISPLAYED;
                        } catch (NullPointerException e) {
                            ErrorLogger.report(e);
                            Log.e("crash on ad: back", "onAdShowedFullScreenContent error back button game");
                        }
                        super.onAdShowedFullScreenContent();
                    }
                });
                gameActivity.interstitialAd.show(gameActivity);
            } else {
                gameActivity.returnToLevels();
            }
    }
    static void showInterstitial(GameActivity gameActivity, GameActivity.StartReason reason) {
        // The loading state is set before any path, including those that end in a house ad or a
        // direct level start.
        gameActivity.setLoading(true);
        if (DisplayHelper.cyteVioEnabled) {
            // Players who are not ad-free get the house-ad path, which falls back to the
            // interstitial when no house ad is cached; ad-free players start the level directly.
            final boolean shouldShowHouseAdFirst = !DisplayHelper.getInstance(gameActivity.getApplicationContext()).isAdFree(gameActivity.getApplicationContext());

            if (shouldShowHouseAdFirst) {
                InterstitialAdHelper.fetchHouseAd(gameActivity, reason);
            } else {
                GameController.startLevel(gameActivity, reason);
            }
        } else {
            // Without house ads this is the same show-or-resume choice as showAdOrContinue, minus
            // the activity checks.
            if (InterstitialAdHelper.isInterstitialReady(gameActivity)) {
                gameActivity.interstitialAd.show(gameActivity);
            } else {
                gameActivity.resumeLevel();
            }
        }
    }
}
