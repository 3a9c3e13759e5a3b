/*
 * Confirms the user's email address or mobile number, chosen by the type extra. For mobile,
 * onCreate asks ApiClient to send an SMS code at once; digits are typed into one field, codeInput,
 * whose text is mirrored into four single-character pin boxes, and the fourth digit triggers
 * verifyCode. For email, the send button requests an email and onCodeSent finishes with RESULT_OK.
 * The public handlers onCodeSent, onSendCodeFailed and onVerifyFailed reset the progress states,
 * and finishVerification clears the waiting flag and routes onward by the requestCode extra.
 */
package com.brarinex.slick;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.brarinex.slick.business_areas.BusinessAreaChoiceActivity;
import com.brarinex.slick.location.LocationActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verifies mobile number by means of sending an SMS code, or verifies email address
 * by sending an email.
 */
public class VerifyActivity extends BaseDetailActivity implements
        View.OnFocusChangeListener,
        View.OnKeyListener,
        TextWatcher {

    /**
     * The four pin boxes and codeInput are assigned only in mobile mode and stay null for email.
     */
    private EditText pin1;
    private EditText pin2;
    private EditText pin3;
    private EditText pin4;
    private EditText codeInput;

    private UserAccount user;
    /**
     * Most checks test for "email" and treat anything else as mobile; onBackPressed alone tests
     * for "mobile".
     */
    private String verificationType;

    /**
     * Only codeInput gets the text watcher; the pin boxes get focus and key listeners so that
     * focusing one redirects input to codeInput.
     */
    private void registerListeners() {

        codeInput.addTextChangedListener(this);

        pin1.setOnFocusChangeListener(this);
        pin2.setOnFocusChangeListener(this);
        pin3.setOnFocusChangeListener(this);
        pin4.setOnFocusChangeListener(this);

        pin1.setOnKeyListener(this);
        pin2.setOnKeyListener(this);
        pin3.setOnKeyListener(this);
        pin4.setOnKeyListener(this);
        codeInput.setOnKeyListener(this);
    }

    public static void focusEditText(EditText editText) {
        if(editText==null){
            return;
        }
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
    }

    public void hideKeyboard(EditText editText) {
        if(editText==null){
            return;
        }
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public void showKeyboard(EditText editText) {
        if(editText==null){
            return;
        }
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    /**
     * Swaps the send button for a progress bar while a request is out, so the button is gone until
     * the state is reset.
     */
    public void showSendingState(boolean sending) {
        ((TextView)findViewById(R.id.btnSendCode)).setVisibility(sending ? View.GONE : View.VISIBLE);
        ((ProgressBar)findViewById(R.id.prgUpdate)).setVisibility(sending ? View.VISIBLE : View.GONE);
    }

    public void showVerifyingState(boolean verifying) {
        ((TextView)findViewById(R.id.txtEnterCode)).setVisibility(verifying ? View.GONE : View.VISIBLE);
        ((ProgressBar)findViewById(R.id.prgUpdateVerify)).setVisibility(verifying ? View.VISIBLE : View.GONE);
    }

    public void sendVerificationCode() {

        showSendingState(true);
        ApiClient client = new ApiClient();
        // Any type other than "email" is sent as "sms".
        client.sendVerificationCode(this, user.id, verificationType.equals("email") ? "email" : "sms");
    }

    @Override
    public void onBackPressed() {

        // A mobile check left open while the user still waits for confirmation goes to
        // ProfileActivity in a fresh task instead of back to the caller; every other case returns
        // RESULT_CANCELED.
        if (verificationType.equals("mobile") && SessionPrefs.isUserWaitingConfirm(this)) {
            Intent intent = new Intent(this, ProfileActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        else {
            setResult(RESULT_CANCELED);
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTheme(R.style.AppDetailsTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.verify);

        // enable ActionBar app icon to behave as action to go back to previous activity
        ActionBar actionBar = getSupportActionBar();

        user = SessionPrefs.getLoggedInUser(this);

        // Without a logged-in user with a positive id no code can be requested, so the app
        // restarts at the business-area chooser in a cleared task.
        if (user == null || user.id < 1) {

            Intent intent = new Intent(this, BusinessAreaChoiceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            finish();
            return;
        }

        verificationType = getIntent().getStringExtra("type");

        // A missing or empty type cancels at once, before any view is wired.
        if (verificationType == null || verificationType.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        if (verificationType.equals("email")) {
            ActionBarHelper.setupActionBarUp(actionBar, getString(R.string.verify_email_header), true);
        }
        else {
            ActionBarHelper.setupActionBarUp(actionBar, getString(R.string.verify_mobile_header), true);
            // Mobile sends the SMS code as soon as the screen opens; email waits for the send
            // button.
            sendVerificationCode();
        }

        TextView verifyHeader = findViewById(R.id.txtVerify1);
        TextView verifyInstruction = findViewById(R.id.txtVerify2);

        verifyHeader.setText(getString(R.string.verify,
                getString(verificationType.equals("email") ? R.string.verify_type_email : R.string.verify_type_mobile)));
        verifyInstruction.setText(getString(R.string.verify_explanation,
                getString(verificationType.equals("email") ? R.string.verify_email : R.string.verify_mobile)));

        Button button = findViewById(R.id.btnSendCode);
        button.setOnClickListener(v -> sendVerificationCode());

        TextView txtEnterCode = findViewById(R.id.txtEnterCode);

        // Email mode hides the code-entry row and prompt, leaving only the send button in use.
        if (verificationType.equals("email")) {

            TextView txtMobileFull = findViewById(R.id.txtVerifyMobileFullAddress);
            txtMobileFull.setVisibility(View.GONE);

            // hide mobile number verification interface components
            LinearLayout lytVerifyCode = findViewById(R.id.lytVerifyCode);
            lytVerifyCode.setVisibility(View.GONE);
            txtEnterCode.setVisibility(View.GONE);
        }
        else {
            pin1 = findViewById(R.id.txtPin1);
            pin2 = findViewById(R.id.txtPin2);
            pin3 = findViewById(R.id.txtPin3);
            pin4 = findViewById(R.id.txtPin4);
            codeInput = findViewById(R.id.txtCode);

            registerListeners();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Up goes through onBackPressed so it follows the same routing; other items return false
        // without calling super.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        switch(v.getId()){

            case R.id.txtPin1:
            case R.id.txtPin2:
            case R.id.txtPin3:
            case R.id.txtPin4:

                // Focusing any pin box moves focus and the keyboard to codeInput, so every digit
                // lands in that one field and reaches onTextChanged.
                if (hasFocus) {
                    focusEditText(codeInput);
                    showKeyboard(codeInput);
                }
                break;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        if(event.getAction() == KeyEvent.ACTION_DOWN){
            int id = v.getId();

            switch (id) {

                case R.id.txtCode:

                    // Delete is handled by hand on key down: the pin box at the current last
                    // position is cleared, then codeInput loses its last character. With text
                    // "123", pin3 is emptied and the text becomes "12", which re-enters
                    // onTextChanged and sets pin2 and clears pin3 and pin4 again.
                    if (keyCode == KeyEvent.KEYCODE_DEL) {

                        if(codeInput.getText().length()==4)
                            pin4.setText("");
                        else if(codeInput.getText().length()==3)
                            pin3.setText("");
                        else if(codeInput.getText().length()==2)
                            pin2.setText("");
                        else if(codeInput.getText().length()==1)
                            pin1.setText("");

                        if(codeInput.length() > 0)
                            codeInput.setText(codeInput.getText().subSequence(0, codeInput.length() - 1));

                        // Returning true consumes the key, so the EditText does not delete a
                        // second character itself.
                        return true;
                    }

                    break;
            }
        }

        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Mirrors codeInput into the pin boxes by length: each step writes the newest character into
     * its box and clears the boxes after it. From length 2 on, earlier boxes are not rewritten and
     * keep what they got when the text was shorter. Lengths above 4 change nothing.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(s.length() == 0){
            pin1.setText("");
            pin2.setText("");
            pin3.setText("");
            pin4.setText("");
        }
        else if(s.length() == 1){
            pin1.setText(String.valueOf(s.charAt(0)));
            pin2.setText("");
            pin3.setText("");
            pin4.setText("");
        }
        else if(s.length() == 2){
            pin2.setText(String.valueOf(s.charAt(1)));
            pin3.setText("");
            pin4.setText("");
        }
        else if(s.length() == 3){
            pin3.setText(String.valueOf(s.charAt(2)));
            pin4.setText("");
        }
        else if(s.length() == 4){
            // Typing "1234" fills pin4 with "4", hides the keyboard and sends "1234" for SMS
            // verification with the user's id.
            pin4.setText(String.valueOf(s.charAt(3)));

            hideKeyboard(pin4);

            // full code entered, so send it for verification
            String code = codeInput.getText().toString();
            showVerifyingState(true);
            ApiClient client = new ApiClient();
            client.verifyCode(this, user.id, "sms", code);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public void onCodeSent(JSONObject object) {

        Toast.makeText(this,
                getString(R.string.verification_code_sent,
                        getString(verificationType.equals("email") ? R.string.verify_type_email : R.string.verify_type_mobile)),
                Toast.LENGTH_LONG).show();

        // For email the send result ends this screen, so it returns RESULT_OK without waiting for
        // a code.
        if (verificationType.equals("email")) {
            setResult(RESULT_OK);
            finish();
            return;
        }

        TextView txtMobileFull = findViewById(R.id.txtVerifyMobileFullAddress);

        // A response lacking MobileFull is logged and the number line keeps its previous text; the
        // send button comes back either way.
        try {
            String mobileFull = object.getString("MobileFull");
            txtMobileFull.setText(getString(R.string.verifying, mobileFull));
        }
        catch (JSONException e) {
            Log.e("ERROR", "Returned object not as expected - error: " + e.getMessage() + " object: " + object.toString(), e);
        }

        showSendingState(false);
    }

    /**
     * The server's message is shown as is and the send button is restored so the user can retry.
     */
    public void onSendCodeFailed(String content) {

        Toast.makeText(this, content, Toast.LENGTH_LONG).show();
        showSendingState(false);
    }

    public void onVerifyFailed(String content) {

        Toast.makeText(this, content, Toast.LENGTH_LONG).show();
        showVerifyingState(false);
        // Clearing the text runs onTextChanged with length 0, which empties all four pin boxes for
        // a fresh attempt.
        codeInput.setText("");
    }

    public void finishVerification() {

        // Clearing the waiting flag means onBackPressed and the next app launch no longer treat
        // the user as unconfirmed.
        if (SessionPrefs.isUserWaitingConfirm(this)) {
            SessionPrefs.saveUserWaitingConfirm(this, false);
        }

        setResult(RESULT_OK);

        // With nothing beneath this activity in its task, the business-area chooser is started so
        // a screen remains after this one finishes.
        if (isTaskRoot()) {
            Intent intent = new Intent(this, BusinessAreaChoiceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        // continue to the screen matching the request code passed by the caller
        Intent incomingIntent = getIntent();
        // Code 3 goes to LocationActivity with the appointment option, title, id and location
        // carried over; code 4 goes there only with a non-empty title, else to the business-area
        // chooser; any other code, including the default 0, starts nothing further.
        int reqCode = incomingIntent.getIntExtra("requestCode", 0);

        if (reqCode == 3) {
            Intent intent = new Intent(this, LocationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("requestCode", reqCode);
            intent.putExtra("apptOpt", (Parcelable) incomingIntent.getParcelableExtra("apptOpt"));
            intent.putExtra("Title", incomingIntent.getStringExtra("Title"));
            intent.putExtra("ID", incomingIntent.getIntExtra("ID", 0));
            intent.putExtra("location", (Parcelable) incomingIntent.getParcelableExtra("location"));
            startActivity(intent);
        }
        else if (reqCode == 4) {
            Intent intent;
            String productTitle = incomingIntent.getStringExtra("Title");

            // with a title go to the Location screen, otherwise back to the business areas
            if (productTitle != null && !productTitle.isEmpty()) {
                intent = new Intent(this, LocationActivity.class);
                intent.putExtra("Title", productTitle);
                intent.putExtra("location", (Parcelable) incomingIntent.getParcelableExtra("location"));
            }
            else {
                intent = new Intent(this, BusinessAreaChoiceActivity.class);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("requestCode", reqCode);
            intent.putExtra("ID", incomingIntent.getIntExtra("ID", 0));
            startActivity(intent);
        }

        // finish always runs, after any follow-on screen has been started.
        finish();
    }
}
