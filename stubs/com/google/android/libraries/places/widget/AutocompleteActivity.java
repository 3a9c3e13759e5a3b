// Stand-in for the Places SDK's AutocompleteActivity (com.google.android.libraries.places): only
// its result code for a failed search.
package com.google.android.libraries.places.widget;

public class AutocompleteActivity {
    public static final int RESULT_ERROR = 2;
}
