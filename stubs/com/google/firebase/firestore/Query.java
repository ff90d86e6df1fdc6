// Stand-in for Cloud Firestore: a collection with equality and >= filters.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {

    final FirebaseFirestore db;
    final String path; // collection path
    private final List<Object[]> filters; // {field, value, true for >=}

    Query(FirebaseFirestore db, String path, List<Object[]> filters) {
        this.db = db;
        this.path = path;
        this.filters = filters;
    }

    public Query whereEqualTo(String field, Object value) { return where(field, value, false); }

    public Query whereGreaterThanOrEqualTo(String field, Object value) { return where(field, value, true); }

    private Query where(String field, Object value, boolean atLeast) {
        List<Object[]> f = new ArrayList<>(filters);
        f.add(new Object[]{ field, FirebaseFirestore.norm(value), atLeast });
        return new Query(db, path, f);
    }

    public Task<QuerySnapshot> get() { return get(Source.DEFAULT); }

    public Task<QuerySnapshot> get(Source source) {
        // The source is ignored; results come straight from the in-memory store.
        return FirebaseFirestore.done(new QuerySnapshot(db, matches(), null), null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return addSnapshotListener(MetadataChanges.EXCLUDE, listener);
    }

    public ListenerRegistration addSnapshotListener(MetadataChanges changes, EventListener<QuerySnapshot> listener) {
        return db.watch(null, this, listener);
    }

    /** Matching documents of this collection, by id: path → fields. */
    Map<String, Map<String, Object>> matches() {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        String pre = path + "/";
        synchronized (db) {
            for (Map.Entry<String, Map<String, Object>> e : db.docs.subMap(pre, pre + '\uffff').entrySet()) {
                if (e.getKey().indexOf('/', pre.length()) >= 0) continue; // deeper collection
                boolean ok = true;
                for (Object[] f : filters) ok &= passes(e.getValue(), f);
                if (ok) out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    private static boolean passes(Map<String, Object> d, Object[] f) {
        if (!d.containsKey(f[0])) return false;
        Object a = d.get(f[0]), b = f[1];
        int c;
        if (a instanceof Long && b instanceof Long) c = Long.compare((Long) a, (Long) b);
        else if (a instanceof Number && b instanceof Number)
            c = Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        else if (a instanceof Timestamp && b instanceof Timestamp) c = ((Timestamp) a).compareTo((Timestamp) b);
        else if (a instanceof String && b instanceof String) c = ((String) a).compareTo((String) b);
        else c = Objects.equals(a, b) ? 0 : Integer.MIN_VALUE; // other types: equality only
        return (Boolean) f[2] ? c >= 0 : c == 0;
    }
}
