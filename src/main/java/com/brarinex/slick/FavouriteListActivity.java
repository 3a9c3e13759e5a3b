/*
 * Shows the logged-in user's favourite venues in a pull-to-refresh list. loadFavourites runs on
 * every onResume and on each swipe, calling ApiClient.getFavouriteLocations with this activity,
 * which implements JsonCallback. onResult turns the reply's Locations array into Venue objects and
 * gives them to one FavouriteListAdapter, created on the first result and updated in place after
 * that.
 */
package com.brarinex.slick;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class FavouriteListActivity extends BaseDetailActivity implements SwipeRefreshLayout.OnRefreshListener, JsonCallback{
    private ListView favouritesList;
    private Venue[] favourites;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Stays null until the first onResult that gets past the Locations lookup; refreshAdapter
     * dereferences it, so it must not be called before then.
     */
    private FavouriteListAdapter adapter = null;

    @Override public void onRefresh(){
        loadFavourites();
    }

    @Override public void onResult(JSONObject resJson){
        // The spinner is stopped before any parsing, so it also stops when the Locations key is
        // missing and the method returns early.
        swipeRefresh.setRefreshing(false);
        JSONArray json;
        try{
            json = resJson.getJSONArray("Locations");
        } catch(JSONException e){
            Log.e("ERROR", "Error getting favourites: " + e.getMessage(), e);
            return;
        }
        // The array is sized from the JSON; an item that fails to parse is logged and left out,
        // and the array is trimmed to the items read.
        favourites = new Venue[json.length()];
        int count = 0;
        for(int i = 0; i < json.length(); i++){
            try{
                JSONObject item;
                item = json.getJSONObject(i);
                Venue itemObj = new Venue(item);
                favourites[count++] = itemObj;
            } catch(JSONException e){
                Log.e("ERROR", "Error with specific favourite: " + e.getMessage(), e);
            }
        }
        // Example: five items with the second one malformed fill slots 0 to 3, count ends at 4,
        // and copyOf drops the one unused null slot, so the adapter never receives a null venue.
        favourites = Arrays.copyOf(favourites, count);
        if(adapter == null){
            adapter = new FavouriteListAdapter(this, favourites);
            favouritesList.setAdapter(adapter);
        } else{
            adapter.setVenues(favourites);
            adapter.notifyDataSetChanged();
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState){
        setTheme(R.style.AppDetailsTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.favourites);

        ActionBarHelper.setupActionBarUp(getSupportActionBar(), getString(R.string.favourites), true);

        favouritesList = this.findViewById(R.id.lstFavourites);
        swipeRefresh = this.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorPrimary));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public void onResume(){
        super.onResume();
        loadFavourites();
    }

    public void refreshAdapter(){
        adapter.notifyDataSetChanged();
    }

    public void loadFavourites(){
        ApiClient task = new ApiClient();
        // getLoggedInUser is dereferenced directly, so a logged-in user must already be stored in
        // SessionPrefs when this runs.
        task.getFavouriteLocations(this, SessionPrefs.getLoggedInUser(this).id);
    }

}
