// Stand-in for Cloud Firestore: an in-memory document store for the process.
// As the server's rule on the trial guard, a write to trials/{email} that already exists is refused
// (PERMISSION_DENIED), and with it every write of its batch or transaction.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    /** Document path → fields; a stored map is never changed, only replaced. */
    final TreeMap<String, Map<String, Object>> docs = new TreeMap<>();
    private final List<Watch> watches = new ArrayList<>();

    private FirebaseFirestore() { }

    public static synchronized FirebaseFirestore getInstance() {
        FirebaseApp.getInstance(); // throws when no default app is initialised
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String id) {
        return new CollectionReference(this, id(id));
    }

    public WriteBatch batch() { return new WriteBatch(this); }

    public <T> Task<T> runTransaction(Transaction.Function<T> fn) {
        synchronized (this) {
            Transaction tr = new Transaction(this);
            try {
                // The function runs once, on the calling thread and under the store's lock, with
                // no retries, where Firestore may run it again when the data changes underneath.
                T result = fn.apply(tr);
                apply(tr.writes.ops);
                return done(result, null);
            } catch (Exception e) {
                return done(null, e);
            }
        }
    }

    /**
     * This completes at once with success, where Firestore waits for the server to acknowledge
     * pending writes.
     */
    public Task<Void> waitForPendingWrites() { return done(null, null); }

    // ---- store ----

    synchronized DocumentSnapshot snapshot(String path) {
        return new DocumentSnapshot(this, path, docs.get(path));
    }

    /** Applies the writes as one, then tells the listeners whose view changed. */
    synchronized void apply(List<WriteBatch.Op> ops) throws FirebaseFirestoreException {
        for (WriteBatch.Op op : ops)
            if (op.data != null && op.path.matches("trials/[^/]+") && docs.containsKey(op.path))
                throw new FirebaseFirestoreException("Missing or insufficient permissions.",
                    FirebaseFirestoreException.Code.PERMISSION_DENIED);
        Timestamp now = Timestamp.now();
        for (WriteBatch.Op op : ops) {
            if (op.data == null) { docs.remove(op.path); continue; }
            Map<String, Object> m = new HashMap<>();
            Map<String, Object> old = docs.get(op.path);
            if (op.merge && old != null) m.putAll(old);
            for (Map.Entry<String, Object> e : op.data.entrySet()) {
                Object v = e.getValue();
                // FieldValue.delete() is also accepted outside a merge, where it just leaves the
                // key out; Firestore rejects it there.
                if (v == FieldValue.delete()) m.remove(e.getKey());
                else m.put(e.getKey(), v == FieldValue.serverTimestamp() ? now : norm(v));
            }
            docs.put(op.path, m);
        }
        for (Watch w : new ArrayList<>(watches)) w.check();
    }

    /** Integral numbers are stored as Long, floating ones as Double. */
    static Object norm(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float) return ((Float) v).doubleValue();
        return v;
    }

    static String id(String id) {
        if (id == null || id.isEmpty() || id.contains("/"))
            throw new IllegalArgumentException("Invalid path segment: '" + id + "'");
        return id;
    }

    @SuppressWarnings("unchecked")
    ListenerRegistration watch(String doc, Query query, EventListener<?> listener) {
        Watch w = new Watch(doc, query, (EventListener<Object>) listener);
        synchronized (this) {
            watches.add(w);
            w.check();
        }
        return w;
    }

    static <T> Task<T> done(T value, Exception error) {
        TaskCompletionSource<T> tcs = new TaskCompletionSource<>();
        post(() -> {
            if (error == null) tcs.setResult(value);
            else tcs.setException(error);
        });
        return tcs.getTask();
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** A snapshot listener on one document (doc) or on a query. */
    private final class Watch implements ListenerRegistration {
        final String doc;
        final Query query;
        final EventListener<Object> listener;
        Map<String, Map<String, Object>> last; // null until the first snapshot
        volatile boolean removed;

        Watch(String doc, Query query, EventListener<Object> listener) {
            this.doc = doc;
            this.query = query;
            this.listener = listener;
        }

        void check() {
            Map<String, Map<String, Object>> cur = query != null ? query.matches() : new HashMap<>();
            if (doc != null && docs.containsKey(doc)) cur.put(doc, docs.get(doc));
            if (last != null && cur.equals(last)) return;
            Object snap = query != null
                ? new QuerySnapshot(FirebaseFirestore.this, cur, last)
                : new DocumentSnapshot(FirebaseFirestore.this, doc, cur.get(doc));
            last = cur;
            post(() -> {
                if (!removed) listener.onEvent(snap, null);
            });
        }

        @Override
        public void remove() {
            removed = true;
            synchronized (FirebaseFirestore.this) { watches.remove(this); }
        }
    }
}
