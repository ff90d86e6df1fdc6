/** Stand-in for Firebase Authentication: one account of the in-memory store. */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class FirebaseUser {

    private final FirebaseAuth auth;
    private final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    private final String email;
    String password;
    String displayName;
    boolean google;
    boolean verified;
    boolean linkSent;
    /** Verification state as of the last sign-in or reload(). */
    boolean seenVerified;

    FirebaseUser(FirebaseAuth auth, String email) {
        this.auth = auth;
        this.email = email;
    }

    public String getUid() { return uid; }

    public String getEmail() { return email; }

    public String getDisplayName() { return displayName; }

    public boolean isEmailVerified() { return seenVerified; }

    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> list = new ArrayList<>();
        list.add(() -> "firebase");
        if (password != null) list.add(() -> "password");
        if (google) list.add(() -> "google.com");
        return list;
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        return FirebaseAuth.settle(() -> {
            live();
            if (request.nameSet) displayName = request.displayName;
            return null;
        });
    }

    public Task<Void> sendEmailVerification() {
        return FirebaseAuth.settle(() -> {
            live();
            // No email is sent, unlike Firebase; the flag only lets
            // FirebaseAuth.openVerificationLink verify the account, and an account that is already
            // verified gets no link.
            if (!verified) linkSent = true;
            return null;
        });
    }

    public Task<Void> reload() {
        return FirebaseAuth.settle(() -> {
            live();
            seenVerified = verified;
            return null;
        });
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return FirebaseAuth.settle(() -> {
            live();
            JSONObject claims = new JSONObject()
                .put("sub", uid)
                .put("email", email)
                .put("email_verified", forceRefresh ? verified : seenVerified)
                .put("iat", System.currentTimeMillis() / 1000);
            return new GetTokenResult(FirebaseAuth.token(claims));
        });
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        return FirebaseAuth.settle(() -> {
            live();
            if (!email.equals(FirebaseAuth.key(credential.email())))
                throw FirebaseAuth.error("ERROR_USER_MISMATCH", "The credential is for another account.");
            auth.prove(credential);
            return null;
        });
    }

    public Task<Void> delete() {
        return FirebaseAuth.settle(() -> {
            // This never demands a recent sign-in, where Firebase can refuse a delete with a
            // requires-recent-login error.
            live();
            auth.accounts.remove(email);
            if (auth.current == this) auth.current = null;
            return null;
        });
    }

    /** Fails once the account is gone, signing it out. */
    private void live() throws FirebaseAuthException {
        if (auth.accounts.get(email) == this) return;
        if (auth.current == this) auth.current = null;
        throw FirebaseAuth.error("ERROR_USER_NOT_FOUND", "This account no longer exists.");
    }
}
