// Stand-in for Cloud Firestore: a collection of documents.
package com.google.firebase.firestore;

import java.util.ArrayList;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path, new ArrayList<>());
    }

    public DocumentReference document(String id) {
        // Any slash is rejected, whereas Firestore accepts a longer relative path here.
        return new DocumentReference(db, path + "/" + FirebaseFirestore.id(id));
    }
}
