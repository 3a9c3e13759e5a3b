/*
 * Lets a user with an email login set a new password. changePassword checks the input in order:
 * both fields filled, the old password's hash equal to the saved one, then the new password equal
 * to the confirmation. Only then does it send the update. The reply reaches onPasswordUpdated,
 * which saves the session and closes with RESULT_OK. newPassword is kept in a field between these
 * two calls because the reply is handled later.
 */
package com.brarinex.slick;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Changes the password of an email login. The old password's hash is checked against the one
 * saved at login.
 */
public class ChangePasswordActivity extends BaseDetailActivity {

    private UserAccount user;
    /**
     * Set by changePassword and read by onPasswordUpdated, so the session stores the same password
     * that was sent.
     */
    private String newPassword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTheme(R.style.AppDetailsTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.change_password);

        ActionBarHelper.setupActionBarUp(getSupportActionBar(), getString(R.string.change_password), true);

        user = SessionPrefs.getLoggedInUser(this);

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePassword();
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
     * The save button and the progress bar are toggled together.
     */
    public void setLoading(boolean loading) {
        findViewById(R.id.btnSave).setVisibility(loading ? View.GONE : View.VISIBLE);
        ((ProgressBar)findViewById(R.id.prgUpdate)).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void showError(String errorMessage) {
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        // Brings the save button back after any failure, so the user can try again.
        setLoading(false);
    }

    public void changePassword() {
        String oldPassword = ((EditText)findViewById(R.id.txtOldPassword)).getText().toString();
        newPassword = ((EditText)findViewById(R.id.txtNewPassword)).getText().toString();
        String confirmPassword = ((EditText)findViewById(R.id.txtConfirmPassword)).getText().toString();

        if (oldPassword.isEmpty() || newPassword.isEmpty()) {
            showError(getString(R.string.missing_password));
            return;
        }
        // Hashed together with the user's ID and compared with the hash saved at login, so a wrong
        // old password is rejected without any server call.
        if (!SessionPrefs.passwordHash(user.id, oldPassword).equals(SessionPrefs.getLoginPassword(this))) {
            showError(getString(R.string.wrong_old_password));
            return;
        }
        if (!newPassword.equals(confirmPassword)) {
            showError(getString(R.string.passwords_do_not_match));
            return;
        }

        setLoading(true);
        // Among the fields passed to updateUser, only the new password is non-empty.
        new ApiClient().updateUser(this, user.id, "", newPassword, "", "", "", "");
    }

    /**
     * Saves the session with the new password, so the next check and login use it.
     */
    public void onPasswordUpdated(JSONObject userJson) {
        SessionPrefs.saveLoginFromJson(this, userJson, newPassword);

        Toast.makeText(this, R.string.password_updated, Toast.LENGTH_LONG).show();
        setResult(RESULT_OK);
        finish();
    }
}
