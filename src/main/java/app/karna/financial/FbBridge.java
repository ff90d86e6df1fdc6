/*
 * Connects a WebView page to Firebase Auth and Firestore by turning string-named operations into
 * Firebase calls, each answered once under the caller's id. call moves every request onto the main
 * thread and dispatch picks the branch. Each branch ends in exactly one ok, okCount, okFlag, fail
 * or failCode, either directly or from a task listener. All of these build a JSON reply and pass
 * it to send, which evaluates a script in the page. The three listener registrations are shared
 * state: a watch op replaces its own one, and sign-out or account deletion removes all three
 * through stopListeners.
 */
package app.karna.financial;

import android.app.Activity;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.MetadataChanges;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.Source;
import com.google.firebase.firestore.WriteBatch;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Firebase bridge for the WebView renderer: auth (email/password and Google
 * via Credential Manager → ID token → signInWithCredential), the user-profile
 * doc users/{uid}, and per-record Firestore sync.
 *
 * Renderer → Java: call(callId, op, jsonString) — async by callId.
 * Java → renderer: window.__karnaFbDone(callId, json) for op results, and
 * window.__karnaFbEvent(name, json) for live listeners.
 *
 * If Firebase isn't configured, every op resolves ok=false with a clear
 * message instead of crashing.
 */
public class FbBridge {

    /**
     * Used for string resources and as the context and executor source for Credential Manager.
     */
    private final Activity act;
    private final WebView web;
    /**
     * Main-thread handler: every dispatch, every script evaluation and the flush timeout run
     * through it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Stays null together with db when Firebase setup threw in the constructor, and available()
     * then reports false.
     */
    private FirebaseAuth auth;
    private FirebaseFirestore db;

    /**
     * At most one live listener per kind; the matching watch op removes the old registration
     * before storing the new one, and stopListeners nulls all three.
     */
    private ListenerRegistration profileReg;
    private ListenerRegistration pendingReg;
    private ListenerRegistration recordsReg;

    FbBridge(Activity act, WebView web) {
        this.act = act;
        this.web = web;
        try {
            // Initialises Firebase only when no app exists yet, so building a second bridge reuses
            // the existing app rather than initialising it again.
            if (FirebaseApp.getApps(act).isEmpty()) FirebaseApp.initializeApp(act);
            auth = FirebaseAuth.getInstance();
            db = FirebaseFirestore.getInstance();
        } catch (Exception e) {
            auth = null;
            db = null; // unconfigured → degrade gracefully
        }
    }

    /**
     * Also exposed to the page, so the renderer can check availability before issuing calls that
     * would otherwise all end in UNAVAILABLE.
     */
    @JavascriptInterface
    public boolean available() { return auth != null && db != null; }

    /**
     * Returns at once, and the result arrives later through window.__karnaFbDone under the same
     * callId, so the renderer must keep ids unique while their calls are in flight.
     */
    @JavascriptInterface
    public void call(final String callId, final String op, final String payload) {
        // JavascriptInterface methods run on a WebView background thread, so the work is posted to
        // the main looper where the Firebase task listeners also deliver by default.
        main.post(() -> {
            try {
                // A null or empty payload parses as an empty object, and a malformed one throws
                // into fail, which answers with code ERROR.
                JSONObject a = new JSONObject(payload == null || payload.isEmpty() ? "{}" : payload);
                dispatch(callId, op, a);
            } catch (Exception e) { fail(callId, e); }
        });
    }

    /**
     * The user is read once at entry, so branches that need it see the user as of dispatch time;
     * reload still rereads auth for its reply.
     */
    private void dispatch(final String id, String op, JSONObject a) throws Exception {
        if (!available()) { failCode(id, "UNAVAILABLE", "Firebase is not configured"); return; }
        FirebaseUser u = auth.getCurrentUser();
        // Auth emails follow the language passed by the renderer.
        String lang = a.optString("lang", "");
        // The language code stays set on the shared auth instance and applies to later operations
        // that send no lang.
        if (!lang.isEmpty()) auth.setLanguageCode(lang);

        switch (op) {
            case "state":
                ok(id, userJson(u));
                break;

            case "signIn":
                // Only the email is trimmed; the password is passed exactly as given.
                auth.signInWithEmailAndPassword(a.getString("email").trim(), a.getString("pass"))
                    .addOnSuccessListener(r -> ok(id, userJson(r.getUser())))
                    .addOnFailureListener(e -> fail(id, e));
                break;

            case "signUp": {
                String name = a.optString("name", "");
                auth.createUserWithEmailAndPassword(a.getString("email").trim(), a.getString("pass"))
                    .addOnSuccessListener(r -> {
                        // The verification email is fired without waiting, and its failure is not
                        // reported; only a failed name update fails the call.
                        FirebaseUser nu = r.getUser();
                        // The answer waits for the name, so the user data carries it.
                        Task<Void> named = nu != null && !name.isEmpty()
                            ? nu.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(name).build())
                            : Tasks.forResult(null);
                        // Runs after the user is created and in parallel with the profile update,
                        // so the verification mail does not hold up the reply.
                        if (nu != null) nu.sendEmailVerification();
                        named.addOnSuccessListener(t -> ok(id, userJson(nu)))
                            .addOnFailureListener(e -> fail(id, e));
                    })
                    .addOnFailureListener(e -> fail(id, e));
                break;
            }

            case "reset":
                auth.sendPasswordResetEmail(a.getString("email").trim())
                    .addOnSuccessListener(r -> ok(id, new JSONObject()))
                    .addOnFailureListener(e -> fail(id, e));
                break;

            case "google":
                // The sink runs only when a Google ID token was obtained; every other outcome has
                // already been answered by googleToken.
                googleToken(id, idToken -> auth.signInWithCredential(
                        GoogleAuthProvider.getCredential(idToken, null))
                    .addOnSuccessListener(r -> ok(id, userJson(r.getUser())))
                    .addOnFailureListener(e -> fail(id, e)));
                break;

            case "signOut":
                // Listeners are removed before signing out, because they are bound to the
                // signed-in user's documents.
                stopListeners();
                auth.signOut();
                ok(id, new JSONObject());
                break;

            case "reload":
                // The whole chain must succeed, so a failure of the reload or of the forced
                // refresh answers through fail.
                if (u == null) { failCode(id, "NO_USER", ""); break; }
                // Force-refresh the ID token so the email_verified claim is current.
                u.reload().continueWithTask(t -> u.getIdToken(true))
                    .addOnSuccessListener(t -> ok(id, userJson(auth.getCurrentUser())))
                    .addOnFailureListener(e -> fail(id, e));
                break;

            case "sendVerify":
                if (u == null) { failCode(id, "NO_USER", ""); break; }
                u.sendEmailVerification()
                    .addOnSuccessListener(r -> ok(id, new JSONObject()))
                    .addOnFailureListener(e -> fail(id, e));
                break;

            case "idToken":
                if (u == null) { failCode(id, "NO_USER", ""); break; }
                // force=false may return the cached token; force=true asks the server for a new
                // one.
                u.getIdToken(a.optBoolean("force", false))
                    .addOnSuccessListener(r -> {
                        try { ok(id, new JSONObject().put("token", r.getToken())); }
                        catch (Exception e) { fail(id, e); }
                    })
                    .addOnFailureListener(e -> fail(id, e));
                break;

            case "deleteMe":
                // An email is required because the password path builds its credential from the
                // account email.
                if (u == null || u.getEmail() == null) { failCode(id, "NO_USER", ""); break; }
                if (a.optBoolean("google", false)) {
                    // The google flag picks how the user re-authenticates: a fresh Google ID
                    // token, or the email with the given password, where a missing password
                    // becomes an empty string.
                    googleToken(id, idToken ->
                        deleteAccount(id, u, GoogleAuthProvider.getCredential(idToken, null)));
                } else {
                    deleteAccount(id, u, EmailAuthProvider.getCredential(u.getEmail(), a.optString("pass", "")));
                }
                break;

            case "profileGet": {
                if (u == null) { failCode(id, "NO_USER", ""); break; }
                // SERVER makes the read fail when offline instead of falling back; DEFAULT may
                // answer from the local cache, which profileJson reports as fromCache.
                Source src = a.optBoolean("server", false) ? Source.SERVER : Source.DEFAULT;
                profileRef(u).get(src)
                    .addOnSuccessListener(s -> ok(id, profileJson(s)))
                    .addOnFailureListener(e -> fail(id, e));
                break;
            }

            case "profileCreate": {
                if (u == null) { failCode(id, "NO_USER", ""); break; }
                // A plain set without merge replaces any existing profile document entirely.
                Map<String, Object> doc = new HashMap<>();
                doc.put("email", u.getEmail());
                doc.put("name", a.optString("name", ""));
                doc.put("status", a.optString("status", "pending"));
                doc.put("createdAt", FieldValue.serverTimestamp());
                String wa = a.optString("whatsapp", "");
                // The number is stored only when it is 8 to 15 digits; any other value is silently
                // left out here, unlike profileWhatsapp, which rejects it.
                if (wa.matches("[0-9]{8,15}")) doc.put("whatsapp", wa);
                Task<Void> write;
                // This branch overrides the status passed by the caller with approved.
                if (a.optBoolean("trial", false) && u.getEmail() != null) {
                    // Trial sign-up: approved 3-day trial. The trials/{email}
                    // guard doc is written in the same batch as the profile.
                    doc.put("status", "approved");
                    doc.put("plan", "trial");
                    doc.put("trialUsed", true);
                    // The expiry is computed from the device clock: 3 × 24 × 60 × 60 × 1000 =
                    // 259,200,000 ms after now.
                    doc.put("expiresAt", new Timestamp(
                        new Date(System.currentTimeMillis() + 3L * 24 * 60 * 60 * 1000)));
                    Map<String, Object> guard = new HashMap<>();
                    guard.put("uid", u.getUid());
                    guard.put("at", FieldValue.serverTimestamp());
                    WriteBatch batch = db.batch();
                    batch.set(profileRef(u), doc);
                    // The guard document is keyed by the email, so both writes commit together or
                    // not at all.
                    batch.set(db.collection("trials").document(u.getEmail()), guard);
                    write = batch.commit();
                } else write = profileRef(u).set(doc);
                write
                    .addOnSuccessListener(t -> profileRef(u).get()
                        .addOnSuccessListener(s -> ok(id, profileJson(s)))
                        .addOnFailureListener(e -> fail(id, e)))
                    .addOnFailureListener(e -> fail(id, e));
                break;
            }

            case "watchProfile": {
                if (u == null) { failCode(id, "NO_USER", ""); break; }
                if (profileReg != null) profileReg.remove();
                // Snapshot errors go out as profileError events; each successful snapshot,
                // including ones for a missing document, goes out as a profile event with exists
                // set.
                profileReg = profileRef(u).addSnapshotListener((s, e) -> {
                    if (e != null) { event("profileError", errJson(e)); return; }
                    if (s != null) event("profile", profileJson(s));
                });
                // Answers as soon as the listener is attached, before the first snapshot arrives.
                ok(id, new JSONObject());
                break;
            }

            case "watchPending": {
                // Needs no signed-in user here; the query counts every users document whose status
                // is pending.
                if (pendingReg != null) pendingReg.remove();
                pendingReg = db.collection("users").whereEqualTo("status", "pending")
                    .addSnapshotListener((s, e) -> {
                        // Cache snapshots and errors are dropped silently, so the page only sees
                        // counts confirmed by the server.
                        if (e != null || s == null || s.getMetadata().isFromCache()) return;
                        try { event("pending", new JSONObject().put("count", s.size())); }
                        catch (Exception ignored) { }
                    });
                ok(id, new JSONObject());
                break;
            }

            case "profileWhatsapp": {
                if (u == null) { failCode(id, "NO_USER", ""); break; }
                String wa = a.optString("whatsapp", "");
                // Unlike profileCreate, a number outside 8 to 15 digits fails the call with
                // BAD_NUMBER and writes nothing.
                if (!wa.matches("[0-9]{8,15}")) { failCode(id, "BAD_NUMBER", ""); break; }
                Map<String, Object> m = new HashMap<>();
                m.put("whatsapp", wa);
                // Merge touches only this field and creates the profile document if it is missing.
                profileRef(u).set(m, SetOptions.merge())
                    .addOnSuccessListener(t -> ok(id, new JSONObject()))
                    .addOnFailureListener(e -> fail(id, e));
                break;
            }

            case "profileName": {
                if (u == null) { failCode(id, "NO_USER", ""); break; }
                Map<String, Object> m = new HashMap<>();
                // A missing name stores an empty string, merged so other profile fields are kept.
                m.put("name", a.optString("name", ""));
                profileRef(u).set(m, SetOptions.merge())
                    .addOnSuccessListener(t -> ok(id, new JSONObject()))
                    .addOnFailureListener(e -> fail(id, e));
                break;
            }

            case "adminList":
                // Server read so the admin list isn't served from cache.
                db.collection("users").get(Source.SERVER)
                    .addOnSuccessListener(qs -> {
                        try {
                            JSONArray arr = new JSONArray();
                            // Each user document is converted with profileJson, so it carries uid,
                            // exists and fromCache next to its scalar fields.
                            for (QueryDocumentSnapshot doc : qs) arr.put(profileJson(doc));
                            ok(id, new JSONObject().put("users", arr));
                        } catch (Exception e) { fail(id, e); }
                    })
                    .addOnFailureListener(e -> fail(id, e));
                break;

            case "adminSet": {
                Map<String, Object> m = new HashMap<>();
                // status is required; a missing value throws into fail before any write.
                m.put("status", a.getString("status"));
                m.put("reviewedAt", FieldValue.serverTimestamp());
                m.put("reviewedBy", u != null ? u.getEmail() : "");
                if (a.has("expiresAt")) {
                    long e = a.optLong("expiresAt", 0);
                    // A positive expiresAt is epoch milliseconds made into a Timestamp; 0, a
                    // negative number or a value that is not a number removes the field instead.
                    m.put("expiresAt", e > 0 ? new Timestamp(new Date(e)) : FieldValue.delete());
                }
                if (a.has("trialUsed")) m.put("trialUsed", a.optBoolean("trialUsed", false));
                if (a.has("plan")) m.put("plan", a.optString("plan", ""));
                // Merge leaves all other fields of the target profile untouched, and creates the
                // document if it is missing.
                db.collection("users").document(a.getString("uid"))
                    .set(m, SetOptions.merge())
                    .addOnSuccessListener(t -> ok(id, new JSONObject()))
                    .addOnFailureListener(e -> fail(id, e));
                break;
            }

            case "adminDelete":
                if (u == null) { failCode(id, "NO_USER", ""); break; }
                // false means records are removed first and the profile document last; the reply
                // counts the removed records.
                wipeAccount(a.getString("uid"), false)
                    .addOnSuccessListener(n -> okCount(id, n))
                    .addOnFailureListener(e -> fail(id, e));
                break;

            case "ownerLink": {
                if (u == null) { failCode(id, "NO_USER", ""); break; }
                // Normalise the code to upper-case alphanumerics before the
                // doc-id lookup.
                String code = a.optString("code", "").toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
                // Codes shorter than 8 characters after normalising answer NOT_FOUND without a
                // read.
                if (code.length() < 8) { failCode(id, "NOT_FOUND", ""); break; }
                db.collection("ownerInvites").document(code).get()
                    .addOnSuccessListener(inv -> {
                        if (!inv.exists()) { failCode(id, "NOT_FOUND", ""); return; }
                        Timestamp exp = inv.getTimestamp("expiresAt");
                        // An invite with no expiresAt counts as expired, and so does one whose
                        // expiry is earlier than the device clock.
                        if (exp == null || exp.toDate().getTime() < System.currentTimeMillis()) {
                            failCode(id, "EXPIRED", ""); return;
                        }
                        // Missing owner email or name become empty strings, both in the merged
                        // profile and in the reply.
                        String oEmail = inv.getString("ownerEmail") == null ? "" : inv.getString("ownerEmail");
                        String oName = inv.getString("ownerName") == null ? "" : inv.getString("ownerName");
                        Map<String, Object> m = new HashMap<>();
                        // ownerUid is copied as stored, and becomes null when the invite lacks it.
                        m.put("ownerUid", inv.getString("ownerUid"));
                        m.put("ownerEmail", oEmail);
                        m.put("ownerName", oName);
                        m.put("ownerCode", code);
                        profileRef(u).set(m, SetOptions.merge())
                            .addOnSuccessListener(t -> {
                                JSONObject out = new JSONObject();
                                try { out.put("ownerEmail", oEmail).put("ownerName", oName); }
                                catch (Exception ignored) { }
                                ok(id, out);
                            })
                            .addOnFailureListener(e -> fail(id, e));
                    })
                    .addOnFailureListener(e -> fail(id, e));
                break;
            }

            case "ownerUnlink": {
                if (u == null) { failCode(id, "NO_USER", ""); break; }
                // Merge so the profile doc is created if it doesn't exist yet.
                Map<String, Object> m = new HashMap<>();
                for (String f : new String[]{ "ownerUid", "ownerEmail", "ownerName", "ownerCode" })
                    m.put(f, FieldValue.delete());
                profileRef(u).set(m, SetOptions.merge())
                    .addOnSuccessListener(t -> ok(id, new JSONObject()))
                    .addOnFailureListener(e -> fail(id, e));
                break;
            }

            // ===== Per-record sync =====

            case "watchRecords": {
                if (u == null) { failCode(id, "NO_USER", ""); break; }
                if (recordsReg != null) recordsReg.remove();
                // Optional `since` limits the listener to records with t >= since.
                long since = a.optLong("since", 0);
                Query q = db.collection("users").document(u.getUid()).collection("records");
                if (since > 0) q = q.whereGreaterThanOrEqualTo("t", new Timestamp(new Date(since)));
                // INCLUDE also delivers snapshots that change only metadata, so the page is told
                // when cached data is confirmed by the server even if no document changed.
                recordsReg = q.addSnapshotListener(MetadataChanges.INCLUDE, (s, e) -> {
                    if (e != null) { event("recordsError", errJson(e)); return; }
                    if (s == null) return;
                    try {
                        JSONArray changed = new JSONArray();
                        // Deliver only the added/modified docs of this snapshot.
                        for (DocumentChange dc : s.getDocumentChanges()) {
                            // Removals are never reported here; a deleted record reaches the page
                            // as a document whose d is null, as written by cas.
                            if (dc.getType() == DocumentChange.Type.REMOVED) continue;
                            DocumentSnapshot ds = dc.getDocument();
                            // A document with pending local writes is skipped, so the page only
                            // gets versions the server has confirmed.
                            if (ds.getMetadata().hasPendingWrites()) continue; // echo of our own writes
                            changed.put(recordJson(ds));
                        }
                        JSONObject out = new JSONObject();
                        out.put("list", changed);
                        // The event is sent even when the list is empty, so a metadata-only
                        // snapshot still tells the page whether it is in sync.
                        out.put("fromCache", s.getMetadata().isFromCache());
                        event("records", out);
                    } catch (Exception ignored) { }
                });
                ok(id, new JSONObject());
                break;
            }

            case "cas": {
                if (u == null) { failCode(id, "NO_USER", ""); break; }
                final String uidC = u.getUid();
                // Each item carries key k, category c, new data d (null deletes), base version b
                // and the server data bd that the client last saw; a missing items array runs an
                // empty transaction.
                JSONArray items = a.optJSONArray("items");
                List<String> cKeys = new ArrayList<>();
                List<String> cCats = new ArrayList<>();
                List<String> cDatas = new ArrayList<>(); // null = delete
                List<String> cBDatas = new ArrayList<>(); // expected server data
                List<Long> cBase = new ArrayList<>();
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject it = items.getJSONObject(i);
                        cKeys.add(it.getString("k"));
                        cCats.add(it.optString("c", ""));
                        // A missing d is treated the same as an explicit null, so that item
                        // becomes a delete.
                        cDatas.add(it.isNull("d") ? null : it.optString("d", null));
                        cBase.add(it.optLong("b", 0));
                        cBDatas.add(it.isNull("bd") ? null : it.optString("bd", null));
                    }
                }
                // Compare-and-set per record: written only if the server version
                // and data still match the client's base; otherwise reported back
                // as a conflict with the server's copy.
                List<Object[]> done = new ArrayList<>();      // {k, newV}
                List<Object[]> conflicts = new ArrayList<>(); // {k,c,d,v,t}
                // Firestore may run this function more than once on contention, so the result
                // lists are cleared at the start of each attempt.
                db.runTransaction(tr -> {
                    done.clear();
                    conflicts.clear();
                    List<DocumentSnapshot> snaps = new ArrayList<>();
                    // Firestore transactions require every read to come before any write, so all
                    // snapshots are fetched before the first set.
                    for (String k : cKeys) snaps.add(tr.get(recordRef(uidC, k))); // all reads first
                    for (int i = 0; i < cKeys.size(); i++) {
                        DocumentSnapshot s = snaps.get(i);
                        String sData = s.exists() ? s.getString("d") : null;
                        Long vL = s.exists() ? s.getLong("v") : null;
                        // A missing document or a missing v counts as version 0; so a brand-new
                        // record with b=0 and bd=null matches and is written as v=1.
                        long sV = vL == null ? 0 : vL;
                        String bd = cBDatas.get(i);
                        boolean dataSame = sData == null ? bd == null : sData.equals(bd);
                        // Both version and data must match: same v but different d, or same d but
                        // different v, is a conflict.
                        if (sV != cBase.get(i) || !dataSame) {
                            // The conflict reports the server's category when it has one,
                            // otherwise the client's, plus the server data, version and time in ms
                            // (0 if unset).
                            String c = s.exists() && s.getString("c") != null
                                ? s.getString("c") : cCats.get(i);
                            Timestamp t = s.exists() ? s.getTimestamp("t") : null;
                            conflicts.add(new Object[]{ cKeys.get(i), c, sData, sV,
                                t == null ? 0L : t.toDate().getTime() });
                            continue;
                        }
                        Map<String, Object> m = new HashMap<>();
                        m.put("c", cCats.get(i));
                        m.put("d", cDatas.get(i));
                        // A delete keeps the document as a tombstone with d null and x true, so
                        // other devices see the removal through watchRecords and pullAll.
                        if (cDatas.get(i) == null) m.put("x", true);
                        // Example: server v=4 with a matching base b=4 stores v=5, and the reply's
                        // done list returns 5 for that key.
                        long nv = sV + 1;
                        m.put("v", nv);
                        m.put("t", FieldValue.serverTimestamp());
                        // A full set replaces the document, so fields other than c, d, x, v and t
                        // are dropped.
                        tr.set(recordRef(uidC, cKeys.get(i)), m);
                        done.add(new Object[]{ cKeys.get(i), nv });
                    }
                    return null;
                }).addOnSuccessListener(r -> {
                    try {
                        JSONObject out = new JSONObject();
                        JSONArray dn = new JSONArray();
                        for (Object[] d : done)
                            dn.put(new JSONObject().put("k", d[0]).put("v", d[1]));
                        JSONArray cj = new JSONArray();
                        for (Object[] c : conflicts)
                            cj.put(new JSONObject().put("k", c[0]).put("c", c[1])
                                .put("d", c[2] == null ? JSONObject.NULL : c[2])
                                .put("v", c[3]).put("t", c[4]));
                        out.put("done", dn).put("conflicts", cj);
                        ok(id, out);
                    } catch (Exception e) { fail(id, e); }
                }).addOnFailureListener(e -> fail(id, e));
                break;
            }

            case "put": {
                if (u == null) { failCode(id, "NO_USER", ""); break; }
                JSONArray setArr = a.optJSONArray("set");
                JSONArray delArr = a.optJSONArray("del");
                int queued = 0;
                WriteBatch batch = db.batch();
                int bs = 0;
                // Each set writes only c, d and t without merge, so the document loses any v or x
                // it had.
                if (setArr != null) for (int i = 0; i < setArr.length(); i++) {
                    JSONObject o = setArr.getJSONObject(i);
                    Map<String, Object> m = new HashMap<>();
                    m.put("c", o.getString("c"));
                    m.put("d", o.getString("d"));
                    m.put("t", FieldValue.serverTimestamp());
                    batch.set(recordRef(u, o.getString("k")), m);
                    queued++; bs++;
                    // Batches are cut at 400 operations, below Firestore's batch limit; example:
                    // 900 sets and deletes commit as 400, 400 and a last batch of 100.
                    if (bs >= 400) { commit(batch); batch = db.batch(); bs = 0; }
                }
                if (delArr != null) for (int i = 0; i < delArr.length(); i++) {
                    // This is a hard delete, unlike the tombstones written by cas, so the
                    // watchRecords listener does not report it.
                    batch.delete(recordRef(u, delArr.getString(i)));
                    queued++; bs++;
                    if (bs >= 400) { commit(batch); batch = db.batch(); bs = 0; }
                }
                // The last partial batch is committed only when it holds at least one operation.
                if (bs > 0) commit(batch);
                // Answers before any commit finishes: queued only counts the operations handed to
                // batches, and commit failures come later as syncError events.
                ok(id, new JSONObject().put("queued", queued));
                break;
            }

            case "pullAll": {
                if (u == null) { failCode(id, "NO_USER", ""); break; }
                // fromCache tells the caller whether the result came from the
                // local cache rather than the server.
                Source src = a.optBoolean("server", false) ? Source.SERVER : Source.DEFAULT;
                db.collection("users").document(u.getUid()).collection("records").get(src)
                    .addOnSuccessListener(qs -> {
                        try {
                            JSONArray arr = new JSONArray();
                            // Tombstones are included, each with d set to null, so the caller has
                            // to filter them.
                            for (QueryDocumentSnapshot doc : qs) arr.put(recordJson(doc));
                            ok(id, new JSONObject().put("list", arr)
                                .put("fromCache", qs.getMetadata().isFromCache()));
                        } catch (Exception e) { fail(id, e); }
                    })
                    .addOnFailureListener(e -> fail(id, e));
                break;
            }

            case "flush": {
                // waitForPendingWrites() only resolves once writes reach the
                // server; cap it with a timeout so callers aren't left waiting.
                final AtomicBoolean settled = new AtomicBoolean(false);
                // Timeout in milliseconds, 8000 when absent.
                long timeoutMs = a.optLong("timeout", 8000);
                db.waitForPendingWrites().addOnCompleteListener(t -> {
                    // Whichever of completion and timeout comes first answers, and the
                    // compareAndSet keeps the other from sending a second reply.
                    if (settled.compareAndSet(false, true))
                        okFlag(id, "flushed", t.isSuccessful());
                });
                // On timeout flushed is false, but the pending writes stay queued and may still
                // reach the server later.
                main.postDelayed(() -> {
                    if (settled.compareAndSet(false, true))
                        okFlag(id, "flushed", false);
                }, timeoutMs);
                break;
            }

            default:
                // The unknown op name is returned as the message.
                failCode(id, "BAD_OP", op);
        }
    }

    /**
     * Receives the Google ID token once Credential Manager returns one; callers answer the call
     * themselves from inside it.
     */
    private interface TokenSink { void take(String idToken); }

    /** Reads a Google ID token through Credential Manager and hands it to the
     *  sink; every failure resolves the call with a code. */
    private void googleToken(String id, TokenSink sink) {
        String clientId;
        try {
            // Throws when the string resource does not exist, which becomes NO_GOOGLE_CONFIG.
            clientId = act.getString(R.string.default_web_client_id);
        } catch (Exception e) {
            failCode(id, "NO_GOOGLE_CONFIG", "default_web_client_id missing");
            return;
        }
        GetCredentialRequest req = new GetCredentialRequest.Builder()
            .addCredentialOption(new GetSignInWithGoogleOption.Builder(clientId).build())
            .build();
        // A new CancellationSignal is made and never kept, so the request cannot be cancelled from
        // here; callbacks run on the main executor, like the rest of the bridge.
        CredentialManager.create(act).getCredentialAsync(act, req, new CancellationSignal(),
            ContextCompat.getMainExecutor(act),
            new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                @Override
                public void onResult(GetCredentialResponse res) {
                    Credential c = res.getCredential();
                    // Only a custom credential with the Google ID token type is accepted; anything
                    // else answers GOOGLE_FAILED with "unexpected credential".
                    if (c instanceof CustomCredential
                            && "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
                                .equals(c.getType())) {
                        try {
                            // An exception thrown while parsing the token, or by the sink, is
                            // reported as GOOGLE_FAILED.
                            sink.take(GoogleIdTokenCredential.createFrom(c.getData()).getIdToken());
                        } catch (Exception e) {
                            failCode(id, "GOOGLE_FAILED", String.valueOf(e.getMessage()));
                        }
                        return;
                    }
                    failCode(id, "GOOGLE_FAILED", "unexpected credential");
                }

                @Override
                public void onError(GetCredentialException e) {
                    // User cancellation and the case where no Google account is offered get their
                    // own codes, so the page can handle them apart from real errors.
                    if (e instanceof GetCredentialCancellationException) {
                        failCode(id, "CANCELLED", "");
                    } else if (e instanceof NoCredentialException) {
                        failCode(id, "NO_GOOGLE", String.valueOf(e.getMessage()));
                    } else {
                        failCode(id, "GOOGLE_FAILED", e.getClass().getSimpleName() + ": " + e.getMessage());
                    }
                }
            });
    }

    /** Re-auth, stop the live snapshot listeners, wipe the cloud profile and
     *  records (a verified account) or just the profile doc (otherwise), then
     *  delete the auth account. Resolves with the number of records wiped. */
    private void deleteAccount(String id, FirebaseUser u, AuthCredential credential) {
        // Re-authentication comes first because account deletion needs a recent sign-in; if it
        // fails, nothing is wiped or deleted.
        u.reauthenticate(credential)
            .continueWithTask(rt -> {
                // Each stage rethrows the earlier failure, so one error skips every later stage
                // and reaches fail.
                if (!rt.isSuccessful()) throw rt.getException();
                // Listeners are removed before any data is deleted, so the page gets no events
                // from a wipe in progress.
                stopListeners();
                // For a verified account, wipeAccount(uid, true) removes the profile first and
                // then the records.
                return u.isEmailVerified() ? wipeAccount(u.getUid(), true)
                    // Not verified → only the own profile doc is removed.
                    : profileRef(u).delete().continueWith(t -> {
                          if (!t.isSuccessful()) throw t.getException();
                          // An unverified account reports 0 records, because its records are not
                          // read or deleted.
                          return 0;
                      });
            }).continueWithTask(wt -> {
                if (!wt.isSuccessful()) throw wt.getException();
                // The record count from the wipe is carried past the auth deletion so the reply
                // can report it.
                final Integer n = wt.getResult();
                // The auth account is deleted last, so a wipe failure leaves the account in place
                // and the user can try again.
                return u.delete().continueWith(t -> {
                    if (!t.isSuccessful()) throw t.getException();
                    return n;
                });
            })
            .addOnSuccessListener(n -> okCount(id, n))
            .addOnFailureListener(e -> fail(id, e));
    }

    private DocumentReference profileRef(FirebaseUser u) {
        // Profile documents are keyed by uid in users, the collection that adminList, adminSet and
        // watchPending query.
        return db.collection("users").document(u.getUid());
    }

    private DocumentReference recordRef(FirebaseUser u, String key) {
        return recordRef(u.getUid(), key);
    }

    private DocumentReference recordRef(String uid, String key) {
        // Records are a subcollection under the user's profile document, so wipeAccount removes
        // them separately from the profile.
        return db.collection("users").document(uid)
            .collection("records").document(key);
    }

    /**
     * Missing fields fall back to an empty category, null data, time 0 and version 0, so the page
     * always gets all five keys.
     */
    private static JSONObject recordJson(DocumentSnapshot doc) {
        JSONObject o = new JSONObject();
        try {
            o.put("k", doc.getId());
            String c = doc.getString("c");
            String d = doc.getString("d");
            Timestamp t = doc.getTimestamp("t");
            Long v = doc.getLong("v");
            o.put("c", c == null ? "" : c);
            o.put("d", d == null ? JSONObject.NULL : d); // null marks a cloud-side tombstone
            // t is epoch milliseconds, the same unit that watchRecords takes for since.
            o.put("t", t == null ? 0 : t.toDate().getTime());
            o.put("v", v == null ? 0 : v);
        } catch (Exception ignored) { }
        return o;
    }

    /**
     * Safe to call when nothing is registered; each field is nulled so a later watch op does not
     * remove it twice.
     */
    private void stopListeners() {
        if (profileReg != null) { profileReg.remove(); profileReg = null; }
        if (pendingReg != null) { pendingReg.remove(); pendingReg = null; }
        if (recordsReg != null) { recordsReg.remove(); recordsReg = null; }
    }

    /** Delete the user's records and profile doc. deleteProfile=true deletes the
     *  profile doc first; otherwise it is deleted after the records.
     *  Resolves with the number of records wiped. */
    private Task<Integer> wipeAccount(String uid, boolean deleteProfile) {
        final DocumentReference pref = db.collection("users").document(uid);
        // With deleteProfile=false the head is an already-finished task, so the chain starts with
        // the records read.
        Task<Void> head = deleteProfile
            ? pref.delete()
            : Tasks.forResult(null);
        return head.continueWithTask(ht -> {
                if (!ht.isSuccessful()) throw ht.getException();
                // Server read so a cached snapshot can't hide records.
                return pref.collection("records").get(Source.SERVER);
            })
            .continueWithTask(rt -> {
                if (!rt.isSuccessful()) throw rt.getException();
                QuerySnapshot qs = rt.getResult();
                // Delete in batches of 400 and wait for all commits.
                List<Task<Void>> fired = new ArrayList<>();
                WriteBatch b = db.batch();
                int n = 0;
                for (QueryDocumentSnapshot doc : qs) {
                    b.delete(doc.getReference());
                    // Commits every 400 deletes; example: 800 records commit twice and leave no
                    // trailing batch, 801 commit three times.
                    if (++n % 400 == 0) { fired.add(b.commit()); b = db.batch(); }
                }
                // With no records, n is 0 and nothing is committed; whenAll of an empty list
                // finishes at once.
                if (n % 400 != 0) fired.add(b.commit());
                final int total = n;
                // The profile is deleted only after every record batch has committed, so a failed
                // batch leaves the profile in place.
                return Tasks.whenAll(fired).continueWithTask(ft -> {
                    if (!ft.isSuccessful()) throw ft.getException();
                    return deleteProfile ? Tasks.forResult(null) : pref.delete();
                })
                .continueWith(et -> {
                    if (!et.isSuccessful()) throw et.getException();
                    // The total counts every record queued for deletion, and it is returned only
                    // when all commits succeeded.
                    return total;
                });
            });
    }

    private void okCount(String id, Integer n) {
        JSONObject o = new JSONObject();
        // A null count is sent as 0, so the reply is always { records: number }.
        try { o.put("records", n == null ? 0 : n); } catch (Exception ignored) { }
        ok(id, o);
    }

    private void commit(WriteBatch b) {
        // Cloud-write failures must surface to the renderer, not disappear.
        b.commit().addOnFailureListener(e -> event("syncError", errJson(e)));
    }

    private static JSONObject userJson(FirebaseUser u) {
        JSONObject o = new JSONObject();
        try {
            // A signed-out user yields only signedIn:false and none of the other keys.
            o.put("signedIn", u != null);
            if (u != null) {
                o.put("uid", u.getUid());
                o.put("email", u.getEmail() == null ? "" : u.getEmail());
                o.put("verified", u.isEmailVerified());
                o.put("name", u.getDisplayName() != null ? u.getDisplayName() : "");
                JSONArray p = new JSONArray();
                for (UserInfo pi : u.getProviderData()) {
                    // The generic firebase entry is left out, so providers lists only sign-in
                    // methods such as password or google.com.
                    if (!"firebase".equals(pi.getProviderId())) p.put(pi.getProviderId());
                }
                o.put("providers", p);
            }
        } catch (Exception ignored) { }
        return o;
    }

    private static JSONObject profileJson(DocumentSnapshot s) {
        JSONObject o = new JSONObject();
        try {
            o.put("uid", s.getId());
            o.put("exists", s.exists());
            // fromCache is true when the snapshot came from the local cache and not from the
            // server.
            o.put("fromCache", s.getMetadata().isFromCache());
            Map<String, Object> d = s.getData();
            if (d != null) for (Map.Entry<String, Object> e : d.entrySet()) {
                Object v = e.getValue();
                // Timestamps become epoch milliseconds, so createdAt, reviewedAt and expiresAt
                // reach the page as numbers.
                if (v instanceof Timestamp) v = ((Timestamp) v).toDate().getTime();
                // Only scalar values are kept; maps, lists and other Firestore types are dropped,
                // and org.json's put with a null value removes the key.
                if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean)
                    o.put(e.getKey(), v);
            }
        } catch (Exception ignored) { }
        return o;
    }

    private static String codeOf(Exception e) {
        Exception x = unwrap(e);
        // Auth errors give their own code string and Firestore errors their enum name, such as
        // PERMISSION_DENIED; everything else falls back to ERROR.
        if (x instanceof FirebaseAuthException) return ((FirebaseAuthException) x).getErrorCode();
        if (x instanceof FirebaseNetworkException) return "NETWORK";
        if (x instanceof FirebaseTooManyRequestsException) return "TOO_MANY";
        if (x instanceof FirebaseFirestoreException) return ((FirebaseFirestoreException) x).getCode().name();
        return "ERROR";
    }

    private static Exception unwrap(Exception e) {
        Exception x = e;
        // Walks at most four causes and stops at the first auth, Firestore or network exception,
        // since task failures often wrap the real error.
        for (int i = 0; i < 4 && x != null
                && !(x instanceof FirebaseAuthException)
                && !(x instanceof FirebaseFirestoreException)
                && !(x instanceof FirebaseNetworkException)
                && x.getCause() instanceof Exception; i++)
            x = (Exception) x.getCause();
        return x;
    }

    private static JSONObject errJson(Exception e) {
        JSONObject o = new JSONObject();
        try {
            o.put("code", codeOf(e));
            Exception x = unwrap(e);
            // The message is taken from the unwrapped exception, so it matches the code.
            o.put("msg", x.getMessage() == null ? "" : x.getMessage());
        } catch (Exception ignored) { }
        return o;
    }

    private void ok(String id, JSONObject data) {
        JSONObject o = new JSONObject();
        // Replies have the shape { ok: true, data } on success and { ok: false, code, msg } on
        // failure.
        try { o.put("ok", true); o.put("data", data); } catch (Exception ignored) { }
        send("window.__karnaFbDone", id, o);
    }

    private void okFlag(String id, String k, boolean v) {
        JSONObject d = new JSONObject();
        try { d.put(k, v); } catch (Exception ignored) { }
        ok(id, d);
    }

    private void fail(String id, Exception e) {
        JSONObject o = errJson(e);
        try { o.put("ok", false); } catch (Exception ignored) { }
        // Unlike failCode, the code and message come from the exception through errJson.
        send("window.__karnaFbDone", id, o);
    }

    private void failCode(String id, String code, String msg) {
        JSONObject o = new JSONObject();
        try { o.put("ok", false); o.put("code", code); o.put("msg", msg); } catch (Exception ignored) { }
        send("window.__karnaFbDone", id, o);
    }

    private void event(String name, JSONObject arg) {
        send("window.__karnaFbEvent", name, arg);
    }

    /** JSON-quoted string args, main-thread eval. */
    private void send(String fn, String a, JSONObject b) {
        // Both arguments are JSON-quoted, so the page receives the payload as a JSON string to
        // parse, and the leading fn&& check skips the call when the page has no handler.
        String js = "(" + fn + "&&" + fn + "(" + JSONObject.quote(a) + ","
            + JSONObject.quote(b.toString()) + "))";
        // Posted to the main thread because evaluateJavascript must run there; a failed evaluation
        // is dropped without retry.
        main.post(() -> {
            try { web.evaluateJavascript(js, null); } catch (Exception ignored) { }
        });
    }
}
