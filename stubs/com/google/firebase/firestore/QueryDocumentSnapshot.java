// Stand-in for Cloud Firestore: an existing document in a query result.
package com.google.firebase.firestore;

import java.util.Map;

/**
 * A document from a query result.
 */
public class QueryDocumentSnapshot extends DocumentSnapshot {

    QueryDocumentSnapshot(FirebaseFirestore db, String path, Map<String, Object> data) {
        super(db, path, data);
    }
}
