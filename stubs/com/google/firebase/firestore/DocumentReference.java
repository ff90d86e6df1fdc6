// Stand-in for Cloud Firestore: one document's address.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public class DocumentReference {

    final FirebaseFirestore db;
    final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() { return path.substring(path.lastIndexOf('/') + 1); }

    public CollectionReference collection(String id) {
        return new CollectionReference(db, path + "/" + FirebaseFirestore.id(id));
    }

    public Task<DocumentSnapshot> get() { return get(Source.DEFAULT); }

    public Task<DocumentSnapshot> get(Source source) {
        // The source is ignored; every read comes from the one in-memory store.
        return FirebaseFirestore.done(db.snapshot(path), null);
    }

    public Task<Void> set(Map<String, Object> data) {
        return db.batch().set(this, data).commit();
    }

    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        // Any SetOptions acts as a full merge, even SetOptions.mergeFields.
        return db.batch().add(this, data, true).commit();
    }

    public Task<Void> delete() { return db.batch().delete(this).commit(); }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return db.watch(path, null, listener);
    }
}
