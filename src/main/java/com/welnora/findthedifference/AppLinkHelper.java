/*
 * Static helpers behind the levels and game screens. The AlertDialogs share one theme and take the
 * actions to run as Runnables, so the caller keeps the logic. The outbound links try an app-store
 * URI first, then its web counterpart, and fall back to an ErrorsController message. open() is the
 * single point that turns a failed ACTION_VIEW into false, and every link path picks its fallback
 * from that result.
 */
package com.welnora.findthedifference;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;

import app.cytevio.CyteVioHelper;
import logging.ErrorLogger;

/**
 * The dialogs of the levels screen, and the links out of the app: the store page, the maker's
 * other games, the advertised app, a picture and its licence.
 */
abstract class AppLinkHelper {
    private static final String STORE_APP = "market://details?id=";
    private static final String WEB_APP = "https://play.google.com/store/apps/details?id=";
    private static final String STORE_MORE_GAMES = "market://search?q=pub:Welnora";
    private static final String WEB_MORE_GAMES = "https://play.google.com/store/search?q=pub:Welnora&c=apps";
    /** Starts up to this many show the play dialog's tip. */
    private static final int TIP_STARTS = 3;

    // --- levels screen ---

    /** Counts the levels screen as a screen view, as the settings and stats screens are. */
    static void onLevelsCreated(LevelsActivity activity) {
        Bundle params = new Bundle();
        params.putString("screen_name", "levels");
        FirebaseAnalytics.getInstance(activity.getApplicationContext()).logEvent("screen_view", params);
    }

    /**
     * Asks to play the selected level. Over the first starts the message adds how to play. When
     * the dialog cannot be shown, retry starts the level at once.
     */
    static void showPlayDialog(int startCount, LevelsActivity activity, Runnable play, Runnable retry) {
        String message = activity.getString(R.string.levels_play_title);
        // The check is inclusive: with TIP_STARTS at 3, a startCount of 3 still gets the tip after
        // a blank line, and 4 does not.
        if (startCount <= TIP_STARTS) {
            message += "\n\n" + activity.getString(R.string.tutorial_tap);
        }
        try {
            // selectedLevel counts from 0, so the title adds one: level 0 is shown as 1.
            dialog(activity)
                    .setTitle(String.format(activity.getString(R.string.picture_info_level), LevelsActivity.selectedLevel + 1))
                    .setMessage(message)
                    .setPositiveButton(R.string.button_play, (d, which) -> play.run())
                    .setNegativeButton(R.string.button_cancel, null)
                    .show();
        } catch (RuntimeException e) {
            // When show() throws, the tap is not lost: the error is logged and retry starts the
            // level directly.
            ErrorLogger.log(e);
            retry.run();
        }
    }

    /**
     * The selected level is won; replay resets its progress and plays it.
     */
    static void showReplayDialog(LevelsActivity activity, Runnable replay) {
        dialog(activity)
                .setTitle(String.format(activity.getString(R.string.picture_info_level), LevelsActivity.selectedLevel + 1))
                .setMessage(R.string.levels_replay_message)
                .setPositiveButton(R.string.button_yes, (d, which) -> replay.run())
                .setNegativeButton(R.string.button_no, null)
                .show();
    }

    /**
     * After the last level: more levels can be had, and yes gets them.
     */
    static void showMoreLevelsMessage(LevelsActivity activity, Runnable getMoreLevels) {
        dialog(activity)
                .setTitle(R.string.dlmlv_dialog_title)
                .setMessage(R.string.levels_more_levels)
                .setPositiveButton(R.string.button_download, (d, which) -> getMoreLevels.run())
                .setNegativeButton(R.string.button_later, null)
                .show();
    }

    /**
     * Has only an OK button, which just closes the dialog.
     */
    static void showAllLevelsPlayed(LevelsActivity activity) {
        dialog(activity)
                .setMessage(R.string.levels_all_played)
                .setPositiveButton(R.string.button_ok, null)
                .show();
    }

    /**
     * The tap on the list's more-games row (LevelDataSet.getMoreGamesRow): the maker's other
     * games.
     */
    static void onMoreGamesRowTap(LevelsActivity activity) {
        showMoreGames(activity);
    }

    /**
     * Asks to rate the game; rate opens its store page and, as in the settings, counts the game
     * as rated, so the rank button does not come back. then runs when the dialog closes.
     */
    static void showRanking(LevelsActivity activity, Runnable then) {
        // The dismiss listener fires after either button and after a back press or outside tap, so
        // then runs once on every way out.
        dialog(activity)
                .setTitle(R.string.levels_rank_title)
                .setMessage(R.string.levels_rank_message)
                .setPositiveButton(R.string.button_rate, (d, which) -> {
                    openRatePage(activity);
                    DisplayHelper.getInstance(activity.getApplicationContext()).setRankDone(true, activity.getApplicationContext());
                })
                .setNegativeButton(R.string.button_later, null)
                .setOnDismissListener(d -> then.run())
                .show();
    }

    static void showLoadError(LevelsActivity activity, Runnable retry) {
        dialog(activity)
                .setMessage(R.string.levels_load_error)
                .setPositiveButton(R.string.button_retry, (d, which) -> retry.run())
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    /** A picture link fails as a licence link does. */
    static void openPicture(LevelsActivity activity, String url) {
        openLicense(activity, url);
    }

    static void openLicense(LevelsActivity activity, String url) {
        // open() also returns false for a null or empty url, so a level without a link shows the
        // licence error instead of nothing.
        if (!open(activity, url)) {
            ErrorsController.showLicenseError(activity);
        }
    }

    /**
     * The house ad's app, from the stored house ad; without one, the maker's other games.
     */
    static void openHouseAd(Activity activity) {
        JSONObject ad = CyteVioHelper.readCachedDialog(activity.getApplicationContext());
        // getAppUri runs only when an ad is stored. Both a missing ad and an app link that will
        // not open lead to the other-games page.
        if (ad == null || !open(activity, CyteVioHelper.getAppUri(ad))) {
            showMoreGames(activity);
        }
    }

    // --- store ---

    static void showMoreGames(Activity activity) {
        // The market: scheme needs a store app. When none handles it, the https page is tried in a
        // browser, and the error shows only when both fail.
        if (!open(activity, STORE_MORE_GAMES) && !open(activity, WEB_MORE_GAMES)) {
            ErrorsController.showLevelsReviewError(activity);
        }
    }

    static void openRatePage(Activity activity) {
        String pkg = activity.getPackageName();
        // Same two-step fallback, with this app's own package id appended to both URLs.
        if (!open(activity, STORE_APP + pkg) && !open(activity, WEB_APP + pkg)) {
            ErrorsController.showLevelsReviewError(activity);
        }
    }

    // --- game screen ---

    /**
     * Next and replay on the result screen: a user who is shown ads goes through the level's own
     * path (withAd), which shows an interstitial when its turn has come; any other user goes
     * straight on (navigate).
     */
    static void runWithAd(boolean showAd, GameActivity activity, Runnable navigate, Runnable withAd) {
        // A finishing activity runs neither path, so nothing navigates from a screen that is
        // closing.
        if (activity.isFinishing()) {
            return;
        }
        if (showAd) {
            withAd.run();
        } else {
            navigate.run();
        }
    }

    /**
     * The result screen replaces the board: a level toast still showing goes.
     */
    static void notifyGameOver(Activity activity) {
        if (activity instanceof GameActivity) {
            // Only a GameActivity has a level toast; any other activity is left alone.
            BackHandler.cancelToast((GameActivity) activity);
        }
    }

    private static AlertDialog.Builder dialog(Activity activity) {
        // Every dialog built here can be dismissed by back or an outside tap, which runs no button
        // action.
        return new AlertDialog.Builder(activity, R.style.DialogTheme).setCancelable(true);
    }

    /**
     * Opens url with ACTION_VIEW; false when it is empty or nothing can open it.
     */
    private static boolean open(Activity activity, String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException is turned into false; any other exception from
            // startActivity reaches the caller.
            ErrorLogger.log(e);
            return false;
        }
    }
}
