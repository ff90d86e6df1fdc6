// Stand-in for Cloud Firestore: a snapshot listener's handle.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
