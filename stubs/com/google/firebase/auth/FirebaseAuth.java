/** Stand-in for Firebase Authentication: accounts held in memory for the process. */
package com.google.firebase.auth;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class FirebaseAuth {

    private static FirebaseAuth instance;
    private static final byte[] SIGNING_KEY = UUID.randomUUID().toString().getBytes(UTF_8);

    /** Accounts by lower-case email. */
    final Map<String, FirebaseUser> accounts = new HashMap<>();
    FirebaseUser current;
    String languageCode;

    private FirebaseAuth() { }

    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp.getInstance(); // throws when no default app is initialised
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    /** Opens the verification link emailed to this address (false if none was sent). */
    public static synchronized boolean openVerificationLink(String email) {
        // Firebase has no such call; here a link exists only after sendEmailVerification, and
        // opening it spends it.
        FirebaseUser u = instance == null || email == null ? null : instance.accounts.get(key(email));
        if (u == null || !u.linkSent) return false;
        u.linkSent = false;
        u.verified = true;
        return true;
    }

    public FirebaseUser getCurrentUser() { return current; }

    public void setLanguageCode(String code) { languageCode = code; }

    public void signOut() { current = null; }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return settle(() -> {
            checkEmail(email);
            if (accounts.containsKey(key(email)))
                throw error("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
            if (password == null || password.length() < 6)
                throw error("ERROR_WEAK_PASSWORD", "The password must be at least 6 characters.");
            FirebaseUser u = new FirebaseUser(this, key(email));
            u.password = password;
            accounts.put(u.getEmail(), u);
            return signIn(u);
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return settle(() -> signIn(prove(EmailAuthProvider.getCredential(email, password))));
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return settle(() -> signIn(prove(credential)));
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        // This only checks the address and that the account exists; no email is sent, where
        // Firebase would mail a reset link.
        return settle(() -> {
            checkEmail(email);
            find(email);
            return null;
        });
    }

    private AuthResult signIn(FirebaseUser u) {
        u.seenVerified = u.verified;
        current = u;
        return () -> u;
    }

    /** The account a credential proves; a Google token's is created on first use. */
    FirebaseUser prove(AuthCredential c) throws FirebaseAuthException {
        String email = c.email();
        checkEmail(email);
        if (!c.google) {
            FirebaseUser u = find(email);
            if (u.password == null || !u.password.equals(c.secret))
                throw error("ERROR_WRONG_PASSWORD", "The password is invalid.");
            return u;
        }
        FirebaseUser u = accounts.get(key(email));
        if (u == null) accounts.put(key(email), u = new FirebaseUser(this, key(email)));
        u.google = true;
        u.verified = true;
        return u;
    }

    FirebaseUser find(String email) throws FirebaseAuthException {
        FirebaseUser u = accounts.get(key(email));
        if (u == null) throw error("ERROR_USER_NOT_FOUND", "There is no account with this email.");
        return u;
    }

    private static void checkEmail(String email) throws FirebaseAuthException {
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw error("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
    }

    static String key(String email) { return email.trim().toLowerCase(Locale.ROOT); }

    static FirebaseAuthException error(String code, String message) {
        return new FirebaseAuthException(code, message);
    }

    /** Does the work now; the task completes on the main thread. */
    static <T> Task<T> settle(Callable<T> work) {
        TaskCompletionSource<T> done = new TaskCompletionSource<>();
        Handler main = new Handler(Looper.getMainLooper());
        try {
            // The work runs at once on the calling thread, so the current user changes before the
            // task completes, unlike Firebase, which waits for its server.
            T result = work.call();
            main.post(() -> done.setResult(result));
        } catch (Exception e) {
            main.post(() -> done.setException(e));
        }
        return done.getTask();
    }

    /** header.payload.signature, each part base64url. */
    static String token(JSONObject claims) throws Exception {
        // The token is signed HS256 with a key made for each process, so nothing outside this
        // process can verify it; Firebase ID tokens are signed RS256 by Google.
        String body = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(UTF_8))
            + "." + b64(claims.toString().getBytes(UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SIGNING_KEY, "HmacSHA256"));
        return body + "." + b64(mac.doFinal(body.getBytes(UTF_8)));
    }

    private static String b64(byte[] b) {
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
