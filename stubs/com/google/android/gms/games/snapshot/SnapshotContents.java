// Stand-in for Play Games' SnapshotContents: the bytes of an open saved game, written to the
// device on SnapshotsClient.commitAndClose.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
    private byte[] bytes;

    public SnapshotContents(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] readFully() throws IOException {
        return bytes;
    }

    /**
     * Replaces the contents with the given data.
     */
    public boolean writeBytes(byte[] content) {
        // Always true here; Play Games returns false when the data could not be written.
        bytes = content;
        return true;
    }
}
