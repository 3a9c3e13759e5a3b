/*
 * Sends this device's Firebase push token, paired with the device model name, to the server under
 * the logged-in user's id. Nothing is sent when no session is logged in.
 */
package com.brarinex.slick;

import android.content.Context;
import android.os.Build;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class DeviceTokenService extends FirebaseInstanceIdService {

    public static void sendRegistrationToServer(Context ctx) {

        if(SessionPrefs.isLoggedIn(ctx)) {
            // getToken can return null before Firebase has issued a token; the value is passed on
            // as it is.
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            DeviceRegistration deviceRegistration = new DeviceRegistration(Build.MODEL, refreshedToken);
            UserAccount loggedInUser = SessionPrefs.getLoggedInUser(ctx);

            // Register the device to the server
            new ApiClient().registerForPushNotifications(ctx, loggedInUser.id, deviceRegistration);
        }
    }
}
