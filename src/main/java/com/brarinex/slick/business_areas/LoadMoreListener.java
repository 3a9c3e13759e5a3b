/*
 * Lets a list adapter ask its owner to load the next page of items.
 */
package com.brarinex.slick.business_areas;

public interface LoadMoreListener {
        void loadMore();
}
