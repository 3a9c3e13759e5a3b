// Stand-in for Google Sign-In's Auth (com.google.android.gms:play-services-auth). Google sign-in is a
// service, so its sign-in screen is the provider's part: getSignInIntent makes the Intent that opens
// it, and the account comes back in the result Intent's extras. It remembers the account signed in
// until signOut.
//
// Request Intent: action "com.google.android.gms.auth.GOOGLE_SIGN_IN"; extra "signed_in_account_id"
// (String) while an account is still signed in.
// Result Intent: "account_id", "id_token", "email", "given_name", "family_name", "photo_url"
// (String). Success when "account_id" is present; otherwise a failed Status (CANCELED for no
// Intent at all), with the "error" extra (String) as its message if there is one.
package com.google.android.gms.auth.api;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class Auth {

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>();

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {

        // Remembered only in memory, so it is lost when the process ends, unlike Play services,
        // which keeps the signed-in account on the device.
        private GoogleSignInAccount signedInAccount;

        public Intent getSignInIntent(GoogleApiClient client) {
            Intent intent = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
            if (signedInAccount != null) {
                intent.putExtra("signed_in_account_id", signedInAccount.getId());
            }
            return intent;
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null) {
                return new GoogleSignInResult(null, Status.RESULT_CANCELED);
            }
            if (data.getStringExtra("account_id") == null) {
                return new GoogleSignInResult(null, new Status(CommonStatusCodes.ERROR, data.getStringExtra("error")));
            }
            String photoUrl = data.getStringExtra("photo_url");
            signedInAccount = new GoogleSignInAccount(data.getStringExtra("account_id"),
                    data.getStringExtra("id_token"), data.getStringExtra("email"),
                    data.getStringExtra("given_name"), data.getStringExtra("family_name"),
                    photoUrl == null ? null : Uri.parse(photoUrl));
            return new GoogleSignInResult(signedInAccount, Status.RESULT_SUCCESS);
        }

        public void signOut(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            signedInAccount = null;
        }
    };
}
