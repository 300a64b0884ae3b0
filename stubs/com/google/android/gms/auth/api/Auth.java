// Stand-in for Google Sign-In's Auth entry point: sign-in is not rebuilt; a local player signs in
// (see GoogleSignInClient).
package com.google.android.gms.auth.api;

public final class Auth {
    public static final com.google.android.gms.auth.api.signin.GoogleSignInApi GoogleSignInApi =
            new com.google.android.gms.auth.api.signin.GoogleSignInApi() {
            };

    private Auth() {
    }
}
