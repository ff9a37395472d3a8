/*
 * Stand-in for Google Sign-In's account picker (see com.google.android.gms.auth.api.Auth): it
 * answers at once with a signed-in test account. No real credentials: the id token is made up.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Collections;

public class SignInActivity extends Activity {
    static final String EXTRA_ACCOUNT = "googleSignInAccount";
    public static final String EMAIL = "test.user@example.com";
    public static final String NAME = "Test User";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignInAccount account = GoogleSignInAccount.zab("1", "test-id-token", EMAIL, NAME, null, null, null,
                Long.MAX_VALUE / 1000, EMAIL, Collections.emptySet());
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, account));
        finish();
    }
}
