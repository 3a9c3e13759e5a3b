/*
 * Holds one filter choice and sorts such choices by label.
 */
package com.brarinex.slick.common;

import java.util.Comparator;

public class FilterItem {
    public static int TYPE_FILTER = 0;
    public static int TYPE_REVIEW = 1;

    public int type = 0;
    Boolean selected;

    public FilterItem(String value, String label, Boolean selected) {
        this.value = value;
        this.label = label;
        this.selected = selected;
    }

    String value;
    String label;

    public static class FilterItemComparator implements Comparator<FilterItem> {
        @Override
        public int compare(FilterItem left, FilterItem right) {
            // An empty value sorts first; because left is checked before right, two empty values
            // each compare as less than the other.
            if (left.value.isEmpty())
                return -1;

            if (right.value.isEmpty())
                return 1;

            return left.label.compareTo(right.label);
        }
    }
}
