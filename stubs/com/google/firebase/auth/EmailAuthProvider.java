/** Stand-in for Firebase Authentication: email and password credentials. */
package com.google.firebase.auth;

public class EmailAuthProvider {

    private EmailAuthProvider() { }

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(false, email, password);
    }
}
