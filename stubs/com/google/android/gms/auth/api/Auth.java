/*
 * Stand-in for Google Sign-In (play-services-auth): the served client runs its sign-in screen but
 * needs Google Play services, which this host lacks, to connect (so signOut throws) and to pick an
 * account. Here the client connects at once, the sign-in screen (signin.SignInActivity) answers
 * with a signed-in test account, and sign-out completes at once. Called members only.
 */
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.LocalApiClient;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = LocalApiClient.api("Auth.GOOGLE_SIGN_IN_API");
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    private Auth() {
    }
}
