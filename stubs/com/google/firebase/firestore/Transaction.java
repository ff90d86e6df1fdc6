// Stand-in for Cloud Firestore: reads, then writes applied together (none if the function fails).
package com.google.firebase.firestore;

import java.util.Map;

/**
 * Reads the store directly and queues set() writes in a WriteBatch; offers no update or delete.
 */
public class Transaction {

    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    final WriteBatch writes;

    Transaction(FirebaseFirestore db) { writes = new WriteBatch(db); }

    public DocumentSnapshot get(DocumentReference ref) throws FirebaseFirestoreException {
        if (!writes.ops.isEmpty())
            throw new FirebaseFirestoreException("A transaction must do all its reads before its writes",
                FirebaseFirestoreException.Code.INVALID_ARGUMENT);
        return ref.db.snapshot(ref.path);
    }

    public Transaction set(DocumentReference ref, Map<String, Object> data) {
        writes.set(ref, data);
        return this;
    }
}
