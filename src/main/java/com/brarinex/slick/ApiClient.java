/*
 * Builds REST calls to the booking API, runs each one on a background thread and hands the parsed
 * JSON reply back to the calling screen. Each public request method fills an ApiRequest with an
 * endpoint, HTTP method, query, body, the calling Context and a requestType tag, then calls
 * execute. doInBackground adds the base URL and the s_user and s_pass parameters from string
 * resources, sends the request and stores the raw reply text. onPostExecute parses that text and
 * switches on requestType to a handle method, which checks Success and calls back into the Context
 * cast to the expected activity or interface. AsyncTask runs an instance only once, so every
 * request needs a new ApiClient.
 */
package com.brarinex.slick;

import android.content.Context;
import android.os.AsyncTask;
import android.util.JsonWriter;
import android.util.Log;
import android.widget.Toast;

import com.brarinex.slick.business_areas.BusinessAreasCallback;
import com.brarinex.slick.location.LocationActivity;
import com.brarinex.slick.location.reviews.ReviewsActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The AsyncTask input and output are the same ApiRequest. It carries the request to the worker
 * thread and brings the reply text back in its result field, along with the Context and
 * requestType that the dispatch step needs.
 */
public class ApiClient extends AsyncTask<ApiRequest, Void, ApiRequest> {

    /**
     * Passes a successful payment-options reply whole to the screen. A false Success, a missing
     * Success key or a null reply is only logged, so the screen gets no call in those cases. The
     * Context must be a PaymentMethodListActivity, because the cast is not checked.
     */
    private void handlePaymentOptions(Context ctx, JSONObject response) {
        if (response != null) {
            try {
                if (response.getBoolean("Success")) {
                    ((PaymentMethodListActivity)ctx).showPaymentMethods(response);
                    return;
                } else {
                    Log.e("ERROR", "GetPaymentOptions failed" + response.toString());
                }
            } catch (JSONException e) {
                // getBoolean throws when Success is absent or cannot be read as a boolean, and
                // that lands here; every handler below shares this catch pattern.
                Log.e("ERROR", "Returned object not as expected - error: " + e.getMessage() + " object: " + response.toString(), e);
            }
        } else {
            Log.e("ERROR", "Null returned");
        }
    }

    /**
     * The instanceof guard means a successful reply to a request issued from any other kind of
     * Context is dropped silently instead of throwing ClassCastException on the UI thread.
     */
    private void handleLocationServices(Context ctx, JSONObject response) {
        if (response != null) {
            try {
                if (response.getBoolean("Success")) {
                    if (ctx instanceof LocationActivity) ((LocationActivity)ctx).onServicesLoaded(response);
                    return;
                } else {
                    Log.e("ERROR", "get services failed" + response.toString());
                }
            } catch (JSONException e) {
                Log.e("ERROR", "Returned object not as expected - error: " + e.getMessage() + " object: " + response.toString(), e);
            }
        } else {
            Log.e("ERROR", "Null returned");
        }
    }

    /**
     * A successful single-transaction reply goes to a BookingListActivity. The cast is unchecked,
     * so calling getTransaction from any other Context throws here on the UI thread.
     */
    private void handleTransaction(Context ctx, JSONObject response) {
        if (response != null) {
            try {
                if (response.getBoolean("Success")) {
                    ((BookingListActivity)ctx).onTransactionLoaded(response);
                    return;
                } else {
                    Log.e("ERROR", "GetTransaction failed" + response.toString());
                }
            } catch (JSONException e) {
                Log.e("ERROR", "Returned object not as expected - error: " + e.getMessage() + " object: " + response.toString(), e);
            }
        } else {
            Log.e("ERROR", "Null returned");
        }
    }

    /**
     * Same pattern as handleTransaction, but the list of transactions goes to
     * TransactionListActivity; failures are only logged.
     */
    private void handleTransactions(Context ctx, JSONObject response) {
        if (response != null) {
            try {
                if (response.getBoolean("Success")) {
                    ((TransactionListActivity)ctx).onTransactionsLoaded(response);
                    return;
                } else {
                    Log.e("ERROR", "GetTransactions failed" + response.toString());
                }
            } catch (JSONException e) {
                Log.e("ERROR", "Returned object not as expected - error: " + e.getMessage() + " object: " + response.toString(), e);
            }
        } else {
            Log.e("ERROR", "Null returned");
        }
    }

    /**
     * Delivers the user's multi-appointment bookings to a BookingListActivity; the unchecked cast
     * makes that activity the required caller of getUserMultiAppointments.
     */
    private void handleMultiAppointments(Context ctx, JSONObject response) {
        if (response != null) {
            try {
                if (response.getBoolean("Success")) {
                    ((BookingListActivity)ctx).onBookingsLoaded(response);
                    return;
                } else {
                    Log.e("ERROR", "GetUserMultiAppointments failed" + response.toString());
                }
            } catch (JSONException e) {
                Log.e("ERROR", "Returned object not as expected - error: " + e.getMessage() + " object: " + response.toString(), e);
            }
        } else {
            Log.e("ERROR", "Null returned");
        }
    }

    /**
     * Only the nested User object, not the whole reply, is passed to ProfileActivity, so a success
     * reply without User ends in the JSONException log instead.
     */
    private void handleUser(Context ctx, JSONObject response) {
        if (response != null) {
            try {
                if (response.getBoolean("Success")) {
                    if (ctx instanceof ProfileActivity) ((ProfileActivity)ctx).onVerificationStatusLoaded(response.getJSONObject("User"));
                    return;
                } else {
                    // Error replies carry an Error object, and its ErrorMessage is the default
                    // text shown to the user.
                    JSONObject e = response.getJSONObject("Error");
                    String errorMsg = e.getString("ErrorMessage");

                    // When ErrorCode matches the validation-error code held in resources, the
                    // first entry of ValidationErrors replaces the general message. An empty array
                    // makes get(0) throw JSONException, which is logged, and no message is shown.
                    // The same extraction repeats in the handlers below.
                    if (e.getString("ErrorCode").equals(ctx.getString(R.string.error_validation_error))) {
                        JSONArray validationMsgs = e.getJSONArray("ValidationErrors");
                        errorMsg = validationMsgs.get(0).toString();
                    }

                    // Example: ErrorMessage Invalid with a non-validation code gives the text
                    // error_occurred followed by ": Invalid". A Context other than ProfileActivity
                    // gets nothing.
                    if (ctx instanceof ProfileActivity)
                        ((ProfileActivity) ctx).showToast(ctx.getString(R.string.error_occurred) + ": " + errorMsg);
                }
            } catch (JSONException e) {
                Log.e("ERROR", "Returned object not as expected - error: " + e.getMessage() + " object: " + response.toString(), e);
            }
        } else {
            Log.e("ERROR", "Null returned");
        }
    }

    /**
     * Registration has no screen to notify, so success is silent and only a false Success is
     * logged.
     */
    private void handlePushRegistration(JSONObject response) {
        if (response != null) {
            try {
                if (!response.getBoolean("Success")) {
                    Log.e("ERROR", "RegisterForPushNotifications failed" + response.toString());
                }
            } catch (JSONException e) {
                Log.e("ERROR", "Returned object not as expected - error: " + e.getMessage() + " object: " + response.toString(), e);
            }
        } else {
            Log.e("ERROR", "Null returned");
        }
    }

    /**
     * Serves both the login and signup screens. On success the User object goes to whichever of
     * the two issued registerUser, and on failure the built message goes to that screen's
     * showError. Any other Context type gets neither callback.
     */
    private void handleRegisterUser(Context ctx, JSONObject response) {
        if (response != null) {
            try {
                if (response.getBoolean("Success")) {
                    if (ctx instanceof LoginActivity)
                        ((LoginActivity)ctx).onProfileReceived(response.getJSONObject("User"));
                    else if (ctx instanceof SignupActivity)
                        ((SignupActivity)ctx).onLoginResponse(response.getJSONObject("User"));

                    return;
                } else {
                    JSONObject e = response.getJSONObject("Error");
                    String errorMsg = e.getString("ErrorMessage");

                    if (e.getString("ErrorCode").equals(ctx.getString(R.string.error_validation_error))) {
                        JSONArray validationMsgs = e.getJSONArray("ValidationErrors");
                        errorMsg = validationMsgs.get(0).toString();
                    }

                    if (ctx instanceof LoginActivity)
                        ((LoginActivity)ctx).showError(ctx.getString(R.string.error_occurred) + ": " + errorMsg);
                    else if (ctx instanceof SignupActivity)
                        ((SignupActivity)ctx).showError(ctx.getString(R.string.error_occurred) + ": " + errorMsg);
                }
            } catch (JSONException e) {
                Log.e("ERROR", "Returned object not as expected - error: " + e.getMessage() + " object: " + response.toString(), e);
            }
        } else {
            Log.e("ERROR", "Null returned");
        }
    }

    /**
     * A successful reset tells ForgotPasswordActivity to return to the business areas. Nothing in
     * the reply beyond Success is read.
     */
    private void handleResetPassword(Context ctx, JSONObject response) {
        if (response != null) {
            try {
                if (response.getBoolean("Success")) {
                    if (ctx instanceof ForgotPasswordActivity)
                        ((ForgotPasswordActivity)ctx).returnToBusinessAreas();

                    return;
                } else {
                    JSONObject e = response.getJSONObject("Error");
                    String errorMsg = e.getString("ErrorMessage");

                    if (e.getString("ErrorCode").equals(ctx.getString(R.string.error_validation_error))) {
                        JSONArray validationMsgs = e.getJSONArray("ValidationErrors");
                        errorMsg = validationMsgs.get(0).toString();
                    }

                    if (ctx instanceof ForgotPasswordActivity)
                        ((ForgotPasswordActivity)ctx).showError(ctx.getString(R.string.error_occurred) + ": " + errorMsg);
                }
            } catch (JSONException e) {
                Log.e("ERROR", "Returned object not as expected - error: " + e.getMessage() + " object: " + response.toString(), e);
            }
        } else {
            Log.e("ERROR", "Null returned");
        }
    }

    /**
     * Both outcomes go to VerifyActivity: onCodeSent gets the full reply, and onSendCodeFailed
     * gets the built message. The unchecked casts make that activity the required caller.
     */
    private void handleSendVerificationCode(Context ctx, JSONObject response) {
        if (response != null) {
            try {
                if (response.getBoolean("Success")) {
                    ((VerifyActivity)ctx).onCodeSent(response);
                    return;
                } else {
                    JSONObject e = response.getJSONObject("Error");
                    String errorMsg = e.getString("ErrorMessage");

                    if (e.getString("ErrorCode").equals(ctx.getString(R.string.error_validation_error))) {
                        JSONArray validationMsgs = e.getJSONArray("ValidationErrors");
                        errorMsg = validationMsgs.get(0).toString();
                    }

                    ((VerifyActivity)ctx).onSendCodeFailed(ctx.getString(R.string.error_occurred) + ": " + errorMsg);
                }
            } catch (JSONException e) {
                Log.e("ERROR", "Returned object not as expected - error: " + e.getMessage() + " object: " + response.toString(), e);
            }
        } else {
            Log.e("ERROR", "Null returned");
        }
    }

    /**
     * Handles both setFavourite and removeFavourite, which share the same requestType. On success
     * a FavouriteListActivity reloads its list; any other caller gets no callback.
     */
    private void handleSetFavourite(Context ctx, JSONObject response) {
        if (response != null) {
            try {
                if (response.getBoolean("Success")) {
                    if (ctx instanceof FavouriteListActivity) ((FavouriteListActivity)ctx).loadFavourites();
                    return;
                } else {
                    Log.e("ERROR", "SetFavouriteLocation failed" + response.toString());
                }
            } catch (JSONException e) {
                Log.e("ERROR", "Returned object not as expected - error: " + e.getMessage() + " object: " + response.toString(), e);
            }
        } else {
            Log.e("ERROR", "Null returned");
        }
    }

    /**
     * The Result string is logged even when Success is false, because only the failure log is
     * conditional. A reply without Result throws into the catch.
     */
    private void handleTest(JSONObject response) {
        if (response != null) {
            try {
                if (!response.getBoolean("Success")) {
                    Log.e("ERROR", "Test failed");
                }
                Log.i("INFO", response.getString("Result"));
            } catch (JSONException e) {
                Log.e("ERROR", "Returned object not as expected - error: " + e.getMessage() + " object: " + response.toString(), e);
            }
        } else {
            Log.e("ERROR", "Null returned");
        }
    }

    /**
     * Success and failure reach PaymentMethodActivity through different methods,
     * onPaymentOptionLoaded and onPaymentResponse. Each gets the whole reply, so the screen reads
     * any error details itself.
     */
    private void handleAddPaymentOption(Context ctx, JSONObject response){
        if (response != null) {
            try {
                if (response.getBoolean("Success")) {
                    if (ctx instanceof PaymentMethodActivity)
                        ((PaymentMethodActivity)ctx).onPaymentOptionLoaded(response);

                    return;
                } else {
                    Log.e("ERROR", "AddPaymentOption failed" + response.toString());

                    if (ctx instanceof PaymentMethodActivity)
                        ((PaymentMethodActivity)ctx).onPaymentResponse(response);
                }
            } catch (JSONException e) {
                Log.e("ERROR", "Returned object not as expected - error: " + e.getMessage() + " object: " + response.toString(), e);
            }
        } else {
            Log.e("ERROR", "Null returned");
        }
    }

    /**
     * Three screens issue updateUser or updateUserWithPreferences. Each gets its own success
     * method with the User object and its own error method with the built message. A Context of
     * any other type gets no callback.
     */
    private void handleUpdateUser(Context ctx, JSONObject response) {
        if (response != null) {
            try {
                if (response.getBoolean("Success")) {
                    if (ctx instanceof ProfileActivity)
                        ((ProfileActivity)ctx).onProfileUpdateResult(response.getJSONObject("User"));
                    else if (ctx instanceof SignupActivity)
                        ((SignupActivity)ctx).onVerificationRequired(response.getJSONObject("User"));
                    else if (ctx instanceof ChangePasswordActivity)
                        ((ChangePasswordActivity)ctx).onPasswordUpdated(response.getJSONObject("User"));

                    return;
                } else {
                    JSONObject e = response.getJSONObject("Error");
                    String errorMsg = e.getString("ErrorMessage");

                    if (e.getString("ErrorCode").equals(ctx.getString(R.string.error_validation_error))) {
                        JSONArray validationMsgs = e.getJSONArray("ValidationErrors");
                        errorMsg = validationMsgs.get(0).toString();
                    }

                    if (ctx instanceof ProfileActivity)
                        ((ProfileActivity)ctx).showUpdateError(ctx.getString(R.string.error_occurred) + ": " + errorMsg);
                    else if (ctx instanceof SignupActivity)
                        ((SignupActivity)ctx).onSignupSuccess(ctx.getString(R.string.error_occurred) + ": " + errorMsg);
                    else if (ctx instanceof ChangePasswordActivity)
                        ((ChangePasswordActivity)ctx).showError(ctx.getString(R.string.error_occurred) + ": " + errorMsg);
                }
            } catch (JSONException e) {
                Log.e("ERROR", "Returned object not as expected - error: " + e.getMessage() + " object: " + response.toString(), e);
            }
        } else {
            Log.e("ERROR", "Null returned");
        }
    }

    /**
     * ReviewActivity is the only caller accepted, through an unchecked cast. Success shows a
     * thank-you, and failures show the built message.
     */
    private void handleAddReview(Context ctx, JSONObject response) {
        if (response != null) {
            try {
                if (response.getBoolean("Success")) {
                    ((ReviewActivity)ctx).showThankYou();
                    return;
                } else {
                    JSONObject e = response.getJSONObject("Error");
                    String errorMsg = e.getString("ErrorMessage");

                    if (e.getString("ErrorCode").equals(ctx.getString(R.string.error_validation_error))) {
                        JSONArray validationMsgs = e.getJSONArray("ValidationErrors");
                        errorMsg = validationMsgs.get(0).toString();
                    }

                    ((ReviewActivity)ctx).showReviewError(ctx.getString(R.string.error_occurred) + ": " + errorMsg);
                }
            } catch (JSONException e) {
                Log.e("ERROR", "Returned object not as expected - error: " + e.getMessage() + " object: " + response.toString(), e);
            }
        } else {
            Log.e("ERROR", "Null returned");
        }
    }

    /**
     * Counterpart of handleSendVerificationCode for checking the code: finishVerification on
     * success, and onVerifyFailed with the built message otherwise.
     */
    private void handleVerifyCode(Context ctx, JSONObject response) {
        if (response != null) {
            try {
                if (response.getBoolean("Success")) {
                    ((VerifyActivity)ctx).finishVerification();
                    return;
                } else {
                    JSONObject e = response.getJSONObject("Error");
                    String errorMsg = e.getString("ErrorMessage");

                    if (e.getString("ErrorCode").equals(ctx.getString(R.string.error_validation_error))) {
                        JSONArray validationMsgs = e.getJSONArray("ValidationErrors");
                        errorMsg = validationMsgs.get(0).toString();
                    }

                    ((VerifyActivity)ctx).onVerifyFailed(ctx.getString(R.string.error_occurred) + ": " + errorMsg);
                }
            } catch (JSONException e) {
                Log.e("ERROR", "Returned object not as expected - error: " + e.getMessage() + " object: " + response.toString(), e);
            }
        } else {
            Log.e("ERROR", "Null returned");
        }
    }

    /**
     * Sends the User object to LoginActivity on success, or the built error message otherwise. The
     * cast is unchecked, unlike handleRegisterUser, which also accepts SignupActivity.
     */
    private void handleAuthenticateUser(Context ctx, JSONObject response) {
        if (response != null) {
            try {
                if (response.getBoolean("Success")) {
                    ((LoginActivity)ctx).onProfileReceived(response.getJSONObject("User"));
                    return;
                } else {
                    JSONObject e = response.getJSONObject("Error");
                    String errorMsg = e.getString("ErrorMessage");

                    if (e.getString("ErrorCode").equals(ctx.getString(R.string.error_validation_error))) {
                        JSONArray validationMsgs = e.getJSONArray("ValidationErrors");
                        errorMsg = validationMsgs.get(0).toString();
                    }

                    ((LoginActivity)ctx).showError(ctx.getString(R.string.error_occurred) + ": " + errorMsg);
                }
            } catch (JSONException e) {
                Log.e("ERROR", "Returned object not as expected - error: " + e.getMessage() + " object: " + response.toString(), e);
            }
        } else {
            Log.e("ERROR", "Null returned");
        }
    }

    /**
     * On success the two screen checks are separate ifs, while the failure branch is an else-if
     * chain. Each screen type receives the full reply either way, so it can read booking or error
     * details itself.
     */
    private void handleBookMultiAppointment(Context ctx, JSONObject response) {
        if (response != null) {
            try {
                if (response.getBoolean("Success")) {
                    if (ctx instanceof PaymentMethodActivity)
                        ((PaymentMethodActivity)ctx).onBookingSuccess(response);
                    if (ctx instanceof LocationActivity)
                        ((LocationActivity)ctx).onBookingSuccess(response);

                    return;
                } else {
                    Log.e("ERROR", "BookMultiAppointment failed" + response.toString());

                    if (ctx instanceof PaymentMethodActivity)
                        ((PaymentMethodActivity)ctx).onPaymentError(response);
                    else if (ctx instanceof LocationActivity)
                        ((LocationActivity)ctx).onBookingError(response);
                }
            } catch (JSONException e) {
                Log.e("ERROR", "Returned object not as expected - error: " + e.getMessage() + " object: " + response.toString(), e);
            }
        } else {
            Log.e("ERROR", "Null returned");
        }
    }

    /**
     * Delete results go to PaymentMethodActivity through onSuccess and onFailure, each with the
     * whole reply.
     */
    private void handleDeletePaymentOption(Context ctx, JSONObject response) {
        if (response != null) {
            try {
                if (response.getBoolean("Success")) {
                    if (ctx instanceof PaymentMethodActivity)
                        ((PaymentMethodActivity)ctx).onSuccess(response);

                    return;
                } else {
                    Log.e("ERROR", "DeletePaymentOption failed" + response.toString());

                    if (ctx instanceof PaymentMethodActivity)
                        ((PaymentMethodActivity)ctx).onFailure(response);
                }
            } catch (JSONException e) {
                Log.e("ERROR", "Returned object not as expected - error: " + e.getMessage() + " object: " + response.toString(), e);
            }
        } else {
            Log.e("ERROR", "Null returned");
        }
    }

    /**
     * Delivers favourites through the JsonCallback interface rather than a concrete activity, so
     * any Context that implements it can call getFavouriteLocations.
     */
    private void handleFavourites(Context ctx, JSONObject response) {
        if (response != null) {
            try {
                if (response.getBoolean("Success")) {
                    if (ctx instanceof JsonCallback) ((JsonCallback)ctx).onResult(response);
                    return;
                } else {
                    Log.e("ERROR", "GetFavourites failed" + response.toString());
                }
            } catch (JSONException e) {
                Log.e("ERROR", "Returned object not as expected - error: " + e.getMessage() + " object: " + response.toString(), e);
            }
        } else {
            Log.e("ERROR", "Null returned");
        }
    }

    /**
     * Two screens load a location: LocationActivity gets onLocationLoaded and
     * BookingDetailsActivity gets populateLocation. On every failure path, including a null or
     * malformed reply, LocationActivity's progress indicator is turned off so it does not stay on
     * screen.
     */
    private void handleLocation(Context ctx, JSONObject response) {
        if (response != null) {
            try {
                if (response.getBoolean("Success")) {
                    if (ctx instanceof LocationActivity) ((LocationActivity)ctx).onLocationLoaded(response);
                    else if (ctx instanceof BookingDetailsActivity) ((BookingDetailsActivity)ctx).populateLocation(response);
                    return;
                } else {
                    if (ctx instanceof LocationActivity) ((LocationActivity)ctx).showProgress(false, "");

                    JSONObject e = response.getJSONObject("Error");
                    // The no-appointments code is treated as an expected outcome and shown as a
                    // short toast with the server's message; every other code is only logged.
                    if (e.getString("ErrorCode").equals(ctx.getString(R.string.no_appts_with_criteria))) {
                        Toast.makeText(ctx, e.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
                    } else {
                        Log.e("ERROR", "GetLocation failed" + response.toString());
                    }
                }
            } catch (JSONException e) {
                // Progress is also cleared here, because a reply missing Success or Error ends in
                // this catch.
                if (ctx instanceof LocationActivity) ((LocationActivity)ctx).showProgress(false, "");
                Log.e("ERROR", "Returned object not as expected - error: " + e.getMessage() + " object: " + response.toString(), e);
            }
        } else {
            Log.e("ERROR", "Null returned");
            if (ctx instanceof LocationActivity) ((LocationActivity)ctx).showProgress(false, "");
        }
    }

    /**
     * Requires a MainActivity. The no-appointments and no-locations codes both count as an empty
     * search and toast the server's message, but only while the activity's showNoResultsMessage
     * flag is set; other codes are only logged.
     */
    private void handleLocationsForArea(Context ctx, JSONObject response) {
        if (response != null) {
            try {
                if (response.getBoolean("Success")) {
                    ((MainActivity)ctx).displayLocations(response);
                    return;
                } else {
                    JSONObject e = response.getJSONObject("Error");
                    if (e.getString("ErrorCode").equals(ctx.getString(R.string.no_appts_with_criteria))
                        || e.getString("ErrorCode").equals(ctx.getString(R.string.no_locations_found))) {

                        if (((MainActivity)ctx).showNoResultsMessage) {
                            Toast.makeText(ctx, e.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Log.e("ERROR", "GetLocationsForArea failed" + response.toString());
                    }
                }
            } catch (JSONException e) {
                Log.e("ERROR", "Returned object not as expected - error: " + e.getMessage() + " object: " + response.toString(), e);
            }
        } else {
            Log.e("ERROR", "Null returned");
        }
    }

    /**
     * Only a reply whose Success is true falls through past the try block to onLocationsReceived.
     * A false Success or a parse error calls onLocationsFailed and returns. A null reply is logged
     * and returns without notifying the callback at all.
     */
    private void handleLocationsForBusinessArea(Context ctx, JSONObject response) {
        if (response != null) {
            try {
                if (!response.getBoolean("Success")) {
                    if (ctx instanceof BusinessAreasCallback) ((BusinessAreasCallback)ctx).onLocationsFailed();
                    return;
                }
            } catch (JSONException e) {
                Log.e("ERROR", "Returned object not as expected - error: " + e.getMessage() + " object: " + response.toString(), e);
                if (ctx instanceof BusinessAreasCallback) ((BusinessAreasCallback)ctx).onLocationsFailed();
                return;
            }
        } else {
            Log.e("ERROR", "Null returned");
            return;
        }
        // Reached only when response is non-null and Success was true.
        if (ctx instanceof BusinessAreasCallback) ((BusinessAreasCallback)ctx).onLocationsReceived(response);
    }

    /**
     * Every outcome reaches ReviewsActivity. Success calls onReviewsLoaded. The no-appointments
     * code only hides loading, which marks the end of the list. Other codes, parse failures and a
     * null reply call onLoadFailed with the reply text, the exception message or a fixed string.
     */
    private void handleMoreReviews(Context ctx, JSONObject response) {
        if (response != null) {
            try {
                if (response.getBoolean("Success")) {
                    ((ReviewsActivity) ctx).onReviewsLoaded(response);
                    return;
                } else {
                    JSONObject e = response.getJSONObject("Error");
                    if (e.getString("ErrorCode").equals(ctx.getString(R.string.no_appts_found))) {
                        ((ReviewsActivity) ctx).hideLoading();
                    } else {
                        ((ReviewsActivity) ctx).onLoadFailed(response.toString());
                    }
                }
            } catch (JSONException e) {
                ((ReviewsActivity) ctx).onLoadFailed(e.getMessage());
            }
        } else {
            ((ReviewsActivity) ctx).onLoadFailed("Null returned");
        }
    }

    /**
     * Same shape as handleMoreReviews, but for LocationActivity. The no-appointments code shows
     * the empty-options state, while any other code, a parse failure or a null reply shows the
     * options error.
     */
    private void handleMultiAppointmentOptions(Context ctx, JSONObject response) {
        if (response != null) {
            try {
                if (response.getBoolean("Success")) {
                    ((LocationActivity)ctx).onOptionsLoaded(response);
                    return;
                } else {
                    JSONObject e = response.getJSONObject("Error");
                    if (e.getString("ErrorCode").equals(ctx.getString(R.string.no_appts_found))) {
                        ((LocationActivity)ctx).showNoOptions();
                    } else {
                        ((LocationActivity)ctx).showOptionsError();
                    }
                }
            } catch (JSONException e) {
                Log.e("ERROR", "Returned object not as expected - error: " + e.getMessage() + " object: " + response.toString(), e);
                ((LocationActivity)ctx).showOptionsError();
            }
        } else {
            ((LocationActivity)ctx).showOptionsError();
        }
    }

    /**
     * Example: userId 42 gives the endpoint /User/42/Payments, sent as a GET with no query or
     * body. The getpaymentoptions tag routes the reply to handlePaymentOptions.
     */
    public void getPaymentOptions(Context ctx, int userId){
        ApiRequest s = new ApiRequest();
        s.context = ctx;
        s.endpoint = "/User/" + Integer.toString(userId) + "/Payments";
        s.method = "GET";
        // With an empty query and body, doInBackground adds nothing after the s_user and s_pass
        // parameters and writes no body, so no Content-Type is set.
        s.query = "";
        s.body = "";
        // The requestType string must match a case label in onPostExecute exactly, including
        // letter case; a tag with no matching case is only logged as unknown.
        s.requestType = "getpaymentoptions";

        // execute runs doInBackground off the UI thread. Calling execute a second time on the same
        // instance throws, so this object is used up after one request.
        execute(s);
    }

    /**
     * Fetches the service categories. The reply is stored in CategoryCache rather than handed to
     * the calling screen.
     */
    public void getServiceCategories(Context ctx){
        ApiRequest s = new ApiRequest();
        s.context = ctx;
        s.endpoint = "/Categories/Service";
        s.method = "GET";
        s.query = "";
        s.body = "";
        s.requestType = "servicecategories";

        execute(s);
    }
    /**
     * Only a successful reply is stored, and the Context is passed along to the cache. A null
     * reply, a false Success and a JSONException all leave the cache untouched without logging.
     */
    public void handleServiceCategories(Context ctx, JSONObject response) {

        if (response != null) {
            try {
                if (response.getBoolean("Success")) {

                    CategoryCache.getInstance().storeCategories(ctx, response);

                }
            } catch (JSONException e) {
                // malformed responses are ignored
            }
        }
    }

    /**
     * transactionId goes into the path as given. Example: userId 7 and id T1 give
     * /User/7/Transaction/T1.
     */
    public void getTransaction(Context ctx, String transactionId, int userId){
        ApiRequest s = new ApiRequest();
        s.context = ctx;
        s.endpoint = "/User/" + userId + "/Transaction/" + transactionId;
        s.method = "GET";
        s.query = "";
        s.body = "";
        s.requestType = "gettransaction";

        execute(s);
    }

    /**
     * Lists all transactions of one user. The gettransactions tag sends the reply to
     * handleTransactions, which expects a TransactionListActivity.
     */
    public void getTransactions(Context ctx, int userId){
        ApiRequest s = new ApiRequest();
        s.context = ctx;
        s.endpoint = "/User/" + userId + "/Transactions";
        s.method = "GET";
        s.query = "";
        s.body = "";
        s.requestType = "gettransactions";

        execute(s);
    }

    /**
     * Tagged getUser, which handleUser uses to pass verification status to ProfileActivity.
     */
    public void getUser(Context ctx, int userId){
        ApiRequest s = new ApiRequest();
        s.context = ctx;
        s.endpoint = "/User/" + userId;
        s.method = "GET";
        s.query = "";
        s.body = "";
        s.requestType = "getUser";

        execute(s);
    }

    public void getUserMultiAppointments(Context ctx, int userId) {
        ApiRequest s = new ApiRequest();
        s.context = ctx;
        s.endpoint = "/User/" + Integer.toString(userId) + "/MultiAppointments";
        s.method = "GET";
        s.query = "";
        s.body = "";
        s.requestType = "getusermultiappointments";

        execute(s);
    }

    /**
     * The device details are sent as a JSON body with POST, so doInBackground sets Content-Type
     * and Content-Length for it.
     */
    public void registerForPushNotifications(Context ctx, int userId, DeviceRegistration deviceDetails) {
        ApiRequest s = new ApiRequest();
        s.context = ctx;
        s.endpoint = "/User/" + Integer.toString(userId) + "/Device";
        s.method = "POST";
        s.query = "";
        s.body = deviceDetails.toJson();
        s.requestType = "registerforpushnotifications";

        execute(s);
    }

    /**
     * Registration is a GET with every field URL-encoded into the query. All strings must be
     * non-null, because encode and isEmpty are called on them.
     */
    public void registerUser(Context ctx, String loginProvider, String loginProviderId, String email, String loginPassword, String firstName, String lastName) {
        ApiRequest s = new ApiRequest();
        s.context = ctx;
        s.endpoint = "/RegisterUser";
        s.method = "GET";
        try {
            s.query = "loginProvider=" + URLEncoder.encode(loginProvider, "UTF-8")
                    + "&email=" + URLEncoder.encode(email, "UTF-8")
                    + "&password=" + URLEncoder.encode(loginPassword, "UTF-8")
                    + "&firstName=" + URLEncoder.encode(firstName, "UTF-8")
                    + "&lastName=" + URLEncoder.encode(lastName, "UTF-8");
            // An empty provider id leaves out the loginProviderID parameter; the other fields are
            // always sent, even when empty.
            if (!loginProviderId.isEmpty())
                s.query += "&loginProviderID=" + URLEncoder.encode(loginProviderId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The failure is logged and execution continues, so the request is still sent with
            // whatever query had been assigned before the exception.
            Log.e("slick", e.getMessage());
        }
        s.body = "";
        s.requestType = "registerUser";

        execute(s);
    }

    /**
     * Sends the email in the query of a GET; the handler only looks at success or the built error.
     */
    public void resetPassword(Context ctx, String email) {
        ApiRequest s = new ApiRequest();
        s.context = ctx;
        s.endpoint = "/User/Reset";
        s.method = "GET";
        try {
            s.query = "email=" + URLEncoder.encode(email, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("slick", e.getMessage());
        }
        s.body = "";
        s.requestType = "resetPassword";

        execute(s);
    }

    /**
     * type becomes a path segment as given. Example: userId 3 and type T give /User/3/Verify/T.
     */
    public void sendVerificationCode(Context ctx, int userId, String type) {
        ApiRequest s = new ApiRequest();
        s.context = ctx;
        s.endpoint = "/User/" + userId + "/Verify/" + type;
        s.method = "GET";
        s.query = "";
        s.body = "";
        s.requestType = "sendverificationcode";

        execute(s);
    }

    /**
     * A PUT on the favourite path adds the location. removeFavourite sends DELETE to the same
     * path, and both share the setFavourite tag and handler.
     */
    public void setFavourite(Context ctx, int userId, int locationId) {
        ApiRequest s = new ApiRequest();
        s.context = ctx;
        s.endpoint = "/User/" + userId + "/Favourite/Location/" + locationId;
        s.method = "PUT";
        s.query = "";
        s.body = "";
        s.requestType = "setFavourite";

        execute(s);
    }

    public void removeFavourite(Context ctx, int userId, int locationId) {
        ApiRequest s = new ApiRequest();
        s.context = ctx;
        s.endpoint = "/User/" + userId + "/Favourite/Location/" + locationId;
        s.method = "DELETE";
        s.query = "";
        s.body = "";
        s.requestType = "setFavourite";

        execute(s);
    }

    /**
     * Only non-empty fields are appended, each as an ampersand, the name and the encoded value, so
     * callers pass empty strings for fields they leave unchanged; null is not accepted. When every
     * field is empty the query stays empty, and the method returns before execute, so no request
     * is sent and no callback fires.
     */
    public void updateUser(Context ctx, int userId, String email, String loginPassword, String firstName, String lastName, String mobile, String mobileCountryCode) {
        ApiRequest s = new ApiRequest();
        s.context = ctx;
        s.endpoint = "/UpdateUser/" + userId;
        s.method = "GET";
        try {
            // Allow for empty params
            s.query = "";
            if (!email.isEmpty())
                s.query += "&email=" + URLEncoder.encode(email, "UTF-8");
            if (!loginPassword.isEmpty())
                s.query += "&password=" + URLEncoder.encode(loginPassword, "UTF-8");
            if (!firstName.isEmpty())
                s.query += "&firstName=" + URLEncoder.encode(firstName, "UTF-8");
            if (!lastName.isEmpty())
                s.query += "&lastName=" + URLEncoder.encode(lastName, "UTF-8");
            if (!mobile.isEmpty())
                s.query += "&mobile=" + URLEncoder.encode(mobile, "UTF-8");
            if (!mobileCountryCode.isEmpty())
                s.query += "&countryCode=" + URLEncoder.encode(mobileCountryCode, "UTF-8");
            // If all empty, quit
            if (s.query.isEmpty()) return;
        } catch (UnsupportedEncodingException e) {
            Log.e("slick", e.getMessage());
        }
        s.body = "";
        s.requestType = "updateUser";

        execute(s);
    }

    /**
     * A PUT with type and token encoded into the query rather than sent as a body; the reply goes
     * to handleAddPaymentOption.
     */
    public void addPaymentOption(Context ctx, int userId, String type, String token){
        ApiRequest s = new ApiRequest();
        s.context = ctx;
        s.endpoint = "/User/" + Integer.toString(userId) + "/Payment";
        s.method = "PUT";
        try {
            s.query = "&type=" + URLEncoder.encode(type, "UTF-8")
                    + "&token=" + URLEncoder.encode(token, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("slick", e.getMessage());
        }
        s.body = "";
        s.requestType = "addpaymentoption";

        execute(s);
    }

    /**
     * Handles fields the same way as updateUser, plus two notification flags sent as 1 or 0. Both
     * flags are always appended, so the query is never empty and the request is always sent, even
     * when every text field is empty.
     */
    public void updateUserWithPreferences(Context ctx, int userId, String email, String loginPassword, String firstName, String lastName, String mobile, String mobileCountryCode, boolean mobileEnabled, boolean emailEnabled) {
        ApiRequest s = new ApiRequest();
        s.context = ctx;
        s.endpoint = "/UpdateUser/" + userId;
        s.method = "GET";
        try {
            // Allow for empty params
            s.query = "";
            if (!email.isEmpty())
                s.query += "&email=" + URLEncoder.encode(email, "UTF-8");
            if (!loginPassword.isEmpty())
                s.query += "&password=" + URLEncoder.encode(loginPassword, "UTF-8");
            if (!firstName.isEmpty())
                s.query += "&firstName=" + URLEncoder.encode(firstName, "UTF-8");
            if (!lastName.isEmpty())
                s.query += "&lastName=" + URLEncoder.encode(lastName, "UTF-8");
            if (!mobile.isEmpty())
                s.query += "&mobile=" + URLEncoder.encode(mobile, "UTF-8");
            if (!mobileCountryCode.isEmpty())
                s.query += "&countryCode=" + URLEncoder.encode(mobileCountryCode, "UTF-8");
            // Example: mobileEnabled true and emailEnabled false add
            // &mobileEnabled=1&emailEnabled=0 to the end of the query.
            if (mobileEnabled)
                s.query += "&mobileEnabled=1";
            else
                s.query += "&mobileEnabled=0";
            if (emailEnabled)
                s.query += "&emailEnabled=1";
            else
                s.query += "&emailEnabled=0";
            // If all empty, quit
            if (s.query.isEmpty()) return;
        } catch (UnsupportedEncodingException e) {
            Log.e("slick", e.getMessage());
        }
        s.body = "";
        // Shares the updateUser tag, so replies reach handleUpdateUser exactly as they do for
        // updateUser.
        s.requestType = "updateUser";

        execute(s);
    }

    /**
     * The review's own userId chooses the path, and its JSON form is sent as the POST body.
     */
    public void addReview(Context ctx, NewReview review) {
        ApiRequest s = new ApiRequest();
        s.context = ctx;
        s.endpoint = "/User/" + review.userId + "/Review";
        s.method = "POST";
        s.query = "";
        s.body = review.toJson();
        s.requestType = "addreview";

        execute(s);
    }

    /**
     * Both type and code go into the path as given. Example: userId 3, type T and code 1234 give
     * /User/3/Verify/T/1234.
     */
    public void verifyCode(Context ctx, int userId, String type, String code) {
        ApiRequest s = new ApiRequest();
        s.context = ctx;
        s.endpoint = "/User/" + userId + "/Verify/" + type + "/" + code;
        s.method = "GET";
        s.query = "";
        s.body = "";
        s.requestType = "verifycode";

        execute(s);
    }

    /**
     * String.valueOf turns a null argument into the text null before encoding, so unlike
     * registerUser this method does not throw on null fields.
     */
    public void authenticateUser(Context ctx, String loginProvider, String email, String loginPassword) {
        ApiRequest s = new ApiRequest();
        s.context = ctx;
        s.endpoint = "/AuthenticateUser";
        s.method = "GET";
        try {
            s.query = "loginProvider=" + URLEncoder.encode(String.valueOf(loginProvider), "UTF-8")
                    + "&email=" + URLEncoder.encode(String.valueOf(email), "UTF-8")
                    + "&password=" + URLEncoder.encode(String.valueOf(loginPassword), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("slick", e.getMessage());
        }
        s.body = "";
        s.requestType = "authenticateUser";

        execute(s);
    }

    @Override
    protected void onPreExecute() {
    }

    /**
     * Runs on a worker thread and uses only the first ApiRequest. It returns that same request
     * with result set to the reply text, or null on any failure: a bad URL, a connection error or
     * a reply that cannot be read. Only the null reaches onPostExecute, not the cause.
     */
    @Override
    protected ApiRequest doInBackground(ApiRequest... params) {
        ApiRequest request = params[0];
        if (request == null) {
            return null;
        }

        try {
            Context ctx = params[0].context;

            // The URL is the base from resources, then the endpoint, then the encoded s_user and
            // s_pass values, then an ampersand and the request's own query when it is non-empty.
            // Example: endpoint /Location/5/Reviews with query max=10&offset=20 gives the base,
            // that path, ?s_user=..&s_pass=.. and &max=10&offset=20.
            URL url = new URL(ctx.getString(R.string.slick_api_url)
                + request.endpoint
                + "?s_user=" + URLEncoder.encode(ctx.getString(R.string.slick_api_user), "UTF-8")
                + "&s_pass=" + URLEncoder.encode(ctx.getString(R.string.slick_api_pass), "UTF-8") +
                    (request.query == null || request.query.length() <= 0 ? "" : "&" + request.query));

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(request.method);

            // A body is written only when it is non-empty, so requests without one never open an
            // output stream. setDoOutput must come before getOutputStream.
            if (request.body != null
                    && request.body.length() > 0) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // Content-Length counts UTF-8 bytes, not characters. For example, a body of é is
                // one char but two bytes, so the header says 2.
                connection.setRequestProperty("Content-Length", Integer.toString(request.body.getBytes("UTF-8").length));
                try {
                    OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                    out.write(request.body);
                    out.flush();
                } catch (Exception e) {
                    // A write failure is logged but not rethrown, so the code still goes on to
                    // read a reply.
                    Log.e("ERROR", "Error whilst writing request body: " + e.getMessage(), e);
                }
            }

            try {
                // getInputStream throws for HTTP error statuses, so an error reply body is never
                // read. That case ends in the catch below, and the method returns null. The reader
                // uses the platform default charset, which on Android is UTF-8.
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();

                for (;;) {
                    String line = in.readLine();
                    if (line == null) break;
                    response.append(line);
                    response.append("\n");    // Preserve line endings
                }
                in.close();

                // Return the response
                request.result = response.toString();
                return request;
            } catch (Exception e) {
                Log.e("ERROR", "Error whilst reading response body: " + e.getMessage(), e);
            } finally {
                // The finally block disconnects both after the successful return and on the
                // failure path.
                connection.disconnect();
            }
        }
        catch (Exception e) {
            Log.e("ERROR", e.getMessage(), e);
        }
        // Reached after any caught failure. onPostExecute treats null as a failed request and runs
        // no handler, so even screens that handle every outcome, such as ReviewsActivity, get no
        // callback.
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    /**
     * Runs on the UI thread, so handlers may update activity views. The reply text is parsed once,
     * and then requestType selects the handler.
     */
    @Override
    protected void onPostExecute(ApiRequest request) {
        if (request == null) {
            Log.e("ERROR", "Null returned.");
            return;
        }

        if (request.result != null) {
            JSONObject resJson = null;
            try {
                // nextValue returns the first JSON value in the text. If that value is an array or
                // any other non-object, the cast fails; a parse error also leaves resJson null.
                // Handlers still run with the null and take their null-reply path.
                resJson = (JSONObject) new JSONTokener(request.result).nextValue();
            } catch (JSONException | ClassCastException e) {
                Log.e("ERROR", "Error during deserialisation: " + e.getMessage(), e);
            }
            // requestType must be set, because a switch on a null String throws
            // NullPointerException.
            switch (request.requestType) {
                case "test":
                    handleTest(resJson);
                    break;
                case "getlocationsforarea":
                    handleLocationsForArea(request.context, resJson);
                    break;
                case "getlocationsforbusinessarea":
                    handleLocationsForBusinessArea(request.context, resJson);
                    break;
                case "getlocation":
                    handleLocation(request.context, resJson);
                    break;
                case "getlocationservices":
                    handleLocationServices(request.context,resJson);
                    break;
                case "getmultiappointmentoptions":
                    handleMultiAppointmentOptions(request.context, resJson);
                    break;
                case "getmorereviews":
                    handleMoreReviews(request.context, resJson);
                    break;
                case "authenticateUser":
                    handleAuthenticateUser(request.context, resJson);
                    break;
                case "registerUser":
                    handleRegisterUser(request.context, resJson);
                    break;
                case "resetPassword":
                    handleResetPassword(request.context, resJson);
                    break;
                case "updateUser":
                    handleUpdateUser(request.context, resJson);
                    break;
                case "getUser":
                    handleUser(request.context, resJson);
                    break;
                case "sendverificationcode":
                    handleSendVerificationCode(request.context, resJson);
                    break;
                case "verifycode":
                    handleVerifyCode(request.context, resJson);
                    break;
                case "addreview":
                    handleAddReview(request.context, resJson);
                    break;
                case "getfavouritelocations":
                    handleFavourites(request.context, resJson);
                    break;
                case "setFavourite":
                    handleSetFavourite(request.context, resJson);
                    break;
                case "gettransactions":
                    handleTransactions(request.context, resJson);
                    break;
                case "gettransaction":
                    handleTransaction(request.context, resJson);
                    break;
                case "getpaymentoptions":
                    handlePaymentOptions(request.context, resJson);
                    break;
                case "addpaymentoption":
                    handleAddPaymentOption(request.context, resJson);
                    break;
                case "deletepaymentoption":
                    handleDeletePaymentOption(request.context, resJson);
                    break;
                case "getusermultiappointments":
                    handleMultiAppointments(request.context, resJson);
                    break;
                case "bookmultiappointment":
                    handleBookMultiAppointment(request.context, resJson);
                    break;
                case "registerforpushnotifications":
                    handlePushRegistration(resJson);
                    break;
                // The version reply ignores the Context and goes to VersionChecker.
                case "version":
                    handleVersion(resJson);
                    break;
                case "servicecategories":
                    handleServiceCategories(request.context, resJson);
                    break;
                // A tag set by a request method but missing here, or spelled differently, ends up
                // here with no handler call.
                default:
                    Log.e("ERROR", "Unknown request type.");
                    break;
            }
        } else {
            Log.e("ERROR", "Null returned for response.");
            return;
        }
    }

    /**
     * Books without a deposit; a zero deposit adds no query parameter.
     */
    public void bookMultiAppointment(Context ctx, int userId, String multiAppointmentGuid, AppointmentOption appointmentOption) {
        bookMultiAppointmentWithDeposit(ctx, userId, multiAppointmentGuid, appointmentOption, 0.0);
    }

    /**
     * POSTs the option's stored JSON as the body. The deposit goes into the query only when it is
     * positive, written in Java's double format: 25.5 becomes deposit=25.5 and 20 becomes
     * deposit=20.0.
     */
    public void bookMultiAppointmentWithDeposit(Context ctx, int userId, String multiAppointmentGuid, AppointmentOption appointmentOption, double deposit) {
        ApiRequest s = new ApiRequest();
        s.context = ctx;
        s.endpoint = "/User/" + userId + "/BookMulti/" + multiAppointmentGuid;
        s.method = "POST";
        s.query = "";
        s.body = appointmentOption.json;
        if (deposit > 0) {
            try {
                s.query = "deposit=" + URLEncoder.encode(deposit + "", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e("slick", e.getMessage());
            }
        }
        s.requestType = "bookmultiappointment";

        execute(s);
    }

    /**
     * Both ids go into the path with DELETE; the reply goes to handleDeletePaymentOption.
     */
    public void deletePaymentOption(Context ctx, int userId, int paymentOptionId) {
        ApiRequest s = new ApiRequest();
        s.context = ctx;
        s.endpoint = "/User/" + Integer.toString(userId) + "/Payment/" + Integer.toString(paymentOptionId);
        s.method = "DELETE";
        s.query = "";
        s.body = "";
        s.requestType = "deletepaymentoption";

        execute(s);
    }

    /**
     * Tagged getfavouritelocations, so the reply reaches the calling Context through JsonCallback.
     */
    public void getFavouriteLocations(Context ctx, int userId) {
        ApiRequest s = new ApiRequest();
        s.context = ctx;
        s.endpoint = "/User/" + userId + "/Favourite/Locations";
        s.method = "GET";
        s.query = "";
        s.body = "";
        s.requestType = "getfavouritelocations";

        execute(s);
    }

    /**
     * locationName goes into the path as given. A positive userId adds userID to the query, so 9
     * gives userID=9; zero or a negative value sends no query.
     */
    public void getLocation(Context ctx, String locationName, int userId) {
        ApiRequest s = new ApiRequest();
        s.context = ctx;
        s.endpoint = "/Location/" + locationName;
        s.method = "GET";
        s.query = userId > 0 ? "userID=" + Integer.toString(userId) : "";
        s.body = "";
        s.requestType = "getlocation";

        execute(s);
    }

    public void getLocationServices(Context ctx, int locationId, int userId) {
        ApiRequest s = new ApiRequest();
        s.context = ctx;
        s.endpoint = "/Location/" + Integer.toString(locationId) + "/Services";
        s.method = "GET";
        // Always sends an empty category parameter. Example: userId 5 gives category=&userID=5,
        // while userId 0 leaves the query as category=&.
        s.query = "category=&" + (userId > 0 ? "userID=" + Integer.toString(userId) : "");
        s.body = "";
        s.requestType = "getlocationservices";

        execute(s);
    }

    /**
     * The search options travel as the JSON body, and the query carries only the location filter.
     * Coordinates are added only when neither of them equals 200.0. Radius is added only when
     * positive, and countryCode only when non-empty, each with a leading ampersand.
     */
    public void getLocationsForArea(Context ctx, double latitude, double longitude, double radius, String countryCode, SearchOptions searchRequest) {
        ApiRequest s = new ApiRequest();
        s.context = ctx;
        s.endpoint = "/GetLocationsForArea";
        s.method = "POST";
        s.query = "";
        // Example: latitude 51.5, longitude -0.1, radius 5 and an empty country code give
        // latitude=51.5&longitude=-0.1&radius=5.0.
        if (latitude != 200.0 && longitude != 200.0) {
            s.query += "latitude=" + latitude + "&longitude=" + longitude;
        }
        if (radius > 0) {
            s.query += "&radius=" + radius;
        }
        if (!countryCode.isEmpty()) {
            s.query += "&countryCode=" + countryCode;
        }
        s.body = searchRequest.toJson();
        s.requestType = "getlocationsforarea";

        execute(s);
    }

    /**
     * Coordinates always go in the query, while categories and paging are written as a small JSON
     * body. For example, categories x, page 1 and 20 per page give
     * {"categories":"x","pageNum":1,"numPerPage":20}. The throws clause comes from JsonWriter,
     * which declares IOException even when it writes into a StringWriter.
     */
    public void getLocationsForBusinessArea(Context ctx, String categories, double latitude, double longitude, int pageNum, int numPerPage) throws IOException {
        ApiRequest s = new ApiRequest();
        s.context = ctx;
        s.endpoint = "/GetLocations";
        s.method = "POST";
        s.query = "";
        s.query += "latitude=" + latitude + "&longitude=" + longitude;
        StringWriter json = new StringWriter();
        JsonWriter writer = new JsonWriter(json);
        writer.beginObject();
        writer.name("categories").value(categories);
        writer.name("pageNum").value(pageNum);
        writer.name("numPerPage").value(numPerPage);
        writer.endObject();
        // flush pushes the written JSON into the StringWriter before its text is read into the
        // body.
        writer.flush();
        s.body = json.toString();
        s.requestType = "getlocationsforbusinessarea";

        execute(s);
    }

    /**
     * Sends the app version as the test parameter together with apiType=android; the version tag
     * routes the reply to handleVersion.
     */
    public void checkVersion(Context ctx, String version) {
        ApiRequest s = new ApiRequest();
        s.context = ctx;
        s.endpoint = "/version";
        s.method = "GET";
        try {
            s.query = "test=" + URLEncoder.encode(version, "UTF-8")
                    + "&apiType=android";
        } catch (UnsupportedEncodingException e) {
            Log.e("slick", e.getMessage());
        }
        s.body = "";
        s.requestType = "version";

        execute(s);
    }

    /**
     * Reads MinVersion and passes it to VersionChecker without checking Success. A null reply, or
     * one without MinVersion, is dropped without logging.
     */
    public void handleVersion(JSONObject response) {
        if (response != null) {
            try {
                String minVersion = response.getString("MinVersion");
                VersionChecker.getInstance().onVersionResponse(minVersion);
            } catch (JSONException e) {
                // a response without a minimum version is ignored
            }
        }
    }

    /**
     * Pages through reviews: numToLoad is sent as max and numToSkip as offset, so 10 and 20 give
     * max=10&offset=20.
     */
    public void getMoreReviews(Context ctx, int locationId, int numToLoad, int numToSkip) {
        ApiRequest s = new ApiRequest();
        s.context = ctx;
        s.endpoint = "/Location/" + Integer.toString(locationId) + "/Reviews";
        s.method = "GET";
        s.query = "max=" + Integer.toString(numToLoad) + "&offset=" + Integer.toString(numToSkip);
        s.body = "";
        s.requestType = "getmorereviews";

        execute(s);
    }

    /**
     * POSTs the search options as JSON for one location. The results go to LocationActivity
     * through handleMultiAppointmentOptions, which requires that activity.
     */
    public void getMultiAppointmentOptions(Context ctx, int locationId, SearchOptions searchRequest) {
        ApiRequest s = new ApiRequest();
        s.context = ctx;
        s.endpoint = "/GetMultiAppointmentOptions/" + Integer.toString(locationId);
        s.method = "POST";
        s.query = "";
        s.body = searchRequest.toJson();
        s.requestType = "getmultiappointmentoptions";

        execute(s);
    }
}
