// Stand-in for Play Games' Games entry point: saved games are not rebuilt; they are kept on the
// device (see SnapshotsClient).
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {
    private Games() {
    }

    /**
     * @throws NullPointerException when nobody is signed in (account is null)
     */
    public static SnapshotsClient getSnapshotsClient(Activity activity, GoogleSignInAccount account) {
        if (account == null) {
            throw new NullPointerException("Saved games need a signed-in account");
        }
        return new SnapshotsClient(activity.getApplicationContext());
    }
}
