/*
 * Callback through which the pay-at-salon popup hands back the appointment the user confirmed.
 */
package com.brarinex.slick;

public interface PayAtSalonListener {
    void onBookingConfirmed(AppointmentOption appt);

}
