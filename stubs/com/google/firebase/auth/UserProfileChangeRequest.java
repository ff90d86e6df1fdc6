/** Stand-in for Firebase Authentication: a change to an account's profile. */
package com.google.firebase.auth;

/**
 * Unlike Firebase, this stub has no photo URI or getters.
 */
public class UserProfileChangeRequest {

    final boolean nameSet;
    final String displayName;

    private UserProfileChangeRequest(Builder b) {
        nameSet = b.nameSet;
        displayName = b.displayName;
    }

    public static class Builder {

        private boolean nameSet;
        private String displayName;

        public Builder setDisplayName(String name) {
            nameSet = true;
            displayName = name;
            return this;
        }

        public UserProfileChangeRequest build() { return new UserProfileChangeRequest(this); }
    }
}
