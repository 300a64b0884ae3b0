// Stand-in for Google Sign-In's GoogleSignIn: sign-in is not rebuilt; the signed-in local account
// is kept in the app's SharedPreferences until sign-out.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Scope;

import java.util.HashSet;
import java.util.Set;

public final class GoogleSignIn {
    /** Status code of a sign-in the user cancelled. */
    static final int SIGN_IN_CANCELLED = 12501;
    private static final String PREFS_NAME = "gms_sign_in_stand_in";
    private static final String KEY_GRANTED_SCOPES = "granted_scopes";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity.getApplicationContext(), options);
    }

    /**
     * @return the signed-in local account, or null when nobody is signed in
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        Set<String> scopeUris = prefs(context).getStringSet(KEY_GRANTED_SCOPES, null);
        return scopeUris == null ? null : new GoogleSignInAccount(scopeUris);
    }

    /**
     * @return true when the account is not null and was granted every one of the scopes
     */
    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        if (account == null) {
            return false;
        }
        for (Scope scope : scopes) {
            if (!account.grantedScopeUris.contains(scope.getScopeUri())) {
                return false;
            }
        }
        return true;
    }

    static void storeAccount(Context context, GoogleSignInAccount account) {
        prefs(context).edit().putStringSet(KEY_GRANTED_SCOPES, new HashSet<>(account.grantedScopeUris)).apply();
    }

    static void clearAccount(Context context) {
        prefs(context).edit().remove(KEY_GRANTED_SCOPES).apply();
    }

    /**
     * The running Application, for the sign-in result, which comes without a Context.
     */
    static Context applicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No running application to keep the account in", e);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
