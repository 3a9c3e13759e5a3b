/*
 * Backs a list of favourite venues: each row shows the name, suburb and state, a review count, a
 * five-icon star rating, a picture and a favourite toggle, and tapping a row opens
 * LocationActivity for that venue. Row positions are kept as view tags so the click handlers can
 * find their Venue in the venues array. A picture the venue lacks is fetched by VenueImageTask on
 * a background thread and stored in bitmapCache under its locationId, and the owning activity is
 * asked to refresh so getView binds it from the cache. Starting a download casts the context to
 * FavouriteListActivity, so it must be one.
 */
package com.brarinex.slick;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarinex.slick.location.LocationActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

class FavouriteListAdapter extends BaseAdapter {

    Context context;
    Venue[] venues;
    /**
     * Static, so each new adapter replaces the inflater shared by all instances with one from its
     * own context.
     */
    private static LayoutInflater inflater=null;
    // bitmap cache
    public Hashtable<Integer, Bitmap> bitmapCache = new Hashtable<Integer, Bitmap>();

    public FavouriteListAdapter(Context context, Venue[] venues) {
        this.context = context;
        this.venues = venues;
        inflater = (LayoutInflater)this.context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Reads the position that getView stored in the lblLocationName tag, so it works only on a row
     * view this adapter has bound, and that position indexes the current venues array.
     */
    public Venue getVenue(View view) {
        // get the venue from the row item
        TextView tvLocationName = view.findViewById(R.id.lblLocationName);
        int position = (Integer)tvLocationName.getTag();
        return venues[position];
    }

    /**
     * Looks up the logged-in user and sends the add or remove request for locationId through
     * ApiClient; the in-memory Venue is not changed here.
     */
    public void setFavourite(int locationId, Boolean favourite) {
        // set or remove a favourite
        UserAccount user = SessionPrefs.getLoggedInUser(context);
        if (favourite == true) {
            // set
            new ApiClient().setFavourite(context, user.id, locationId);
        } else {
            // remove
            new ApiClient().removeFavourite(context, user.id, locationId);
        }
    }


    /**
     * Replaces the backing array; the list shows the new contents only after the adapter is
     * notified of the change.
     */
    public void setVenues(Venue[] venues) {
        this.venues = venues;
    }

    @Override
    public int getCount() {
        return venues.length;
    }

    @Override
    public Object getItem(int position) {
        return venues[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever setVenues supplies a different
        // order.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // return a view to represent this position
        View vi = view;
        // A recycled row still carries the previous venue's text, icons and tags, so every field
        // below is reset for the new position.
        if(view==null) {
            vi = inflater.inflate(R.layout.favourite_item, null);
        }
        // get the venue
        Venue venue = venues[position];
        // set the text fields
        TextView lblLocationName = vi.findViewById(R.id.lblLocationName);
        lblLocationName.setText(venue.companyName);
        // getVenue reads this tag back when the row is clicked.
        lblLocationName.setTag(position);
        TextView lblLocationAddress = vi.findViewById(R.id.lblLocationAddress);
        lblLocationAddress.setText(venue.addressSuburb + " " + venue.addressState);
        // reviews
        TextView lblReviews = vi.findViewById(R.id.lblReviews);
        // Zero shows the no_reviews string, one shows the count with the singular review word, and
        // any other count uses the plural, e.g. 7 gives "7 " followed by the reviews string.
        String reviews = venue.reviewCount == 0 ? context.getString(R.string.no_reviews) :
                venue.reviewCount + " " + (venue.reviewCount == 1 ? context.getString(R.string.review) : context.getString(R.string.reviews));
        lblReviews.setText(reviews);
        // ratings
        double rating = 0;
        // All five icons start empty so a recycled row keeps no stars from its previous venue.
        ImageView imgReview1 = vi.findViewById(R.id.imgReview1);
        imgReview1.setImageResource(R.drawable.review_empty);
        ImageView imgReview2 = vi.findViewById(R.id.imgReview2);
        imgReview2.setImageResource(R.drawable.review_empty);
        ImageView imgReview3 = vi.findViewById(R.id.imgReview3);
        imgReview3.setImageResource(R.drawable.review_empty);
        ImageView imgReview4 = vi.findViewById(R.id.imgReview4);
        imgReview4.setImageResource(R.drawable.review_empty);
        ImageView imgReview5 = vi.findViewById(R.id.imgReview5);
        imgReview5.setImageResource(R.drawable.review_empty);
        // review 1
        rating = venue.reviewStars;
        // Star n is full when reviewStars is at least n, half when it lies strictly between n-1
        // and n, and otherwise empty; for 3.5, stars one to three are full, four is half and five
        // stays empty.
        if (rating > 0) {
            if (rating < 1) {
                imgReview1.setImageResource(R.drawable.review_half);
            } else {
                imgReview1.setImageResource(R.drawable.review_full);
            }
        }
        // review 2
        rating = venue.reviewStars;
        if (rating > 1) {
            if (rating < 2) {
                imgReview2.setImageResource(R.drawable.review_half);
            } else {
                imgReview2.setImageResource(R.drawable.review_full);
            }
        }
        // review 3
        rating = venue.reviewStars;
        if (rating > 2) {
            if (rating < 3) {
                imgReview3.setImageResource(R.drawable.review_half);
            } else {
                imgReview3.setImageResource(R.drawable.review_full);
            }
        }
        // review 4
        rating = venue.reviewStars;
        if (rating > 3) {
            if (rating < 4) {
                imgReview4.setImageResource(R.drawable.review_half);
            } else {
                imgReview4.setImageResource(R.drawable.review_full);
            }
        }
        // review 5
        rating = venue.reviewStars;
        if (rating > 4) {
            if (rating < 5) {
                imgReview5.setImageResource(R.drawable.review_half);
            } else {
                imgReview5.setImageResource(R.drawable.review_full);
            }
        }
        // attempt to download the venue picture
        ImageView  imgLocationPic = vi.findViewById(R.id.imgLocationPic);
        // The default picture is set first so a recycled row does not show another venue's image
        // while this one has none.
        imgLocationPic.setTag(venue.locationId);
        imgLocationPic.setImageResource(R.drawable.location_default);
        // A download starts only when the venue has no bitmap and the cache has none for its
        // locationId; otherwise a cached bitmap takes precedence over venue.image and is copied
        // onto the venue.
        if (venue.image == null && bitmapCache.containsKey(venue.locationId) == false) {
            VenueImageTask task = new VenueImageTask ((FavouriteListActivity)context);
            task.execute(venue);
        } else {
            Bitmap bitmap = null;
            if (bitmapCache.containsKey(venue.locationId)) {
                bitmap = bitmapCache.get(venue.locationId);
                venue.image = bitmap;
            } else {
                bitmap = venue.image;
            }
            imgLocationPic.setImageBitmap(bitmap);
        }
        // event handling for the favourite
        ImageView imgFav = vi.findViewById(R.id.imgFav);
        // The icon reflects venue.isFavourite at bind time, so after a toggle it changes the next
        // time this row is bound.
        int favRes = venue.isFavourite == true ? R.drawable.favourite_yellow : R.drawable.favourite_grey;
        imgFav.setImageResource(favRes);
        // The click handler reads the position back from this tag to find its venue.
        imgFav.setTag(position);
        imgFav.setOnClickListener(new View.OnClickListener() {
            // Toggles only for a logged-in user: the venue's flag is flipped in memory and the new
            // state is sent to the server; for anyone else the tap does nothing.
            @Override
            public void onClick(View view) {
                // get the venue position
                int position = (int)view.getTag();
                // get the venue
                Venue venue = venues[position];
                // lets toggle favourite
                Boolean isFavourite = venue.isFavourite;
                // lets verify to see if the user is logged in
                if (SessionPrefs.isLoggedIn(context)) {
                    // update the venue and save it
                    venue.isFavourite = !isFavourite;
                    // save it to the database via the server
                    setFavourite(venue.locationId, !isFavourite);
                }
            }
        });
        // ok, attach an event to the row clicking here opens the venue
        vi.setOnClickListener(new View.OnClickListener() {
            // The venue is found through getVenue and the row's position tag, so the handler
            // follows whichever venue the recycled row currently shows.
            @Override
            public void onClick(View view) {
                // get the venue from the row item
                Venue venue = getVenue(view);
                // display the venue in an activity
                Intent i = new Intent(context, LocationActivity.class);
                i.putExtra("ID", venue.locationId);
                i.putExtra("Title", venue.companyName);
                context.startActivity(i);
            }
        });
        // return the view
        return vi;
    }

    /**
     * Downloads one venue's logoUrl on a background thread, then on the UI thread stores the
     * bitmap on the venue and in the adapter's bitmapCache before asking the activity to refresh;
     * being an inner class lets it reach bitmapCache and the adapter's context.
     */
    public class VenueImageTask extends AsyncTask<Venue, Void, Bitmap> {

        FavouriteListActivity activity;
        Venue venue;

        public VenueImageTask (FavouriteListActivity activity) {
            this.activity = activity;
        }

        @Override
        protected Bitmap doInBackground(Venue... params) {
            Bitmap bitmap = null;
            // Kept in a field so onPostExecute knows which venue the bitmap belongs to; only the
            // first argument is used.
            venue = params[0];
            if (venue == null) {
                return bitmap;
            }
            // download it
            try (InputStream inputStream = new URL(venue.logoUrl).openStream()) {
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
            catch(Exception err){
                // do nothing
            }
            // return it
            return bitmap;
        }

        /**
         * Without a bitmap the venue gets the default picture as its image, so later getView calls
         * show that instead of starting another download.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // set
            if (activity != null && venue != null && bitmap != null) {
                // An existing cache entry for this locationId is replaced, and the refresh lets
                // getView bind the picture from the cache.
                venue.image = bitmap;
                // cache it
                if (bitmapCache.containsKey(venue.locationId)) {
                    bitmapCache.remove(venue.locationId);
                }
                bitmapCache.put(venue.locationId, venue.image);
                // refresh
                activity.refreshAdapter();
            } else {
                // set to blank
                venue.image = BitmapFactory.decodeResource(context.getResources(), R.drawable.location_default);
            }
        }
    }

}
