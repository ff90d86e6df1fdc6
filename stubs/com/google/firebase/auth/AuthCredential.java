/** Stand-in for Firebase Authentication: a password or a Google ID token. */
package com.google.firebase.auth;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.util.Base64;

import org.json.JSONObject;

public class AuthCredential {

    final boolean google;
    private final String email;
    /** The password, or the Google ID token. */
    final String secret;

    AuthCredential(boolean google, String email, String secret) {
        this.google = google;
        this.email = email;
        this.secret = secret;
    }

    /** The email it names; a Google token's comes from its payload. */
    String email() throws FirebaseAuthException {
        if (!google) return email == null ? "" : email;
        try {
            // The email is read from the token's payload without checking its signature, whereas
            // Firebase verifies a Google ID token on its servers.
            String payload = secret.split("\\.")[1];
            JSONObject claims = new JSONObject(
                new String(Base64.decode(payload, Base64.URL_SAFE), UTF_8));
            String e = claims.optString("email", "");
            if (!e.isEmpty()) return e;
        } catch (Exception ignored) { }
        throw FirebaseAuth.error("ERROR_INVALID_CREDENTIAL", "The Google ID token is malformed.");
    }
}
