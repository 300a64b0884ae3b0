// Stand-in for Play Games' SnapshotsClient: saved games are not rebuilt; each is kept on the
// device as files in <files dir>/snapshots (<name>.bin the contents, <name>.txt the description),
// so that a save can be picked and loaded back. There is one device, so no conflicts.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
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
    private static final String ACTION_SELECT_SNAPSHOT = "com.google.android.gms.games.SELECT_SNAPSHOT";
    private static final int STATUS_SNAPSHOT_NOT_FOUND = 26570;

    private final File dir;

    SnapshotsClient(Context context) {
        dir = new File(context.getFilesDir(), "snapshots");
    }

    /**
     * @param maxSnapshots how many saves the picker offers at most; negative for all
     */
    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton,
                                                boolean allowDelete, int maxSnapshots) {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".bin"));
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        ArrayList<SnapshotMetadata> saves = new ArrayList<>();
        for (File file : files) {
            if (maxSnapshots >= 0 && saves.size() >= maxSnapshots) {
                break;
            }
            String name = file.getName();
            saves.add(metadataOf(name.substring(0, name.length() - ".bin".length())));
        }
        Intent intent = new Intent(ACTION_SELECT_SNAPSHOT)
                .putExtra("title", title)
                .putExtra("allowAdd", allowAddButton)
                .putExtra("allowDelete", allowDelete)
                .putParcelableArrayListExtra(EXTRA_SAVED_GAMES, saves);
        return Tasks.forResult(intent);
    }

    /**
     * Fails with an ApiException when the save does not exist and createIfNotFound is false; a
     * new save starts empty.
     */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        File data = file(name, ".bin");
        if (!data.exists() && !createIfNotFound) {
            return Tasks.forException(new ApiException(
                    new Status(STATUS_SNAPSHOT_NOT_FOUND, "Snapshot not found: " + name)));
        }
        try {
            byte[] bytes = data.exists() ? read(data) : new byte[0];
            return Tasks.forResult(new DataOrConflict<>(
                    new Snapshot(metadataOf(name), new SnapshotContents(bytes))));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Writes the snapshot's contents, and the change's description when it has one.
     */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        String name = snapshot.getMetadata().getUniqueName();
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            write(file(name, ".bin"), snapshot.getSnapshotContents().readFully());
            if (change.getDescription() != null) {
                write(file(name, ".txt"), change.getDescription().getBytes(StandardCharsets.UTF_8));
            }
            return Tasks.forResult(metadataOf(name));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    private SnapshotMetadata metadataOf(String name) {
        File description = file(name, ".txt");
        String text = "";
        if (description.exists()) {
            try {
                text = new String(read(description), StandardCharsets.UTF_8);
            } catch (IOException ignored) {
                // A description that cannot be read is shown as none.
            }
        }
        return new SnapshotMetadata(name, text);
    }

    /**
     * Unique names are 1 to 100 of the characters a-z, A-Z, 0-9, '-', '.', '_' and '~'.
     */
    private File file(String name, String suffix) {
        if (name == null || !name.matches("[A-Za-z0-9._~-]{1,100}")) {
            throw new IllegalArgumentException("Invalid snapshot name: " + name);
        }
        return new File(dir, name + suffix);
    }

    private static byte[] read(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        return bytes;
    }

    private static void write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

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
