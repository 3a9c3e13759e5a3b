/*
 * Shows a dialog that cannot be dismissed when the installed version is older than a required
 * minimum. startVersionCheck stores the Context and starts a check through ApiClient, and
 * onVersionResponse takes the minimum version string. checkMinimumVersion splits the installed
 * versionName and that minimum on dots and compares them part by part as integers; on failure, the
 * dialog's button opens the app's store page. startVersionCheck must come first, because
 * checkMinimumVersion uses the stored Context.
 */
package com.brarinex.slick;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class VersionChecker {

    /**
     * Created lazily by getInstance on first use.
     */
    public static VersionChecker instance;

    /**
     * Set by startVersionCheck and used for the package lookup and the dialog, so it must be an
     * activity context for the dialog to show.
     */
    Context context;

    public static VersionChecker getInstance()
    {
        if (instance == null)
            instance = new VersionChecker();

        return instance;
    }

    /**
     * A null minimum is logged and then ignored, since checkMinimumVersion returns at once on
     * null.
     */
    public void onVersionResponse(String serverAppMinVersion) {

        if (serverAppMinVersion == null) {
            Log.i("x", "failed to check minimum app version");
        }

        checkMinimumVersion(serverAppMinVersion);

    }


    public void startVersionCheck(Context context) {

        this.context = context;

        Log.i("x", "check version");

        new ApiClient().checkVersion(this.context, "");
    }

    // *** PRIVATE ***

    private void checkMinimumVersion(String minAppVersion) {

        if (minAppVersion == null)
            return;

        String version;
        int versionCode;

        try {
            // versionName drives the comparison; versionCode is only logged.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.i("x", "Can't parse the app's own version number");
            return;
        }

        Log.i("x", "versionName = " + version);
        Log.i("x", "versionCode = " + versionCode);

        // split takes a regex, and a bare dot would match any character, hence Pattern.quote.
        String[] versionComponents = version.split(Pattern.quote("."));

        Log.i("x", "versionComponents = " + versionComponents);

        List<Integer> versionComponentInts = new ArrayList<>();

        try {
            for (String component : versionComponents) {
                // Any non-numeric part, such as 2-beta in 1.2-beta, ends the check with no dialog.
                versionComponentInts.add(Integer.parseInt(component));
            }
        } catch (Exception e) {
            Log.i("x", "Can't parse the app's own version number: "+ versionComponents);
            return;
        }

        Log.i("x", "versionComponentInts: "+ versionComponentInts);

        // The minimum is split and parsed the same way; an unparseable minimum also ends the check
        // silently.
        String[] minimumVersionComponents = minAppVersion.split(Pattern.quote("."));

        List<Integer> minimumVersionComponentInts = new ArrayList<>();

        try {
            for (String minimumComponent : minimumVersionComponents) {
                minimumVersionComponentInts.add(Integer.parseInt(minimumComponent));
            }
        } catch (Exception e) {
            Log.i("x", "Can't parse the server's minimum version number: "+ minimumVersionComponents);
            return;
        }

        Log.i("x", "minimumVersionComponentInts: " + minimumVersionComponentInts);

        boolean passesTest = true;

        // Compare component by component; the first differing component decides
        int idx = 0;
        // Equal versions pass. App 1.4.2 against 1.3.9 passes at the second part, while 1.2.0
        // against 1.2.1 fails at the third. A missing part counts as 0, so 1.2 against 1.2.1
        // fails and 1.2 against 1.2.0 passes.
        for (Integer minimumVersionComponentInt : minimumVersionComponentInts) {
            int versionComponentInt = idx < versionComponentInts.size() ? versionComponentInts.get(idx) : 0;
            if (versionComponentInt > minimumVersionComponentInt) {
                break;
            }
            if (versionComponentInt < minimumVersionComponentInt) {
                passesTest = false;
                break;
            }
            idx++;
        }

        Log.i("x", "passesTest: "+ passesTest);

        if (!passesTest) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Update");
            builder.setMessage("This version of the app is now out of date.\n\nPlease visit the PlayStore to get the latest version to continue.");
            // The builder's own button handling closes the dialog after a click; the View listener
            // set after show replaces it, so the dialog stays open.
            builder.setPositiveButton("Visit PlayStore", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // We will override the onClick handler on the button
                    // later, so this is just a stub
                }
            });

            final AlertDialog dialog = builder.show();
            // Back presses and outside taps cannot close it either, which leaves the button as the
            // only action.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            // getButton returns the button only once the dialog has been shown.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opens this package's store page through the Play Store's URL handler. With no
                    // store app to launch the tap does nothing and the dialog stays.
                    Intent i = context.getPackageManager().getLaunchIntentForPackage("com.android.vending");
                    if (i == null) {
                        return;
                    }

                    i.setComponent(new ComponentName("com.android.vending",
                            "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
                    i.setData(Uri.parse("market://details?id=" + "com.brarinex.slick"));

                    context.startActivity(i);
                }
            });

        } // else all good!

    }

}
