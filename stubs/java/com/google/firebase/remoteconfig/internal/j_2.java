// Stands in for Firebase Remote Config's internal defaults (Firebase is not served here).
package com.google.firebase.remoteconfig.internal;

public class j_2 {
    /** Default minimum fetch interval, in seconds (12 hours). */
    public static final long j = 12 * 60 * 60;
}
