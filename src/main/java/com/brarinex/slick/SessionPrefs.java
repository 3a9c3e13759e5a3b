/*
 * Keeps the signed-in user's session, the search filters, saved locations and cached server data
 * in one private SharedPreferences file, through static read and write helpers. Every write opens
 * its own editor and commits synchronously, so each change is on disk when the call returns.
 * Doubles are stored as raw long bits and read back with 200, which is outside any real
 * coordinate, meaning "not set". Lists are comma-joined strings, and the privacy flag is stored
 * under a key scoped to the user's email and mobile.
 */
package com.brarinex.slick;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionPrefs {

    /**
     * Held statically so disconnectGoogleClient can sign out later; it stays set until that
     * sign-out's connection callback clears it.
     */
    public static GoogleApiClient googleApiClient;
    private static final String SHARED_PREF_KEY = "slick_session";
    private static final String BIZAREA_LOCA_LATITUDE_SHAED_PREF_KEY = "SharedPrefKey_BusinessAreaSelectedLocationLat";
    private static final String BIZAREA_LOCA_LONGITUDE_SHAED_PREF_KEY = "SharedPrefKey_BusinessAreaSelectedLocationLon";
    private static final String BIZAREA_LOCA_NAME_SHAED_PREF_KEY = "SharedPrefKey_BusinessAreaSelectedLocationName";
    private static final String DEVICE_TOKEN_SHAED_PREF_KEY = "SharedPrefKey_DeviceToken";

    public static String userIdentity(UserAccount user) {
        String identity = user.email;
        if (identity == null) identity = "---";
        identity += ":";
        String mobile = user.mobile;
        if (mobile == null) mobile = "___";
        identity += mobile;
        return identity;
    }

    public static String userScopedKey(UserAccount user, String baseKey) {
        return userIdentity(user) + "=" + baseKey;
    }

    public static Boolean isLoggedIn(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);

        // Any id above zero counts as logged in. logout writes 0, and a missing key also reads as
        // 0.
        int loginId = pref.getInt("login_id", 0);

        Boolean isLoggedIn = false;
        if(loginId > 0) {
            isLoggedIn = true;
        }

        return isLoggedIn;
    }

    public static Boolean isUserWaitingConfirm(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);

        return pref.getBoolean("user_waiting_confirm", false);

    }

    public static void logout(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);

        // Check that user session provider (3rd party login service) and logout appropriately.
        String loginProvider = pref.getString("login_provider", context.getString(R.string.login_provider_email));
        // The provider defaults to the email provider string, so when no provider is saved neither
        // branch runs and only the local keys are cleared.
        if(loginProvider.equals(context.getString(R.string.login_provider_google))) {
            disconnectGoogleClient(context);
        } else if (loginProvider.equals(context.getString(R.string.login_provider_facebook))) {
            FacebookSdk.sdkInitialize(context.getApplicationContext());
            LoginManager.getInstance().logOut();
        }

        // Only the login keys are reset. Name, mobile and country code remain, but getLoggedInUser
        // still returns null because login_id becomes 0. The privacy flag is also kept, since its
        // key is scoped per user.
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt("login_id", 0);

        editor.putString("login_provider","");

        editor.putString("login_username","");

        editor.putString("login_password", "");

        editor.putString("login_image_url", "");

        editor.putString("login_image", "");

        editor.remove("login_mobile_enabled");
        editor.remove("login_email_enabled");
        editor.remove("user_waiting_confirm");

        // This commits through its own editor; the login reset below is committed right after it.
        resetNotificationCount(context);

        editor.commit();

        // Receivers of this action read the logged-out state, because the commit above has already
        // written it.
        Intent intent = new Intent();
        intent.setAction("USER_AUTH_STATUS_CHANGED");
        context.sendBroadcast(intent);
    }

    /**
     * Sign-out needs a connected client, so this registers a callback and connects. The callback
     * signs out if connected and then drops the static client. The status broadcast below goes out
     * straight away, before that sign-out has happened.
     */
    public static void disconnectGoogleClient(final Context context) {
        // With no client kept, there is nothing to sign out and no broadcast is sent.
        if (googleApiClient == null) {
            return;
        }

        googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

            @Override
            public void onConnectionSuspended(int cause) {
            }

            @Override
            public void onConnected(Bundle connectionHint) {
                if (googleApiClient.isConnected()) {
                    Auth.GoogleSignInApi.signOut(googleApiClient);
                }
                googleApiClient = null;
            }
        });
        googleApiClient.connect();

        Intent intent = new Intent();
        intent.setAction("USER_AUTH_STATUS_CHANGED");
        context.sendBroadcast(intent);
    }

    public static void incrementNotificationCount(Context context) {

        // A missing count reads as 0, so the first call stores 1.
        int savedCount = getNotificationCount(context);

        savedCount++;

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt("notification_count", savedCount);
        editor.commit();

    }

    public static void resetNotificationCount(Context context) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt("notification_count", 0);
        editor.commit();

    }

    public static int getNotificationCount(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        return pref.getInt("notification_count", 0);
    }

    public static void saveUserWaitingConfirm(Context context, boolean isWaiting) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean("user_waiting_confirm", isWaiting);

        editor.commit();

    }

    /**
     * SharedPreferences has no double type, so each coordinate is stored as its raw long bits;
     * longBitsToDouble gives back exactly the same value.
     */
    public static void saveCurrentLocation(Context context, double currLat, double currLng) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putLong("filter_currentlocationlat", Double.doubleToRawLongBits(currLat));
        editor.putLong("filter_currentlocationlng", Double.doubleToRawLongBits(currLng));

        editor.commit();
    }

    public static void saveFilterLocation(Context context, String locName, double currLat, double currLng) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // A null name is stored as "", the same default getFilterLocationName returns.
        if(locName == null) locName = "";

        editor.putString("filter_locationname", locName);

        LatLng currentLatLng;

        // A value of 200 in either coordinate means "use the current location". If no current
        // location was saved, the 200s are stored unchanged and getFilterLocation later returns
        // null. For example, (200, 200) with a saved current location of (51.5, -0.1) stores 51.5
        // and -0.1.
        if(currLat == 200 || currLng == 200) {
            // Set from saved current location
            currentLatLng = getCurrentLocation(context);
            if(currentLatLng != null) {
                currLat = currentLatLng.latitude;
                currLng = currentLatLng.longitude;
            }
        }
        editor.putLong("filter_locationlat", Double.doubleToRawLongBits(currLat));
        editor.putLong("filter_locationlng", Double.doubleToRawLongBits(currLng));

        editor.commit();
    }

    public static void saveFilterDay(Context context, String filterDay) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("filter_day", filterDay);

        editor.commit();
    }

    public static void saveFilterServiceOperators(Context context, String operators) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();

        editor.putString("filter_service_operators", operators);

        editor.commit();
    }

    /**
     * Services are kept as one comma-separated string with no repeats, so a service value must not
     * contain a comma. Adding "c" to "a,b" gives "a,b,c"; adding "b" leaves it unchanged.
     */
    public static void addFilterService(Context context, String newFilterService) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);

        String savedServices = pref.getString("filter_services", "");

        // An empty saved string splits into a single "" item, so contains("") is true and an empty
        // service is never added. The list is only read here.
        List<String> savedList = Arrays.asList(savedServices.split(","));

        // Check that record doesn't already exist
        if(savedList.contains(newFilterService)) {
            return;
        }

        // The comma goes in only after an existing item, so the first item has no leading comma.
        if(!savedServices.isEmpty()) {
            savedServices += ",";
        }
        savedServices += newFilterService;

        SharedPreferences.Editor editor = pref.edit();

        editor.putString("filter_services", savedServices);

        editor.commit();

    }

    /**
     * Rebuilds the string without any item equal to the value and keeps the others in order;
     * removing "b" from "a,b,c" writes "a,c". A value not in the list leaves the preference
     * untouched.
     */
    public static void removeFilterService(Context context, String removeFilterService) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);

        String savedServices = pref.getString("filter_services", "");

        List<String> savedList = Arrays.asList(savedServices.split(","));

        if(savedList.contains(removeFilterService)) {
            // remove and save list
            String newSavedServices = "";

            for(int i = 0; i < savedList.size(); i++) {

                // Skip service that we want to remove
                if(!savedList.get(i).equals(removeFilterService)) {
                    if(newSavedServices.length() == 0) {
                        newSavedServices = savedList.get(i);
                    } else {
                        newSavedServices += "," + savedList.get(i);
                    }
                }

            }

            SharedPreferences.Editor editor = pref.edit();
            editor.putString("filter_services", newSavedServices);
            editor.commit();

        }

    }

    public static void clearFilterServiceOperators(Context context) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();

        editor.putString("filter_service_operators", "");

        editor.commit();

    }

    public static void clearFilterServices(Context context) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();

        editor.putString("filter_services", "");

        editor.commit();

    }

    /**
     * Uses the same comma-separated, no-repeat handling as addFilterService, applied to the
     * filter_times list.
     */
    public static void addFilterTime(Context context, String newFilterTime) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);

        String savedTimes = pref.getString("filter_times", "");

        List<String> savedList = Arrays.asList(savedTimes.split(","));

        // Check that record doesn't already exist
        if(savedList.contains(newFilterTime)) {
            return;
        }

        if(!savedTimes.isEmpty()) {
            savedTimes += ",";
        }
        savedTimes += newFilterTime;

        SharedPreferences.Editor editor = pref.edit();

        editor.putString("filter_times", savedTimes);

        editor.commit();

    }

    /**
     * Uses the same rebuild as removeFilterService; removing "x" from "x,y" writes "y".
     */
    public static void removeFilterTime(Context context, String removeFilterTime) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);

        String savedTimes = pref.getString("filter_times", "");

        List<String> savedList = Arrays.asList(savedTimes.split(","));

        if(savedList.contains(removeFilterTime)) {
            // remove and save list
            String newSavedTimes = "";

            for(int i = 0; i < savedList.size(); i++) {

                // Skip time that we want to remove
                if(!savedList.get(i).equals(removeFilterTime)) {
                    if(newSavedTimes.length() == 0) {
                        newSavedTimes = savedList.get(i);
                    } else {
                        newSavedTimes += "," + savedList.get(i);
                    }
                }

            }

            SharedPreferences.Editor editor = pref.edit();
            editor.putString("filter_times", newSavedTimes);
            editor.commit();

        }

    }

    public static void clearFilterTimes(Context context) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();

        editor.putString("filter_times", "");

        editor.commit();

    }

    /**
     * Clamps into the range 0 to 5, so 7 is saved as 5 and -1 as 0.
     */
    public static void saveMinRating(Context context, int minRating) {

        if(minRating < 0) minRating = 0;
        if(minRating > 5) minRating = 5;

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt("filter_min_rating", minRating);
        editor.commit();
    }

    /**
     * Resets only services, day, times and rating; the filter location and service operators stay
     * as they are. Times become "", not the "now" that getFilterState uses when the key is
     * missing.
     */
    public static void clearFilters(Context context) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("filter_services", "");
        editor.putString("filter_day", "");
        editor.putString("filter_times", "");
        editor.putInt("filter_min_rating", 0);

        editor.commit();
    }

    public static FilterState getFilterState(Context context) {

        FilterState currState = new FilterState();

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);

        currState.categories = pref.getString("filter_services", "");
        currState.day = pref.getString("filter_day", "");
        // "now" is used only when times were never saved; a cleared list reads back as "".
        currState.times = pref.getString("filter_times", "now");
        currState.minRating = pref.getInt("filter_min_rating", 0);

        currState.latLng = getFilterLocation(context);
        currState.locationName = pref.getString("filter_locationname", "");

        return currState;
    }

    public static UserAccount getLoggedInUser(Context context) {

        UserAccount currUser = new UserAccount();

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);

        // Any id below 1, including a missing one, means no user, and the caller gets null rather
        // than an empty account.
        currUser.id = pref.getInt("login_id", 0);

        // User not logged in
        if(currUser.id < 1) {
            return null;
        }

        currUser.loginProvider = pref.getString("login_provider","email");
        currUser.email = pref.getString("login_username","");
        currUser.mobile = pref.getString("login_mobile", "");
        currUser.countryCode = pref.getString("login_country_code", "");
        currUser.firstName = pref.getString("login_first_name", "");
        currUser.lastName = pref.getString("login_last_name", "");
        currUser.mobileEnabled = pref.getBoolean("login_mobile_enabled", true);
        currUser.emailEnabled = pref.getBoolean("login_email_enabled", true);
        // The scoped key uses the email and mobile read just above, so this line must come after
        // them.
        currUser.privacyAgreed = pref.getBoolean(userScopedKey(currUser, "login_privacy_agreed"), false);

        return currUser;

    }

    /**
     * Writes all fields in one editor and commits once. If any field is missing or has the wrong
     * type, JSONException is thrown, the error is logged, and nothing is written or sent. The
     * password must not be null, because isEmpty is called on it; an empty password keeps the
     * previously saved hash.
     */
    public static void saveLoginFromJson(Context context, JSONObject userObj, String password) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        try {
            int id = userObj.getInt("ID");
            String loginProvider = userObj.getString("LoginProvider");
            String email = userObj.getString("Email");
            String firstName = userObj.getString("FirstName");
            String lastName = userObj.getString("LastName");
            String mobile = userObj.getString("Mobile");
            String countryCode = userObj.getString("CountryCode");
            boolean mobileEnabled = userObj.getBoolean("MobileEnabled");
            boolean emailEnabled = userObj.getBoolean("EmailEnabled");

            editor.putInt("login_id", id);
            editor.putString("login_provider", loginProvider);
            editor.putString("login_username", email);
            editor.putString("login_first_name", firstName);
            editor.putString("login_last_name", lastName);
            editor.putString("login_mobile", mobile);
            editor.putString("login_country_code", countryCode);
            editor.putBoolean("login_mobile_enabled", mobileEnabled);
            editor.putBoolean("login_email_enabled", emailEnabled);

            // Only save the password's hash if one has been passed in
            if (!password.isEmpty()) {
                // The hash is salted with the id from this response, so the same password gives a
                // different hash for each user.
                editor.putString("login_password", passwordHash(id, password));
            }
        } catch (JSONException e) {
            Log.e("ERROR", "Returned object not as expected - error: " + e.getMessage() + " object: " + userObj.toString(), e);
            return;
        }

        editor.commit();
        // Registration runs only after the login has been committed, and only when the response
        // parsed fully.
        DeviceTokenService.sendRegistrationToServer(context);
    }

    /**
     * Leaves the saved password hash and profile image alone. The privacy flag goes under the key
     * scoped to this user's email and mobile.
     */
    public static void saveLogin(Context context, UserAccount user) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();

        editor.putInt("login_id", user.id);
        editor.putString("login_provider", user.loginProvider);
        editor.putString("login_username", user.email);
        editor.putString("login_first_name", user.firstName);
        editor.putString("login_last_name", user.lastName);
        editor.putString("login_mobile", user.mobile);
        editor.putString("login_country_code", user.countryCode);
        editor.putBoolean("login_mobile_enabled", user.mobileEnabled);
        editor.putBoolean("login_email_enabled", user.emailEnabled);
        editor.putBoolean(userScopedKey(user, "login_privacy_agreed"), user.privacyAgreed);

        editor.commit();

    }

    /**
     * user must carry the same email and mobile that are used to read the flag; otherwise the
     * value lands under a different key.
     */
    public static void savePrivacyAgreed(Context context, boolean privacyAgreed, UserAccount user) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean(userScopedKey(user, "login_privacy_agreed"), privacyAgreed);

        editor.commit();

    }

    public static void saveLoginImageUrl(Context context, String imageUrl) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();

        editor.putString("login_image_url", imageUrl);

        editor.commit();

    }

    public static Bitmap getLoginImage(Context context) {

        // Check if user has saved a profile image
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        // decode Base64 string to Bitmap
        String imgStr = pref.getString("login_image", "");
        // The image is kept as Base64 text, and when none is saved the bundled user_dark_icon is
        // returned instead. If the text does not decode to an image, BitmapFactory returns null.
        if(!imgStr.equalsIgnoreCase("")) {
            byte[] imageAsBytes = Base64.decode(imgStr, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
        }

        // Use default image
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.user_dark_icon);
    }

    public static void saveLoginImage(Context context, Bitmap bmImg) {

        // Convert bitmap to base64 string
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect; the full image is kept, which can
        // make the stored string large.
        bmImg.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] imageAsBytes = baos.toByteArray();
        String base64Image = Base64.encodeToString(imageAsBytes, Base64.DEFAULT);

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();

        editor.putString("login_image", base64Image);

        editor.commit();

    }

    public static void saveBusinessAreaLocation(Context context, LatLng latLng) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();

        // A null location removes both keys, so getBusinessAreaLocation falls back to its 200
        // marker and returns null.
        if(latLng == null) {
            e.remove(BIZAREA_LOCA_LATITUDE_SHAED_PREF_KEY);
            e.remove(BIZAREA_LOCA_LONGITUDE_SHAED_PREF_KEY);
        } else {
            e.putLong(BIZAREA_LOCA_LATITUDE_SHAED_PREF_KEY, Double.doubleToRawLongBits(latLng.latitude));
            e.putLong(BIZAREA_LOCA_LONGITUDE_SHAED_PREF_KEY, Double.doubleToRawLongBits(latLng.longitude));
        }

        e.commit();

    }

    public static LatLng getBusinessAreaLocation(Context context) {

        // Missing keys default to the bits of 200, the out-of-range marker for "not saved".
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);

        // Retrieve the savedLatitude and savedLongitude
        double savedLatitude = Double.longBitsToDouble(
                pref.getLong(BIZAREA_LOCA_LATITUDE_SHAED_PREF_KEY, Double.doubleToRawLongBits(200)));

        double savedLongitude = Double.longBitsToDouble(
                pref.getLong(BIZAREA_LOCA_LONGITUDE_SHAED_PREF_KEY, Double.doubleToRawLongBits(200)));

        LatLng latLng;

        // Both coordinates must be set; a 200 in either one gives null.
        if(savedLatitude != 200 && savedLongitude != 200) {
            latLng = new LatLng(savedLatitude, savedLongitude);
        } else {
            latLng = null;
        }

        return latLng;
    }

    public static void saveBusinessAreaLocationName(Context context, String locationName) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();

        // A null name removes the key, so the getter returns null again.
        if(locationName == null) {
            e.remove(BIZAREA_LOCA_NAME_SHAED_PREF_KEY);
        } else {
            e.putString(BIZAREA_LOCA_NAME_SHAED_PREF_KEY, locationName);
        }

        e.commit();

    }

    public static String getBusinessAreaLocationName(Context context) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);

        return pref.getString(BIZAREA_LOCA_NAME_SHAED_PREF_KEY, null);
    }

    /**
     * Reads what saveCurrentLocation wrote and returns null until both coordinates have been
     * saved.
     */
    public static LatLng getCurrentLocation(Context context) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);

        double savedLatitude = Double.longBitsToDouble(pref.getLong("filter_currentlocationlat",
                Double.doubleToRawLongBits(200)));

        double savedLongitude = Double.longBitsToDouble(pref.getLong("filter_currentlocationlng",
                Double.doubleToRawLongBits(200)));

        LatLng latLng;

        if(savedLatitude != 200 && savedLongitude != 200) {
            latLng = new LatLng(savedLatitude, savedLongitude);
        } else {
            latLng = null;
        }

        return latLng;
    }

    /**
     * Reads the filter location. It is null when none was saved, or when saveFilterLocation stored
     * the 200 marker because no current location existed.
     */
    public static LatLng getFilterLocation(Context context) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);

        double savedLatitude = Double.longBitsToDouble(
                pref.getLong("filter_locationlat", Double.doubleToRawLongBits(200)));

        double savedLongitude = Double.longBitsToDouble(
                pref.getLong("filter_locationlng", Double.doubleToRawLongBits(200)));

        LatLng latLng;

        if(savedLatitude != 200 && savedLongitude != 200) {
            latLng = new LatLng(savedLatitude, savedLongitude);
        } else {
            latLng = null;
        }

        return latLng;
    }

    public static String getFilterLocationName(Context context) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);

        return pref.getString("filter_locationname", "");
    }

    /**
     * The password is kept only as a SHA-256 hash, salted with the user's id.
     */
    public static String passwordHash(int userId, String password) {
        try {
            // Hashes "id:password" as UTF-8 and Base64-encodes the 32-byte digest without line
            // breaks, giving 44 characters. For example, id 42 with "pw" hashes the text "42:pw".
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((userId + ":" + password).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this only turns the checked exception
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the hash that passwordHash made of the saved password.
     */
    public static String getLoginPassword(Context context) {
        UserAccount loggedInUser = getLoggedInUser(context);

        // A user who is not logged in gets "", the same value as when no hash is saved.
        if(loggedInUser == null) return "";

        // Matches the literal "email", which is also getLoggedInUser's default when no provider is
        // saved.
        if(loggedInUser.loginProvider.equals("email")) {
            SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
            return pref.getString("login_password", "");
        }

        // A password hash is only cached for email logins
        return "";
    }

    public static boolean isPrivacyAgreed(Context context, UserAccount user) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        return pref.getBoolean(userScopedKey(user, "login_privacy_agreed"), false);
    }

    /**
     * Tries the SIM's country first, then the network's (skipped on CDMA phones). Only two-letter
     * codes are accepted, and they are upper-cased, so "gb" becomes "GB". Any exception, such as a
     * missing telephony service, falls through to "US", as does the lack of any valid code.
     */
    public static String getUserCountryCode(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String simCode = tm.getSimCountryIso();
            if (simCode != null && simCode.length() == 2) return simCode.toUpperCase();
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCode = tm.getNetworkCountryIso();
                if (networkCode != null && networkCode.length() == 2) return networkCode.toUpperCase();
            }
        } catch (Exception e) {
            // ignored
        }
        return "US";
    }

    public static void saveDeviceToken(Context context, String token) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(DEVICE_TOKEN_SHAED_PREF_KEY, token);
        editor.commit();
    }

    public static String getDeviceToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        // Returns null until a token has been saved.
        return pref.getString(DEVICE_TOKEN_SHAED_PREF_KEY, null);
    }

    public static void saveServiceCategories(Context context, JSONObject serviceCategories) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("serviceCategories", serviceCategories.toString());
        // Stores the save time as text, in milliseconds since the epoch;
        // getServiceCategoriesTimestamp reads it back.
        editor.putString("serviceCategoriesTimestamp", (new Date().getTime()+""));

        editor.commit();
    }

    public static void clearServiceCategoriesTimestamp(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // Once the timestamp is removed its getter returns 0, while the cached categories remain.
        editor.remove("serviceCategoriesTimestamp");

        editor.commit();
    }

    public static JSONObject getServiceCategories(Context context) throws JSONException {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        // If nothing was saved, the empty default makes the JSONObject constructor throw
        // JSONException, which reaches the caller.
        return new JSONObject(pref.getString("serviceCategories", ""));
    }

    public static long getServiceCategoriesTimestamp(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        // A missing key gives "", which makes Long.parseLong throw. The exception is printed and 0
        // is returned, as happens for any text that cannot be parsed.
        String tsStr = pref.getString("serviceCategoriesTimestamp", "");
        if(tsStr != null) {
            try {
                return Long.parseLong(tsStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    public static String getFilterServiceOperators(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        // Returns null if never saved, and "" after clearFilterServiceOperators.
        return pref.getString("filter_service_operators", null);
    }

}
