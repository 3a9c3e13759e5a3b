/*
 * A header for an options list: a FrameLayout whose first child is an arrow image and whose later
 * children are labels built by populate from an AppointmentOptionsGroup. Each summary item gets a
 * service label and an operator label, followed by one "From" price label, all placed at absolute
 * y offsets. populate stores the total height in contentHeight, which OptionsLayout reads to size
 * itself. A click anywhere on the header turns the arrow half a turn and calls
 * optionsLayout.toggleExpanded, so optionsLayout must be set before the first click;
 * OptionsLayout.initViews sets it.
 */
package com.brarinex.slick.options;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarinex.slick.AppointmentOptionsGroup;
import com.brarinex.slick.DisplayUtil;
import com.brarinex.slick.LocationDetail;
import com.brarinex.slick.R;
import com.brarinex.slick.ServiceInfo;

public class OptionsHeaderLayout extends FrameLayout {

    protected OptionsLayout optionsLayout;
    protected int contentHeight = 0;
    private ImageView arrow;

    public OptionsHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // init runs during construction, so the arrow is always child 0, which populate relies on
        // when it removes old labels.
        init();
    }

    /**
     * The arrow's current angle in degrees; it is only ever 0 or 180.
     */
    private float rotation = 0;

    private void init() {
        arrow = new ImageView(getContext());
        arrow.setImageResource(R.drawable.up_arrow_icon);
        addView(arrow);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateArrow();
                optionsLayout.toggleExpanded();
            }
        });
    }

    private void rotateArrow() {
        AnimationSet animation = new AnimationSet(true);

        animation.setInterpolator(new DecelerateInterpolator());
        // Fill-after keeps the arrow at its end angle after the animation ends, because a view
        // animation does not change the view's own rotation.
        animation.setFillAfter(true);
        animation.setFillEnabled(true);

        // Turns from the current angle to the current angle plus 180, modulo 360, about the
        // arrow's centre. The first click goes 0 to 180; the next goes 180 to 0 (360 % 360), so
        // the arrow swings back the way it came.
        RotateAnimation r = new RotateAnimation(rotation, (rotation + 180) % 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        r.setDuration(500);
        r.setFillAfter(true);

        animation.addAnimation(r);

        arrow.startAnimation(animation);
        // The stored angle is advanced so the next click starts where this animation ends.
        rotation += 180;
        rotation %= 360;
    }

    /**
     * Places children by absolute y offsets. Each call replaces the labels of the call before it
     * (the arrow, the first child, stays) and sets this view's height to contentHeight.
     */
    public void populate(AppointmentOptionsGroup data, LocationDetail location) {
        // Removes every child after index 0. When only the arrow is present the count is 0, so
        // nothing is removed.
        removeViews(1, getChildCount() - 1);

        int sideMargin = (int)getResources().getDimension(R.dimen.padding_filter_side);

        // Layout in dp: y starts at 6. For each summary item the service label goes at y and the
        // operator label at y + 18, then y grows by 46. With two items, labels start at 6 and 52,
        // and the price sits at 98.
        int yposition = (int)DisplayUtil.dpToPx(6, getContext());

        for (ServiceInfo serviceInfo: data.summaryItems) {

            TextView service = new TextView(getContext());
            service.setText(serviceInfo.serviceName);
            service.setTypeface(null, Typeface.BOLD);
            service.setTextSize(15);
            service.setTextColor(0xFF333333);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            params.leftMargin = sideMargin;
            service.setLayoutParams(params);
            service.setY(yposition);
            addView(service);

            TextView operator = new TextView(getContext());
            operator.setText("With " + serviceInfo.operatorName);
            operator.setTypeface(null, Typeface.ITALIC);
            operator.setTextSize(15);
            operator.setTextColor(0xFF666666);

            params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = sideMargin;
            operator.setLayoutParams(params);
            operator.setY(yposition + DisplayUtil.dpToPx(18, getContext()));
            addView(operator);
            // Each step is cast to int on its own, so rounding adds up per item rather than once
            // over the total.
            yposition += (int) DisplayUtil.dpToPx(46, getContext());
        }

        TextView priceLabel = new TextView(getContext());
        // The price text is built from the appt_price_2dp string resource, filled with the
        // location's currency and the group's minimum cost including tax.
        priceLabel.setText("From " + String.format(getContext().getString(R.string.appt_price_2dp),
                location.currency, data.minCostIncTax));
        priceLabel.setTextSize(15);
        priceLabel.setTextColor(0xFF666666);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = sideMargin;
        priceLabel.setLayoutParams(params);
        priceLabel.setY(yposition);
        addView(priceLabel);

        yposition += (int) DisplayUtil.dpToPx(36, getContext());

        // The header's own height is set to the content height. In the two-item example, that is
        // 98 + 36 = 134 dp, converted to pixels.
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, yposition);

        params.leftMargin = sideMargin;
        params.rightMargin = sideMargin;

        setLayoutParams(params);

        // Stored in pixels; OptionsLayout adds it to the list height and uses it as the list's top
        // offset.
        contentHeight = yposition;

        int arrowSize = (int) DisplayUtil.dpToPx(18, getContext());
        params = new FrameLayout.LayoutParams(arrowSize, arrowSize);
        // The arrow is set to 18 dp square, centred vertically at the right edge and inset 15 dp.
        params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        params.rightMargin = (int) DisplayUtil.dpToPx(15, getContext());
        arrow.setLayoutParams(params);
    }


}
