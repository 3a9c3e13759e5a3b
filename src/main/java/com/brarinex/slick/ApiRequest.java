/*
 * Bundles one server call, endpoint, method, query, body and request type, with the reply text in
 * result and the calling Context.
 */
package com.brarinex.slick;

import android.content.Context;

/**
 * One request to the server and its reply. Plain holder: every field is public and set by callers;
 * none is set here.
 */
public class ApiRequest {

    public String endpoint;
    public String method;
    public String query;
    public String body;
    public String requestType;
    public String result;

    public Context context;
}
