// Stand-in for the Stripe Android SDK's AuthenticationException (com.stripe:stripe-android).
package com.stripe.android.exception;

public class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
    }
}
