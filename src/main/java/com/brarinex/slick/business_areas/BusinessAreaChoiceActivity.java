/*
 * Hosts the business-area list fragment and a left side drawer menu whose entries depend on
 * whether a user is signed in. onCreate checks Google Play services, reuses or adds the fragment,
 * passes a request code from the launching intent through onActivityResult, and loads service
 * categories from cache or the API. A broadcast receiver, registered in onStart and removed in
 * onStop, reacts to notification, user-image and auth-status broadcasts by updating the badge, the
 * drawer icon or the fragment. updateNotificationBadge reads the unread count, shows it and
 * rebuilds the menu so the bookings entry carries the same count. JSON results arriving through
 * onResult are handed to the fragment.
 */
package com.brarinex.slick.business_areas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.brarinex.slick.AboutActivity;
import com.brarinex.slick.ApiClient;
import com.brarinex.slick.BaseActivity;
import com.brarinex.slick.BookingListActivity;
import com.brarinex.slick.CategoryCache;
import com.brarinex.slick.ChangePasswordActivity;
import com.brarinex.slick.FavouriteListActivity;
import com.brarinex.slick.JsonCallback;
import com.brarinex.slick.LoginActivity;
import com.brarinex.slick.MenuAdapter;
import com.brarinex.slick.DrawerMenuItem;
import com.brarinex.slick.PaymentMethodListActivity;
import com.brarinex.slick.ProfileActivity;
import com.brarinex.slick.R;
import com.brarinex.slick.SessionPrefs;
import com.brarinex.slick.TransactionListActivity;
import com.brarinex.slick.UserAccount;

import org.json.JSONObject;

/*
    Activity that shows the list of business areas in a BusinessAreasFragment
    The activity also manages the side menu

 */

public class BusinessAreaChoiceActivity  extends BaseActivity implements JsonCallback {

    /**
     * Set in onCreate, either to the fragment the fragment manager restored or to a new one, and
     * used by the lifecycle and callback methods below.
     */
    BusinessAreasFragment businessAreaFragment;
    /**
     * Becomes true only in the Play-services-available branch of onCreate; onStart and onStop both
     * check it, so registering and unregistering the receiver stay paired.
     */
    private Boolean receiverEnabled = false;

    /**
     * Favourite location to save once the launching request code 21 is replayed; zero means none,
     * since onActivityResult saves only when it is above zero.
     */
    private int pendingFavouriteId = 0;

    /**
     * Last unread count read by updateNotificationBadge; buildMenu passes it to the bookings
     * entry, so the badge update must set it before the menu is rebuilt.
     */
    private int notificationCount = 0;

    public BusinessAreaChoiceActivity() {

    }

    @Override
    public void applyTheme() {
        setTheme(R.style.AppTheme);
    }

    /**
     * Called when a USER_AUTH_STATUS_CHANGED broadcast arrives, so the fragment reloads for the
     * new sign-in state.
     */
    protected void refreshFragment() {
        if (businessAreaFragment!= null) {
            businessAreaFragment.reload();
        }
    }

    /**
     * Rebuilds the whole drawer from scratch, so it can be called whenever sign-in state, the
     * user's name or the notification count may have changed; the click handler identifies entries
     * by comparing each row's tag with these same resource strings.
     */
    public void buildMenu() {
        ListView lstMenu = findViewById(R.id.lstMenu);

        DrawerMenuItem about = new DrawerMenuItem(null,getString(R.string.about),R.drawable.menu_info);
        DrawerMenuItem blank = new DrawerMenuItem(null,"",0);

        MenuAdapter adapter;

        // Signed-in users get 10 entries, or 11 when they can change their password; signed-out
        // users get only sign in, a blank row and about.
        if (SessionPrefs.isLoggedIn(this)) {
            DrawerMenuItem spacer1 = new DrawerMenuItem(null,"",0);
            DrawerMenuItem spacer2 = new DrawerMenuItem(null,"",0);

            UserAccount user = SessionPrefs.getLoggedInUser(this);
            // The row shows the user's full name, but the click handler matches it against the
            // profile string.
            DrawerMenuItem profile = new DrawerMenuItem(getString(R.string.profile),user.firstName+" "+user.lastName,R.drawable.menu_user);
            DrawerMenuItem signout = new DrawerMenuItem(null,getString(R.string.sign_out),R.drawable.menu_logout);

            DrawerMenuItem faves =new DrawerMenuItem(null,getString(R.string.my_favourites),R.drawable.menu_favourite);
            DrawerMenuItem bookings =new DrawerMenuItem(null,getString(R.string.my_bookings),R.drawable.menu_bookings,notificationCount);
            DrawerMenuItem card =new DrawerMenuItem(null,getString(R.string.my_payment_methods),R.drawable.menu_card);
            DrawerMenuItem change =new DrawerMenuItem(null,getString(R.string.change_password),R.drawable.menu_gear);

            DrawerMenuItem trans =new DrawerMenuItem(null,getString(R.string.transactions),R.drawable.menu_dollar);

            if (!user.loginProvider.equals("email")) {
                // If not a local account then no way to change password
                adapter = new MenuAdapter(this,new DrawerMenuItem[] {profile,spacer1,faves,bookings,card,trans,spacer2,about,blank,signout});
            } else {
                // Local email accounts get the change-password entry, placed after transactions
                // and before the spacer.
                adapter = new MenuAdapter(this,new DrawerMenuItem[] {profile,spacer1,faves,bookings,card,trans,change,spacer2,about,blank,signout});
            }

        } else {
            DrawerMenuItem signin =new DrawerMenuItem(null,getString(R.string.sign_in),R.drawable.menu_user);
            adapter = new MenuAdapter(this,new DrawerMenuItem[] {signin,blank,about});
        }

        lstMenu.setAdapter(adapter);


        // Refreshes the drawer's user icon from the stored login image each time the menu is
        // rebuilt.
        ImageView userButton =  findViewById(R.id.imgUserIcon);

        if (userButton != null) {
            userButton.setImageBitmap(SessionPrefs.getLoginImage(getApplicationContext()));
        }

        lstMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Rows without a txtMenuItem view, such as spacers, ignore taps.
                View txt = view.findViewById(R.id.txtMenuItem);

                if (txt == null) {
                    return;
                }
                String itemText = txt.getTag().toString();

                // Each signed-in-only entry starts its screen and returns, but if the session has
                // already ended it falls through to the rebuild at the end; for example tapping
                // sign out after the session expired just redraws the signed-out menu.
                if (itemText.equals(getString(R.string.sign_in))) {
                    if (!SessionPrefs.isLoggedIn(parent.getContext())) {
                        Intent i = new Intent(parent.getContext(),LoginActivity.class);
                        // Request code 20 makes onActivityResult refresh the badge on success, and
                        // that refresh also rebuilds the menu with the signed-in entries.
                        startActivityForResult(i,20);
                        return;
                    }
                } else if (itemText.equals(getString(R.string.profile))) {
                    if (SessionPrefs.isLoggedIn(parent.getContext())) {
                        Intent i = new Intent(parent.getContext(), ProfileActivity.class);
                        // Request code 10 rebuilds the menu, which shows the user's new name.
                        startActivityForResult(i,10);
                        return;
                    }
                } else if (itemText.equals(getString(R.string.sign_out))) {
                    if (SessionPrefs.isLoggedIn(parent.getContext())) {
                        final Context context = parent.getContext();
                        new AlertDialog.Builder(context)
                                .setTitle(R.string.sign_out)
                                .setMessage(R.string.are_you_sure_you_want_to_sign_out)

                                // Specifying a listener allows you to take an action before dismissing the dialog.
                                // The dialog is automatically dismissed when a dialog button is clicked.
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Logs out first so that the rebuild below produces the
                                        // signed-out menu.
                                        SessionPrefs.logout(context);
                                        DrawerLayout drawer = findViewById(R.id.drawerLayout);
                                        if (drawer != null) {
                                            // Close left slide out
                                            if (drawer.isDrawerOpen(Gravity.START)) {
                                                drawer.closeDrawer(Gravity.START);
                                            }
                                        }

                                        // Force refresh of menu
                                        buildMenu();
                                    }
                                })
                                // A null listener allows the button to dismiss the dialog and take no further action.
                                .setNegativeButton(R.string.no, null)
                                .show();

                        return;
                    }

                } else if (itemText.equals(getString(R.string.transactions))) {
                    if (SessionPrefs.isLoggedIn(parent.getContext())) {
                        Intent i = new Intent(parent.getContext(), TransactionListActivity.class);
                        // Request code 10 rebuilds the menu on return whatever the result.
                        startActivityForResult(i,10);
                        return;
                    }
                } else if (itemText.equals(getString(R.string.my_favourites))) {
                    if (SessionPrefs.isLoggedIn(parent.getContext())) {
                        Intent i = new Intent(parent.getContext(), FavouriteListActivity.class);
                        // onActivityResult has no branch for 40; favourites changed there are
                        // picked up by onResume, which refreshes the fragment's favourites.
                        startActivityForResult(i,40);
                        return;
                    }
                } else if (itemText.equals(getString(R.string.my_bookings))) {
                    if (SessionPrefs.isLoggedIn(parent.getContext())) {
                        Intent i = new Intent(parent.getContext(), BookingListActivity.class);
                        // Request code 50 refreshes the badge only when bookings returns
                        // RESULT_OK.
                        startActivityForResult(i,50);
                        return;
                    }
                } else if (itemText.equals(getString(R.string.my_payment_methods))) {
                    if (SessionPrefs.isLoggedIn(parent.getContext())) {
                        Intent i = new Intent(parent.getContext(), PaymentMethodListActivity.class);
                        startActivityForResult(i,10);
                        return;
                    }
                } else if (itemText.equals(getString(R.string.change_password))) {
                    if (SessionPrefs.isLoggedIn(parent.getContext())) {
                        Intent i = new Intent(parent.getContext(), ChangePasswordActivity.class);
                        startActivityForResult(i, 10);
                        return;
                    }
                } else if (itemText.equals(getString(R.string.about))) {
                    Intent i = new Intent(parent.getContext(),AboutActivity.class);
                    startActivityForResult(i,10);
                    return;
                } else {
                    // Unknown entries return without rebuilding the menu.
                    return;
                }

                // Reached only when a signed-in-only entry was tapped with no active session, or
                // sign in was tapped while already signed in.
                buildMenu();
            }

        });

    }

    /**
     * Also called directly from onCreate with RESULT_OK and null data; no branch reads data, so
     * the null is never used.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 20) { // Sign in
            if (resultCode == Activity.RESULT_OK) {
                updateNotificationBadge();
            }
        } else if (requestCode == 21) {

            if (resultCode == Activity.RESULT_OK) {
                // Zero means no favourite was requested; a positive id is saved and confirmed with
                // a toast.
                if (pendingFavouriteId>0) {
                    saveFavourite(pendingFavouriteId,true);
                    Toast.makeText(this, R.string.fav_saved, Toast.LENGTH_SHORT).show();
                }
            }

        } else if (requestCode == 10) {
            // Rebuilt regardless of result code so a changed name or sign-in state appears in the
            // drawer.
            buildMenu();
        } else if (requestCode == 30) {
            Log.i("xxx","Back from location activity");
        } else if (requestCode == 50) {
            if (resultCode == Activity.RESULT_OK) {
                updateNotificationBadge();
            }
        }
    }


    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Lets the fragment re-lay out its content after rotation or a size change.
        businessAreaFragment.onLayoutChanged();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.business_area_activity);
        // The activity uses its own top layout in place of the action bar.
        getSupportActionBar().hide();

        // After recreation the fragment manager has restored the fragment: that one is used.
        businessAreaFragment = (BusinessAreasFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (businessAreaFragment == null)
            businessAreaFragment = new BusinessAreasFragment();

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int status = apiAvailability.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(status)) {
                // Request code 2404 is only used for the Play services error dialog; cancelling
                // that dialog finishes the activity.
                Dialog errorDialog = apiAvailability.getErrorDialog(this, status, 2404);
                errorDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                BusinessAreaChoiceActivity.this.finish();
                            }
                        });
                errorDialog.show();
            }
            // This return also skips the category load at the end of onCreate and leaves
            // receiverEnabled false, so no receiver is registered.
            return;
        }
        else { // Google play services already up to date

            // Check if the savedInstanceState is non-null prevents fragment
            // from being added when the screen rotates
            if (findViewById(R.id.fragment_container) != null) {
                if (savedInstanceState == null) {
                    // Add the fragment to 'fragment_container'
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.fragment_container,businessAreaFragment);
                    transaction.commit();
                }
            }
            // Register for notification updates
            receiverEnabled = true;

            if (SessionPrefs.isUserWaitingConfirm(this)) {
                // Logout if user session has expired
                SessionPrefs.logout(this);
            }

            // Now simulate an activity result requested by the launching intent
            Intent i = getIntent();

            // Example: launched with requestCode 21 and ID 57, the pending id becomes 57 and the
            // replayed result saves favourite 57; with 20 the badge and menu are refreshed as
            // after a sign in.
            int requestCode = i.getIntExtra("requestCode", 0);

            if (requestCode>0) {
                if (requestCode == 21) {
                    this.pendingFavouriteId = i.getIntExtra("ID",0);
                }
                onActivityResult(requestCode,RESULT_OK,null);
            }

            // Forgot password returns here with Status "resetpassword"
            if ("resetpassword".equals(i.getStringExtra("Status"))) {
                Toast.makeText(this, R.string.new_password_emailed, Toast.LENGTH_LONG).show();
            }

            ImageView userButton =  findViewById(R.id.imgUserIcon);
            // Toggles the side drawer: open closes it, closed opens it.
            userButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DrawerLayout drawer = v.getRootView().findViewById(R.id.drawerLayout);

                    if (drawer.isDrawerOpen(Gravity.START)) {
                        drawer.closeDrawer(Gravity.START);
                    } else {
                        drawer.openDrawer(Gravity.START);
                    }
                }
            });

            // Show user if signed in
            userButton.setImageBitmap(SessionPrefs.getLoginImage(getApplicationContext()));
            // Also builds the menu, which is its first build when no replayed request code did so.
            updateNotificationBadge();
        }

        // Make sure category data is cached
        if (CategoryCache.getInstance().isCacheExpired(this)) {
            // Passes this activity in, and its onResult forwards any JSON it receives to the
            // fragment.
            new ApiClient().getServiceCategories(this);
        } else {
            // Cache still valid: categories are restored locally without a network call.
            CategoryCache.getInstance().restoreCategories(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (businessAreaFragment != null) {
            // Runs on every return to this screen, so favourite changes made in other screens are
            // shown.
            businessAreaFragment.refreshFavourites();
        }

    }

    @Override
    public void onResult(JSONObject result) {
        if (businessAreaFragment != null) {
            // Every API reply to this activity goes straight to the fragment; nothing is handled
            // here.
            businessAreaFragment.onResult(result);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (receiverEnabled) {
            // The filter is built once and reused on later starts.
            if (receiverFilter == null) {
                receiverFilter = new IntentFilter();
                receiverFilter.addAction("NOTIFICATION_ARRIVED");
                receiverFilter.addAction("USER_IMAGE_CHANGED");
                receiverFilter.addAction("USER_AUTH_STATUS_CHANGED");
            }
            registerReceiver(userUpdateReceiver, receiverFilter);
            // A notification may have arrived while another screen was on top
            updateNotificationBadge();
        }
    }

    @Override
    protected void onStop() {
        if (receiverEnabled) {
            // Mirrors the registration in onStart under the same flag.
            unregisterReceiver(userUpdateReceiver);
        }
        super.onStop();
    }


    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation simply finishes this screen.
        finish();
        return true;
    }

    IntentFilter receiverFilter = null;

    /**
     * Handles the three actions added to receiverFilter; any other action falls through the switch
     * untouched.
     */
    BroadcastReceiver userUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {
                case "NOTIFICATION_ARRIVED":
                    updateNotificationBadge();
                    break;
                case "USER_IMAGE_CHANGED":
                    // Shows the newly stored login image on the drawer toggle button.
                    ImageView userButton =   findViewById(R.id.imgUserIcon);

                    if (userButton != null) {
                        userButton.setImageBitmap(SessionPrefs.getLoginImage(getApplicationContext()));
                    }
                    break;

                case "USER_AUTH_STATUS_CHANGED":
                    refreshFragment();
                    break;


            }
        }
    };

    /**
     * Example: a stored count of 3 sets the label to "3" and shows the badge; 0 hides it entirely
     * with GONE.
     */
    public void updateNotificationBadge() {
        // Get unread notification count
        notificationCount = SessionPrefs.getNotificationCount(this);
        RelativeLayout rlyt = findViewById(R.id.lytNotifications);
        int visibility = View.GONE;

        if (notificationCount > 0) {
            TextView txt = findViewById(R.id.lblNotificationCount);
            txt.setText(Integer.toString(notificationCount));
            visibility = View.VISIBLE;
        }
        rlyt.setVisibility(visibility);
        // Rebuilt after the count is stored so the bookings entry shows the same number as the
        // badge.
        buildMenu();
    }

    /**
     * Uses the signed-in user's id; true calls setFavourite and false calls removeFavourite, with
     * this activity passed to the call.
     */
    public void saveFavourite(int locationId, Boolean favourite) {
        UserAccount user = SessionPrefs.getLoggedInUser(this);
        if(favourite) {
            new ApiClient().setFavourite(this,user.id,locationId);
        }
        else {
            new ApiClient().removeFavourite(this,user.id,locationId);
        }
    }
}
