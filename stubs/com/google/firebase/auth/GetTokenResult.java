/** Stand-in for Firebase Authentication: an ID token of the signed-in account. */
package com.google.firebase.auth;

public class GetTokenResult {

    private final String token;

    GetTokenResult(String token) { this.token = token; }

    public String getToken() { return token; }
}
