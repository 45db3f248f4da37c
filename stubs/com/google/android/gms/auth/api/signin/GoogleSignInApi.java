// Stand-in for Google Play services' sign-in API (play-services-auth), which needs the Play
// services app (not on this host). Called members only.
//
// One account at a time is signed in on the "device" (a static field). The sign-in intent is a
// plain Intent with the action SIGN_IN_ACTION below; whoever plays the sign-in screen (a test)
// answers with a result intent that carries the account as String extras:
//   "id"             the account id (required: without it the sign-in failed),
//   "idToken"        the id token (optional),
//   "serverAuthCode" the server auth code (optional).
// e.g. new Intent().putExtra("id", "1234").putExtra("serverAuthCode", "code").
// getSignInResultFromIntent signs that account in and answers success; a null intent or one
// without "id" answers a failure with status 12501 (sign-in cancelled) and leaves the signed-in
// account as it was. silentSignIn succeeds with the signed-in account, otherwise fails with
// CommonStatusCodes.SIGN_IN_REQUIRED. signOut clears the account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {

    private static final String SIGN_IN_ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final int SIGN_IN_CANCELLED = 12501;

    private static GoogleSignInAccount signedInAccount;

    public GoogleSignInApi() {
    }

    /** The account signed in now, or null; the other stand-in services ask it. */
    public static GoogleSignInAccount signedInAccount() {
        return signedInAccount;
    }

    /**
     * The client is ignored here, so the intent carries none of the sign-in options it was built
     * with; the real API builds the intent from the client's options.
     */
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(SIGN_IN_ACTION);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra("id");
        if (id == null) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED, "Sign-in cancelled"));
        }
        signedInAccount = new GoogleSignInAccount(
                id, data.getStringExtra("idToken"), data.getStringExtra("serverAuthCode"));
        return new GoogleSignInResult(signedInAccount, Status.RESULT_SUCCESS);
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        GoogleSignInResult result = signedInAccount != null
                ? new GoogleSignInResult(signedInAccount, Status.RESULT_SUCCESS)
                : new GoogleSignInResult(null, new Status(CommonStatusCodes.SIGN_IN_REQUIRED));
        return new OptionalPendingResult<>(result);
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        signedInAccount = null;
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }
}
