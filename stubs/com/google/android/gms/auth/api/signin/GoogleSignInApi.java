// Stand-in for Google Sign-In's GoogleSignInApi: turns the result of the stand-in sign-in intent
// into a signed-in local account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

import java.util.Arrays;
import java.util.HashSet;

public interface GoogleSignInApi {
    /**
     * The result data of a sign-in is the intent of GoogleSignInClient.getSignInIntent(): it signs
     * the local player in with the scopes it asks for and keeps the account. No data, or data
     * without those scopes, means the sign-in was cancelled.
     */
    default GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String[] scopeUris = data == null ? null : data.getStringArrayExtra(GoogleSignInClient.EXTRA_SCOPES);
        if (scopeUris == null) {
            return new GoogleSignInResult(null, new Status(GoogleSignIn.SIGN_IN_CANCELLED));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(new HashSet<>(Arrays.asList(scopeUris)));
        GoogleSignIn.storeAccount(GoogleSignIn.applicationContext(), account);
        return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
    }
}
