// Stand-in for Cloud Firestore: where a read is served from (all reads see the one store).
package com.google.firebase.firestore;

/**
 * Lacks Firestore's CACHE source.
 */
public enum Source { DEFAULT, SERVER }
