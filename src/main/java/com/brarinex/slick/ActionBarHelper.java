/*
 * Static helpers that install a custom layout as an ActionBar's view and write the title into its
 * action_bar_title TextView. setupActionBarUp and setupActionBarDefault both lead into
 * setupActionBarWithLayout. It sets the custom view first, because the title and padding helpers
 * find their TextView through getCustomView. Those helpers return quietly when there is no custom
 * view or no title view in it.
 */
package com.brarinex.slick;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

public class ActionBarHelper {

    /**
     * Does nothing when no custom view is set or the layout has no action_bar_title view, so it is
     * harmless before setup.
     */
    public static void setTitleText(ActionBar appbar, String text) {
        View parent = appbar.getCustomView();

        if(parent == null){
            return;
        }

        TextView actionTitle = parent.findViewById(R.id.action_bar_title);

        if(actionTitle == null){
            return;
        }

        actionTitle.setText(text);
    }

    public static void padTitleRight(ActionBar appbar){
        View parent = appbar.getCustomView();

        if(parent == null){
            return;
        }

        TextView actionTitle = parent.findViewById(R.id.action_bar_title);

        if(actionTitle == null){
            return;
        }

        // getDimension returns pixels as a float and the cast truncates, e.g. 16.5 becomes 16.
        int padding =  (int) SlickApplication.appContext.getResources().getDimension(R.dimen.action_padding_right);

        // Adds to the current right padding instead of replacing it, so every call widens it
        // again, e.g. 8px existing plus a 16px dimension gives 24px.
        actionTitle.setPadding(actionTitle.getPaddingLeft(),
                actionTitle.getPaddingTop(),
                actionTitle.getPaddingRight() + padding,
                actionTitle.getPaddingBottom());
    }

    /**
     * Sets both the platform title and the custom view's text, since only the custom view is shown
     * once DISPLAY_SHOW_CUSTOM is the sole display option.
     */
    public static void setActionBarTitle(ActionBar actionBar, String title){
        actionBar.setTitle(title);
        setTitleText(actionBar, title);
    }

    public static void setupActionBarUp(ActionBar actionBar, String title, boolean showUpNav){
        setupActionBarDefault(actionBar, title, showUpNav, true);
    }

    public static void setupActionBarDefault(ActionBar actionBar, String title, boolean showUpNav, boolean padRightTitle) {
        setupActionBarWithLayout(actionBar, title, showUpNav, padRightTitle, R.layout.action_bar);
    }

    public static void setupActionBarWithLayout(ActionBar actionBar, String title, boolean showUpNav, boolean padRightTitle, int layoutId) {
        if (actionBar == null) return;

        // Replaces all display options with custom-view only, which also clears the home-as-up
        // flag; it is turned back on below only when showUpNav is true.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(layoutId);

        // Must come after setCustomView, because the title helpers look up their TextView inside
        // the custom view.
        setActionBarTitle(actionBar, title);

        if(showUpNav)
            actionBar.setDisplayHomeAsUpEnabled(true);

        if(padRightTitle)
            padTitleRight(actionBar);

        actionBar.show();
    }
}
