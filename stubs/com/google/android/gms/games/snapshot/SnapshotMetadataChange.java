// Stand-in for Play Games' SnapshotMetadataChange: the description a saved game is committed
// with; no picker is rebuilt to show it, so the stand-in drops it.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {
    private SnapshotMetadataChange() {
    }

    public static final class Builder {
        public Builder setDescription(String description) {
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange();
        }
    }
}
