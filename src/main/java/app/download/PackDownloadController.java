/*
 * Downloads the asset pack that holds the next batch of levels through Play Asset Delivery while a
 * progress dialog is shown, and restarts the levels screen once the pack is installed. The
 * constructor, or reattach for a new activity, builds the dialog, works out the pack name from the
 * stored level count and calls startDownload. startDownload queries the pack's state, and
 * onPackStatus then requests a fetch unless storage is short. Progress arrives through one
 * registered state listener that drives onStateUpdate, which updates the bar and text on the UI
 * thread and, on completion, records the install and schedules PackInstalledTask. Views, activity
 * and context are held through weak or soft references and are read from them at each use.
 */
package app.download;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.ContentLoadingProgressBar;

import utils.DensityUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.model.AssetPackErrorCode;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.welnora.findthedifference.DisplayHelper;
import com.welnora.findthedifference.R;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import debug.DebugFlags;
import logging.ErrorLogger;

public class PackDownloadController {
    /**
     * PackInstalledTask reads listenerRef, activityRef and dialogRef directly when an install
     * completes.
     */
    SoftReference listenerRef;
    SoftReference activityRef;
    WeakReference dialogRef;
    String packName;
    WeakReference contextRef;
    WeakReference packManagerRef;
    WeakReference progressBarRef;
    WeakReference statusTextRef;
    AssetPackManager packManager;
    AssetPackStateUpdateListener stateListener;
    SoftReference selfRef;
    /**
     * These are the names passed to fetch. Each startDownload call appends the current pack name
     * and nothing removes entries, so after reattach the same name can be listed again.
     */
    List pendingPacks = new ArrayList<>();

    // Rounds the level down to a multiple of 100 and adds 100.
    public static int nextHundred(int level) {
        // Integer division truncates, so 250 gives 200 and then 300. An exact 300 gives 400, so a
        // multiple of 100 maps to the next block's bound.
        int base = (level / 100) * 100;
        base = base + 100;
        return base;
    }

    public interface DownloadListener {
        public void showMessage(String msg);
        public void onInstalled();
    }

    /**
     * Pack names carry the upper bound from nextHundred: level 1 and level 99 both give
     * "apack100", and level 100 gives "apack200".
     */
    public static String packNameFor(int level) {
        return "apack" + nextHundred(level);
    }

    /**
     * Aims at the level after those already counted: with 99 levels stored, the next level is 100,
     * so the pack is "apack200".
     */
    public static String currentPackName(Context context) {
        int levelCount = DisplayHelper.getInstance(context).getLevelCount(context);

        int level = levelCount + 1;

        return packNameFor(level);
    }

    /**
     * Ignores its argument and returns true for every index.
     */
    public static boolean isEnabled(int levelIndex) {
        return true;
    }

    /**
     * The dialog must exist before its views are looked up. startDownload runs last because it
     * shows the dialog through dialogRef and queries packManager, both set above. packName is
     * fixed here from the level count at construction time.
     */
    public PackDownloadController(Activity activity, DownloadListener listener) {
        AppCompatDialog dialog = NetworkUtils.createDownloadDialog(activity, this);

        // onPackStatus reads this reference back to reach fetchPendingPacks.
        selfRef = new SoftReference(this);

        packManager = AssetPackManagerFactory.getInstance(activity.getApplicationContext());
        packManagerRef = new WeakReference(packManager);
        activityRef = new SoftReference( activity);
        listenerRef = new SoftReference(listener);
        packName = currentPackName(activity.getApplicationContext());

        // The application context outlives the activity, so the toasts and DisplayHelper calls
        // that use it do not depend on the activity still existing.
        contextRef = new WeakReference(activity.getApplicationContext());

        final ContentLoadingProgressBar progressBar = dialog.findViewById(R.id.levels_slot_download_level_progressBar);
        final AppCompatTextView statusText = dialog.findViewById(R.id.levels_slot_download_level_text);

        progressBarRef = new WeakReference(progressBar);
        statusTextRef = new WeakReference(statusText);
        dialogRef = new WeakReference(dialog);

        progressBar.show();
        startDownload();
    }

    /**
     * Called after cancelDownload. The dialog closes only when the pack is reported CANCELED or
     * FAILED; any other status leaves it open. Because this runs from a complete listener, it also
     * runs for a failed query, where getResult throws and the catch only logs it.
     */
    private void onCancelStatus(Task<AssetPackStates> task) {
        try {
            AssetPackStates states = task.getResult();
            AssetPackState assetPackState = states.packStates().get(packName);
            switch (assetPackState.status()) {
                case AssetPackStatus.CANCELED:
                case AssetPackStatus.FAILED:
                    if (dialogRef != null) {
                        AppCompatDialog alertDialog = (AlertDialog) dialogRef.get();
                        if (alertDialog != null) {
                            if (DebugFlags.enabled) {
                                Log.d("SARAZA", "onCompleteCancel: alert dialog dissmiseed insideif");
                            }
                            alertDialog.dismiss();
                        }
                    }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Failure path of cancelDownload: logs, shows a long toast, flags the failed download, then
     * closes the dialog.
     */
    private void onError(Exception e) {
        ErrorLogger.logException(e);
        Context context = (Context) contextRef.get();
        DensityUtils.showToast(context, e.getMessage(), Toast.LENGTH_LONG);
        DisplayHelper.getInstance(context).setDownloadFailed(true, context);
        if (DebugFlags.enabled) {
            Log.d("SARAZA", "onFailure: alert dialog dissmiseed");
        }
        AlertDialog dialog = (AlertDialog) dialogRef.get();

        dialog.dismiss();
    }

    private void updateProgress(AssetPackState assetPackState) {
        if (progressBarRef == null) {
            return;
        }
        ProgressBar pb = (ContentLoadingProgressBar) progressBarRef.get();
        if (pb == null) {
            return;
        }
        long downloaded = assetPackState.bytesDownloaded();
        long total = assetPackState.totalBytesToDownload();

        // The percentage is computed in double: 3,000,000 of 12,000,000 bytes gives 25.0, which is
        // cast to 25.
        pb.setProgress((int) (downloaded * 100.0 / total));
    }

    /**
     * Once the bytes are downloaded, the pack is being transferred into app storage. The text
     * switches to the transferring message, and the bar is filled to 100 and then hidden.
     */
    private void showTransferring() {
        if (statusTextRef != null) {
            AppCompatTextView statusText = (AppCompatTextView) statusTextRef.get();

            if (statusText != null) {
                statusText.setText(R.string.dlmlv_message_text_transferring);
            }
        }

        if (progressBarRef != null) {
            ContentLoadingProgressBar pb = (ContentLoadingProgressBar) progressBarRef.get();

            if (pb != null) {
                pb.setProgress(100);
                pb.hide();
            }
        }
    }

    /**
     * Cases that return handle their status completely. UNKNOWN and WAITING_FOR_WIFI break out of
     * the switch instead and reach the shared tail, which closes the dialog and shows the
     * download-failed message.
     */
    private void onStateUpdate(AssetPackState assetPackState) {
        switch(assetPackState.status()) {
            case AssetPackStatus.UNKNOWN:
                if (DebugFlags.enabled) {
                    Log.d("SARAZA", "onStateUpdate: UNKNOWN");
                }
                break;
            case AssetPackStatus.PENDING:
                if (DebugFlags.enabled) {
                    Log.i("AssetPackManager", "Pending");
                }
                return;
            // Progress arrives repeatedly while downloading. The view update is posted to the UI
            // thread because views may only be touched there.
            case AssetPackStatus.DOWNLOADING:
                if (activityRef != null) {
                    Activity activity = (Activity) activityRef.get();

                    if (activity != null) {
                        activity.runOnUiThread(()->{
                            updateProgress(assetPackState);
                        });
                    }
                }
                if (DebugFlags.enabled) {
                    Log.d("SARAZA", "onStateUpdate: DOWNLOADING");
                }
                return;
            case AssetPackStatus.TRANSFERRING:
                if (activityRef != null) {
                    Activity activity = (Activity) activityRef.get();

                    if (activity != null) {
                        activity.runOnUiThread(()->{
                            showTransferring();
                        });
                    }

                }
                if (DebugFlags.enabled) {
                    Log.d("SARAZA", "onStateUpdate: TRANSFERRING");
                }
                return;
            // The install is recorded first. PackInstalledTask then runs 500 ms later on the
            // Timer's own thread, closes the dialog and posts the activity restart to the UI
            // thread itself.
            case AssetPackStatus.COMPLETED:
                Context context = (Context) contextRef.get();
                DisplayHelper store = DisplayHelper.getInstance(context);

                store.onPackInstalled(context);

                PackInstalledTask packInstalledTask = new PackInstalledTask(this);

                Timer timer = new Timer();

                timer.schedule(packInstalledTask, 500);

                if (DebugFlags.enabled) {
                    Log.d("SARAZA", "onStateUpdate: COMPLETED");
                }
                return;
            // Shows the failure message only if the context is still reachable, then closes the
            // dialog. CANCELED, below, closes the dialog without a message.
            case AssetPackStatus.FAILED:
                if (contextRef != null) {
                    Context c = (Context) contextRef.get();
                    if (c != null) {
                        NetworkUtils.showDownloadFailed(c);
                    }
                }

                if (DebugFlags.enabled) {
                    Log.d("SARAZA", "onStateUpdate: FAILED");
                    ((AlertDialog) dialogRef.get()).dismiss();
                } else {
                    ((AlertDialog) dialogRef.get()).dismiss();
                }
                return;
            case AssetPackStatus.CANCELED:
                if (DebugFlags.enabled) {
                    Log.d("SARAZA", "onStateUpdate: CANCELED");
                    ((AlertDialog) dialogRef.get()).dismiss();
                } else {
                    ((AlertDialog) dialogRef.get()).dismiss();
                }
                return;
            case AssetPackStatus.WAITING_FOR_WIFI:
                if (DebugFlags.enabled) {
                    Log.d("SARAZA", "onStateUpdate: WAITING_FOR_WIFI");
                }
                break;
            // Returns without touching the dialog, so it stays open.
            case AssetPackStatus.NOT_INSTALLED:
                if (DebugFlags.enabled) {
                    Log.d("SARAZA", "onStateUpdate: NOT_INSTALLED");
                }
                return;
            default:
                return;
        }
        ((AlertDialog) dialogRef.get()).dismiss();
        NetworkUtils.showDownloadFailed((Context) contextRef.get());
    }

    /**
     * Handles the first state query from startDownload. The packName parameter is the name
     * captured when the query was made, not the field, so a later reattach does not change which
     * entry is read.
     */
    private void onPackStatus(String packName, Task<AssetPackStates> task) {
        try {
            AssetPackStates states = task.getResult();
            // If the pack is missing from the result, the next line throws; the catch logs it and
            // the dialog stays open.
            AssetPackState assetPackState = states.packStates().get(packName);
            int status = assetPackState.status();

            if (DebugFlags.enabled) {
                Log.d("SARAZA", "status: " + status +
                        ", name: " + assetPackState.name() +
                        ", errorCode: " + assetPackState.errorCode() +
                        ", bytesDownloaded: " + assetPackState.bytesDownloaded() +
                        ", totalBytesToDownload: " + assetPackState.totalBytesToDownload() +
                        ", transferProgressPercentage: " + assetPackState.transferProgressPercentage());
            }

            // INSUFFICIENT_STORAGE shows the pack error and closes the dialog; every other code takes the
            // branch below.
            if (assetPackState.errorCode() == AssetPackErrorCode.INSUFFICIENT_STORAGE) {

                NetworkUtils.showPackError((Context) contextRef.get());
                ((AlertDialog) dialogRef.get()).dismiss();
            } else {

                // selfRef points back at this controller. While it still resolves, the fetch is
                // requested and the method returns with the dialog left open for the state
                // listener to drive. If the reference has been cleared, the dialog is closed
                // instead.
                if (selfRef != null) {
                    PackDownloadController controller = (PackDownloadController) selfRef.get();

                    if (controller != null) {
                        controller.fetchPendingPacks();
                        return;
                    }
                }
                ((AlertDialog) dialogRef.get()).dismiss();
            }


        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Failure path of startDownload's state query. It takes the same steps as onError and leaves
     * the download flagged as failed in DisplayHelper.
     */
    private void onLoadFailed(Exception e) {
        ErrorLogger.logException(e);
        Context context = (Context) contextRef.get();
        DensityUtils.showToast(context, e.getMessage(), Toast.LENGTH_LONG);
        DisplayHelper.getInstance(context).setDownloadFailed(true, context);
        ((AlertDialog) dialogRef.get()).dismiss();
    }

    /**
     * Builds the absolute path of a level image inside its installed pack. For example, level 150
     * with ext "b" reads pack "apack200" and file "/level_150b.png"; ext "a" switches the
     * extension to ".jpg".
     */
    public static String buildLevelPath(AssetPackManager pm, int level, String ext) throws PackageManager.NameNotFoundException {
        String pack = PackDownloadController.packNameFor(level);
        String dotExt = ".png";
        if (ext.equals("a")) {
            dotExt = ".jpg";
        }
        String fileName = "/" + String.format("level_%1$s%2$s", level, ext) + dotExt;

        String answerPath;

        // getPackLocation returns null when the pack is not on the device, and this method turns
        // that into NameNotFoundException.
        AssetPackLocation location = pm.getPackLocation(pack);
        if (location != null) {
            answerPath = location.assetsPath() + fileName;
        } else {
            throw new PackageManager.NameNotFoundException();
        }

        return answerPath;

    }

    /**
     * Cancels the pack, reports the cancellation, then asks for the pack's state so onCancelStatus
     * can close the dialog once cancellation is confirmed. If the state query fails, both
     * listeners run: onCancelStatus logs the exception thrown by getResult, and onError shows it
     * and closes the dialog.
     */
    public void cancelDownload() {
        List < String > packNames = new ArrayList<>();
        packNames.add(packName);
        if (packManager != null) {
            packManager.cancel(packNames);
        }

        NetworkUtils.onDownloadCancelled((Context) contextRef.get());

        packManager
            .getPackStates(Collections.singletonList(packName))
            .addOnCompleteListener(task -> {
                onCancelStatus(task);
            })
            .addOnFailureListener(e -> {
                onError(e);
            });
    }

    /**
     * Registers the state listener once; startDownload calls this every time it runs, and a
     * second listener would install the pack and restart the screen twice. The manager reports
     * every pack it fetches; only the states of this controller's pack are followed.
     */
    public void registerStateListener() {
        if (stateListener != null) {
            return;
        }
        stateListener = state -> {
            if (packName.equals(state.name())) {
                onStateUpdate(state);
            }
        };
        packManager.registerListener(stateListener);
    }

    /** Stops following the pack's states, once the screen that shows them is destroyed. */
    public void stopFollowing() {
        if (stateListener != null) {
            packManager.unregisterListener(stateListener);
            stateListener = null;
        }
    }

    /**
     * Each call shows the dialog, starts a fresh state query and appends the name to pendingPacks.
     * The listener is registered only on the first call, so the query result goes through
     * onPackStatus and later progress goes through onStateUpdate.
     */
    public void startDownload() {
        // Copied into a local so that the lambda below uses the name current at this call.
        String packName = this.packName;

        AlertDialog dialog = (AlertDialog) dialogRef.get();
        dialog.show();

        packManager
            .getPackStates(Collections.singletonList(packName))
            .addOnCompleteListener(task -> {
                PackDownloadController.this.onPackStatus(packName, task);
            })
            .addOnFailureListener(e -> {
                onLoadFailed(e);
            });

        pendingPacks.add(packName);

        registerStateListener();
    }

    /**
     * Called from onPackStatus. Fetch progress and completion reach the listener registered in
     * startDownload; nothing is returned here.
     */
    public void fetchPendingPacks() {
        // Requests a fetch of every name in pendingPacks.
        packManager.fetch(pendingPacks);
    }

    /**
     * Binds the running download to a new activity. A new dialog and fresh view, activity and
     * context references replace the old ones, while packManager, selfRef and stateListener are
     * kept if already set, so no second listener is registered. listenerRef is not replaced, so
     * completion still notifies the listener passed to the constructor.
     */
    public void reattach(Activity activity) {
        AppCompatDialog alertDialog = NetworkUtils.createDownloadDialog(activity, this);
        if (selfRef == null) {
            selfRef = new SoftReference(this);
        }
        if (packManager == null) {
            packManager = AssetPackManagerFactory.getInstance(activity.getApplicationContext());
        }
        if (packManagerRef == null) {
            packManagerRef = new WeakReference(packManager);
        }
        packName = currentPackName(activity.getApplicationContext());
        packName = currentPackName(activity.getApplicationContext());
        activityRef = new SoftReference(activity);

        contextRef = new WeakReference(activity.getApplicationContext());
        final ContentLoadingProgressBar progressBar = alertDialog.findViewById(R.id.levels_slot_download_level_progressBar);
        final AppCompatTextView statusText = alertDialog.findViewById(R.id.levels_slot_download_level_text);

        progressBarRef = new WeakReference(progressBar);
        statusTextRef = new WeakReference(statusText);
        dialogRef = new WeakReference(alertDialog);

        // Starts a fresh state query so the new dialog reflects the pack's current status.
        startDownload();
    }
}
