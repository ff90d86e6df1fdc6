// Stand-in for Cloud Firestore: writes applied together on commit (none if one is refused).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Queues copied set and delete writes and hands them all to the store on commit; reuse after
 * commit throws.
 */
public class WriteBatch {

    static final class Op {
        final String path;
        final Map<String, Object> data; // null: delete
        final boolean merge;

        Op(String path, Map<String, Object> data, boolean merge) {
            this.path = path;
            this.data = data;
            this.merge = merge;
        }
    }

    private final FirebaseFirestore db;
    final List<Op> ops = new ArrayList<>();
    private boolean committed;

    WriteBatch(FirebaseFirestore db) { this.db = db; }

    public WriteBatch set(DocumentReference ref, Map<String, Object> data) { return add(ref, data, false); }

    public WriteBatch delete(DocumentReference ref) { return add(ref, null, false); }

    WriteBatch add(DocumentReference ref, Map<String, Object> data, boolean merge) {
        if (committed) throw new IllegalStateException("The batch was already committed");
        ops.add(new Op(ref.path, data == null ? null : new HashMap<>(data), merge));
        return this;
    }

    public Task<Void> commit() {
        if (committed) throw new IllegalStateException("The batch was already committed");
        committed = true;
        try {
            // The writes are applied before commit returns.
            db.apply(ops);
        } catch (FirebaseFirestoreException e) {
            return FirebaseFirestore.done(null, e);
        }
        return FirebaseFirestore.done(null, null);
    }
}
