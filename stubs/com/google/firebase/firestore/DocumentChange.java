// Stand-in for Cloud Firestore: one document's change between two query snapshots.
package com.google.firebase.firestore;

public class DocumentChange {

    public enum Type { ADDED, MODIFIED, REMOVED }

    private final Type type;
    private final QueryDocumentSnapshot doc;

    DocumentChange(Type type, QueryDocumentSnapshot doc) {
        this.type = type;
        this.doc = doc;
    }

    public Type getType() { return type; }

    public QueryDocumentSnapshot getDocument() { return doc; }
}
