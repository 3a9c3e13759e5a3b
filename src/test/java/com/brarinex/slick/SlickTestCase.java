/*
 * Base class for the app's Robolectric tests. Before each test it starts a new SlickServer on the
 * app's API address and resets process state as if the app had just started, and after each test
 * it stops the server. The static helpers drive the app the way a user and the system would:
 * follow starts whatever Intent an activity started, launch starts manifest launcher entries,
 * logIn fills in the login form, and setDeviceLocation provides location data. waitUntil and
 * waitForReplies link these together by pumping the main looper until background network replies
 * have been handled, so tests call one of them after any action that talks to the server.
 */
package com.brarinex.slick;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.brarinex.slick.server.SlickServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Runs each test against the backend stand-in, started on the app's slick_api_url.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SlickTestCase {

    /**
     * A new server for each test, created in startServer; tests read its outbox and change its
     * data directly.
     */
    protected SlickServer server;

    @Before
    public void startServer() throws Exception {
        // Started on the URL the app itself reads from its resources, so the app's requests reach
        // it unchanged.
        server = SlickServer.start(RuntimeEnvironment.getApplication().getString(R.string.slick_api_url));
        startProviders();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The system creates the manifest's content providers (lifecycle-process, Facebook) when the process starts; Robolectric
     * does not. A new process also has a new ProcessLifecycleOwner, which here outlives each test: it is set back to no
     * activity started.
     */
    static void startProviders() throws Exception {
        for (String field : new String[] {"mStartedCounter", "mResumedCounter", "mPauseSent", "mStopSent"}) {
            Field counter = ProcessLifecycleOwner.class.getDeclaredField(field);
            counter.setAccessible(true);
            // The counters are set back to 0 and the Sent flags to true, the state of a process
            // with no activity started yet.
            counter.set(ProcessLifecycleOwner.get(), field.endsWith("Sent") ? (Object) true : (Object) 0);
        }
        Context app = RuntimeEnvironment.getApplication();
        // Asking for a client for each declared authority gets Robolectric to create that
        // provider, running its onCreate; the client is closed at once because only the creation
        // matters.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
    }

    /** ApiClient sends its requests one at a time: waits until those sent so far are answered and handled. */
    public static void waitForReplies() {
        // The serial executor runs tasks in the order they were queued, so once this marker has
        // run, every request queued before it has been answered; the final idle then runs the
        // handlers those replies posted to the main thread.
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitUntil(done::get);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Replies arrive on ApiClient's background thread, then on the main looper: runs it until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        // Gives up after 15 seconds of wall-clock time with an AssertionError, so a reply that
        // never comes fails the test rather than hanging it.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The looper is idled before every check, so a condition already met by posted work
            // returns without sleeping; waitUntil(() -> true) is therefore just one idle.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the Intent that the activity started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) {
        // getNextStartedActivity removes the Intent it returns, so each call follows a different
        // start; the class to build is read from the Intent's component.
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            // The Intent is passed on so the new activity sees its extras, and setup takes it
            // through create, start and resume.
            return (T) Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The manifest's launcher entries, as a launcher lists them. */
    public static List<ResolveInfo> launcherEntries() {
        Context app = RuntimeEnvironment.getApplication();
        // Limited to this package, so only the app's own entries come back.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        return app.getPackageManager().queryIntentActivities(launcher, 0);
    }

    /** Starts a launcher entry as a launcher does when it is tapped. */
    public static Activity launch(ResolveInfo entry) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(entry.activityInfo.packageName, entry.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            return Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the launcher entry of the activity. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Class<T> activity) {
        for (ResolveInfo entry : launcherEntries())
            if (entry.activityInfo.name.equals(activity.getName())) return (T) launch(entry);
        throw new AssertionError("no launcher entry " + activity.getName());
    }

    /** Logs in through the login screen, as a user does, and returns that screen. */
    public static LoginActivity logIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        // Returns only once the login screen is finishing, which callers treat as the sign-in
        // being complete.
        waitUntil(login::isFinishing);
        return login;
    }

    /** Grants the location permission and gives the device a fix from both providers. */
    public static void setDeviceLocation(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are enabled and given the same position, stamped with the current time,
        // so the app finds it whichever provider it asks.
        for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setTime(System.currentTimeMillis());
            shadowOf(manager).setProviderEnabled(provider, true);
            shadowOf(manager).setLastKnownLocation(provider, fix);
        }
    }

    public static String text(Activity activity, int id) {
        // Works for any TextView subclass, EditText included, and returns its text as a plain
        // string.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
