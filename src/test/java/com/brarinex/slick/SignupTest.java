/*
 * Tests the account flows against SlickServer. These are signing up from the login screen and
 * being sent on to verification, entering the SMS code (a wrong one, then the right one),
 * following the emailed link, editing the profile, and changing the password. Screens are chained
 * with follow, and server replies are awaited with waitUntil or waitForReplies. Each check reads
 * either the server's outbox of sent messages or the session that SessionPrefs keeps on the
 * device. The static helpers build and submit the signup form step by step, so a test can stop at
 * any stage.
 */
package com.brarinex.slick;

import static com.brarinex.slick.AccountTest.clickForToast;
import static com.brarinex.slick.AccountTest.clickMenu;
import static com.brarinex.slick.AccountTest.press;
import static com.brarinex.slick.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brarinex.slick.business_areas.BusinessAreaChoiceActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.URL;

public class SignupTest extends SlickTestCase {

    /** The sign-up form opened from the login screen, filled but for the mobile number. */
    static SignupActivity signupForm(String first, String last, String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnSignUp).performClick();
        SignupActivity signup = follow(login);
        type(signup, R.id.txtFirstName, first);
        type(signup, R.id.txtLastName, last);
        type(signup, R.id.txtEmail, email);
        type(signup, R.id.txtPassword, password);
        ((CheckBox) signup.findViewById(R.id.chkPrivacy)).setChecked(true);
        return signup;
    }

    /**
     * Fills in the mobile number, submits, and waits until the form is finishing, then opens
     * whatever screen it started last, which callers use as the verification screen.
     */
    static VerifyActivity send(SignupActivity signup, String mobile) {
        type(signup, R.id.txtMobile, mobile);
        signup.findViewById(R.id.btnSignUp).performClick();
        waitUntil(signup::isFinishing);
        return follow(signup);
    }

    /** Types the code one digit at a time and waits for the answer: a toast or the screen closing. */
    static void typeCode(VerifyActivity verify, String code) {
        // Clears the toast history first, so a toast left over from an earlier step cannot end the
        // wait straight away.
        ShadowToast.reset();
        EditText input = verify.findViewById(R.id.txtCode);
        // Appends each digit on its own, so anything watching the field sees the code grow one
        // character at a time, the way typing does.
        for (char c : code.toCharArray()) input.append(String.valueOf(c));
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null || verify.isFinishing());
    }

    /**
     * Each outbox entry is read as recipient then body; stripping the fixed message prefix leaves
     * just the code from the index-th message.
     */
    String smsCode(int index) {
        return server.outbox().get(index)[1].replace("Your Slick verification code is ", "");
    }

    @Test
    public void signUpRegistersAddsTheMobileAndGoesOnToVerification() {
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country decides how the local number is turned into an international one: with
        // "au", 0498 765 432 is sent to +61 498765432, with the leading zero and the spaces
        // dropped.
        shadowOf(phone).setSimCountryIso("au");
        SignupActivity signup = signupForm("Priya", "Shah", "priya@example.com", "s3cret!");
        // Submitting without a mobile number must stop at a toast before anything reaches the
        // server.
        assertEquals("Please enter your mobile number", clickForToast(signup, R.id.btnSignUp));

        VerifyActivity verify = send(signup, "0498 765 432");
        waitUntil(() -> text(verify, R.id.txtVerifyMobileFullAddress).length() > 0);
        assertEquals("Verifying +61 498765432", text(verify, R.id.txtVerifyMobileFullAddress));
        assertEquals("+61 498765432", server.outbox().get(0)[0]);
        UserAccount user = SessionPrefs.getLoggedInUser(verify);
        // The saved user keeps the mobile number exactly as typed, with spaces and leading zero,
        // while the SMS went to the international form.
        assertEquals("Priya Shah priya@example.com 0498 765 432", user.firstName + " " + user.lastName + " " + user.email + " " + user.mobile);
        assertTrue(SessionPrefs.isUserWaitingConfirm(verify));
    }

    @Test
    public void theSmsCodeIsAcceptedAWrongOneShowsTheErrorAndTheEmailLinkVerifies() throws IOException {
        VerifyActivity verify = send(signupForm("Liam", "Ortiz", "liam@example.com", "pass1234"), "0411 222 333");
        waitForReplies();
        // Picks a code that cannot be the real one: 2222 if the code sent happens to be 1111, and
        // 1111 otherwise.
        typeCode(verify, smsCode(0).equals("1111") ? "2222" : "1111");
        assertEquals("An error occurred: The verification code is not correct", ShadowToast.getTextOfLatestToast());
        typeCode(verify, smsCode(0));
        assertTrue(verify.isFinishing());
        // Entering the correct code closes the screen and clears the waiting-for-confirmation flag
        // in the session.
        assertFalse(SessionPrefs.isUserWaitingConfirm(verify));

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // A new profile screen loads the account again, so its status fields show what the server
        // now holds.
        waitUntil(() -> text(profile, R.id.txtMobileStatus).equals("Verified"));
        assertEquals("Not verified", text(profile, R.id.txtEmailStatus));
        profile.findViewById(R.id.btnVerifyEmail).performClick();
        VerifyActivity verifyEmail = follow(profile);
        verifyEmail.findViewById(R.id.btnSendCode).performClick();
        waitUntil(verifyEmail::isFinishing);
        String[] mail = server.outbox().get(1);
        assertEquals("liam@example.com", mail[0]);
        // Takes the last http token from the email body and opens it, as a mail client would;
        // fetching the link alone must mark the email verified, which the reopened profile then
        // shows.
        new URL(mail[1].replaceAll(".* (http\\S+)$", "$1")).openStream().close();
        ProfileActivity reopened = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        waitUntil(() -> text(reopened, R.id.txtEmailStatus).equals("Verified"));
    }

    @Test
    public void profileShowsTheUserAgreesPrivacyAndSavesEdits() {
        // This login lands on the profile screen with a dialog open; accepting it with the
        // positive button is what lets isPrivacyAgreed be expected true later on.
        ProfileActivity prompt = follow(logIn("jane@example.com", "slick123"));
        press(AlertDialog.BUTTON_POSITIVE);
        prompt.finish();

        BusinessAreaChoiceActivity home = Robolectric.buildActivity(BusinessAreaChoiceActivity.class).setup().get();
        clickMenu(home, "Jane Citizen");
        // Peeked before follow takes it, so the profile's result can be handed back to the home
        // screen later.
        Intent toProfile = shadowOf(home).peekNextStartedActivity();
        ProfileActivity profile = follow(home);
        waitUntil(() -> text(profile, R.id.txtMobileStatus).length() > 0);
        assertEquals("Jane Citizen jane@example.com 0412345678 Verified Verified", text(profile, R.id.txtFirstName) + " "
                + text(profile, R.id.txtLastName) + " " + text(profile, R.id.txtEmail) + " " + text(profile, R.id.txtMobile)
                + " " + text(profile, R.id.txtEmailStatus) + " " + text(profile, R.id.txtMobileStatus));

        type(profile, R.id.txtEmail, "");
        // An empty email must be refused with a toast before the save is sent.
        assertEquals("Please enter your email address", clickForToast(profile, R.id.btnSave));
        type(profile, R.id.txtFirstName, "Janet");
        type(profile, R.id.txtEmail, "janet@example.com");
        type(profile, R.id.txtMobile, "0499 000 111");
        ((CheckBox) profile.findViewById(R.id.chkMobileEnabled)).setChecked(false);
        assertEquals("Profile updated", clickForToast(profile, R.id.btnSave));
        assertEquals("Not verified", text(profile, R.id.txtMobileStatus));
        UserAccount user = SessionPrefs.getLoggedInUser(profile);
        assertEquals("Janet janet@example.com 0499 000 111 false true true", user.firstName + " " + user.email + " "
                + user.mobile + " " + user.mobileEnabled + " " + user.emailEnabled + " " + SessionPrefs.isPrivacyAgreed(profile, user));
        // Handing the result back to the home screen is what makes its menu show the new first
        // name.
        shadowOf(home).receiveResult(toProfile, shadowOf(profile).getResultCode(), null);
        assertEquals("Janet Citizen", AccountTest.menu(home).get(0));

        profile.findViewById(R.id.btnVerifyMobile).performClick();
        VerifyActivity verify = follow(profile);
        // Waiting for exactly one message shows that the verify button sent a single code,
        // addressed to the edited number in international form.
        waitUntil(() -> server.outbox().size() == 1);
        assertEquals("+61 499000111", server.outbox().get(0)[0]);
    }

    @Test
    public void changePasswordChecksTheOldOneAndTheNewOneLogsIn() throws Exception {
        logIn("jane@example.com", "slick123");
        BusinessAreaChoiceActivity home = Robolectric.buildActivity(BusinessAreaChoiceActivity.class).setup().get();
        assertFalse(home.getSharedPreferences("slick_session", 0).getAll().containsValue("slick123")); // only a hash is kept
        clickMenu(home, "Change password");
        ChangePasswordActivity change = follow(home);
        type(change, R.id.txtOldPassword, "slick12");
        type(change, R.id.txtNewPassword, "brandNew7");
        type(change, R.id.txtConfirmPassword, "brandNew7");
        // A wrong current password gets its own message, distinct from the server error checked
        // next.
        assertEquals("The current password is not correct", clickForToast(change, R.id.btnSave));
        type(change, R.id.txtOldPassword, "slick123");
        JSONObject jane = (JSONObject) server.data().getJSONArray("Users").remove(0); // closed on the server meanwhile
        // With the user gone from the server's data, the same inputs fail on the server instead;
        // Save stays shown, so the user can try again, and putting the entry back lets the next
        // save go through.
        assertEquals("An error occurred: The user was not found", clickForToast(change, R.id.btnSave));
        assertTrue(change.findViewById(R.id.btnSave).isShown());
        server.data().getJSONArray("Users").put(jane);
        assertEquals("Password updated", clickForToast(change, R.id.btnSave));
        assertTrue(change.isFinishing());
        // The new password is not stored in plain text in the session either.
        assertFalse(change.getSharedPreferences("slick_session", 0).getAll().containsValue("brandNew7"));

        SessionPrefs.logout(change);
        logIn("jane@example.com", "brandNew7");
        // Logging in with the new password works and gives back the same user, id 1.
        assertEquals(1, SessionPrefs.getLoggedInUser(change).id);
    }
}
