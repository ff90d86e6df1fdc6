// Stand-in for Cloud Firestore: sentinels resolved when a write is applied.
package com.google.firebase.firestore;

public final class FieldValue {

    private static final FieldValue SERVER_TIMESTAMP = new FieldValue();
    private static final FieldValue DELETE = new FieldValue();

    private FieldValue() { }

    /** Becomes the write's Timestamp. */
    public static FieldValue serverTimestamp() { return SERVER_TIMESTAMP; }

    /** Removes the field (in a merge). */
    public static FieldValue delete() { return DELETE; }
}
