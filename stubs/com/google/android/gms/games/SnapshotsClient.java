// Stand-in for Play Games' SnapshotsClient: saved games are not rebuilt; each is kept on the
// device as the file <files dir>/snapshots/<name>.bin, so that a save can be picked and loaded
// back. There is one device, so no conflicts.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

public class SnapshotsClient {
    /** Result extra of the picker: the SnapshotMetadata of the save that was picked. */
    public static final String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";
    /** Result extra of the picker: present when a new save was asked for. */
    public static final String EXTRA_SNAPSHOT_NEW = "com.google.android.gms.games.SNAPSHOT_NEW";
    /**
     * Stand-in only: extra of the picker intent, an ArrayList of the SnapshotMetadata it offers,
     * newest first. Whoever answers the picker returns one of them under EXTRA_SNAPSHOT_METADATA.
     */
    public static final String EXTRA_SAVED_GAMES = "saved_games";
    /** Conflict policy for open(): the save changed last wins (this one device meets no conflict). */
    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;
    private static final String ACTION_SELECT_SNAPSHOT = "com.google.android.gms.games.SELECT_SNAPSHOT";
    private static final String SUFFIX = ".bin";

    private final File dir;

    SnapshotsClient(Context context) {
        dir = new File(context.getFilesDir(), "snapshots");
    }

    /**
     * The picker offers at most maxSnapshots saves; there is no picker screen, so the other
     * arguments change nothing.
     */
    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton,
                                                boolean allowDelete, int maxSnapshots) {
        File[] files = dir.listFiles((d, name) -> name.endsWith(SUFFIX));
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        ArrayList<SnapshotMetadata> saves = new ArrayList<>();
        for (int i = 0; i < files.length && i < maxSnapshots; i++) {
            String name = files[i].getName();
            saves.add(new SnapshotMetadata(name.substring(0, name.length() - SUFFIX.length())));
        }
        return Tasks.forResult(new Intent(ACTION_SELECT_SNAPSHOT).putParcelableArrayListExtra(EXTRA_SAVED_GAMES, saves));
    }

    /**
     * A save that does not exist yet starts empty (the app always asks to create it).
     */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        // createIfNotFound and conflictPolicy are never read: a missing file opens as an empty
        // save even when createIfNotFound is false, where Play Games reports the save as not
        // found.
        File data = file(name);
        try {
            byte[] bytes = data.exists() ? Files.readAllBytes(data.toPath()) : new byte[0];
            return Tasks.forResult(new DataOrConflict<>(
                    new Snapshot(new SnapshotMetadata(name), new SnapshotContents(bytes))));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        SnapshotMetadata metadata = snapshot.getMetadata();
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file(metadata.getUniqueName()))) {
            out.write(snapshot.getSnapshotContents().readFully());
            return Tasks.forResult(metadata);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    private File file(String name) {
        return new File(dir, name + SUFFIX);
    }

    /**
     * Only ever holds data here; Play Games' DataOrConflict can instead carry a conflict, given by
     * isConflict and getConflict.
     */
    public static final class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }
    }
}
