/*
 * Has only public fields and no logic, so any holder can change them; until they are set, id is 0,
 * the flags are false and the strings are null.
 */
package com.brarinex.slick;

/**
 * The logged-in user as SessionPrefs stores it. getLoggedInUser fills every field.
 */
public class UserAccount {
    public int id;
    public String loginProvider;
    public String email;
    public String mobile;
    public String countryCode;
    public String firstName;
    public String lastName;
    public boolean mobileEnabled;
    public boolean emailEnabled;
    public boolean privacyAgreed;
}
