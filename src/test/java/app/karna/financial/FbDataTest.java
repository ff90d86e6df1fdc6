/*
 * Exercises FbBridge's Firestore operations for profiles, admin actions, owner links and records.
 * Each test signs up a fresh user and calls operations the way the page does. db() writes or reads
 * documents directly to seed or inspect the store, and Page.settle gives those tasks time to
 * finish before their results are read. Watch operations push updates as __karnaFbEvent scripts.
 * last settles, then returns the newest event of a given name.
 */
package app.karna.financial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Firestore jobs F5-F9, driven through FbBridge.call as the page drives them. */
@RunWith(RobolectricTestRunner.class)
public class FbDataTest {

    private MainActivity act;
    private String email;
    private String uid;

    private void signUp() throws Exception {
        act = Page.launch();
        email = "data" + System.nanoTime() + "@example.com";
        // The uid from sign-up is kept so tests can address the user's documents directly.
        uid = ok("signUp", "{\"email\":\"" + email + "\",\"pass\":\"secret123\"}").getString("uid");
    }

    /**
     * The payload goes through toString, so either a JSONObject or a raw JSON string works.
     */
    private JSONObject call(String op, Object payload) throws Exception {
        return Page.fb(act, op, payload.toString());
    }

    private JSONObject ok(String op, Object payload) throws Exception {
        JSONObject r = call(op, payload);
        assertTrue(op + ": " + r, r.getBoolean("ok"));
        return r.getJSONObject("data");
    }

    /**
     * Settles first so listener callbacks have fired. Fails if no event of that name has arrived
     * since the last launch.
     */
    private JSONObject last(String event) throws Exception {
        Page.settle();
        List<JSONObject> l = Page.events(event);
        assertFalse("no " + event + " event", l.isEmpty());
        return l.get(l.size() - 1);
    }

    private static FirebaseFirestore db() { return FirebaseFirestore.getInstance(); }

    private static void write(String coll, String id, Map<String, Object> doc) throws Exception {
        // The task that set returns is not awaited. The settle that follows gives it time to
        // complete before the caller's next step.
        db().collection(coll).document(id).set(doc);
        Page.settle();
    }

    @Test
    public void f5_profile() throws Exception {
        signUp();
        long now = System.currentTimeMillis();
        JSONObject p = ok("profileCreate", new JSONObject().put("trial", true).put("name", "Ann")
            .put("whatsapp", "123456789"));
        assertEquals("approved", p.getString("status"));
        assertEquals("trial", p.getString("plan"));
        assertEquals("123456789", p.getString("whatsapp"));
        // expiresAt must fall about three days after the call: 3 × 86,400,000 ms = 259,200,000 ms,
        // with a one-minute tolerance.
        assertEquals(3 * 86400000L, p.getLong("expiresAt") - now, 60000);
        com.google.android.gms.tasks.Task<DocumentSnapshot> guard =
            db().collection("trials").document(email).get();
        Page.settle();
        assertEquals(uid, guard.getResult().getString("uid"));
        // A second trial for the same email is refused with PERMISSION_DENIED. The following read
        // shows that the refused call changed neither name nor expiry.
        JSONObject again = call("profileCreate", "{\"trial\":true,\"name\":\"Cy\"}");
        assertFalse(again.getBoolean("ok"));
        assertEquals("PERMISSION_DENIED", again.getString("code"));

        JSONObject g = ok("profileGet", "{\"server\":true}");
        assertTrue(g.getBoolean("exists"));
        assertEquals("Ann", g.getString("name")); // unchanged by the refused second trial
        assertEquals(p.getLong("expiresAt"), g.getLong("expiresAt"));

        // With watchProfile active, a name change through profileName must arrive as a profile
        // event carrying the new name.
        ok("watchProfile", "{}");
        ok("profileName", "{\"name\":\"Bea\"}");
        assertEquals("Bea", last("profile").getString("name"));

        // A WhatsApp number containing letters is refused with BAD_NUMBER.
        assertEquals("BAD_NUMBER", call("profileWhatsapp", "{\"whatsapp\":\"12ab\"}").getString("code"));
    }

    @Test
    public void f6_admin() throws Exception {
        signUp();
        // Without the trial flag the profile starts pending, which adds this user to the pending
        // count the watch reports.
        assertEquals("pending", ok("profileCreate", "{\"name\":\"Pen\"}").getString("status"));
        ok("watchPending", "{}");
        int pending = last("pending").getInt("count");
        // Other pending users may exist in the shared backend, so the count is only bounded below.
        // The later check compares against this same number minus one.
        assertTrue(pending >= 1);

        JSONArray users = ok("adminList", "{}").getJSONArray("users");
        boolean listed = false;
        // |= keeps listed true once any row matches this uid.
        for (int i = 0; i < users.length(); i++) listed |= uid.equals(users.getJSONObject(i).getString("uid"));
        assertTrue(listed);

        long exp = System.currentTimeMillis() + 86400000L;
        // adminSet overwrites status, plan and expiry. profileGet then shows exactly these values,
        // and the approval drops the watched pending count by one.
        ok("adminSet", new JSONObject().put("uid", uid).put("status", "approved")
            .put("expiresAt", exp).put("plan", "pro"));
        JSONObject p = ok("profileGet", "{}");
        assertEquals("approved", p.getString("status"));
        assertEquals("pro", p.getString("plan"));
        assertEquals(exp, p.getLong("expiresAt"));
        assertEquals(pending - 1, last("pending").getInt("count"));

        // Two records are stored first so that adminDelete's records count can be checked as 2.
        ok("put", "{\"set\":[{\"k\":\"a\",\"c\":\"x\",\"d\":\"1\"},{\"k\":\"b\",\"c\":\"x\",\"d\":\"2\"}]}");
        assertEquals(2, ok("adminDelete", new JSONObject().put("uid", uid)).getInt("records"));
        assertFalse(ok("profileGet", "{}").getBoolean("exists"));
        // After the delete, the profile no longer exists and pullAll returns an empty list.
        assertEquals(0, ok("pullAll", "{}").getJSONArray("list").length());
    }

    @Test
    public void f7_ownerLink() throws Exception {
        signUp();
        String code = "OWN" + System.nanoTime();
        Map<String, Object> inv = new HashMap<>();
        inv.put("ownerUid", "o1");
        inv.put("ownerEmail", "boss@example.com");
        inv.put("ownerName", "Boss");
        inv.put("expiresAt", new Timestamp(new Date(System.currentTimeMillis() + 3600000L)));
        write("ownerInvites", code, inv);
        // The same map, rewritten with an expiry one second in the past, seeds an expired invite
        // under a second id.
        inv.put("expiresAt", new Timestamp(new Date(System.currentTimeMillis() - 1000L)));
        write("ownerInvites", code + "X", inv);

        // The code is sent lower-cased in its first three letters with a hyphen after them; for
        // example OWN123 is sent as own-123. ownerLink must therefore fold case and drop the
        // hyphen before its lookup.
        JSONObject r = ok("ownerLink", new JSONObject().put("code", code.toLowerCase().substring(0, 3)
            + "-" + code.substring(3)));
        assertEquals("boss@example.com", r.getString("ownerEmail"));
        assertEquals("Boss", r.getString("ownerName"));
        assertEquals("Boss", ok("profileGet", "{}").getString("ownerName"));

        assertEquals("EXPIRED", call("ownerLink", new JSONObject().put("code", code + "X")).getString("code"));
        assertEquals("NOT_FOUND", call("ownerLink", new JSONObject().put("code", code + "Y")).getString("code"));
        // A short malformed code also answers NOT_FOUND rather than a separate error.
        assertEquals("NOT_FOUND", call("ownerLink", "{\"code\":\"ab-12\"}").getString("code"));

        ok("ownerUnlink", "{}");
        com.google.android.gms.tasks.Task<DocumentSnapshot> p = db().collection("users").document(uid).get();
        Page.settle();
        Map<String, Object> left = p.getResult().getData();
        // Unlinking must remove every owner field, including ownerCode, from the user document.
        assertFalse(left.containsKey("ownerEmail") || left.containsKey("ownerUid") || left.containsKey("ownerCode"));
    }

    @Test
    public void f8_records() throws Exception {
        signUp();
        // put reports how many records it queued: two here, with keys a and b and payloads 1 and
        // 2.
        assertEquals(2, ok("put", "{\"set\":[{\"k\":\"a\",\"c\":\"x\",\"d\":\"1\"},"
            + "{\"k\":\"b\",\"c\":\"x\",\"d\":\"2\"}]}").getInt("queued"));
        JSONArray list = ok("pullAll", "{\"server\":true}").getJSONArray("list");
        assertEquals(2, list.length());
        // pullAll returns the rows with a first and b second.
        assertEquals("a", list.getJSONObject(0).getString("k"));
        assertEquals("2", list.getJSONObject(1).getString("d"));

        // since is a moment one minute ago, in milliseconds. Records whose t is earlier than this
        // are not delivered.
        ok("watchRecords", new JSONObject().put("since", System.currentTimeMillis() - 60000));
        Map<String, Object> rec = new HashMap<>();
        rec.put("c", "x");
        rec.put("d", "3");
        rec.put("v", 1L);
        rec.put("t", Timestamp.now());
        // Record c is written straight into the user's records collection with version v 1 and the
        // current time as t.
        db().collection("users").document(uid).collection("records").document("c").set(rec);
        Map<String, Object> old = new HashMap<>(rec);
        old.put("t", new Timestamp(new Date(1000L))); // before since: not delivered
        db().collection("users").document(uid).collection("records").document("old").set(old);
        JSONArray got = last("records").getJSONArray("list");
        // No records event may mention the old record at any point, not just in the last event.
        assertFalse(Page.events("records").toString().contains("\"old\""));
        assertEquals(1, got.length());
        assertEquals("c", got.getJSONObject(0).getString("k"));
        assertEquals("3", got.getJSONObject(0).getString("d"));

        // A compare-and-set item with new payload d 4. Its b 1 and bd 3 match the stored record's
        // v 1 and d 3.
        String item = "{\"items\":[{\"k\":\"c\",\"c\":\"x\",\"d\":\"4\",\"b\":1,\"bd\":\"3\"}]}";
        JSONObject done = ok("cas", item);
        // A matching base is applied, and the version goes from 1 to 2.
        assertEquals(2, done.getJSONArray("done").getJSONObject(0).getInt("v"));
        // Sending the same item again no longer matches the stored version 2. Nothing is done, and
        // the conflict reports the stored d 4 and v 2.
        JSONObject stale = ok("cas", item);
        assertEquals(0, stale.getJSONArray("done").length());
        JSONObject c = stale.getJSONArray("conflicts").getJSONObject(0);
        assertEquals("4", c.getString("d"));
        assertEquals(2, c.getInt("v"));

        // flush must report flushed true after the writes above.
        assertTrue(ok("flush", "{}").getBoolean("flushed"));
    }

    @Test
    public void f9_unknownOp() throws Exception {
        act = Page.launch();
        // An op the bridge doesn't know answers BAD_OP. The check needs no sign-up.
        assertEquals("BAD_OP", call("noSuchOp", "{}").getString("code"));
    }
}
