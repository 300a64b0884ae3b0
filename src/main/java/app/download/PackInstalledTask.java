package app.download;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.welnora.findthedifference.R;

import java.util.TimerTask;

class PackInstalledTask extends TimerTask {
    final PackDownloadController controller;

    PackInstalledTask(PackDownloadController controller) {
        this.controller = controller;
    }

    private void restartActivity(Activity activity) {
        // With no listener left, nothing happens: no callback, no message and no restart.
        PackDownloadController.DownloadListener listener = (PackDownloadController.DownloadListener) controller.listenerRef.get();

        if (listener != null) {
            listener.onInstalled();
            listener.showMessage(activity.getResources().getString(R.string.dlmlv_toast_pack_installed));

            // The intent is read before finish() and reused, so the same screen starts again; its
            // one-time prompts (more-levels message, first-start hint) are dropped, so it just lists the levels.
            Intent intent = activity.getIntent();
            intent.removeExtra("lv_rank_msg");
            intent.removeExtra("FIRST_TIME");

            activity.finish();
            activity.startActivity(intent);
        }

    }

    @Override
    public void run() {
        // Runs on the Timer thread; only the restart is posted to the activity's UI thread.
        if (controller.dialogRef != null) {
            AppCompatDialog alertDialog = (AlertDialog) controller.dialogRef.get();
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
        }
        if (controller.activityRef != null) {
            Activity activity = (Activity) controller.activityRef.get();
            // A screen destroyed since (recreated, or left) is not restarted: that would open a
            // second levels screen; a newer screen lists the pack's levels when it loads.
            if (activity != null && !activity.isDestroyed()) {
                activity.runOnUiThread(()->{
                    restartActivity(activity);
                });
            }
        }
    }
}
