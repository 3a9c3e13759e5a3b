/*
 * Edits the logged-in user's profile and keeps the saved session in step with the server. onCreate
 * fills the form from the stored user and asks the server for the user's verification status.
 * Returning from VerifyActivity with RESULT_OK repeats that request. saveProfile validates the
 * form and sends the update. onProfileUpdateResult saves the reply as the new session and carries
 * the privacy agreement over. It then either sends an unconfirmed user on to verify the mobile
 * number or refreshes the verification display.
 */
package com.brarinex.slick;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Shows and edits the logged-in user: names, email, mobile and the SMS/email preferences, with
 * links to verify the email address or mobile number.
 */
public class ProfileActivity extends BaseDetailActivity {

    /**
     * Replaced after each successful update by the newly saved session user, so later calls use
     * the new email and mobile.
     */
    private UserAccount user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTheme(R.style.AppDetailsTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile);

        ActionBarHelper.setupActionBarUp(getSupportActionBar(), getString(R.string.profile), true);

        user = SessionPrefs.getLoggedInUser(this);

        ((EditText)findViewById(R.id.txtFirstName)).setText(user.firstName);
        ((EditText)findViewById(R.id.txtLastName)).setText(user.lastName);
        ((EditText)findViewById(R.id.txtEmail)).setText(user.email);
        ((EditText)findViewById(R.id.txtMobile)).setText(user.mobile);
        ((CheckBox)findViewById(R.id.chkMobileEnabled)).setChecked(user.mobileEnabled);
        ((CheckBox)findViewById(R.id.chkEmailEnabled)).setChecked(user.emailEnabled);

        findViewById(R.id.btnVerifyEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openVerify("email");
            }
        });

        findViewById(R.id.btnVerifyMobile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openVerify("mobile");
            }
        });

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveProfile();
            }
        });

        // The verification status is only known to the server
        new ApiClient().getUser(this, user.id);

        // The prompt needs both the showPrivacyPrompt extra and no saved agreement for this user;
        // without the extra it never shows here.
        if (getIntent().getBooleanExtra("showPrivacyPrompt", false) && !SessionPrefs.isPrivacyAgreed(this, user)) {
            showPrivacyPrompt();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any OK result, which here can come only from the verify screen, triggers a fresh status
        // request; a cancelled verification changes nothing.
        if (resultCode == RESULT_OK) {
            new ApiClient().getUser(this, user.id);
        }
    }

    /**
     * Accepting saves the agreement for this user. Declining signs the user out, as the app is
     * not used without it.
     */
    public void showPrivacyPrompt() {
        // Not cancelable, so the dialog cannot be dismissed without choosing one of the two
        // buttons.
        new AlertDialog.Builder(this)
                .setTitle(R.string.privacy_title)
                .setMessage(R.string.privacy_message)
                .setCancelable(false)
                .setPositiveButton(R.string.privacy_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SessionPrefs.savePrivacyAgreed(ProfileActivity.this, true, user);
                        // Kept in step with the saved flag, so this activity's user object matches
                        // the stored agreement.
                        user.privacyAgreed = true;
                    }
                })
                .setNegativeButton(R.string.privacy_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Signs the user out and closes the profile screen.
                        SessionPrefs.logout(ProfileActivity.this);
                        finish();
                    }
                })
                .show();
    }

    public void openVerify(String type) {
        Intent intent = new Intent(this, VerifyActivity.class);
        intent.putExtra("type", type);
        // Request code 1 is not checked in onActivityResult; only the result code matters.
        startActivityForResult(intent, 1);
    }

    /**
     * The save button and the progress bar are toggled together.
     */
    public void setLoading(boolean loading) {
        findViewById(R.id.btnSave).setVisibility(loading ? View.GONE : View.VISIBLE);
        ((ProgressBar)findViewById(R.id.prgUpdate)).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void saveProfile() {
        String firstName = ((EditText)findViewById(R.id.txtFirstName)).getText().toString();
        String lastName = ((EditText)findViewById(R.id.txtLastName)).getText().toString();
        String email = ((EditText)findViewById(R.id.txtEmail)).getText().toString();
        String mobile = ((EditText)findViewById(R.id.txtMobile)).getText().toString();
        boolean mobileEnabled = ((CheckBox)findViewById(R.id.chkMobileEnabled)).isChecked();
        boolean emailEnabled = ((CheckBox)findViewById(R.id.chkEmailEnabled)).isChecked();

        // Email is checked before mobile, so when both are empty only the missing-email message
        // shows.
        if (email.isEmpty()) {
            showToast(getString(R.string.missing_email));
            return;
        }
        if (mobile.isEmpty()) {
            showToast(getString(R.string.missing_mobile));
            return;
        }

        // An empty country code on the user falls back to the one stored in the session
        // preferences.
        String countryCode = user.countryCode.isEmpty() ? SessionPrefs.getUserCountryCode(this) : user.countryCode;

        setLoading(true);
        // An empty password is passed alongside the profile fields and both preference flags.
        new ApiClient().updateUserWithPreferences(this, user.id, email, "", firstName, lastName, mobile, countryCode, mobileEnabled, emailEnabled);
    }

    /**
     * Shows for each of email and mobile whether it is verified, with its verify link if not.
     */
    public void onVerificationStatusLoaded(JSONObject userJson) {
        Customer customer = new Customer(userJson);

        ((TextView)findViewById(R.id.txtEmailStatus)).setText(customer.emailVerified ? R.string.verified : R.string.not_verified);
        findViewById(R.id.btnVerifyEmail).setVisibility(customer.emailVerified ? View.GONE : View.VISIBLE);

        ((TextView)findViewById(R.id.txtMobileStatus)).setText(customer.mobileVerified ? R.string.verified : R.string.not_verified);
        findViewById(R.id.btnVerifyMobile).setVisibility(customer.mobileVerified ? View.GONE : View.VISIBLE);
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Saves the updated user. The agreement is kept under the user's email and mobile, so it is
     * saved again for the new ones. A user still waiting for confirmation goes on to verify the
     * mobile number.
     */
    public void onProfileUpdateResult(JSONObject userJson) {
        setLoading(false);

        // The agreement is read under the old email and mobile before the session is overwritten.
        // Reading it afterwards would look it up under the new ones and could find nothing.
        boolean privacyAgreed = SessionPrefs.isPrivacyAgreed(this, user);
        SessionPrefs.saveLoginFromJson(this, userJson, "");
        user = SessionPrefs.getLoggedInUser(this);
        SessionPrefs.savePrivacyAgreed(this, privacyAgreed, user);
        user.privacyAgreed = privacyAgreed;

        Customer customer = new Customer(userJson);

        // Only a user still awaiting confirmation whose mobile is unverified is redirected; anyone
        // else stays on this screen.
        if (!customer.mobileVerified && SessionPrefs.isUserWaitingConfirm(this)) {
            Intent intent = new Intent(this, VerifyActivity.class);
            // Clearing the task leaves VerifyActivity as the only screen, so back cannot return to
            // the profile.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("type", "mobile");
            startActivity(intent);
            finish();
            return;
        }

        showToast(getString(R.string.profile_updated));
        onVerificationStatusLoaded(userJson);
        // Lets the opener see that the stored user has changed.
        setResult(RESULT_OK);
    }

    public void showUpdateError(String errorMessage) {
        showToast(errorMessage);
        // Brings the save button back after a failed update.
        setLoading(false);
    }
}
