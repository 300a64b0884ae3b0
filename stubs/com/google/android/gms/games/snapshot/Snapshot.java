// Stand-in for Play Games' Snapshot: an open saved game kept on the device (see SnapshotsClient).
package com.google.android.gms.games.snapshot;

/**
 * A plain class with a public constructor; in Play Games, Snapshot is an interface.
 */
public class Snapshot {
    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;

    public Snapshot(SnapshotMetadata metadata, SnapshotContents contents) {
        this.metadata = metadata;
        this.contents = contents;
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
