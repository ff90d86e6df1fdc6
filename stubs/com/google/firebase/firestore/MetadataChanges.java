// Stand-in for Cloud Firestore: whether metadata-only changes raise snapshots (none occur here).
package com.google.firebase.firestore;

public enum MetadataChanges { EXCLUDE, INCLUDE }
