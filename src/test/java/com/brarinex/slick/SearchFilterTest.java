/*
 * Drives the map screen's search filter end to end. It opens the filter from the map and taps rows
 * in the category, time, day and rating grids. It then hands the filter's result back to the map
 * as the system would, and checks both the summary text in the search bar and the set of venue
 * pins that the next search draws. Which pins are expected depends on the weekday that tomorrow
 * falls on, so the expected set is worked out from the device clock.
 */
package com.brarinex.slick;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Set;

public class SearchFilterTest extends SlickTestCase {

    /**
     * Builds the row's view from the adapter instead of taking one of the grid's children, and
     * passes the position as the id too, so the click listener sees the same position whichever
     * argument it reads.
     */
    static void tapRow(SearchFilterActivity filter, int gridId, int position) {
        GridView grid = filter.findViewById(gridId);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    @Test
    public void chosenCategoriesTimeDayAndRatingShowInTheBarAndNarrowTheNextSearch() {
        MainActivity main = MapTest.openMap();
        GoogleMap map = MapTest.map(main);
        assertEquals("What would you like to book?", text(main, R.id.txtFilterCategories));

        main.findViewById(R.id.lytSearch).performClick();
        // The Intent is only peeked here because follow takes it next; keeping a reference lets it
        // be handed back with the filter's result code later.
        Intent filterIntent = shadowOf(main).peekNextStartedActivity();
        SearchFilterActivity filter = follow(main);
        tapRow(filter, R.id.grdCategories, 1); // Hair
        tapRow(filter, R.id.grdCategories, 2); // Beauty
        // A second tap on the same row turns it off again, which the final "Hair, Beauty" text
        // checks.
        tapRow(filter, R.id.grdCategories, 3); // Nails, by mistake
        tapRow(filter, R.id.grdCategories, 3); // and off again
        tapRow(filter, R.id.grdTimes, 5); // Evening
        tapRow(filter, R.id.grdDays, 2); // Tomorrow
        tapRow(filter, R.id.grdRatings, 4); // 4 stars or more
        GridView ratings = filter.findViewById(R.id.grdRatings); // a five-star row's view taken for the one-star row
        // Row 1 is built into the five-star row's view, as a recycling grid would reuse it: star 2
        // must come out empty rather than stay filled from the reused view.
        View row = ratings.getAdapter().getView(1, ratings.getAdapter().getView(5, null, ratings), ratings);
        assertEquals(R.drawable.review_empty, shadowOf(((ImageView) row.findViewById(R.id.imgReview2)).getDrawable()).getCreatedFromResId());
        filter.findViewById(R.id.btnDone).performClick();
        // Pins from the first search are cleared so that the wait below ends only once the
        // filtered search has drawn its own.
        MapTest.pins(map).clear();
        // The result is delivered by hand with null data, so the chosen filter has to reach the
        // map some way other than result extras.
        shadowOf(main).receiveResult(filterIntent, shadowOf(filter).getResultCode(), null);

        assertEquals("Hair, Beauty", text(main, R.id.txtFilterCategories));
        assertEquals("In the evening Tomorrow", text(main, R.id.txtFilterTimes));
        // hair or beauty salons rated 4 or more, open after 17:00 tomorrow: the salons close at 16:00
        // at weekends (the spas at 20:00) and Albert Park Retreat (14) is closed on Mondays
        DayOfWeek tomorrow = LocalDate.now().plusDays(1).getDayOfWeek();
        // Worked case: if tomorrow is a Monday, venue 14 drops out of the weekday set; on a
        // Saturday or Sunday only 13, 14 and 16 remain.
        Set<Integer> expected = tomorrow == DayOfWeek.SATURDAY || tomorrow == DayOfWeek.SUNDAY ? Set.of(13, 14, 16)
                : tomorrow == DayOfWeek.MONDAY ? Set.of(1, 2, 3, 5, 6, 8, 13, 16) : Set.of(1, 2, 3, 5, 6, 8, 13, 14, 16);
        waitUntil(() -> !MapTest.pins(map).isEmpty());
        assertEquals(expected, MapTest.pinIds(map));
    }
}
