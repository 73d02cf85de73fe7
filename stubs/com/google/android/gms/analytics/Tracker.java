// Stand-in for the Google Analytics service's tracker: hits are written to the log, nothing is sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Ignored here; the library turns on uncaught-exception reporting.
     */
    public void enableExceptionReporting(boolean enabled) {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void send(Map<String, String> hit) {
        Log.i("GoogleAnalytics", trackingId + " " + hit);
    }
}
