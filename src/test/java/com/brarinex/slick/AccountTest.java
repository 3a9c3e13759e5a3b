/*
 * Drives the sign-in, sign-out, password-reset, About and device-registration flows through real
 * activities under Robolectric. Each test checks toasts, dialogs, the session kept in
 * SessionPrefs, the test server's records and the home screen's menu rows. Small static helpers
 * read and click lstMenu rows by rebuilding each row view from the adapter, type into fields and
 * press dialog buttons, and other test classes reuse clickMenu. Results between screens are handed
 * back by hand with receiveResult, so a test must start the screen, let it finish and then deliver
 * its result, in that order.
 */
package com.brarinex.slick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brarinex.slick.business_areas.BusinessAreaChoiceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class AccountTest extends SlickTestCase {

    /**
     * Builds every adapter row afresh with a null convertView instead of reading laid-out
     * children, so rows not drawn yet still count. Rows with no txtMenuItem view or with empty
     * text are left out, so the list holds only labels a user can tap.
     */
    static List<String> menu(Activity screen) {
        ListView list = screen.findViewById(R.id.lstMenu);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.txtMenuItem);
            if (row != null && row.length() > 0) rows.add(row.getText().toString());
        }
        return rows;
    }

    /**
     * Clicks every row whose label matches exactly, passing the position as both position and id.
     * A label that matches no row clicks nothing and raises no error, so a misspelt label only
     * shows up through a later assertion.
     */
    static void clickMenu(Activity screen, String row) {
        ListView list = screen.findViewById(R.id.lstMenu);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            TextView text = view.findViewById(R.id.txtMenuItem);
            if (text != null && text.getText().toString().equals(row)) list.performItemClick(view, i, i);
        }
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks and waits for a toast that was not there before. */
    static String clickForToast(Activity activity, int id) {
        // Without this reset, getTextOfLatestToast would already return an earlier toast, the wait
        // below would end at once and stale text would be returned.
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Presses a button of the dialog on screen. */
    static void press(int button) {
        // getLatestAlertDialog gives the most recently shown dialog, so calling this with no
        // dialog ever shown fails with a NullPointerException.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        waitUntil(() -> true);
    }

    @Test
    public void emailLoginSavesTheSessionAndTheMenuShowsTheUser() {
        // The Sign in row starts LoginActivity for a result. The intent is only peeked, so follow
        // can still build the login screen from it, and the same intent is used at the end to
        // return the result to home.
        BusinessAreaChoiceActivity home = Robolectric.buildActivity(BusinessAreaChoiceActivity.class).setup().get();
        clickMenu(home, "Sign in");
        Intent toLogin = shadowOf(home).peekNextStartedActivity();
        LoginActivity login = follow(home);

        type(login, R.id.txtEmail, "jane@example.com");
        // A missing password is refused on the device with a toast. A wrong one (slick12 rather
        // than slick123) goes to the server, and its message is shown after the "An error
        // occurred: " prefix, with no session stored.
        assertEquals("Please enter your password", clickForToast(login, R.id.btnLogin));
        type(login, R.id.txtPassword, "slick12");
        assertEquals("An error occurred: The email address or password is incorrect", clickForToast(login, R.id.btnLogin));
        assertFalse(SessionPrefs.isLoggedIn(login));

        type(login, R.id.txtPassword, "slick123");
        // The correct password finishes the login screen and starts the profile screen. The
        // profile's dialog is accepted and the screen closed before home is told of the result.
        login.findViewById(R.id.btnLogin).performClick();
        waitUntil(login::isFinishing);
        ProfileActivity profile = follow(login);
        press(AlertDialog.BUTTON_POSITIVE);
        profile.finish();
        // Robolectric does not pass the login result to home by itself, so it is delivered here
        // with RESULT_OK. Only after that is the menu expected to switch to the signed-in rows,
        // headed by the user's name.
        shadowOf(home).receiveResult(toLogin, Activity.RESULT_OK, null);

        assertEquals(1, SessionPrefs.getLoggedInUser(home).id);
        assertEquals(List.of("Jane Citizen", "My favourites", "My bookings", "My payment methods", "Transactions", "Change password", "About",
                "Sign out"), menu(home));
    }

    @Test
    public void googleLoginRegistersWithTheProviderAndSavesTheSession() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnGoogle).performClick();
        // getNextStartedActivity consumes the sign-in intent, and the same object is reused to
        // deliver both the cancelled and the successful result below.
        Intent signIn = shadowOf(login).getNextStartedActivity();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.getAction());

        // A cancelled sign-in toasts a failure and leaves the email login button visible, so the
        // user can still sign in another way.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_CANCELED, new Intent());
        assertEquals("Google sign in failed", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnLogin).getVisibility());

        login.findViewById(R.id.btnGoogle).performClick();
        // The successful result carries the account fields as extras. The screen must register
        // them with the server and then finish. An id above 2 shows that a new account was created
        // rather than a match with user 1 or 2 from the other tests.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("account_id", "g-20481")
                .putExtra("id_token", "eyJ.g-token").putExtra("email", "amy.lee@gmail.example")
                .putExtra("given_name", "Amy").putExtra("family_name", "Lee"));
        waitUntil(login::isFinishing);

        UserAccount user = SessionPrefs.getLoggedInUser(login);
        assertEquals("google", user.loginProvider);
        assertEquals("amy.lee@gmail.example Amy Lee", user.email + " " + user.firstName + " " + user.lastName);
        assertTrue(user.id > 2);
        assertEquals(ProfileActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void facebookLoginRegistersWithTheProviderAndSavesTheSession() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnFacebook).performClick();
        Intent fb = shadowOf(login).getNextStartedActivity();
        assertEquals("com.facebook.login.LOGIN", fb.getAction());

        // Unlike the Google case, this cancel result carries a null intent, and the screen must
        // handle it without a crash.
        shadowOf(login).receiveResult(fb, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnLogin).getVisibility());

        login.findViewById(R.id.btnFacebook).performClick();
        shadowOf(login).receiveResult(fb, Activity.RESULT_OK, new Intent().putExtra("access_token", "EAAB-fb-token")
                .putExtra("user_id", "10203040").putExtra("email", "sam.o@fb.example")
                .putExtra("first_name", "Sam").putExtra("last_name", "O'Brien"));
        waitUntil(login::isFinishing);

        UserAccount user = SessionPrefs.getLoggedInUser(login);
        assertEquals("facebook", user.loginProvider);
        // The apostrophe in the last name has to survive the trip to the server and back
        // unchanged.
        assertEquals("sam.o@fb.example Sam O'Brien", user.email + " " + user.firstName + " " + user.lastName);
    }

    @Test
    public void forgotPasswordIssuesANewPasswordThatLogsIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnForgotPassword).performClick();
        ForgotPasswordActivity forgot = follow(login);

        type(forgot, R.id.txtEmail, "nobody@example.com");
        // An unknown address gets the server's error. A known one finishes the reset screen, opens
        // the home screen and shows a confirmation toast.
        assertEquals("An error occurred: No account uses this email address", clickForToast(forgot, R.id.btnSend));
        type(forgot, R.id.txtEmail, "tom@example.com");
        forgot.findViewById(R.id.btnSend).performClick();
        waitUntil(forgot::isFinishing);
        BusinessAreaChoiceActivity home = follow(forgot);
        assertEquals("A new password has been emailed to you", ShadowToast.getTextOfLatestToast());

        // Each outbox entry is read as recipient then body. The regex keeps the first run of
        // non-space characters after the fixed phrase, so the body "Your new Slick password is
        // ab12 Thanks" gives ab12. A body that does not match is returned whole by replaceAll, and
        // the login below then fails.
        String[] mail = server.outbox().get(0);
        assertEquals("tom@example.com", mail[0]);
        String password = mail[1].replaceAll("Your new Slick password is (\\S+) .*", "$1");
        logIn("tom@example.com", password);
        assertEquals(2, SessionPrefs.getLoggedInUser(forgot).id);
    }

    @Test
    public void logOutAsksFirstThenClearsTheSessionAndTheMenu() {
        // Sign out asks first. The negative button keeps the session, and the positive one clears
        // it, leaving only the two signed-out rows.
        logIn("jane@example.com", "slick123");
        BusinessAreaChoiceActivity home = Robolectric.buildActivity(BusinessAreaChoiceActivity.class).setup().get();
        clickMenu(home, "Sign out");
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(SessionPrefs.isLoggedIn(home));
        clickMenu(home, "Sign out");
        press(AlertDialog.BUTTON_POSITIVE);

        assertFalse(SessionPrefs.isLoggedIn(home));
        assertEquals(List.of("Sign in", "About"), menu(home));
    }

    @Test
    public void aUserWaitingForConfirmationIsLoggedOutAtLaunchButNotTheNextUserAfterSignOut() {
        // Logging in as user 2 with password1 leaves a session that a freshly launched home screen
        // drops. After an explicit logout and a login as user 1, a new home screen keeps the
        // session, so the launch check depends on which user is stored and not on any earlier
        // login.
        logIn("tom@example.com", "password1");
        BusinessAreaChoiceActivity home = Robolectric.buildActivity(BusinessAreaChoiceActivity.class).setup().get();
        assertFalse(SessionPrefs.isLoggedIn(home));

        logIn("tom@example.com", "password1");
        SessionPrefs.logout(home);
        logIn("jane@example.com", "slick123");
        home = Robolectric.buildActivity(BusinessAreaChoiceActivity.class).setup().get();
        assertTrue(SessionPrefs.isLoggedIn(home));
    }

    @Test
    public void aboutOpensFromTheMenu() {
        BusinessAreaChoiceActivity home = Robolectric.buildActivity(BusinessAreaChoiceActivity.class).setup().get();
        clickMenu(home, "About");
        AboutActivity about = follow(home);
        assertEquals("Slick", text(about, R.id.txtAppName));
        assertEquals("Version 1.0", text(about, R.id.txtVersion));
    }

    @Test
    public void theDeviceTokenIsSentForTheLoggedInUser() {
        Application app = RuntimeEnvironment.getApplication();
        // The device token is set asynchronously at start, so the test waits for it. No device
        // record exists while signed out, and the login sends exactly one record of user id, token
        // and platform.
        waitUntil(() -> SessionPrefs.getDeviceToken(app) != null);
        String token = SessionPrefs.getDeviceToken(app);
        assertTrue(server.devices().isEmpty());
        logIn("jane@example.com", "slick123");
        waitUntil(() -> server.devices().size() == 1);
        assertEquals(List.of("1", token, "android"), List.of(server.devices().get(0)));
    }
}
