/*
 * Holds a device's name and token and serialises them as a JSON object with DeviceName, DeviceType
 * and DeviceToken keys, where the type is always "android".
 */
package com.brarinex.slick;

import android.util.JsonWriter;
import android.util.Log;

import java.io.StringWriter;

public class DeviceRegistration {
    public String deviceName;
    public String deviceType;
    public String deviceToken;

    /**
     * Only name and token come from the caller; deviceType is fixed here.
     */
    public DeviceRegistration (String deviceName, String deviceToken) {
        this.deviceName = deviceName;
        this.deviceType = "android";
        this.deviceToken = deviceToken;
    }

    /**
     * Null or empty fields are left out rather than written as null, so new
     * DeviceRegistration(null, "t") gives {"DeviceType":"android","DeviceToken":"t"}. On a writer
     * exception the message is logged and the text written so far is returned.
     */
    public String toJson() {
        // convert the device details to json
        StringWriter writer = new StringWriter();
        try {
            JsonWriter jsonWriter = new JsonWriter(writer);
            jsonWriter.beginObject();
            // device name
            if (deviceName != null && deviceName.isEmpty() == false) {
                jsonWriter.name("DeviceName").value(deviceName);
            }
            // device type
            if (deviceType != null && deviceType.isEmpty() == false) {
                jsonWriter.name("DeviceType").value(deviceType);
            }
            // device token
            if (deviceToken != null && deviceToken.isEmpty() == false) {
                jsonWriter.name("DeviceToken").value(deviceToken);
            }
            // end the object
            jsonWriter.endObject();
            // flush moves any buffered output into the StringWriter before toString reads it.
            jsonWriter.flush();
        } catch (Exception err) {
            Log.e("ERROR", err.getMessage());
        }
        return writer.toString();
    }
}
