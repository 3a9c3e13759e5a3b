/*
 * Drives sign-up as a chain of calls. signup validates the form and registers an email login.
 * onLoginResponse saves that session and sends the mobile number, and onVerificationRequired moves
 * on to SMS verification. onSignupSuccess covers a failed mobile update by opening the profile
 * screen. The password and mobile fields carry form values across these asynchronous steps, so
 * signup must run first, and every validation or request error goes through showError, which
 * restores the button.
 */
package com.brarinex.slick;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Registers an email user, adds the mobile number, then hands on to SMS verification.
 */
public class SignupActivity extends BaseDetailActivity {

    /**
     * Kept from the form, because registration saves the login with it and the mobile update
     * follows the registration reply.
     */
    private String password = "";
    /**
     * Sent in the update that follows registration, not in the registration request itself.
     */
    private String mobile = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTheme(R.style.AppDetailsTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.signup);

        ActionBarHelper.setupActionBarUp(getSupportActionBar(), getString(R.string.signup_title), true);

        Button btnSignUp = findViewById(R.id.btnSignUp);
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signup();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The sign-up button and the progress bar are toggled together.
     */
    public void setLoading(boolean loading) {
        Button btnSignUp = findViewById(R.id.btnSignUp);
        btnSignUp.setVisibility(loading ? View.GONE : View.VISIBLE);
        ProgressBar prgUpdate = findViewById(R.id.prgUpdate);
        prgUpdate.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void signup() {
        String firstName = ((EditText)findViewById(R.id.txtFirstName)).getText().toString();
        String lastName = ((EditText)findViewById(R.id.txtLastName)).getText().toString();
        String email = ((EditText)findViewById(R.id.txtEmail)).getText().toString();
        // Stored in fields before validation, so a failed check still leaves them holding the
        // latest form values.
        password = ((EditText)findViewById(R.id.txtPassword)).getText().toString();
        mobile = ((EditText)findViewById(R.id.txtMobile)).getText().toString();

        // Checks run in form order and stop at the first failure, so only one message shows; a
        // blank name is reported before a blank email.
        if (firstName.isEmpty() || lastName.isEmpty()) {
            showError(getString(R.string.missing_name));
            return;
        }
        if (email.isEmpty()) {
            showError(getString(R.string.missing_email));
            return;
        }
        if (password.isEmpty()) {
            showError(getString(R.string.missing_password));
            return;
        }
        if (mobile.isEmpty()) {
            showError(getString(R.string.missing_mobile));
            return;
        }
        if (!((CheckBox)findViewById(R.id.chkPrivacy)).isChecked()) {
            showError(getString(R.string.privacy_not_agreed));
            return;
        }

        // The button is hidden before the request, which keeps a second tap from registering
        // twice.
        setLoading(true);
        new ApiClient().registerUser(this, getString(R.string.login_provider_email), "", email, password, firstName, lastName);
    }

    public void showError(String errorMessage) {
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        setLoading(false);
    }

    /**
     * Registration succeeded: the session is saved and stays waiting for confirmation until the
     * mobile number is verified. Then the mobile number is added.
     */
    public void onLoginResponse(JSONObject user) {
        SessionPrefs.saveLoginFromJson(this, user, password);
        // Marked as waiting before the mobile update, so the flag is already set if that update
        // fails.
        SessionPrefs.saveUserWaitingConfirm(this, true);

        UserAccount account = SessionPrefs.getLoggedInUser(this);
        // This takes the account that was just saved, which is why it comes after
        // saveLoginFromJson.
        SessionPrefs.savePrivacyAgreed(this, true, account);

        // The country code comes from the saved session, and the mobile number is the one kept
        // from the form.
        new ApiClient().updateUser(this, account.id, "", "", "", "", mobile, SessionPrefs.getUserCountryCode(this));
    }

    /**
     * The mobile number was added. The agreement is saved again, because it is kept under the
     * user's email and mobile. Verification starts a fresh task, as after a login.
     */
    public void onVerificationRequired(JSONObject user) {
        // The updated user from the reply is saved over the session before the agreement is saved
        // again against it.
        SessionPrefs.saveLoginFromJson(this, user, "");
        SessionPrefs.savePrivacyAgreed(this, true, SessionPrefs.getLoggedInUser(this));

        Intent intent = new Intent(this, VerifyActivity.class);
        // Clearing the task means going back from verification cannot return to this form or to
        // earlier screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", "mobile");
        startActivity(intent);

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Carries the error of the mobile update. The user is registered and logged in, so the mobile
     * number is completed on the profile screen.
     */
    public void onSignupSuccess(String errorMessage) {
        // Shows the message and resets the button before leaving; the toast is still seen after
        // finish.
        showError(errorMessage);

        Intent intent = new Intent(this, ProfileActivity.class);
        startActivity(intent);

        setResult(RESULT_OK);
        finish();
    }
}
