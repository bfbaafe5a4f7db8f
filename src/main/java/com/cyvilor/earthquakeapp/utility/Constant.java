/*
 * Interface constants, implicitly public static final: a permission request code, preference keys
 * with string defaults, event keys, and two share content-type labels.
 */
package com.cyvilor.earthquakeapp.utility;

public interface Constant {
    /**
     * Request code for the location permission prompt, echoed back in the permission result.
     */
    int REQ_LOCATION_PERMISSION            = 0;

    String QUAKE_ID                        = "QUAKE_ID";
    String PREF_KEY_TIME                   = "PREF_KEY_TIME";
    String PREF_KEY_DISTANCE               = "PREF_KEY_DISTANCE";
    String PREF_KEY_MAGNITUDE_MIN          = "PREF_KEY_MAGNITUDE_MIN";
    String PREF_KEY_MAGNITUDE_MAX          = "PREF_KEY_MAGNITUDE_MAX";
    String PREF_KEY_MAP_TYPE               = "PREF_KEY_MAP_TYPE";

    /**
     * Defaults are held as strings, not numbers; 86400000 ms is 24 × 60 × 60 × 1000.
     */
    String PREF_DEFAULT_TIME               = "86400000"; //1 day
    String PREF_DEFAULT_DISTANCE           = "999999999";
    /**
     * The default magnitude range spans 0 to 9, so min stays below max.
     */
    String PREF_DEFAULT_MAGNITUDE_MIN      = "0";
    String PREF_DEFAULT_MAGNITUDE_MAX      = "9";
    String PREF_DEFAULT_MAP_TYPE           = "1"; //GoogleMap.MAP_TYPE_NORMAL=1

    /**
     * Each event key's value is its own name.
     */
    String EVENT_DB_LAST_UPDATED           = "EVENT_DB_LAST_UPDATED";
    String EVENT_APP_LAUNCHED_COUNT        = "EVENT_APP_LAUNCHED_COUNT";
    String EVENT_APP_VERSION_CODE          = "EVENT_APP_VERSION_CODE";
    String EVENT_QUAKES_LAST_UPDATED       = "EVENT_QUAKES_LAST_UPDATED";
    String EVENT_SHOULD_SHOW_SHARE_APP     = "EVENT_SHOULD_SHOW_SHARE_APP";
    String EVENT_SHOULD_SHOW_SHARE_QUAKE   = "EVENT_SHOULD_SHOW_SHARE_QUAKE";
    String EVENT_SHOULD_SHOW_RATE_APP      = "EVENT_SHOULD_SHOW_RATE_APP";
    String EVENT_ACTIVITY_MAP_OPENED       = "EVENT_ACTIVITY_MAP_OPENED";
    String EVENT_ACTIVITY_SEARCH_OPENED    = "EVENT_ACTIVITY_SEARCH_OPENED";
    String EVENT_ACTIVITY_QUAKE_DETAILS_OPENED = "EVENT_ACTIVITY_QUAKE_DETAILS_OPENED";
    /**
     * Share content-type labels: one for sharing the app, one for a single quake.
     */
    String FABRIC_EVENT_SHARE_CONTENT_TYPE_APP    = "app";
    String FABRIC_EVENT_SHARE_CONTENT_TYPE_QUAKE  = "quake";
}
