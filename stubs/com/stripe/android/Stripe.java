// Stand-in for the Stripe Android SDK's Stripe client (com.stripe:stripe-android): makes card tokens
// in this process, with no call to Stripe's servers.
package com.stripe.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.stripe.android.exception.AuthenticationException;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class Stripe {

    private static final String ID_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom random = new SecureRandom();

    /**
     * Refuses an empty key and a secret ("sk_") key, as the SDK does; only a publishable key may
     * sit in an app.
     */
    public Stripe(String publishableKey) throws AuthenticationException {
        if (publishableKey == null || publishableKey.trim().isEmpty()) {
            throw new AuthenticationException("Invalid Publishable Key: You must use a valid publishable key to create a token.");
        }
        if (publishableKey.startsWith("sk_")) {
            throw new AuthenticationException("Invalid Publishable Key: You are using a secret key to create a token, instead of the publishable one.");
        }
    }

    /**
     * Answers once, on the main thread: a token with a new id for a valid card, else an error.
     * The id is "tok_" and the base64url JSON of the card's brand, last 4 digits, expiry and name
     * (with a fresh random id), which the backend stand-in reads as the real one reads it from Stripe.
     */
    public void createToken(final Card card, final TokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (card.validateCard()) {
                    callback.onSuccess(new Token("tok_" + encode(card)));
                } else {
                    callback.onError(new Exception("Your card's details are invalid."));
                }
            }
        });
    }

    private static String encode(Card card) {
        try {
            String json = new JSONObject().put("id", randomId(24)).put("brand", card.getBrand())
                    .put("last4", card.getLast4()).put("exp_month", card.getExpMonth())
                    .put("exp_year", card.getExpYear()).put("name", card.getName()).toString();
            return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomId(int length) {
        StringBuilder id = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        }
        return id.toString();
    }
}
