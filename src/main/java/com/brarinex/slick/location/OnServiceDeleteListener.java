/*
 * Callback receiving the row index and service whose delete button was tapped.
 */
package com.brarinex.slick.location;

import com.brarinex.slick.ServiceInfo;

public interface OnServiceDeleteListener {
    public void onServiceDelete(int index, ServiceInfo serviceInfo);
}
