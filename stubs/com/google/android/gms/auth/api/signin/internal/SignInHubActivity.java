// Stand-in for Google Sign-In's account picker (play-services-auth): signs in with the first
// Google account on the device (AccountManager type "com.google") and finishes with RESULT_OK,
// or with RESULT_CANCELED when the device has none.
package com.google.android.gms.auth.api.signin.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

public class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length == 0) {
            setResult(RESULT_CANCELED);
        } else {
            GoogleSignIn.setLastSignedInAccount(this, accounts[0].name);
            setResult(RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, accounts[0].name));
        }
        finish();
    }
}
