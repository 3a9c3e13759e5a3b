package com.brarinex.slick;

import android.content.Context;

/**
 * Plain holder. Every field is public and set by callers; none is set here.
 */
public class ServerConfig {

    public String sessionToken;
    public String firstName;
    public String lastName;
    public String mobileNumber;
    public String emailAddress;
    public String postcode;

    public Context context;
}
