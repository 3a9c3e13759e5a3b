/*
 * Builds the home screen: a grid of four fixed business categories and, for signed-in users, a
 * grid of favourite venues. onCreateView wires both grids to adapters that share this fragment's
 * lists. It also asks for fine-location permission or starts tracking, and defers sizing to
 * applyLayout by posting it to the grid. Favourites arrive through onResult, which refills the
 * list, pads it to an even count, then notifies the adapter and updates visibility. Sizes come
 * from tablet-landscape, tablet-portrait and phone lookups in dp, which applyLayout and the area
 * adapter turn into pixels.
 */
package com.brarinex.slick.business_areas;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brarinex.slick.FavouriteListActivity;
import com.brarinex.slick.JsonCallback;
import com.brarinex.slick.ApiClient;
import com.brarinex.slick.DisplayUtil;
import com.brarinex.slick.Venue;
import com.brarinex.slick.LocationTracker;
import com.brarinex.slick.R;
import com.brarinex.slick.SessionPrefs;
import com.brarinex.slick.common.BaseFragment;
import com.brarinex.slick.common.ExpandableHeightGridView;
import com.brarinex.slick.common.Padding;
import com.brarinex.slick.location.LocationActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessAreasFragment extends BaseFragment implements JsonCallback {
    private ScrollView scrollView;
    private TextView headerLabel;
    private TextView favouritesLabel;
    private ExpandableHeightGridView areasGrid;
    protected Button favouritesButton;
    protected GridView favouritesGrid;
    protected FavouriteLocationAdapter favouritesAdapter;
    private LinearLayout favouritesLayout;
    /**
     * True until the first updateVisibility after creation or reload, which then scrolls the page
     * to the top once and clears it.
     */
    private boolean firstLoad = true;

    private BusinessAreaAdapter areaAdapter = null;
    private List<BusinessArea> areas = new ArrayList<>();
    private List<Venue> favourites = new ArrayList<>();

    /**
     * The "more" button needs more than two entries. After onResult pads the list to an even
     * count, that means four or more cells.
     */
    private void updateVisibility() {
        if (this.favourites.size() == 0) {
            this.favouritesLayout.setVisibility(View.GONE);
            this.headerLabel.setText("What would you like to book?");
        } else {
            this.headerLabel.setText("Book something new!");
            this.favouritesLayout.setVisibility(View.VISIBLE);
        }

        if (this.favourites.size() > 2) {
            this.favouritesButton.setVisibility(View.VISIBLE);
        } else {
            this.favouritesButton.setVisibility(View.GONE);
        }

        if (this.firstLoad) {
            this.firstLoad = false;
            this.scrollView.scrollTo(0, 0);
        }
    }

    /**
     * Cleared first so a repeated onCreateView does not duplicate the four entries. This is the
     * same list object the area adapter holds.
     */
    private void loadAreas() {
        this.areas.clear();
        this.areas.add(new BusinessArea("hair", "Hair Salon", "Hair Salons", "hair_salon"));
        this.areas.add(new BusinessArea("beauty", "Beauty Salon", "Beauty Salons", "beauty_salon"));
        this.areas.add(new BusinessArea("nails", "Nail Salon", "Nail Salons", "nail_spa"));
        this.areas.add(new BusinessArea("spa", "Day Spa", "Day Spas", "day_spa"));
    }

    /**
     * Started from the host activity, so the result goes to the activity's onActivityResult with
     * request code 40, not to this fragment.
     */
    private void openFavourites() {
        Context context = this.getContext();
        Intent intent = new Intent(context, FavouriteListActivity.class);
        this.getActivity().startActivityForResult(intent, 40);
    }

    /**
     * Venues whose company name is null or empty open nothing. Others pass their id and name to
     * the venue screen, with request code 30 on the host activity.
     */
    private void openLocation(Venue location) {
        String companyName = location.companyName;
        if (companyName != null && companyName.length() > 0) {
            Context context = this.getContext();
            Intent intent = new Intent(context, LocationActivity.class);
            intent.putExtra("ID", location.locationId);
            intent.putExtra("Title", location.companyName);
            this.getActivity().startActivityForResult(intent, 30);
        }
    }

    /**
     * Vertical gap in dp between area cells: 40 on a landscape tablet, 36 on a portrait tablet, 18
     * on a phone. applyLayout converts it to pixels.
     */
    protected float getVerticalSpacing() {
        if (DisplayUtil.isTablet(this.getActivity())) {
            if (this.isTabletLandscape()) {
                return 40;
            } else {
                return 36;
            }
        } else {
            return 18;
        }
    }

    /**
     * When logged in, this asks the API client for the user's favourite locations and leaves the
     * current list alone. When logged out, it empties the list and refreshes the grid and
     * visibility at once.
     */
    public void refreshFavourites() {
        if (SessionPrefs.isLoggedIn(this.getContext())) {
            ApiClient apiClient = new ApiClient();

            apiClient.getFavouriteLocations(this.getContext(), SessionPrefs.getLoggedInUser(this.getContext()).id);
        } else {
            this.favourites.clear();
            this.favouritesAdapter.notifyDataSetChanged();
            this.updateVisibility();
        }
    }

    /**
     * Only landscape tablets get two columns. getCellSize makes the same choice separately, so the
     * two must change together.
     */
    protected int getColumnCount() {
        if (DisplayUtil.isTablet(this.getActivity())) {
            if (this.isTabletLandscape()) {
                return 2;
            }
        }

        return 1;
    }

    /**
     * Reapplies label sizes, column count, padding and spacing for the current device and
     * orientation. It runs once from the posted runnable in onCreateView and again from
     * onLayoutChanged.
     */
    protected void applyLayout() {
        int columnCount;

        if (DisplayUtil.isTablet(this.getActivity())) {
            this.headerLabel.setTextSize(24);
            this.headerLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)DisplayUtil.dpToPx(96, this.getContext())));

            this.favouritesLabel.setTextSize(24);
            this.favouritesLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) DisplayUtil.dpToPx(96, this.getContext())));
        } else {
            this.headerLabel.setTextSize(18);
            this.headerLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) DisplayUtil.dpToPx(60, this.getContext())));

            this.favouritesLabel.setTextSize(18);
            this.favouritesLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) DisplayUtil.dpToPx(60, this.getContext())));
        }

        columnCount = this.getColumnCount();
        this.areasGrid.setNumColumns(columnCount);

        Padding padding = this.getGridPadding();
        this.areasGrid.setPadding((int) DisplayUtil.dpToPx(padding.left, this.getContext()), (int) DisplayUtil.dpToPx(padding.top, this.getContext()), (int) DisplayUtil.dpToPx(padding.right, this.getContext()), (int) DisplayUtil.dpToPx(padding.bottom, this.getContext()));
        this.areasGrid.setHorizontalSpacing((int)DisplayUtil.dpToPx(this.getHorizontalSpacing(), this.getContext()));
        this.areasGrid.setVerticalSpacing((int) DisplayUtil.dpToPx(this.getVerticalSpacing(), this.getContext()));
        // Invalidating and requesting layout makes the grid redraw and remeasure, so the new
        // columns, padding and spacing take effect.
        this.areasGrid.invalidate();
        this.areasGrid.requestLayout();

        this.scrollView.scrollTo(0, 0);
    }

    /**
     * Every cell gets the same size; position does not change the result. Example: one column,
     * left plus right padding of 26 dp, and a 360 dp grid. The width is (360 - 26) / 1 = 334 and
     * the height is 334 × 0.47445256 ≈ 158.5.
     */
    protected PointF getCellSize(int position) {
        PointF result = new PointF();
        float columns = 1;

        if (DisplayUtil.isTablet(this.getActivity())) {
            if (this.isTabletLandscape()) {
                columns = 2;
            }
        }

        Padding padding = this.getGridPadding();
        // Width unavailable to cells: the side padding plus one horizontal gap between each pair
        // of columns.
        float gapWidth = padding.left + padding.right + (columns - 1) * this.getHorizontalSpacing();
        float usable = (this.getGridWidth() - gapWidth) / columns;

        result.x = usable;
        result.y = usable * 0.47445256f;

        return result;
    }

    /**
     * Expects a "Locations" array. If it is missing, the error is logged and the old favourites
     * stay as they were. A single unreadable entry is logged and skipped without stopping the
     * rest.
     */
    @Override
    public void onResult(JSONObject result) {
        JSONArray locationArray;

        try {
            locationArray = result.getJSONArray("Locations");
        } catch (JSONException je) {
            Log.e("ERROR", "Error getting favourites: " + je.getMessage(), je);
            return;
        }

        this.favourites.clear();

        for (int i = 0; i < locationArray.length(); i++) {
            try {
                JSONObject locationObject = locationArray.getJSONObject(i);
                Venue location = new Venue(locationObject);

                this.favourites.add(location);
            } catch (JSONException je) {
                Log.e("ERROR", "Error with specific favourite: " + je.getMessage(), je);
            }
        }

        // Pad to an even count with an empty entry
        if (this.favourites.size() % 2 == 1) {
            // Example: three parsed venues become four entries, the last built with the
            // no-argument Venue constructor.
            Venue empty = new Venue();
            this.favourites.add(empty);
        }

        // The adapter shares this list, so notifying it is enough for the grid to show the new
        // entries.
        this.favouritesAdapter.notifyDataSetChanged();

        this.updateVisibility();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called. That method then clears the menu, so this
        // screen shows no option items.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.business_areas_fragment, container, false);

        // Filled before the adapter is built, since the adapter keeps this same list.
        this.loadAreas();

        this.scrollView = view.findViewById(R.id.scrollView);
        this.headerLabel = view.findViewById(R.id.business_area_header_label);
        this.favouritesLabel = view.findViewById(R.id.business_area_favorites_label);
        this.areasGrid = view.findViewById(R.id.business_areas_grid);
        this.areaAdapter = new BusinessAreaAdapter(this, this.getContext(), this.areas);
        this.areasGrid.setAdapter(this.areaAdapter);
        this.areasGrid.setExpanded(true);
        this.areasGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes the same list the adapter draws from.
                BusinessArea area = areas.get(position);

                openBusinessArea(area);
            }
        });

        // Padding is set now. The posted applyLayout sets it again along with columns and spacing.
        Padding padding = this.getGridPadding();
        this.areasGrid.setPadding((int) DisplayUtil.dpToPx(padding.left, this.getContext()), (int) DisplayUtil.dpToPx(padding.top, this.getContext()), (int) DisplayUtil.dpToPx(padding.right, this.getContext()), (int) DisplayUtil.dpToPx(padding.bottom, this.getContext()));
        // Posting runs applyLayout on a later turn of the UI thread, after this method has
        // returned the view.
        this.areasGrid.post(new Runnable() {
                                @Override
                                public void run() {
                                    applyLayout();
                                }
                            });

        this.favouritesButton = view.findViewById(R.id.business_areas_more_favorites_button);
        this.favouritesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openFavourites();
            }
        });
        this.favouritesGrid = view.findViewById(R.id.business_areas_favorites_grid);
        this.favouritesAdapter = new FavouriteLocationAdapter(this, this.getContext(), this.favourites);
        this.favouritesGrid.setAdapter(this.favouritesAdapter);
        this.favouritesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Padding entries can be tapped too; openLocation ignores any venue without a
                // company name.
                Venue location = favourites.get(position);

                openLocation(location);
            }
        });
        this.favouritesLayout = view.findViewById(R.id.business_area_faves_layout);
        if (DisplayUtil.isTablet(this.getActivity())) {
            // On tablets the favourites block gets 40 dp side margins, written into its existing
            // layout params object.
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) this.favouritesLayout.getLayoutParams();
            p.leftMargin = p.rightMargin = (int) DisplayUtil.dpToPx(40, this.getContext());
        }

        // Request code 1234 is matched in onRequestPermissionsResult, which starts tracking when
        // permission is granted.
        if (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted yet, so ask for it
            this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1234);
        } else {
            // Permission already granted, so start location tracking
            LocationTracker.getInstance().startTracking(this.getActivity());
        }

        // Sets the heading and visibility from whatever favourites are held now and uses up
        // firstLoad, which is why reload sets it again.
        this.updateVisibility();

        return view;
    }

    /**
     * An empty grantResults array counts as a denial. Other request codes fall through and are
     * ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1234: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, so start location tracking
                    Log.i("xxx", "location permission granted");
                    LocationTracker.getInstance().startTracking(this.getActivity());
                } else {
                    Log.i("xxx", "location permission denied");
                }
                return;
            }
        }
    }

    /**
     * Tracking started in onCreateView and on the permission grant ends with the home screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocationTracker.getInstance().stopTracking();
    }

    /**
     * Resets firstLoad so the next visibility update scrolls to the top again.
     */
    protected void reload() {
        this.firstLoad = true;
        this.refreshFavourites();
    }

    protected void onLayoutChanged() {
        this.applyLayout();
    }

    /**
     * The area is sent as an intent extra, so BusinessArea must be Serializable or Parcelable.
     */
    public void openBusinessArea(BusinessArea area) {
        Context context = this.getContext();
        Intent intent = new Intent(context, BusinessChoiceLocationsActivity.class);
        intent.putExtra("businessArea", area);
        this.getActivity().startActivity(intent);
    }

    /**
     * Returns the grid width in dp to match getCellSize's dp arithmetic; the adapter converts the
     * resulting height back to pixels.
     */
    protected float getGridWidth() {
        return DisplayUtil.pxToDp(this.areasGrid.getWidth(), this.getContext());
    }

    /**
     * Grid padding in dp by device and orientation. It is used both as the grid's own padding and
     * to find the width left for cells in getCellSize.
     */
    protected Padding getGridPadding() {
        if (DisplayUtil.isTablet(this.getActivity())) {
            if (this.isTabletLandscape()) {
                return new Padding(0, 32, 38, 32);
            } else {
                return new Padding(0, 64, 52, 64);
            }
        } else {
            return new Padding(0, 32, 26, 32);
        }
    }

    /**
     * Horizontal gap in dp: 40 on a landscape tablet, 64 on a portrait tablet, 32 on a phone. It
     * only affects cell width when there are two columns.
     */
    protected float getHorizontalSpacing() {
        if (DisplayUtil.isTablet(this.getActivity())) {
            if (this.isTabletLandscape()) {
                return 40;
            } else {
                return 64;
            }
        } else {
            return 32;
        }
    }

}
