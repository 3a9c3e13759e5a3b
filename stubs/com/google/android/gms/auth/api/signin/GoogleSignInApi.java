// Stand-in for Google Sign-In's GoogleSignInApi (com.google.android.gms:play-services-auth); Auth
// holds the instance and says what the sign-in Intents carry.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface GoogleSignInApi {
    Intent getSignInIntent(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);

    /**
     * Returns nothing in this stub, unlike Play services, whose signOut returns a
     * PendingResult<Status>.
     */
    void signOut(GoogleApiClient client);
}
