// Stand-in for Cloud Firestore: every write reaches the store at once, so nothing is cached or pending.
package com.google.firebase.firestore;

/**
 * Always reports no pending writes and no cache.
 */
public class SnapshotMetadata {

    static final SnapshotMetadata SYNCED = new SnapshotMetadata();

    private SnapshotMetadata() { }

    public boolean hasPendingWrites() { return false; }

    public boolean isFromCache() { return false; }
}
