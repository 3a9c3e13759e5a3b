/*
 * Feeds an array of PaymentTransaction records to a list view, one row per record, showing date
 * and time, amount with currency, and status with card type and number. Each row tags its date
 * view with its position, so getItemForView can map a row back to its transaction.
 */
package com.brarinex.slick;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

class TransactionAdapter extends BaseAdapter {

    Context context;
    PaymentTransaction[] items;
    /**
     * Static, so all adapters share one inflater, and each constructor call replaces it.
     */
    private static LayoutInflater inflater = null;

    public TransactionAdapter(Context context, PaymentTransaction[] items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Expects the row position stored as an Integer tag on the row's txtDate view; a
     * missing tag throws.
     */
    public PaymentTransaction getItemForView(View view) {
        int viewIndex = ((Integer)((TextView) view.findViewById(R.id.txtDate)).getTag()).intValue();
        return items[viewIndex];
    }


    /**
     * Only swaps the array; the list shows the new entries after the caller notifies the adapter.
     */
    public void setItems(PaymentTransaction[] items) {
        this.items = items;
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
        // The position doubles as the id, so ids shift when the array is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View itemView = convertView;

        // Recycled rows are reused, and every field below is overwritten, so no stale text
        // remains.
        if (convertView == null) {
            // Inflated with a null parent, so the root layout params in the layout file are not
            // applied.
            itemView = inflater.inflate(R.layout.transaction_item, null);
        }

        PaymentTransaction thisItem = items[position];

        TextView lblDate = itemView.findViewById(R.id.txtDate);
        lblDate.setText(context.getString(R.string.appt_date, thisItem.createdAt).replace(".", "") + " " + context.getString(R.string.appt_time, thisItem.createdAt, context.getString(DateHelper.isAfternoon(thisItem.createdAt.getTime()) ? R.string.time_pm : R.string.time_am)));
        lblDate.setTag(Integer.valueOf(position));

        TextView lblAmount = itemView.findViewById(R.id.txtAmount);
        lblAmount.setText(context.getString(R.string.trans_price_2dp, thisItem.currency, thisItem.cost));

        TextView lblStatus = itemView.findViewById(R.id.txtStatus);
        lblStatus.setText(thisItem.status + " - " + thisItem.ccType + " " + thisItem.ccNum);


        return itemView;
    }
}
