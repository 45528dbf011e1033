// Stands in for Firebase Remote Config's internal defaults (Firebase is not served here).
package com.google.firebase.remoteconfig.internal;

public class ConfigFetchHandler {
    /** Default minimum fetch interval, in seconds (12 hours). */
    public static final long DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS = 12 * 60 * 60;
}
