package com.brarinex.slick;

import android.content.Context;

/**
 * Plain holder. Every field is public and set by callers; none is set here.
 */
public class ServerConfig {

    public String endpoint;
    public String method;
    public String query;
    public String body;
    public String requestType;
    public String result;

    public Context context;
}
