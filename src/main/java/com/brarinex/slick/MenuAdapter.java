/*
 * Adapts an array of DrawerMenuItem to a drawer list with three row layouts: plain items,
 * separators and items with a notification count. getItemViewType classifies each item,
 * getLayoutForType maps that class to a layout, getView fills only the views that layout has, and
 * isEnabled uses the same class to make separators unclickable.
 */
package com.brarinex.slick;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class MenuAdapter extends BaseAdapter {
    DrawerMenuItem[]items;
    /**
     * Static, so the latest adapter's context supplies the inflater for all instances.
     */
    private static LayoutInflater inflater = null;

    public MenuAdapter(Context context, DrawerMenuItem[] items) {
        this.items = items;
        inflater = (LayoutInflater)context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Covers the types 0 to 2 that getItemViewType returns, so the list hands getView only
     * recycled rows of the same type, which lets it reuse view without re-inflating.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * The notification count is tested first, so an item with a count and iconRes 0 gets the
     * notify layout rather than the separator.
     */
    @Override
    public int getItemViewType(int position) {
        // notification
        if (items[position].notificationCount > 0) {
            return 2;
        }
        // separator
        if (items[position].iconRes == 0) {
            return 1;
        }
        // default
        return 0;
    }

    protected int getLayoutForType(int type) {
            switch(type) {
                case 1:
                    return R.layout.menu_list_item_separator;
                case 2:
                    return R.layout.menu_list_item_notify;
                default:
                    return R.layout.menu_list_item;
            }
    }

    @Override
    public boolean isEnabled(int position) {
        int type = getItemViewType(position);
        if (type == 1) {
            // separator is not enabled
            return false;
        }
        // default
        return true;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // get the type for this item
        int type = getItemViewType(position);
        // return a view to represent this position
        View vi = view;
        if(view==null) {
            vi = inflater.inflate(getLayoutForType(type), null);
        }
        // anything but a separator shows icon and text
        if (type != 1) {
            // Icon and shown text come from iconRes and defaultTitle, while title is stored in the
            // text view's tag and not displayed.
            ImageView imgMenuItem = vi.findViewById(R.id.imgMenuIcon);
            imgMenuItem.setImageResource(items[position].iconRes);
            TextView txtMenuItem = vi.findViewById(R.id.txtMenuItem);
            txtMenuItem.setText(items[position].defaultTitle);
            // save the title
            txtMenuItem.setTag(items[position].title);
        }
        if (type == 2) {
            // set the number
            TextView lblNotificationCount = vi.findViewById(R.id.lblNotificationCount);
            lblNotificationCount.setText(Integer.toString(items[position].notificationCount));
        }
        // return the view
        return vi;
    }
}
