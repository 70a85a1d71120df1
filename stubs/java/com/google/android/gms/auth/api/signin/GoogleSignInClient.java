// Stand-in for Google Sign-In's GoogleSignInClient (play-services-auth, not served here): builds the sign-in
// request and signs the account out.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    public static final String SIGN_IN_ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(SIGN_IN_ACTION);
        intent.putExtra("requestEmail", options.requestEmail);
        intent.putExtra("serverClientId", options.serverClientId);
        System.out.println("GoogleSignInClient getSignInIntent " + options.serverClientId);
        return intent;
    }

    public Task<Void> signOut() {
        GoogleSignIn.lastAccount = null;
        return Tasks.forResult(null);
    }

    /**
     * Only clears the cached account and completes at once; the library also revokes the app's
     * granted scopes.
     */
    public Task<Void> revokeAccess() {
        GoogleSignIn.lastAccount = null;
        return Tasks.forResult(null);
    }
}
