/*
 * Static, process-wide settings read by MainActivity: accepted hosts for navigation, parallel menu
 * labels and site URLs, the 1-based default site, and flags, texts and package names for the
 * promotion and notice dialogs.
 */
package com.ralbezo.azert.movies;

import java.util.ArrayList;
import java.util.List;

public class PPInfor {
    public static final int APP_VERSION = 1;
    public static int version;
    public static List<String> filterDomainAccept = new ArrayList<>();
    public static boolean isCert = false;
    public static boolean isEvent;
    public static boolean isNotify;

    public static String eventPackage;
    public static String notifyPackage;
    public static String eventContent;
    public static String notifyContent;

    // default site, counted from 1
    public static int defaulSite;

    /**
     * Site URLs by 0-based index, lined up with the labels in values.
     */
    public static List<String> domains = new ArrayList<>();

    // String in ui for menu
    public static String[] values;
}
