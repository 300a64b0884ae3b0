/*
 * Builds the dialogs and short messages around a level-pack download. The progress dialog's cancel
 * button calls back into PackDownloadController. The mobile-data prompt runs the download only
 * when the player confirms. The message helpers ignore a null context. The cancel path clears the
 * store's download-failed flag through DisplayHelper, so a download the player stopped is not
 * later read as a failed one.
 */
package app.download;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.welnora.findthedifference.DisplayHelper;
import com.welnora.findthedifference.R;

import utils.DensityUtils;

/**
 * Dialogs and messages of the level-pack download.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * The download dialog: a horizontal progress bar (levels_slot_download_level_progressBar) and
     * a status text (levels_slot_download_level_text), whose cancel button asks the controller to
     * stop the download. The dialog is an AlertDialog and is created here, so both views can be
     * looked up before it is shown.
     */
    public static AppCompatDialog createDownloadDialog(Activity activity, PackDownloadController controller) {
        // Inflated with a null parent, because the AlertDialog supplies the container through
        // setView.
        View content = LayoutInflater.from(activity).inflate(R.layout.levels_download_dialog, null);
        // Not cancelable by back or an outside tap, so the negative button is the only way out,
        // and it always goes through cancelDownload.
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.DialogTheme)
                .setTitle(R.string.dlmlv_dialog_title)
                .setView(content)
                .setCancelable(false)
                .setNegativeButton(R.string.button_cancel, (d, which) -> controller.cancelDownload())
                .create();
        // Builder.create() does not create the dialog's content. Calling create() here installs
        // the inflated view in the dialog's window now, so callers can look up the progress bar
        // and text with findViewById before show().
        dialog.create();
        return dialog;
    }

    /**
     * Asks before a download over mobile data; yes runs download.
     */
    public static void confirmCellularData(Activity activity, Runnable download) {
        // The No button has a null listener: it only dismisses, and download never runs.
        new AlertDialog.Builder(activity, R.style.DialogTheme)
                .setTitle(R.string.dlmlv_dialog_title)
                .setMessage(R.string.dlmlv_cellular_message)
                .setPositiveButton(R.string.button_yes, (d, which) -> download.run())
                .setNegativeButton(R.string.button_no, null)
                .show();
    }

    public static void showDownloadFailed(Context context) {
        // With a null context the message is dropped instead of thrown.
        if (context != null) {
            DensityUtils.showMessage(context, R.string.dlmlv_download_failed);
        }
    }

    /**
     * AssetPackErrorCode.INSUFFICIENT_STORAGE: not enough storage for the pack.
     */
    public static void showPackError(Context context) {
        if (context != null) {
            DensityUtils.showMessage(context, R.string.dlmlv_pack_error);
        }
    }

    /**
     * The player stopped the download: that is no failed download, so the store's flag is
     * cleared.
     */
    public static void onDownloadCancelled(Context context) {
        if (context != null) {
            DisplayHelper.getInstance(context).setDownloadFailed(false, context);
        }
    }
}
