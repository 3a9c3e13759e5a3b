/*
 * Holds the title, fallback title, icon resource and notification count of one drawer menu entry.
 * The two constructors differ only in whether the count is given; the first sets it to 0.
 */
package com.brarinex.slick;

/**
 * Menu entry. An iconRes of 0 marks a separator in MenuAdapter, and a notificationCount above 0
 * selects the notification layout.
 */
public class DrawerMenuItem {
    String title;
    String defaultTitle;
    int iconRes;
    /**
     * Zero for items built with the three-argument constructor, so they never get the notification
     * layout.
     */
    int notificationCount;

    public DrawerMenuItem(String title, String defaultTitle, int imgRes) {
        // A null or empty title falls back to defaultTitle, so title is null only when both are
        // null.
        if (title != null && title.isEmpty() == false) {
            this.title = title;
        } else {
            this.title = defaultTitle;
        }
        this.defaultTitle = defaultTitle;
        this.iconRes = imgRes;
        this.notificationCount = 0;
    }

    public DrawerMenuItem(String title, String defaultTitle, int imgRes, int notificationCount) {
        if (title != null && title.isEmpty() == false) {
            this.title = title;
        } else {
            this.title = defaultTitle;
        }
        this.defaultTitle = defaultTitle;
        this.iconRes = imgRes;
        this.notificationCount = notificationCount;
    }
}
