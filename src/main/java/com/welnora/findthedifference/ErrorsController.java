/*
 * Reports load, restore and database failures to the player. The Activity-based entry points log a
 * warning where they have one, do nothing when the activity is null or finishing, and post to the
 * UI thread a dialog whose OK button sends a back press to the activity. The out-of-memory path
 * also requests garbage collection before building its dialog and again when OK is pressed. The
 * Context-based entry points build no dialog: they hand a string resource or literal text, with
 * the application context, to DensityUtils. No state is kept between calls.
 */
package com.welnora.findthedifference;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import utils.DensityUtils;

/**
 * Has only static members, and being abstract it cannot be instantiated directly.
 */
public abstract class ErrorsController {

	/**
	 * Safe to call off the UI thread, because the dialog is built inside runOnUiThread; a null or
	 * finishing activity makes the call a no-op apart from the log line.
	 */
	public static void showBitmapError(final Activity gameActivity) {
		Log.w("ErrorsController ", "couldNotGetBitmapImage");
		if (gameActivity != null && !gameActivity.isFinishing()) {
			gameActivity.runOnUiThread(() -> ErrorsController.showBitmapErrorDialog(gameActivity));
		}
	}

	static void showRestoreError(final Activity gameActivity) {
		if (gameActivity != null && !gameActivity.isFinishing()) {
			gameActivity.runOnUiThread(() -> ErrorsController.showRestoreErrorDialog(gameActivity));
		}
	}

	/**
	 * The bitmap, restore and restore-failure paths all end in showErrorDialog, so they show the
	 * same texts and the same back-press button.
	 */
	private static void showBitmapErrorDialog(final Activity gameActivity) {
		showErrorDialog(gameActivity);
	}

	private static void showRestoreErrorDialog(final Activity gameActivity) {
		showErrorDialog(gameActivity);
	}

	private static void showOutOfMemoryDialog(final Activity gameActivity) {
		showPictureLoadErrorDialog(gameActivity);
	}

	/**
	 * Its parameters match DialogInterface.OnClickListener.onClick, so the button lambda can
	 * forward its arguments; dialog and which are ignored.
	 */
	private static void gcAndGoBack(Activity gameActivity, DialogInterface dialog, int which) {
		System.gc();
		gameActivity.onBackPressed();
	}

	private static void showRestoreFailureDialog(final Activity gameActivity) {
		showErrorDialog(gameActivity);

	}

	private static void goBack(Activity gameActivity, DialogInterface dialog, int which) {
		gameActivity.onBackPressed();
	}

	static void showOutOfMemoryError(final Activity gameActivity) {
		Log.w("ErrorsController ", "outOfMemoryErrorMessage");
		if (gameActivity != null && !gameActivity.isFinishing()) {
			gameActivity.runOnUiThread(() -> ErrorsController.showOutOfMemoryDialog(gameActivity));
		}
	}

	/**
	 * The activity is checked once before the builder is created and again right before show(), so
	 * a dialog is never shown on an activity that is already finishing.
	 */
	private static void showPictureLoadErrorDialog(final Activity gameActivity) {
		System.gc();
		if (gameActivity != null && !gameActivity.isFinishing()) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(gameActivity, R.style.DialogThemeGame);
			alertDialogBuilder.setMessage(R.string.error_loading_picture);
			alertDialogBuilder.setTitle(R.string.error_generic);
			// Pressing OK asks for garbage collection again, then triggers the activity's back
			// handling to leave the screen.
			alertDialogBuilder.setPositiveButton(R.string.button_ok, (dialog, which) -> gcAndGoBack(gameActivity, dialog, which));
			// show it
			if (!gameActivity.isFinishing()) {
				alertDialogBuilder.create().show();
			}
		}

	}

	public static void showRestoringLevelError(final Activity gameActivity) {
		Log.w("ErrorsController ", "restoringLevelErrorMessage");
		if (gameActivity != null && !gameActivity.isFinishing()) {
			gameActivity.runOnUiThread(() -> ErrorsController.showRestoreFailureDialog(gameActivity));
		}
	}

	private static void showErrorDialog(final Activity gameActivity) {
		if (gameActivity != null && !gameActivity.isFinishing()) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(gameActivity, R.style.DialogThemeGame);

			alertDialogBuilder.setMessage(R.string.error_generic);
			alertDialogBuilder.setTitle(R.string.error_restoring);

			// OK only triggers the activity's back handling, with no garbage collection.
			alertDialogBuilder.setPositiveButton(R.string.button_ok, (dialog, which) -> goBack(gameActivity, dialog, which));

			// show it
			if (!gameActivity.isFinishing()) {
				alertDialogBuilder.create().show();
			}
		}

	}

	/**
	 * Each Context-based helper passes the caller's application context to DensityUtils, not the
	 * caller itself.
	 */
	public static void showMusicLoadError(final Context applicationContext) {
		DensityUtils.showMessage(applicationContext.getApplicationContext(), R.string.error_loading_music);
	}

	public static void showDatabaseError(final Context applicationContext) {
		DensityUtils.showTextMessage(applicationContext.getApplicationContext(), "ERROR CREATING DATABASE");
	}

	public static void showGenericError(final Context applicationContext) {
		DensityUtils.showMessage(applicationContext.getApplicationContext(), R.string.error_generic);
	}

	public static void showLicenseError(final Activity context) {
		DensityUtils.showMessage(context.getApplicationContext(), R.string.picture_info_error_view_license);
	}

	public static void showLevelsReviewError(final Activity context) {
		DensityUtils.showMessage(context.getApplicationContext(), R.string.levels_ask_error_review);
	}
}
