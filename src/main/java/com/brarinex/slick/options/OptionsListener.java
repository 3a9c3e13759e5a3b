/*
 * Callbacks from option rows: onBookOption for a row's book button, onLoadMore with the group
 * whose load-more row was tapped. OptionsLayout implements both and passes them on.
 */
package com.brarinex.slick.options;

import com.brarinex.slick.AppointmentOption;
import com.brarinex.slick.AppointmentOptionsGroup;

public interface OptionsListener {

    void onBookOption(AppointmentOption option);
    void onLoadMore(AppointmentOptionsGroup data);
}
