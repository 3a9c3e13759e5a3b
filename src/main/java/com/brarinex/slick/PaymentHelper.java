/*
 * Turns raw card details into a Stripe token and hands the result back to the calling screen. The
 * card is validated locally first. An asynchronous token request is then started, and its
 * callbacks pass the token id or the error message to the activity when that activity is a
 * PaymentMethodActivity.
 */
package com.brarinex.slick;

import androidx.appcompat.app.AppCompatActivity;

import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.exception.AuthenticationException;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

public class PaymentHelper {

    /**
     * Static, so one value is shared by every caller and screen.
     */
    public static String lastError = "";

    /**
     * TRUE only means validateCard() accepted the card and a token request was started; the outcome arrives
     * later through the callback. On FALSE the reason is in lastError, which a successful call
     * does not clear.
     */
    public static Boolean submitPayment(final AppCompatActivity activity, String cardOwner, String cardNum, int cardExpiryMonth, int cardExpiryYear, String cardCvc) {

        Card newCard = new Card(cardNum, Integer.valueOf(cardExpiryMonth), Integer.valueOf(cardExpiryYear), cardCvc);
        newCard.setName(cardOwner);

        // validateCard checks the number, expiry and CVC locally, with no network call.
        Boolean cardValidated = newCard.validateCard();

        if (cardValidated) {
            Stripe stripe;

            try {
                // Constructing the client can throw AuthenticationException, which is reported as
                // a failure before any request is made.
                stripe = new Stripe(activity.getString(R.string.stripe_publishable_key));
            }
            catch (AuthenticationException ex) {
                lastError = activity.getString(R.string.error_stripe_auth);
                return Boolean.FALSE;
            }

            stripe.createToken(newCard, new TokenCallback() {
                @Override
                public void onSuccess(Token token) {
                    // Callbacks for any other activity type are dropped, since only
                    // PaymentMethodActivity is handled.
                    if (activity instanceof PaymentMethodActivity) {
                        ((PaymentMethodActivity) activity).processStripePayment(token.getId());
                    }
                }

                @Override
                public void onError(Exception ex) {
                    if (activity instanceof PaymentMethodActivity) {
                        ((PaymentMethodActivity) activity).showError(ex.getMessage());
                    }
                }
            });

            return Boolean.TRUE;
        }
        else {
            lastError = activity.getString(R.string.error_card_validate);
            return Boolean.FALSE;
        }


    }

}
