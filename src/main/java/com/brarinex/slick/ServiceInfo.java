/*
 * Plain record of an operator and a service, with static helpers that write a list of them as a
 * JSON array of objects keyed OperatorID, OperatorName, ServiceID and ServiceName, and read such
 * an array back. matches treats two records as the same service when both ids agree, whatever the
 * names.
 */
package com.brarinex.slick;

import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class ServiceInfo {
    public String operatorId;
    public String operatorName;
    public String serviceId;
    public String serviceName;

    public ServiceInfo() {
        serviceName = "";
        serviceId = "";
        operatorName = "";
        operatorId = "";
    }

    public ServiceInfo(String serviceName, String serviceId, String operatorName, String operatorId) {
        this.serviceName = serviceName;
        this.serviceId = serviceId;
        this.operatorName = operatorName;
        this.operatorId = operatorId;
    }

    /**
     * A null or empty list yields "" rather than "[]"; after a writer exception the message is
     * logged and "" is returned, because result is set only once the array is complete.
     */
    public static String toJson(List<ServiceInfo> services) {
        String result = "";
        // validate
        if (services == null || services.size() <= 0) {
            return result;
        }
        // get each service and add it to the json
        try {
            StringWriter writer = new StringWriter();
            JsonWriter jsonWriter = new JsonWriter(writer);
            jsonWriter.beginArray();
            for (ServiceInfo service : services) {
                jsonWriter.beginObject();
                jsonWriter.name("OperatorID").value(service.operatorId);
                jsonWriter.name("OperatorName").value(service.operatorName);
                jsonWriter.name("ServiceID").value(service.serviceId);
                jsonWriter.name("ServiceName").value(service.serviceName);
                jsonWriter.endObject();
            }
            jsonWriter.endArray();
            jsonWriter.flush();
            result = writer.toString();
        } catch (Exception err) {
            Log.e("ERROR", err.getMessage());
        }
        // return the result
        return result;
    }

    /**
     * Each object is read as exactly four name/value pairs in any order, so
     * {"ServiceName":"A","ServiceID":"1","OperatorName":"B","OperatorID":"2"} fills every field;
     * unrecognised names are skipped and leave their field at "". Fewer or more than four pairs,
     * or a null or boolean value, throws, and the list holds only the objects completed before
     * that.
     */
    public static List<ServiceInfo> parseList(String json) {
        List<ServiceInfo> serviceList = new ArrayList<ServiceInfo>();
        ServiceInfo toItem;
        // convert the json string to a list of objects
        StringReader stringReader = new StringReader(json);
        JsonReader reader = new JsonReader(stringReader);
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                toItem = new ServiceInfo();
                // This fixed count of four is what makes every object need exactly four pairs.
                for (int i = 0; i < 4; i++) {
                    String name = reader.nextName();
                    String value = reader.nextString();
                    if ("OperatorID".equals(name)) {
                        toItem.operatorId = value;
                    } else if ("OperatorName".equals(name)) {
                        toItem.operatorName = value;
                    } else if ("ServiceID".equals(name)) {
                        toItem.serviceId = value;
                    } else if ("ServiceName".equals(name)) {
                        toItem.serviceName = value;
                    }
                }
                reader.endObject();
                // add it to the list
                serviceList.add(toItem);
            }
        } catch (Exception err) {
            Log.e("ERROR", err.getMessage());
        }
        // return the list
        return serviceList;
    }

    /**
     * Compares only operatorId and serviceId, so records with different names still match; the
     * argument and this record's ids must be non-null.
     */
    public boolean matches(ServiceInfo service) {
        return operatorId.equals(service.operatorId) && serviceId.equals(service.serviceId);
    }
}
