// Stand-in for Firebase Installations' TokenResult, an AutoValue result built from an expiry, a response code and a token.
package com.google.firebase.installations.remote;

public class TokenResult {
    public final Long expiry;
    public final int responseCode;
    public final String token;

    public TokenResult(Long expiry, int responseCode, String token) {
        this.expiry = expiry;
        this.responseCode = responseCode;
        this.token = token;
    }
}
