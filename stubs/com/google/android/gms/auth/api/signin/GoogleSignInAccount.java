// Stand-in for Google Sign-In's GoogleSignInAccount: the local player's account, with the scopes
// granted at sign-in.
package com.google.android.gms.auth.api.signin;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount {
    /**
     * Holds only scopes; the library's account also carries an id, email and name.
     */
    final Set<String> grantedScopeUris;

    GoogleSignInAccount(Set<String> grantedScopeUris) {
        this.grantedScopeUris = Collections.unmodifiableSet(new HashSet<>(grantedScopeUris));
    }
}
