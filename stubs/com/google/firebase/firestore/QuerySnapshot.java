// Stand-in for Cloud Firestore: a query result and its changes since the previous one.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Lists a query's documents and, against the previous result, which ones were removed, added or
 * changed.
 */
public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {

    private final List<QueryDocumentSnapshot> docs = new ArrayList<>();
    private final List<DocumentChange> changes = new ArrayList<>();

    /** prev: the previous result this snapshot's changes are relative to (null: none). */
    QuerySnapshot(FirebaseFirestore db, Map<String, Map<String, Object>> cur,
                  Map<String, Map<String, Object>> prev) {
        if (prev != null) for (Map.Entry<String, Map<String, Object>> e : prev.entrySet())
            if (!cur.containsKey(e.getKey()))
                changes.add(new DocumentChange(DocumentChange.Type.REMOVED,
                    new QueryDocumentSnapshot(db, e.getKey(), e.getValue())));
        for (Map.Entry<String, Map<String, Object>> e : cur.entrySet()) {
            QueryDocumentSnapshot d = new QueryDocumentSnapshot(db, e.getKey(), e.getValue());
            docs.add(d);
            Map<String, Object> old = prev == null ? null : prev.get(e.getKey());
            if (old == null) changes.add(new DocumentChange(DocumentChange.Type.ADDED, d));
            else if (!old.equals(e.getValue())) changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, d));
        }
    }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() { return docs.iterator(); }

    public int size() { return docs.size(); }

    /**
     * Always synced here, whereas Firestore can report cached or pending-write snapshots.
     */
    public SnapshotMetadata getMetadata() { return SnapshotMetadata.SYNCED; }

    public List<DocumentChange> getDocumentChanges() { return changes; }
}
