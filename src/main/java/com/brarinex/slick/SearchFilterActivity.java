/*
 * Builds four tick grids from the saved FilterState and turns every tap into an immediate
 * SessionPrefs update. After each update it rebuilds all four grids from the stored state instead
 * of patching the tapped cell. Grid positions map to values by offset: categories and times have
 * an extra "Any" row at 0, so position p means entry p - 1. Days map one to one, and ratings use
 * the position itself as the minimum stars. The place field opens the Places autocomplete screen
 * and stores the chosen name and coordinates.
 */
package com.brarinex.slick;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.brarinex.slick.common.ExpandableHeightGridView;
import com.brarinex.slick.common.FilterItem;
import com.brarinex.slick.common.FilterListAdapter;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.Arrays;
import java.util.List;

/**
 * Edits the map search filter: a named place, categories, times, day and minimum rating. Every
 * choice is saved at once in SessionPrefs; the map screen reads it back when this screen returns
 * RESULT_OK.
 */
public class SearchFilterActivity extends BaseDetailActivity {

    private static final int PLACE_REQUEST_CODE = 2;

    /**
     * Stored values for the time rows; timeItems pairs them with labels by index, so both orders
     * must stay in step.
     */
    private static final String[] TIMES = { "now", "morning", "lunchtime", "afternoon", "evening" };
    /**
     * The empty first entry is the "Any" day, and it matches a stored day of "".
     */
    private static final String[] DAYS = { "", "today", "tomorrow" };

    /**
     * Loaded once in onCreate; the category rows and the click handler both index into it, so they
     * rely on the same order.
     */
    private Preference[] categories;

    private FilterListAdapter categoryAdapter;
    private FilterListAdapter timeAdapter;
    private FilterListAdapter dayAdapter;
    private FilterListAdapter ratingAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTheme(R.style.AppDetailsTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_filter);

        ActionBarHelper.setupActionBarUp(getSupportActionBar(), getString(R.string.search_filter_title), true);

        categories = DateHelper.getServiceCategories(this);

        FilterState filter = SessionPrefs.getFilterState(this);

        categoryAdapter = new FilterListAdapter(this, categoryItems(filter));
        timeAdapter = new FilterListAdapter(this, timeItems(filter));
        dayAdapter = new FilterListAdapter(this, dayItems(filter));
        ratingAdapter = new FilterListAdapter(this, ratingItems(filter));

        setupGrid(R.id.grdCategories, categoryAdapter);
        setupGrid(R.id.grdTimes, timeAdapter);
        setupGrid(R.id.grdDays, dayAdapter);
        setupGrid(R.id.grdRatings, ratingAdapter);

        // Places must be initialised before the autocomplete intent is built in the click handler.
        Places.initialize(getApplicationContext(), getString(R.string.google_api_key));
        showFilterLocation();
        findViewById(R.id.txtFilterLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the name and coordinates are requested, which is all that onActivityResult
                // stores.
                List<Place.Field> fields = Arrays.asList(Place.Field.NAME, Place.Field.LAT_LNG);
                Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields).build(SearchFilterActivity.this);
                startActivityForResult(intent, PLACE_REQUEST_CODE);
            }
        });

        Button btnDone = findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // RESULT_OK here only asks the caller to search again, because every choice is
                // already saved.
                setResult(RESULT_OK);
                finish();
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
     * The picked place becomes the filter's named location, which the map searches around.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PLACE_REQUEST_CODE && resultCode == RESULT_OK) {
            // The coordinates are present because LAT_LNG was among the requested fields.
            Place place = Autocomplete.getPlaceFromIntent(data);
            SessionPrefs.saveFilterLocation(this, place.getName(), place.getLatLng().latitude, place.getLatLng().longitude);
            showFilterLocation();
            // Set here as well, so leaving by Up or back still makes the map search around the new
            // place.
            setResult(RESULT_OK);
        }
    }

    private void showFilterLocation() {
        // An empty saved name means no place was picked, so the current-location label is shown
        // instead.
        String name = SessionPrefs.getFilterLocationName(this);
        ((TextView)findViewById(R.id.txtFilterLocation)).setText(name.isEmpty() ? getString(R.string.filter_location_current) : name);
    }

    private void setupGrid(int gridId, FilterListAdapter adapter) {
        ExpandableHeightGridView grid = findViewById(gridId);
        grid.setExpanded(true);
        grid.setAdapter(adapter);
        // All four grids share one listener, which tells them apart by the parent's view id. The
        // field initializer runs before onCreate, so the listener already exists here.
        grid.setOnItemClickListener(filterClickListener);
    }

    /**
     * Row 0 of categories and times is "Any", which clears that part of the filter; the other rows
     * toggle. A day or rating row replaces the saved value.
     */
    private AdapterView.OnItemClickListener filterClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Read fresh on each tap, so toggling tests against what is stored now and not against
            // the state at onCreate.
            FilterState filter = SessionPrefs.getFilterState(SearchFilterActivity.this);

            if (parent.getId() == R.id.grdCategories) {
                if (position == 0) {
                    SessionPrefs.clearFilterServices(SearchFilterActivity.this);
                } else {
                    // Position 3, for example, is categories[2], because row 0 is "Any".
                    String code = categories[position - 1].key;
                    // Splitting an empty stored list gives one empty string, so the code is not
                    // found and the tap adds it.
                    if (Arrays.asList(filter.categories.split(",")).contains(code))
                        SessionPrefs.removeFilterService(SearchFilterActivity.this, code);
                    else
                        SessionPrefs.addFilterService(SearchFilterActivity.this, code);
                }
            } else if (parent.getId() == R.id.grdTimes) {
                if (position == 0) {
                    SessionPrefs.clearFilterTimes(SearchFilterActivity.this);
                } else {
                    // Position 1 is "now" and position 5 is "evening".
                    String time = TIMES[position - 1];
                    if (Arrays.asList(filter.times.split(",")).contains(time))
                        SessionPrefs.removeFilterTime(SearchFilterActivity.this, time);
                    else
                        SessionPrefs.addFilterTime(SearchFilterActivity.this, time);
                }
            } else if (parent.getId() == R.id.grdDays) {
                // Days have no "Any" offset: position 0 stores "" and position 2 stores
                // "tomorrow".
                SessionPrefs.saveFilterDay(SearchFilterActivity.this, DAYS[position]);
            } else if (parent.getId() == R.id.grdRatings) {
                // The position is the minimum number of stars, so tapping row 3 stores 3 and row 0
                // stores 0 for any rating.
                SessionPrefs.saveMinRating(SearchFilterActivity.this, position);
            }

            // Redrawn after every branch, so the ticks always mirror what was saved.
            refreshFilters();
        }
    };

    /**
     * Redraws the ticks from the saved filter. The filter has changed, so the caller is told to
     * search again however this screen is left.
     */
    private void refreshFilters() {
        FilterState filter = SessionPrefs.getFilterState(this);

        // Each adapter receives a newly built item array, then notifyDataSetChanged makes its grid
        // redraw.
        categoryAdapter.setFilters(categoryItems(filter));
        categoryAdapter.notifyDataSetChanged();
        timeAdapter.setFilters(timeItems(filter));
        timeAdapter.notifyDataSetChanged();
        dayAdapter.setFilters(dayItems(filter));
        dayAdapter.notifyDataSetChanged();
        ratingAdapter.setFilters(ratingItems(filter));
        ratingAdapter.notifyDataSetChanged();

        setResult(RESULT_OK);
    }

    private FilterItem[] categoryItems(FilterState filter) {
        List<String> selected = Arrays.asList(filter.categories.split(","));

        // One more row than there are categories, for "Any" at index 0.
        FilterItem[] items = new FilterItem[categories.length + 1];
        // "Any" is ticked only when the stored list is empty.
        items[0] = new FilterItem("", getString(R.string.any), filter.categories.isEmpty());

        for (int i = 0; i < categories.length; i++) {
            items[i + 1] = new FilterItem(categories[i].key, categories[i].value, selected.contains(categories[i].key));
        }

        return items;
    }

    private FilterItem[] timeItems(FilterState filter) {
        List<String> selected = Arrays.asList(filter.times.split(","));

        // The label order must match TIMES, since row i + 1 pairs TIMES[i] with labels[i].
        String[] labels = { getString(R.string.time_asap), getString(R.string.time_morning),
                getString(R.string.time_lunchtime), getString(R.string.time_afternoon), getString(R.string.time_evening) };

        FilterItem[] items = new FilterItem[TIMES.length + 1];
        items[0] = new FilterItem("", getString(R.string.any), filter.times.isEmpty());

        for (int i = 0; i < TIMES.length; i++) {
            items[i + 1] = new FilterItem(TIMES[i], labels[i], selected.contains(TIMES[i]));
        }

        return items;
    }

    private FilterItem[] dayItems(FilterState filter) {
        String[] labels = { getString(R.string.any), getString(R.string.day_today), getString(R.string.day_tomorrow) };

        FilterItem[] items = new FilterItem[DAYS.length];

        for (int i = 0; i < DAYS.length; i++) {
            // Exactly one day row is ticked when the stored day is one of DAYS; an unknown stored
            // value ticks none.
            items[i] = new FilterItem(DAYS[i], labels[i], filter.day.equals(DAYS[i]));
        }

        return items;
    }

    /**
     * Six star rows, 0 (any rating) to 5.
     */
    private FilterItem[] ratingItems(FilterState filter) {
        FilterItem[] items = new FilterItem[6];

        for (int i = 0; i < items.length; i++) {
            // Rows carry the star count as text and an empty label; TYPE_REVIEW marks them as
            // rating rows for the adapter.
            items[i] = new FilterItem("" + i, "", filter.minRating == i);
            items[i].type = FilterItem.TYPE_REVIEW;
        }

        return items;
    }
}
