// Stand-in for Cloud Firestore: every write reaches the store at once, so nothing is cached or pending.
package com.google.firebase.firestore;

public class SnapshotMetadata {

    static final SnapshotMetadata SYNCED = new SnapshotMetadata(false, false);

    private final boolean pending;
    private final boolean cached;

    SnapshotMetadata(boolean pending, boolean cached) {
        this.pending = pending;
        this.cached = cached;
    }

    public boolean hasPendingWrites() { return pending; }

    public boolean isFromCache() { return cached; }
}
