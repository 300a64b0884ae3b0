/*
 * Loads a saved snapshot for ProgressActivity on its own thread: run asks openSnapshot for the
 * bytes and attaches failure, success and completion listeners to that task. On success the JSON
 * is decoded into LevelRecord objects through GameDataTypeToken, imported through DisplayHelper
 * and marked as changed. Completion hides the overlay and shows a toast only after success, while
 * a failure hides it and shows the error. The activity is reached through its selfRef.
 */
package com.welnora.findthedifference;

import android.content.Context;

import androidx.annotation.NonNull;

import utils.DensityUtils;

import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.welnora.findthedifference.data.LevelRecord;

import java.util.ArrayList;

class SnapshotLoadTask extends Thread {

    final ProgressActivity progressActivity;
    final String name;
    SnapshotLoadTask(ProgressActivity activity, String name) {
        progressActivity = activity;
        this.name = name;
    }

    @Override
    public void run() {
        progressActivity.openSnapshot(progressActivity, name)
                .addOnFailureListener((Exception e) -> onLoadFailed(e))
                .addOnSuccessListener((byte[] bytes) -> onSnapshotBytes(bytes))
                .addOnCompleteListener((Task<byte[]> task)->onLoadCompleted(task));
    }

    /**
     * Runs after both success and failure; after a failure, onLoadFailed has hidden the overlay and
     * shown the error, so the loaded toast is shown only for a load that succeeded.
     */
    private void onLoadCompleted(@NonNull Task<byte[]> task) {
        if (!task.isSuccessful()) {
            return;
        }
        progressActivity.selfRef.get().runOnUiThread(()-> onLoadSucceeded());
    }

    private void onLoadSucceeded() {
        ProgressActivity activity = progressActivity.selfRef.get();
        activity.showLoading(false);
        DensityUtils.showToast(activity.getApplicationContext(),
                R.string.progress_toast_loaded_game);
    }

    private void onSnapshotBytes(byte[] bytes) {
        final Context activity = progressActivity.selfRef.get();
        // Decoded with the platform default charset, the same charset saveSnapshot used to encode
        // the JSON.
        final String data = new String(bytes);
        // GameDataTypeToken supplies the generic type so Gson builds LevelRecord elements.
        final ArrayList<LevelRecord> levelData = new Gson().fromJson(data, new GameDataTypeToken(this).getType());

        DisplayHelper.getInstance(activity.getApplicationContext()).importLevelData(levelData, progressActivity.getApplicationContext());
        // Setting the flag makes the activity return the changed-data result when the user goes
        // back.
        progressActivity.markDataChanged();
    }

    private void onLoadFailed(Exception e) {
        ProgressActivity activity = progressActivity.selfRef.get();
        activity.showLoading(false);

        ProgressActivity.showError(e, activity);
    }
}
