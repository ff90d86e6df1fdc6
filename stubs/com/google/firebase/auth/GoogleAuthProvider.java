/** Stand-in for Firebase Authentication: Google ID token credentials. */
package com.google.firebase.auth;

public class GoogleAuthProvider {

    private GoogleAuthProvider() { }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        // The access token is ignored, whereas Firebase accepts either token.
        return new AuthCredential(true, null, idToken);
    }
}
