/*
 * Shows one salon location, lets the user pick services, a day and time-of-day slots, searches
 * appointment options for them and books a chosen option. onCreate wires the views and sends two
 * server requests; onLocationLoaded and onServicesLoaded fill location, operators and
 * locationServices, and whichever of them runs second hides the progress spinner. Every filter
 * change goes through refreshSearchFilters, which rebuilds searchParams from selectedDay,
 * selectedTimeCodes, selectedCategory and selectedServiceList. searchOptions sends that state, and
 * onOptionsLoaded or showNoOptions rebuild the option cards through refreshOptionsViews. Login,
 * payment-method and service-picker screens return through onActivityResult under request codes 2
 * to 5, and booking replies are parsed by onBookingSuccess and onBookingError.
 */
package com.brarinex.slick.location;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brarinex.slick.BookingDetailsActivity;
import com.brarinex.slick.LoginActivity;
import com.brarinex.slick.PaymentMethodListActivity;
import com.brarinex.slick.R;
import com.brarinex.slick.Operator;
import com.brarinex.slick.OperatorOption;
import com.brarinex.slick.business_areas.BusinessAreaChoiceActivity;
import com.brarinex.slick.ServiceInfo;
import com.brarinex.slick.TimeSlot;
import com.brarinex.slick.PaymentTransaction;
import com.brarinex.slick.PayAtSalonPopup;
import com.brarinex.slick.PayAtSalonListener;
import com.brarinex.slick.FilterState;
import com.brarinex.slick.location.opening_hours.LocationAndOpeningHoursActivity;
import com.brarinex.slick.location.reviews.ReviewsActivity;
import com.brarinex.slick.ActionBarHelper;
import com.brarinex.slick.SessionPrefs;
import com.brarinex.slick.UserAccount;
import com.brarinex.slick.BaseDetailActivity;
import com.brarinex.slick.DateHelper;
import com.brarinex.slick.options.OptionsLayout;
import com.brarinex.slick.options.OptionsListener;
import com.brarinex.slick.ApiClient;
import com.brarinex.slick.AppointmentOption;
import com.brarinex.slick.DisplayUtil;
import com.brarinex.slick.AppointmentOptionsGroup;
import com.brarinex.slick.services.AddServiceActivity;
import com.brarinex.slick.Appointment;
import com.brarinex.slick.SearchOptions;
import com.brarinex.slick.LocationDetail;
import com.brarinex.slick.Venue;
import com.brarinex.slick.OfferedService;
import com.brarinex.slick.DayHours;
import com.brarinex.slick.common.FilterItem;
import com.brarinex.slick.common.FilterListAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the delete listener of the added-services adapter and as the options listener of
 * every OptionsLayout card, and passed to PayAtSalonPopup, so the callbacks from those views run
 * on this activity.
 */
public class LocationActivity extends BaseDetailActivity implements PayAtSalonListener, OnServiceDeleteListener, OptionsListener
{
    private TextView optionsHeading;
    private LinearLayout addedServicesLayout;
    private ListView addedServicesList;
    private AddedServiceAdapter addedServicesAdapter;

    private LinearLayout noOptionsLayout;

    private RelativeLayout dayBrowserLayout;
    private ImageView prevDayButton;
    private ImageView nextDayButton;
    private TextView browserDayText;

    private RelativeLayout nextAvailableLayout;
    private Button nextAvailableButton;

    private LinearLayout mainContentLayout;

    private Button findOptionsButton;

    /**
     * Taken from the "ID" extra; onCreate finishes the activity when it is below 1, so every later
     * request can assume a positive id.
     */
    private int locationId;
    /**
     * Null until onLocationLoaded parses the server reply, unless onCreate took it from the
     * "location" extra for request codes 3 or 4. The favourite click handler returns early while
     * it is null.
     */
    private LocationDetail location;
    /**
     * Services offered at this location, filled by onServicesLoaded; the services row ignores taps
     * while this is null or empty.
     */
    private OfferedService [] locationServices;

    /**
     * Request code this activity was started with, 0 when absent. 3 and 4 mean login started it
     * again with a pending action, and onBackPressed treats any positive value as a sign that
     * nothing sits behind it in the task.
     */
    private int requestCode = 0;
    /**
     * operatorIds, operatorNames and operators are parallel: index i of all three comes from the
     * same entry of the "Operators" array, and an entry that fails to parse leaves null at that
     * index in each.
     */
    private String [] operatorIds = new String[0];
    private String [] operatorNames = new String[0];
    private Operator [] operators = new Operator[0];

    /**
     * Counts how many of the two start-up replies (location and services) have arrived; the
     * spinner is hidden once it reaches 2, whichever reply comes last.
     */
    private int updateCount = 0;
    /**
     * True while the pending search is a load-more for one group; onOptionsLoaded then merges the
     * reply into the existing groups instead of replacing them.
     */
    private boolean isFilterSearch = false;
    /**
     * Services the user has added. The same list object is handed to addedServicesAdapter, so
     * every change must be followed by updateAddedServices to refresh the rows and the list
     * height.
     */
    private List<ServiceInfo> selectedServiceList = new ArrayList<>();

    /**
     * optionsGroups holds the last search result and optionsLayouts the card views built from it.
     * Each card is followed in mainContentLayout by a spacer view, which refreshOptionsViews
     * relies on when removing them.
     */
    private List<AppointmentOptionsGroup> optionsGroups = new ArrayList<>();
    private List<OptionsLayout> optionsLayouts = new ArrayList<>();

    private ScrollView scrollView;

    private ImageView favouriteIcon;
    /**
     * Location id to mark as favourite once login succeeds; 0 means no favourite action is
     * pending.
     */
    private int pendingFavouriteId = 0;

    private DatePickerDialog datePickerDialog;

    /**
     * Rebuilt by refreshSearchFilters; the day browser methods also edit its day directly and copy
     * the same value into selectedDay.
     */
    private FilterState searchParams;
    /**
     * Holds "" (shown as today), "today", "tomorrow" or a yyyy-MM-dd date.
     */
    private String selectedDay;
    /**
     * Comma-separated time codes such as "morning,evening"; "" means any time.
     */
    private String selectedTimeCodes;
    private String selectedCategory;

    /**
     * Created on the first setupTimeFilter call and reused afterwards.
     */
    private FilterListAdapter timeFilterAdapter = null;
    /**
     * Option the user tried to book before logging in; onActivityResult case 3 books it and then
     * clears it.
     */
    private AppointmentOption pendingApptOption;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is set before super.onCreate so it is in force when the window and action bar
        // are created.
        setTheme(R.style.AppDetailsTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location);

        mainContentLayout = findViewById(R.id.mainContentLayout);
        scrollView = findViewById(R.id.locationScrollView);

        Intent intent = getIntent();
        locationId = intent.getIntExtra("ID", 0);
        // Without a valid id nothing can be loaded, so the activity closes before any view wiring
        // or network call.
        if (locationId < 1)
        {
            finish();
            return;
        }

        String title = intent.getStringExtra("Title");

        ActionBar actionBar = getSupportActionBar();
        // The custom action bar layout carries the favourite icon looked up below.
        ActionBarHelper.setupActionBarWithLayout(actionBar, title, true, true, R.layout.location_action_bar);

        if (actionBar != null)
        {
            View customNav = actionBar.getCustomView();
            if (customNav != null)
            {
                favouriteIcon = customNav.findViewById(R.id.imgFav);
                if (favouriteIcon != null)
                {
                    // A logged-in tap flips the flag and the icon at once and sends the change to
                    // the server. A guest tap keeps the location id in pendingFavouriteId and
                    // starts login with request code 4, passing the location so it can be restored
                    // when login comes back.
                    favouriteIcon.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (location == null)
                                return;
                            Context context = v.getContext();
                            Boolean isFav = location.isFavourite;

                            if (SessionPrefs.isLoggedIn(context))
                            {
                                // save/display changes immediately
                                location.isFavourite = !isFav;
                                setFavourite(location.locationId, !isFav);
                                favouriteIcon.setImageResource(isFav ? R.drawable.favourite_grey : R.drawable.favourite_yellow);
                            }
                            else
                            {
                                pendingFavouriteId = location.locationId;

                                Intent intent = new Intent(context, LoginActivity.class);
                                intent.putExtra("requestCode", 4);
                                intent.putExtra("Title", location.companyName);
                                intent.putExtra("ID", location.locationId);
                                intent.putExtra("location", location);
                                startActivityForResult(intent, 4);
                            }
                        }
                    });
                }
            }
        }

        requestCode = intent.getIntExtra("requestCode", 0);
        // A positive requestCode means login started this activity again: the saved option or
        // favourite id and the location are restored from the extras, and onActivityResult is
        // called directly with RESULT_OK and null data to finish that pending action before the
        // rest of the setup runs.
        if (requestCode > 0)
        {
            if (requestCode == 3)
            {
                pendingApptOption = intent.getParcelableExtra("apptOpt");
                location = intent.getParcelableExtra("location");
            }
            else if (requestCode == 4)
            {
                pendingFavouriteId = intent.getIntExtra("ID", 0);
                location = intent.getParcelableExtra("location");
            }

            onActivityResult(requestCode, RESULT_OK, null);
        }

        // Stays 0 for guests and is sent that way with both start-up requests.
        int userID = 0;
        if (SessionPrefs.isLoggedIn(this))
        {
            UserAccount account = SessionPrefs.getLoggedInUser(this);
            if (account != null)
                userID = account.id;
        }

        // Day, times and categories start from the persisted filter state; services are restored
        // separately in onServicesLoaded.
        FilterState filters = SessionPrefs.getFilterState(this);
        selectedDay = filters.day;
        selectedTimeCodes = filters.times;
        selectedCategory = filters.categories;

        LinearLayout lytBack = findViewById(R.id.lytBack);
        // Closes the right drawer if it is open and does nothing otherwise.
        lytBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                DrawerLayout drawerLayout = view.getRootView().findViewById(R.id.drawerLayout);
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT))
                    drawerLayout.closeDrawer(Gravity.RIGHT);
            }
        });

        // Services
        LinearLayout lytServices = findViewById(R.id.lytLineServices);
        // Opens the service picker under request code 5; the chosen service comes back through
        // onActivityResult. It also reads location.serviceCategories, so the location reply must
        // have arrived too.
        lytServices.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if  (locationServices == null || locationServices.length <= 0)
                    return;

                Intent addServicesIntent = new Intent(LocationActivity.this, AddServiceActivity.class);
                addServicesIntent.putExtra("companyID", "" + locationId);
                addServicesIntent.putExtra("locationServices", locationServices);
                addServicesIntent.putExtra("operators", operators);
                addServicesIntent.putExtra("serviceCategories", location.serviceCategories);
                startActivityForResult(addServicesIntent, 5);
            }
        });

        addedServicesLayout = findViewById(R.id.added_services_list_layout);
        addedServicesList = findViewById(R.id.added_services_list);
        // The adapter works on the same list object as selectedServiceList, so adding or removing
        // entries there changes what it shows after notifyDataSetChanged.
        addedServicesAdapter = new AddedServiceAdapter(this, R.layout.added_service_cell_view, selectedServiceList);
        addedServicesAdapter.deleteListener = this;
        addedServicesList.setAdapter(addedServicesAdapter);
        updateAddedServices();

        LinearLayout findLayout = findViewById(R.id.lytFindOptions);
        findOptionsButton = findViewById(R.id.find_options_button);
        // A fresh search from offset 0 over all selected services, replacing any shown results.
        findOptionsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                searchOptions(0, null, false, false);
            }
        });

        dayBrowserLayout = findViewById(R.id.lytDayBrowser);
        // The day browser, the next-available row and the no-options panel stay hidden until a
        // search reply arrives.
        dayBrowserLayout.setVisibility(View.GONE);

        prevDayButton = findViewById(R.id.prev_day_button);
        nextDayButton = findViewById(R.id.next_day_button);
        browserDayText = findViewById(R.id.txtBrowserDay);

        prevDayButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPreviousDay();
            }
        });
        nextDayButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showNextDay();
            }
        });

        nextAvailableLayout = findViewById(R.id.lytNextAvailableDay);
        nextAvailableLayout.setVisibility(View.GONE);
        nextAvailableButton = findViewById(R.id.next_available_button);
        nextAvailableButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showNextAvailableDay();
            }
        });

        noOptionsLayout = findViewById(R.id.lytNoApptOpts);
        noOptionsLayout.setVisibility(View.GONE);
        optionsHeading = findViewById(R.id.txtOptionsHeading);

        // Paints the day and time controls from the persisted filters before any server reply.
        refreshSearchFilters();

        // date picker for when more dates required
        Calendar cal = Calendar.getInstance();
        // A picked date is stored in selectedDay as yyyy-MM-dd; refreshSearchFilters then
        // highlights the later-day button and shows the date on it.
        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar selectedDate = Calendar.getInstance();
                selectedDate.set(year, month, dayOfMonth);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                selectedDay = simpleDateFormat.format(selectedDate.getTime());
                refreshSearchFilters();
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        DatePicker datePicker = datePickerDialog.getDatePicker();
        long timeNow = cal.getTimeInMillis();
        // The range starts one second before now, so today stays selectable, and ends 14 days
        // (1,209,600,000 ms) after that start.
        datePicker.setMinDate(timeNow - 1000);
        datePicker.setMaxDate(timeNow - 1000 + 14 * 24 * 3600000L);

        Button btnDayLater = findViewById(R.id.btnDayLater);
        btnDayLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePickerDialog.show();
            }
        });

        // time span
        LinearLayout lytLineTime = findViewById(R.id.lytLineTime);
        // Toggles the right drawer; when opening it, only the times panel is made visible and the
        // drawer title is set to the time label.
        lytLineTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DrawerLayout drawerLayout = view.getRootView().findViewById(R.id.drawerLayout);
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                } else {
                    RelativeLayout lytOperators = view.getRootView().findViewById(R.id.lytOperators);
                    lytOperators.setVisibility(View.GONE);

                    RelativeLayout lytTimes = view.getRootView().findViewById(R.id.lytTimes);
                    lytTimes.setVisibility(View.VISIBLE);

                    RelativeLayout lytServices = view.getRootView().findViewById(R.id.lytServices);
                    lytServices.setVisibility(View.GONE);

                    drawerLayout.openDrawer(Gravity.RIGHT);

                    TextView drawerTitle = view.getRootView().findViewById(R.id.txtTitle);
                    drawerTitle.setText(getString(R.string.time));
                }
            }
        });

        // The spinner stays until both replies below have arrived, as counted by updateCount.
        showProgress(true, "Loading location details ...");
        new ApiClient().getLocation(this, "" + locationId, userID);
        new ApiClient().getLocationServices(this, locationId, userID);
    }

    @Override
    public void onDestroy()
    {
        // Clears the persisted service/operator selection that onServicesLoaded reads back into
        // selectedServiceList.
        SessionPrefs.clearFilterServiceOperators(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The up arrow just closes this screen rather than navigating to a parent.
        if (id == android.R.id.home)
            finish();
        else
            return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    public void onBackPressed()
    {
        // When this activity is alone in its task after being started by login, finishing would
        // leave nothing behind it, so the area chooser is started first in a fresh, cleared task.
        if (isTaskRoot() && requestCode > 0)
        {
            Intent i = new Intent(this, BusinessAreaChoiceActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
        finish();
    }

    /**
     * Tapping the day that is already chosen clears it, otherwise selects today.
     */
    public void setDayToday(View v)
    {
        // Tapping the day that is already chosen clears the choice. An empty day is shown as Today
        // in refreshSearchFilters.
        if (selectedDay.equals("today"))
            selectedDay = "";
        else
            selectedDay = "today";

        refreshSearchFilters();
    }

    public void setDayTomorrow(View v)
    {
        // Same toggle as setDayToday: tapping tomorrow again clears the day back to "".
        if (selectedDay.equals("tomorrow"))
            selectedDay = "";
        else
            selectedDay = "tomorrow";

        refreshSearchFilters();
    }

    /**
     * Turns a yyyy-MM-dd day into the form "dd MMM yyyy" with an English month name. It parses
     * searchParams.day (callers pass that same value) and returns the given string unchanged when
     * parsing fails, so "today" stays "today".
     */
    private String formatDisplayDate(String date)
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        String displayDate = date;
        try {
            Date d = simpleDateFormat.parse(searchParams.day);
            if (d != null)
            {
                simpleDateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
                displayDate = simpleDateFormat.format(d);
            }
        } catch (Exception e) {
        }

        return displayDate;
    }

    /**
     * Sizes the list so every row shows without scrolling inside the scroll view: 57 dp per
     * service for the list and one extra dp for its container. With 3 services the list gets 171
     * dp and the container 172 dp; with none the container is hidden.
     */
    private void updateAddedServices()
    {
        addedServicesAdapter.notifyDataSetChanged();

        int y = 0;
        if (selectedServiceList.size() > 0)
            y = 1;

        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) DisplayUtil.dpToPx(57, this) * selectedServiceList.size() ) ;
        addedServicesList.setLayoutParams(params);

        // Ensure that the layout size of the linearlayout is big enough for the addedServicesList...
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) DisplayUtil.dpToPx(selectedServiceList.size() * 57.0f + y, this));
        addedServicesLayout.setLayoutParams(params);

        if (selectedServiceList.size() == 0)
            addedServicesLayout.setVisibility(View.GONE);
        else
            addedServicesLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onServiceDelete(int position, ServiceInfo serviceInfo)
    {
        // Removes by equality on the ServiceInfo rather than by position, then resizes and redraws
        // the list.
        selectedServiceList.remove(serviceInfo);
        updateAddedServices();
    }

    @Override
    public void onLoadMore(AppointmentOptionsGroup appointmentOptionsGroup)
    {
        // Asks for the next page of one group: its current option count becomes the offset and its
        // summary items become the services, so a group already showing 5 options asks from offset
        // 5. isLoadMore true makes onOptionsLoaded merge the reply.
        searchOptions(appointmentOptionsGroup.options.size(), appointmentOptionsGroup.summaryItems, true, false);
    }

    @Override
    public void onBookingConfirmed(AppointmentOption appointmentOption)
    {
        // Confirming in the popup goes straight to the server booking request.
        validateBooking(appointmentOption);
    }

    /**
     * setBackground only exists from API 16; older devices use setBackgroundDrawable, and the
     * newer call sits in a TargetApi-annotated helper.
     */
    public void setButtonBackground(Button btn, Drawable d)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            btn.setBackgroundDrawable(d);
        else
            setButtonBackgroundApi16(Build.VERSION.SDK_INT, btn, d);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setButtonBackgroundApi16(int version, Button btn, Drawable d)
    {
        if (version >= Build.VERSION_CODES.JELLY_BEAN)
            btn.setBackground(d);
    }

    /**
     * Builds the time drawer list: one "Any" row with an empty code followed by the four fixed
     * codes, each ticked when present in timeFilters. The adapter is created once and later only
     * given new items, so repeated refreshSearchFilters calls reuse it.
     */
    public void setupTimeFilter(String [] timeFilters)
    {
        List<String> selectedTimes = Arrays.asList(timeFilters);

        ListView lstSearchTimes = findViewById(R.id.lstSearchTimes);

        String [] times = new String [4];
        times[0] = "morning";
        times[1] = "lunchtime";
        times[2] = "afternoon";
        times[3] = "evening";

        String [] timesLabels = new String [4];
        timesLabels[0] = getString(R.string.time_morning);
        timesLabels[1] = getString(R.string.time_lunchtime);
        timesLabels[2] = getString(R.string.time_afternoon);
        timesLabels[3] = getString(R.string.time_evening);

        FilterItem [] filterItems = new FilterItem[times.length + 1];

        // "Any" is ticked when nothing is chosen, when the codes came from splitting "" (which
        // yields one empty element), or when exactly four codes are present.
        filterItems[0] = new FilterItem("", getString(R.string.any), timeFilters.length == 0 || (timeFilters.length == 1 && timeFilters[0].isEmpty()) || timeFilters.length == times.length );

        for (int i = 0; i < times.length; ++i)
        {
            filterItems[i+1] = new FilterItem(times[i], timesLabels[i], selectedTimes.contains(times[i]));
        }

        if (timeFilterAdapter == null)
        {
            timeFilterAdapter = new FilterListAdapter(this, filterItems);
            lstSearchTimes.setAdapter(timeFilterAdapter);
        }
        else
        {
            timeFilterAdapter.setFilters(filterItems);
            timeFilterAdapter.notifyDataSetChanged();
        }
        // Each row's code is read from its tag, and the tick shown before the tap decides whether
        // the code is added or removed. Tapping an unticked "Any" clears all codes; tapping a
        // ticked "Any" changes nothing. refreshSearchFilters then rebuilds every row's tick from
        // selectedTimeCodes.
        lstSearchTimes.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                TextView txtFilterItem = view.findViewById(R.id.txtFilterItem);
                String time = txtFilterItem.getTag().toString();

                ImageView imgTick = view.findViewById(R.id.imgFilterTick);
                Boolean isShowing = (imgTick.getVisibility() == View.VISIBLE);

                if (time.isEmpty())
                {
                    if (!isShowing)
                    {
                        selectedTimeCodes = "";
                        imgTick.setVisibility(View.VISIBLE);
                    }
                }
                else if (isShowing)
                {
                    removeTimeFilter(time);
                    imgTick.setVisibility(View.INVISIBLE);
                }
                else
                {
                    addTimeFilter(time);
                    imgTick.setVisibility(View.VISIBLE);
                }

                refreshSearchFilters();
            }
        });
    }

    public void openReviews()
    {
        // Only opens when the location has at least one review; the current window size is passed
        // along with the location id.
        if (location.reviewCount > 0)
        {
            Intent intent = new Intent(this, ReviewsActivity.class);

            intent.putExtra("locationId", location.locationId);

            intent.putExtra("width", getWindow().getDecorView().getWidth());
            intent.putExtra("height", getWindow().getDecorView().getHeight());

            startActivity(intent);
        }
    }

    public void openLocationDetails()
    {
        // Passes the whole location plus the current window size to the opening-hours screen.
        Intent intent = new Intent(this, LocationAndOpeningHoursActivity.class);

        intent.putExtra("location", location);

        intent.putExtra("width", getWindow().getDecorView().getWidth());
        intent.putExtra("height", getWindow().getDecorView().getHeight());

        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Also called directly from onCreate with null data for request codes 3 and 4.
        switch (requestCode)
        {
            case 2: // Payment method
                // A cancelled payment screen just repaints the filter controls.
                if (resultCode == RESULT_CANCELED)
                    refreshSearchFilters();
                break;
            case 3: // Book option login
                // Resumes booking of the option stored before the login screen was shown.
                if (resultCode == RESULT_OK)
                {
                    onBookOption(pendingApptOption);
                    pendingApptOption = null;
                }
                break;
            case 4: // Favourite login
                if (resultCode == RESULT_OK)
                {
                    // pendingFavouriteId is 0 when the login was not started by a favourite tap.
                    if (pendingFavouriteId > 0)
                    {
                        // After login the location is always added as a favourite, never removed,
                        // and the icon and the location are set to match.
                        setFavourite(pendingFavouriteId, true);
                        location.isFavourite = true;
                        favouriteIcon.setImageResource(R.drawable.favourite_yellow);
                    }
                }
                break;
            case 5: // Select Services
            {
                if (resultCode == RESULT_OK)
                {
                    // The picked service and operator become one ServiceInfo appended to the list,
                    // without checking for an equal entry already present.
                    String serviceOperatorID = data.getStringExtra("selectedOperatorID");
                    String serviceOperatorName = data.getStringExtra("selectedOperatorName");
                    String serviceID = data.getStringExtra("selectedServiceID");
                    String serviceName = data.getStringExtra("selectedServiceName");

                    ServiceInfo selectedService = new ServiceInfo(serviceName, serviceID, serviceOperatorName, serviceOperatorID);
                    selectedServiceList.add(selectedService);
                    updateAddedServices();
                }
            }
            break;
        }
    }

    public FilterState buildSearchParams(Context context)
    {
        // Starts from the stored filter state so fields this screen does not set keep their stored
        // values, then overlays this screen's day, times, categories and services.
        FilterState searchParams = SessionPrefs.getFilterState(this);
        searchParams.day = selectedDay;
        searchParams.times = selectedTimeCodes;                               // e.g. "morning", "afternoon", "now" (comma separated)
        searchParams.categories = selectedCategory;
        searchParams.services = selectedServiceList;

        return searchParams;
    }

    public void searchOptions(int offset, List<ServiceInfo> services, boolean isLoadMore, boolean isNextAvailable)
    {
        // A search needs at least one service; without one an alert is shown and no request is
        // sent.
        if (selectedServiceList.size() == 0)
        {
            showAlert("", "Please select some services to search for");
            return;
        }

        // A normal search always uses selectedServiceList, whatever list was passed (the day
        // browser passes an empty one). A load-more keeps the passed services and marks the reply
        // for merging.
        if (!isLoadMore)
        {
            isFilterSearch = false;
            services = selectedServiceList;
        }
        else
            isFilterSearch = true;

        showProgress(true, "Searching...");

        // The services go into the shared searchParams before the request is built from it.
        searchParams.services = services;
        SearchOptions searchRequest = new SearchOptions(searchParams, this, false);
        // Results come in pages of at most 5 options starting at the given offset.
        searchRequest.maxOptions = "5";
        searchRequest.offsetOptions = "" + offset;

        // Only the next-available button sets this end date code; other searches keep the default
        // from SearchOptions.
        if  (isNextAvailable)
            searchRequest.endDate = "nextavailableday";

        new ApiClient().getMultiAppointmentOptions(this, location.locationId, searchRequest);
    }

    /**
     * Moves the search one day forward. parseDate turns "today" and "tomorrow" into dates, a
     * missing or unparsable day falls back to now, and formatDate turns the result back into a
     * code, so "today" becomes "tomorrow" and "tomorrow" becomes the yyyy-MM-dd date of the day
     * after.
     */
    private void showNextDay()
    {
        Date d = parseDate(searchParams.day);
        if (d == null)
            d = new Date();

        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.DATE, 1);
        d = c.getTime();

        searchParams.day = formatDate(d);
        selectedDay = searchParams.day;

        updateDayBrowser();
        // The empty list is replaced by selectedServiceList inside searchOptions.
        searchOptions(0, new ArrayList<ServiceInfo>(), false, false);
    }

    /**
     * Mirror of showNextDay: "tomorrow" steps back to "today", and a yyyy-MM-dd date two days
     * ahead becomes "tomorrow". updateDayBrowser disables this button once the day is "today".
     */
    private void showPreviousDay()
    {
        Date d = parseDate(searchParams.day);
        if (d == null)
            d = new Date();

        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.DATE, -1);
        d = c.getTime();

        searchParams.day = formatDate(d);
        selectedDay = searchParams.day;

        updateDayBrowser();
        searchOptions(0, new ArrayList<ServiceInfo>(), false, false);
    }

    /**
     * Starts from the day after the current one and searches with the next-available flag. The day
     * browser is not updated here, because onOptionsLoaded moves it to the start date of the first
     * option found.
     */
    private void showNextAvailableDay()
    {
        Date d = parseDate(searchParams.day);
        if (d == null)
            d = new Date();

        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.DATE, 1);
        d = c.getTime();

        searchParams.day = formatDate(d);
        selectedDay = searchParams.day;

        searchOptions(0, new ArrayList<ServiceInfo>(), false, true);
    }

    private void updateDayBrowser()
    {
        // An empty or missing day leaves the browser text as it was.
        if (searchParams == null || searchParams.day == null || searchParams.day.length() <= 0)
            return;

        // The previous-day arrow is disabled and dimmed to half opacity only on today, so the
        // browser cannot step back from today.
        if ("today".equals(searchParams.day))
        {
            browserDayText.setText("Today");
            prevDayButton.setEnabled(false);
            prevDayButton.setAlpha(0.5f);
        }
        else if ("tomorrow".equals(searchParams.day))
        {
            browserDayText.setText("Tomorrow");
            prevDayButton.setEnabled(true);
            prevDayButton.setAlpha(1.0f);
        }
        else
        {
            browserDayText.setText(formatDisplayDate(searchParams.day));
            prevDayButton.setEnabled(true);
            prevDayButton.setAlpha(1.0f);
        }
    }

    /**
     * Converts a day code to a Date: null gives null, "today" the current moment, "tomorrow" the
     * same time one day later, and anything else is parsed as yyyy-MM-dd, giving null when that
     * fails.
     */
    private Date parseDate(String dateCode)
    {
        if (dateCode == null)
            return null;

        Calendar c = null;
        if ("today".equals(dateCode))
            c = Calendar.getInstance();
        else if ("tomorrow".equals(dateCode))
        {
            c = Calendar.getInstance();
            c.add(Calendar.DATE, 1);
        }
        else
        {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            try
            {
                return simpleDateFormat.parse(dateCode);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return null;
        }

        return c.getTime();
    }

    /**
     * Inverse of parseDate: a date on today's calendar day becomes "today", one on tomorrow's
     * becomes "tomorrow", and anything else becomes yyyy-MM-dd, so the time of day is dropped.
     */
    private String formatDate(Date date)
    {
        String dateCode = null;
        if (DateUtils.isToday(date.getTime()))
            dateCode = "today";
        else if (DateHelper.isTomorrow(date.getTime()))
            dateCode = "tomorrow";
        else
        {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            dateCode = simpleDateFormat.format(date);
        }

        return dateCode;
    }

    public void onOptionsLoaded(JSONObject jsonObject)
    {
        // The spinner from searchOptions is hidden before parsing, so it also goes away when
        // parsing fails.
        showProgress(false, "");

        JSONArray optionsJSON;

        try
        {
            // A load-more reply is expected to hold exactly one group, which is merged into every
            // existing group with the same summary. A reply with any other count is ignored, but
            // the cards are still rebuilt below.
            if (isFilterSearch)
            {
                optionsJSON = jsonObject.getJSONArray("OptionsGroup");
                if (optionsJSON.length() == 1)
                {
                    JSONObject optionGroupJSON = optionsJSON.getJSONObject(0);
                    AppointmentOptionsGroup optionGroup = new AppointmentOptionsGroup(optionGroupJSON);
                    for (AppointmentOptionsGroup existingGroup : optionsGroups)
                    {
                        if (existingGroup.hasSameSummary(optionGroup))
                            existingGroup.mergeFrom(optionGroup);
                    }
                }
            }
            else
            {
                // A fresh search replaces all groups.
                optionsGroups.clear();

                optionsJSON = jsonObject.getJSONArray("OptionsGroup");
                for (int i = 0; i < optionsJSON.length(); ++i)
                {
                    JSONObject optionGroupJSON = optionsJSON.getJSONObject(i);
                    AppointmentOptionsGroup optionGroup = new AppointmentOptionsGroup(optionGroupJSON);
                    optionsGroups.add(optionGroup);
                }

                if (optionsGroups.size() > 0)
                {
                    AppointmentOptionsGroup optionsGroup = optionsGroups.get(0);
                    if (optionsGroup.options.size() > 0)
                    {
                        // Update browse-day to actual day found...
                        Date d = optionsGroup.options.get(0).startDate;
                        if (d != null)
                        {
                            selectedDay = formatDate(d);
                            searchParams.day = formatDate(d);
                            updateDayBrowser();
                        }
                    }
                }
            }

            // After every successful reply the first group is marked selected.
            if (optionsGroups.size() > 0)
                optionsGroups.get(0).isSelected = true;

            dayBrowserLayout.setVisibility(View.VISIBLE);
            nextAvailableLayout.setVisibility(View.VISIBLE);

            final View anchor = refreshOptionsViews();

            // The scroll is posted so it runs after the new views are laid out, when the anchor's
            // y position is known.
            scrollView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    scrollView.smoothScrollTo(0, (int)anchor.getY());
                }
            });
        }
        catch (Exception e)
        {
            // Any parse failure, including a missing "OptionsGroup" array, clears the cards and
            // shows an error alert.
            e.printStackTrace();
            showOptionsError();
        }
    }

    public void showOptionsError()
    {
        // Clearing the groups makes refreshOptionsViews show the no-options panel behind the
        // alert.
        optionsGroups.clear();
        refreshOptionsViews();

        showProgress(false, "");
        showAlert("Error", "There was an unexpected problem loading appointment options. Please try again.");
    }

    public void showNoOptions()
    {
        // Shows the empty state while keeping the day browser and next-available button visible,
        // so the user can move to another day. Because the groups are cleared, refreshOptionsViews
        // returns noOptionsLayout as the scroll target.
        LinearLayout layNoApptOpts = findViewById(R.id.lytNoApptOpts);
        layNoApptOpts.setVisibility(View.VISIBLE);

        nextAvailableLayout.setVisibility(View.VISIBLE);
        dayBrowserLayout.setVisibility(View.VISIBLE);
        updateDayBrowser();

        showProgress(false, "");

        optionsGroups.clear();
        final View anchor = refreshOptionsViews();
        scrollView.post(new Runnable()
        {
            @Override
            public void run()
            {
                scrollView.smoothScrollTo(0, (int)anchor.getY());
            }
        });
    }

    public void onLocationLoaded(JSONObject jsonObject)
    {
        // Whichever of the two start-up replies arrives second hides the spinner.
        updateCount++;
        if (updateCount >= 2)
            showProgress(false, "");

        JSONObject obj = null;
        try
        {
            // Without a "Location" object the screen has nothing to show, so it logs and closes.
            obj = jsonObject.getJSONObject("Location");
        }
        catch (JSONException e)
        {
            Log.e("ERROR", e.getMessage());
            finish();
            return;
        }
        // Replaces any copy restored from the intent extras in onCreate.
        location = new LocationDetail(obj);

        favouriteIcon.setImageResource(location.isFavourite ? R.drawable.favourite_yellow : R.drawable.favourite_grey);

        // The fragment receives the location through an Intent's extras bundle;
        // commitAllowingStateLoss lets the add go through even if the reply arrives after the
        // activity state was saved.
        if (findViewById(R.id.frgLocation) != null)
        {
            Fragment newFragment = new LocationFragment();
            Intent locationIntent = new Intent();
            locationIntent.putExtra("location", location);
            newFragment.setArguments(locationIntent.getExtras());

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.frgLocation, newFragment);
            transaction.commitAllowingStateLoss();
        }

        JSONArray operatorArray;
        try
        {
            // A missing "Operators" array also closes the screen, after the fragment has already
            // been added.
            operatorArray = jsonObject.getJSONArray("Operators");
        }
        catch (JSONException e)
        {
            Log.e("ERROR", e.getMessage());
            finish();
            return;
        }

        // The arrays are replaced only when the reply lists at least one operator; otherwise they
        // keep their empty initial values.
        if (operatorArray != null && operatorArray.length() > 0)
        {
            operatorIds = new String [operatorArray.length()];
            operatorNames = new String [operatorArray.length()];
            operators = new Operator [operatorArray.length()];

            for (int iC = 0; iC < operatorArray.length(); ++iC)
            {
                try
                {
                    JSONObject operatorObj = operatorArray.getJSONObject(iC);
                    Operator operator = new Operator(operatorObj);
                    operators[iC] = operator;
                    operatorNames[iC] = operator.operatorName;
                    operatorIds[iC] = operator.operatorId;
                }
                catch (JSONException e)
                {
                    Log.e("ERROR", "Error with specific operator: " + e.getMessage(), e);
                }
            }
        }

        try
        {
            // Opening hours
            JSONArray openingHoursArray = jsonObject.getJSONArray("OpeningHours");
            // Filled from OpeningHours. An entry that fails to parse leaves a null slot, and a
            // missing array leaves openingHours unchanged.
            location.openingHours = new DayHours[openingHoursArray.length()];

            for (int x = 0; x < openingHoursArray.length(); x++)
            {
                try
                {
                    JSONObject openingHoursObj = openingHoursArray.getJSONObject(x);
                    location.openingHours[x] = new DayHours(openingHoursObj);
                }
                catch (JSONException e)
                {
                    Log.e("ERROR", "Error with specific opening-hours: " + e.getMessage(), e);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Repaints the filter controls now that the location is known.
        refreshSearchFilters();
    }

    public void onServicesLoaded(JSONObject jsonObject)
    {
        updateCount++;
        if (updateCount >= 2)
            showProgress(false, "");

        try
        {
            // Each entry holds a "Service" object and an "OperatorOptions" array whose items are
            // attached to that service. A JSONException at any entry stops parsing, leaving later
            // slots of locationServices null and skipping the restore below.
            JSONArray servicesArray = jsonObject.getJSONArray("Services");
            locationServices = new OfferedService[servicesArray.length()];

            // Parse the service objects
            for (int iServ = 0; iServ < servicesArray.length(); ++iServ)
            {
                // Create a service object
                JSONObject serviceJSON = servicesArray.getJSONObject(iServ);

                JSONObject serviceObj = serviceJSON.getJSONObject("Service");
                OfferedService service = new OfferedService(serviceObj);
                locationServices[iServ] = service;

                // Now go through all operators that service this option
                JSONArray operatorOptionsJSON = serviceJSON.getJSONArray("OperatorOptions");
                if (operatorOptionsJSON != null)
                {
                    service.operators = new OperatorOption[operatorOptionsJSON.length()];
                    for (int iOper = 0; iOper < operatorOptionsJSON.length(); ++iOper)
                    {
                        JSONObject operatorJSON = operatorOptionsJSON.getJSONObject(iOper);
                        service.operators[iOper] = new OperatorOption(operatorJSON);
                    }
                }
            }

            // Persisted picks are restored only when some are stored; the list is cleared first so
            // that only picks this location still offers remain.
            String filterServiceOperators = SessionPrefs.getFilterServiceOperators(this);
            if (filterServiceOperators != null)
            {
                List<ServiceInfo> persistedServiceInfos = ServiceInfo.parseList(filterServiceOperators);
                selectedServiceList.clear();

                // Check that all the services in the persistant store are available at this location
                for (ServiceInfo serviceInfo : persistedServiceInfos)
                {
                    // Each persisted pick is kept once, at the first offered service that contains
                    // it.
                    for (int i = 0; i < locationServices.length; ++i)
                    {
                        if (locationServices[i].containsService(serviceInfo))
                        {
                            selectedServiceList.add(serviceInfo);
                            break;
                        }
                    }
                }

                // If any persisted entry was dropped, the user is told as well.
                if (selectedServiceList.size() < persistedServiceInfos.size())
                    showAlert("Re-book", "Some of the service/operators are not currently available from this location anymore.");
                updateAddedServices();
            }
        }
        catch (JSONException e)
        {
            Log.e("ERROR", e.getMessage());
        }
    }

    public void onBookingSuccess(JSONObject response)
    {
        showProgress(false, "");

        Appointment [] appts = new Appointment [0];
        JSONObject transactionJSON;
        JSONObject timeslotJSON;
        // "Transaction", "Timeslot" and "Appointments" must all be present; if any is missing or
        // an appointment fails to parse, the error is logged and the screen stays as it is.
        try
        {
            transactionJSON = response.getJSONObject("Transaction");
            timeslotJSON = response.getJSONObject("Timeslot");
            JSONArray apptsArray = response.getJSONArray("Appointments");

            if (apptsArray != null)
            {
                appts = new Appointment [apptsArray.length()];
                for (int i = 0; i < apptsArray.length(); i++)
                {
                    JSONObject apptObj = apptsArray.getJSONObject(i);
                    appts[i] = new Appointment(apptObj);
                }
            }
        }
        catch (Exception e)
        {
            Log.e("ERROR", "Returned object not as expected - error: " + e.getMessage() + " object: " + response.toString(), e);
            return;
        }

        PaymentTransaction paymentTransaction = new PaymentTransaction(transactionJSON);
        TimeSlot createdtimeSlot = new TimeSlot(timeslotJSON);

        Intent intent = new Intent(LocationActivity.this, BookingDetailsActivity.class);
        // A captured payment is reported as "booked", anything else as "bookingpending".
        intent.putExtra("Status", paymentTransaction.captured ? "booked" : "bookingpending");
        intent.putExtra("appts", appts);
        intent.putExtra("timeslot", createdtimeSlot);
        intent.putExtra("transaction", paymentTransaction);
        intent.putExtra("locationName", location.companyName);
        intent.putExtra("locationID", "" + locationId);

        // TaskStackBuilder starts the details screen as the root of a fresh task and this activity
        // finishes, so going back from the details does not lead here.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addNextIntent(intent);
        stackBuilder.startActivities();
        finish();
    }

    public void onBookingError(JSONObject jsonObject)
    {
        showProgress(false, "");

        // Shows the server's "Error"/"ErrorMessage" text; a reply without it falls back to a
        // generic message.
        try
        {
            JSONObject errorObj = jsonObject.getJSONObject("Error");
            String errorMsg = errorObj.getString("ErrorMessage");
            Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
        }
        catch (JSONException e)
        {
            Log.e("ERROR", "Returned object not as expected - error: " + e.getMessage() + " object: " + jsonObject.toString(), e);
            Toast.makeText(this, "An unexpected error occurred with your booking.", Toast.LENGTH_SHORT).show();
        }
    }

    public void refreshSearchFilters()
    {
        // The no-options panel is hidden on any filter change until a new search result decides
        // it.
        LinearLayout layNoApptOpts = findViewById(R.id.lytNoApptOpts);
        layNoApptOpts.setVisibility(View.GONE);

        // Replaces searchParams, so every day change must also be stored in selectedDay, as the
        // day browser methods do.
        searchParams = buildSearchParams(this);

        TextView txtServices = findViewById(R.id.txtServices);
        txtServices.setText(getString(R.string.add));

        // DAY
        Button btnDayToday = findViewById(R.id.btnDayToday);
        setButtonBackground(btnDayToday, ContextCompat.getDrawable(this, R.drawable.day_filter_outline));
        btnDayToday.setTextColor(ContextCompat.getColor(this, R.color.colorText));

        Button btnDayTomorrow = findViewById(R.id.btnDayTomorrow);
        setButtonBackground(btnDayTomorrow, ContextCompat.getDrawable(this, R.drawable.day_filter_outline));
        btnDayTomorrow.setTextColor(ContextCompat.getColor(this, R.color.colorText));

        Button btnDayLater = findViewById(R.id.btnDayLater);
        setButtonBackground(btnDayLater, ContextCompat.getDrawable(this, R.drawable.day_filter_outline));
        btnDayLater.setTextColor(ContextCompat.getColor(this, R.color.colorText));
        btnDayLater.setText(getString(R.string.day_later));

        if (searchParams.day.isEmpty() || searchParams.day.equals("today"))
        {
            setButtonBackground(btnDayToday, ContextCompat.getDrawable(this, R.drawable.day_filter_outline_selected));
            btnDayToday.setTextColor(Color.WHITE);
        }
        else if (searchParams.day.equals("tomorrow"))
        {
            setButtonBackground(btnDayTomorrow, ContextCompat.getDrawable(this, R.drawable.day_filter_outline_selected));
            btnDayTomorrow.setTextColor(Color.WHITE);
        }
        else if (!searchParams.day.isEmpty())
        {
            setButtonBackground(btnDayLater, ContextCompat.getDrawable(this, R.drawable.day_filter_outline_selected));
            btnDayLater.setTextColor(Color.WHITE);
            btnDayLater.setText(formatDisplayDate(searchParams.day));
        }

        // TIME
        TextView txtTime = findViewById(R.id.txtTime);

        // time filter
        String [] times = searchParams.times.split(",");
        List <String> selectedTimes = Arrays.asList(times);

        String time = "";
        if (searchParams.times.isEmpty() || times.length == 4)
            time += "" + getString(R.string.any);
        else
        {
            if (selectedTimes.contains("now"))
                time += "" + getString(R.string.time_asap);
            if (selectedTimes.contains("morning"))
            {
                if (time.length() > 0) time += ", ";
                time += getString(R.string.time_morning);
            }
            if (selectedTimes.contains("lunchtime"))
            {
                if (time.length() > 0) time += ", ";
                time += getString(R.string.time_lunchtime);
            }
            if (selectedTimes.contains("afternoon"))
            {
                if (time.length() > 0) time += ", ";
                time += getString(R.string.time_afternoon);
            }
            if (selectedTimes.contains("evening"))
            {
                if (time.length() > 0) time += ", ";
                time += getString(R.string.time_evening);
            }
        }

        txtTime.setText(time);
        // The time drawer list is rebuilt from the same codes, keeping its ticks in step with the
        // label.
        setupTimeFilter(times);
    }

    public void addTimeFilter(String time)
    {
        // Appends a code unless it is already present: "" plus "morning" gives "morning", and
        // adding "evening" then gives "morning,evening".
        String times = selectedTimeCodes;
        String [] timeArray = times.split(",");
        if (Arrays.asList(timeArray).contains(time))
            return;

        if (!times.isEmpty())
            times += "," + time;
        else
            times = time;

        selectedTimeCodes = times;
    }

    public void removeTimeFilter(String time)
    {
        // Rebuilds the list without the code, dropping every copy: removing "lunchtime" from
        // "morning,lunchtime,evening" gives "morning,evening", and removing the only code gives
        // "".
        String times = selectedTimeCodes;
        String [] timeArray = times.split(",");
        List <String> timeList = Arrays.asList(timeArray);
        if (!timeList.contains(time))
            return;

        String newTimes = "";
        for (int i = 0; i < timeList.size(); ++i)
        {
            if (!timeList.get(i).equals(time))
            {
                if (newTimes.length() == 0)
                    newTimes = timeList.get(i);
                else
                    newTimes += "," + timeList.get(i);
            }
        }

        selectedTimeCodes = newTimes;
    }

    @Override
    public void onBookOption(AppointmentOption option)
    {
        // Logged-in users go on by the location's payment mode: default and in-person open the
        // payment method list under request code 2, in-person also passing the deposit amount, and
        // online opens the pay-at-salon popup. Any other mode does nothing.
        if (SessionPrefs.isLoggedIn(this))
        {
            if (Venue.PAYMENT_MODE_DEFAULT.equals(location.paymentMode) || Venue.PAYMENT_MODE_IN_PERSON.equals(location.paymentMode))
            {
                Intent intent = new Intent(this, PaymentMethodListActivity.class);
                intent.putExtra("CurrencySymbol", location.currency);
                intent.putExtra("ApptOpt", option);
                if (Venue.PAYMENT_MODE_IN_PERSON.equals(location.paymentMode))
                    intent.putExtra("DepositAmount", location.depositAmount);

                startActivityForResult(intent, 2);
            }
            else if (Venue.PAYMENT_MODE_ONLINE.equals(location.paymentMode))
            {
                showPopup(new PayAtSalonPopup(this, this, option, location.currency), null, true);
            }
        }
        else
        {
            // Guests go to login with request code 3; the option is kept in pendingApptOption and
            // also passed in the same extras onCreate reads when the activity is started again
            // with requestCode 3.
            Intent intent = new Intent(this, LoginActivity.class);
            pendingApptOption = option;
            intent.putExtra("requestCode", 3);
            intent.putExtra("apptOpt", option);
            intent.putExtra("Title", location.companyName);
            intent.putExtra("ID", location.locationId);
            intent.putExtra("location", location);
            startActivityForResult(intent, 3);
        }
    }

    public void validateBooking(AppointmentOption apptOption)
    {
        // Sends the booking with the online payment mode constant; without a logged-in user
        // nothing happens and no spinner is shown.
        UserAccount account = SessionPrefs.getLoggedInUser(this);
        if (account != null)
        {
            showProgress(true, "Booking Validation");
            new ApiClient().bookMultiAppointment(this, account.id, Venue.PAYMENT_MODE_ONLINE, apptOption);
        }
    }

    // Adds or removes the location from the logged-in user's favourites
    public void setFavourite(int favouriteLocationId, Boolean isFavourite)
    {
        // Reads account.id directly, so callers only reach this after a login check or a completed
        // login.
        UserAccount account = SessionPrefs.getLoggedInUser(this);
        if (isFavourite)
            new ApiClient().setFavourite(this, account.id, favouriteLocationId);
        else
            new ApiClient().removeFavourite(this, account.id, favouriteLocationId);
    }

    private View refreshOptionsViews()
    {
        // Each card was added with a spacer directly after it, so removing twice at the card's
        // index drops both.
        for (OptionsLayout optionsLayout : optionsLayouts)
        {
            int indexLayout = mainContentLayout.indexOfChild(optionsLayout);
            mainContentLayout.removeViewAt(indexLayout); // remove options layout
            mainContentLayout.removeViewAt(indexLayout); // remove the spacer that followed it
        }
        optionsLayouts.clear();

        View firstAppointmentLayout = null;
        if (optionsGroups.size() > 0)
        {
            noOptionsLayout.setVisibility(View.GONE);

            float totalHeight = 0;

            // New cards go just before the view that precedes optionsHeading: with the heading at
            // child index 6, the first card lands at 5, its spacer at 6 and the next card at 7,
            // pushing that view and the heading further down.
            int index = mainContentLayout.indexOfChild(optionsHeading) - 1;

            // Gap of 24 dp placed after every card.
            int spacerHeight = (int)DisplayUtil.dpToPx(24.0f, this);
            for (AppointmentOptionsGroup optionsGroup : optionsGroups)
            {
                OptionsLayout optionsLayout = (OptionsLayout)LayoutInflater.from(this).inflate(R.layout.options_layout, null, false);
                mainContentLayout.addView(optionsLayout, index++);
                optionsLayouts.add(optionsLayout);

                // initViews runs before setData and setOptionsListener on each freshly inflated
                // card.
                optionsLayout.initViews();
                optionsLayout.setData(optionsGroup, location);
                optionsLayout.setOptionsListener(this);

                // Sums the height each card reports from updateHeight.
                totalHeight += optionsLayout.updateHeight();

                View spaceBetweenOptions = new View(this);
                spaceBetweenOptions.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spacerHeight));

                mainContentLayout.addView(spaceBetweenOptions, index++);

                if (firstAppointmentLayout == null)
                    firstAppointmentLayout = optionsLayout;
            }

            FrameLayout.LayoutParams mParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)totalHeight);
        }
        else
        {
            // With no groups the no-options panel is shown and returned as the scroll target.
            noOptionsLayout.setVisibility(View.VISIBLE);
            firstAppointmentLayout = noOptionsLayout;
        }

        return firstAppointmentLayout;
    }
}
