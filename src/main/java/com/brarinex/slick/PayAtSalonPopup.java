/*
 * A focusable popup that sums up an appointment to be paid at the salon: total price, day and
 * time, and one row per booked service with its operator. The constructor inflates the layout,
 * wires the two buttons and then calls populate, so the fields populate reads must be set before
 * that call. Confirming dismisses the popup and then passes the appointment to the
 * PayAtSalonListener; cancelling only dismisses it.
 */
package com.brarinex.slick;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

public class PayAtSalonPopup extends PopupWindow {

    private Context context;
    private LinearLayout contentLayout;
    protected final AppointmentOption appointment;
    private String currency;

    public PayAtSalonPopup(final Context ctx, final PayAtSalonListener listener, AppointmentOption apt, String currencySymbol) {
        super(ctx);

        this.context = ctx;
        this.appointment = apt;
        this.currency = currencySymbol;

        // Inflate the layout from XML
        LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's XML layout params are not applied; the popup size
        // is set to wrap content just below.
        View popupView = layoutInflater.inflate(R.layout.pay_at_salon_popup, null);

        this.setContentView(popupView);
        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable so the popup takes key input, including the back key, while it is shown.
        this.setFocusable(true);

        Button cancelBtn = getContentView().findViewById(R.id.cancel_pay_at_salon_button);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PayAtSalonPopup.this.dismiss();
            }
        });

        Button confirmBtn = getContentView().findViewById(R.id.confirm_pay_at_salon_button);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before notifying, so the listener runs with the popup already closed.
                PayAtSalonPopup.this.dismiss();
                listener.onBookingConfirmed(appointment);
            }
        });

        contentLayout = popupView.findViewById(R.id.main_content_layout);

        // Called last, once context, appointment and currency are assigned.
        populate();
    }

    /**
     * Does nothing when no appointment was given. Rows are appended with addView, so calling it a
     * second time lists every service twice.
     */
    protected void populate(){

        if(appointment != null) {

            ((TextView)getContentView().findViewById(R.id.pay_at_salon_price_label)).setText(String.format(context.getString(R.string.appt_price_2dp), currency, appointment.costIncTax));


            TextView dateTimeView = getContentView().findViewById(R.id.pay_at_salon_datetime_label);
            String dayLabel;
            // The day label is "today", "tomorrow", or the formatted date with every dot removed,
            // so an abbreviation such as "Mon." shows as "Mon".
            if (DateUtils.isToday(appointment.startDate.getTime())) {
                dayLabel = context.getString(R.string.day_today);
            } else if (DateHelper.isTomorrow(appointment.startDate.getTime())) {
                dayLabel = context.getString(R.string.day_tomorrow);
            } else {
                dayLabel = String.format(context.getString(R.string.appt_date), appointment.startDate).replace(".", "");
            }

            // The am/pm word comes from DateHelper.isAfternoon and string resources, not from the
            // date format.
            String timeLabel = String.format(context.getString(R.string.appt_time), appointment.startDate, DateHelper.isAfternoon(appointment.startDate.getTime()) ? context.getString(R.string.time_pm) : context.getString(R.string.time_am));
            String dateTimeLabel = dayLabel + " " + timeLabel;
            dateTimeView.setText(dateTimeLabel);


            // 10dp converted to pixels; it is the height of the spacer added after each row.
            int marginTop = (int) DisplayUtil.dpToPx(10, context);

            ScrollView scrollView = contentLayout.findViewById(R.id.pay_at_salon_scroll);
            LinearLayout scrollLayout = contentLayout.findViewById(R.id.pay_at_salon_scroll_layout);

            // A spacer follows every row, including the last one.
            for (AppointmentSlot slot : appointment.appointments) {

                LinearLayout operatorView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.service_operator_view, null, false);

                scrollLayout.addView(operatorView);

                TextView serviceLabel = operatorView.findViewById(R.id.service_label);
                TextView operatorLabel = operatorView.findViewById(R.id.operator_label);
                serviceLabel.setText(slot.serviceName);
                operatorLabel.setText("with " + slot.operatorName);

                View spacer = new View(context);
                spacer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, marginTop));
                scrollLayout.addView(spacer);
            }


            // Fewer than three services keep the layout's own scroll height. Three or more get a
            // fixed 200dp-high scroll area with a tinted background, e.g. four rows scroll inside
            // that box.
            if (appointment.appointments.length >= 3) {

                int width = ViewGroup.LayoutParams.MATCH_PARENT;
                int height = (int)DisplayUtil.dpToPx(200, context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
                scrollView.setLayoutParams(layoutParams);

                scrollLayout.setBackgroundColor(context.getResources().getColor(R.color.scroller_light_color));
            }

        }
    }
}
