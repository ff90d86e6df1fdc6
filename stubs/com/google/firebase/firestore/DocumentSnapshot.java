// Stand-in for Cloud Firestore: a document as read at one moment.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {

    private final FirebaseFirestore db;
    private final String path;
    private final Map<String, Object> data; // null: the document doesn't exist

    DocumentSnapshot(FirebaseFirestore db, String path, Map<String, Object> data) {
        this.db = db;
        this.path = path;
        this.data = data;
    }

    public String getId() { return path.substring(path.lastIndexOf('/') + 1); }

    public DocumentReference getReference() { return new DocumentReference(db, path); }

    public boolean exists() { return data != null; }

    public Map<String, Object> getData() { return data == null ? null : new HashMap<>(data); }

    public String getString(String field) { return get(field, String.class); }

    public Long getLong(String field) {
        Number n = get(field, Number.class);
        return n == null ? null : n.longValue();
    }

    public Timestamp getTimestamp(String field) { return get(field, Timestamp.class); }

    /**
     * This always reports synced, where Firestore can flag cached data or pending writes.
     */
    public SnapshotMetadata getMetadata() { return SnapshotMetadata.SYNCED; }

    private <T> T get(String field, Class<T> type) {
        // Only top-level keys are read, where Firestore follows dotted field paths into nested
        // maps.
        Object v = data == null ? null : data.get(field);
        if (v != null && !type.isInstance(v))
            throw new RuntimeException("Field '" + field + "' is not a " + type.getName());
        return type.cast(v);
    }
}
