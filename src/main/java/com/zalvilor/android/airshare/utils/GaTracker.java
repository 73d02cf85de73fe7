/*
 * Builds a Google Analytics tracker and sends click and process events through the tracker the
 * SmartShare application holds. initTracker only returns the tracker; sendEvent uses whatever
 * SmartShare.getInstance().getTracker() returns.
 */
package com.zalvilor.android.airshare.utils;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.zalvilor.android.airshare.SmartShare;

public class GaTracker {

    private static final String TRACKING_ID = "UA-00000000-0";

    private static String CATEGORY_PROCESS = "PROCESS";
    private static String CATEGORY_CLICK = "CLICK";

    public static Tracker initTracker(Application application) {
        Tracker tracker = null;
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(application);
        if (analytics != null) {
            // Stays null if no GoogleAnalytics instance was obtained, and the caller then receives
            // null.
            tracker = analytics.newTracker(TRACKING_ID);
            if (tracker != null) {
                tracker.enableExceptionReporting(true);
                tracker.enableAdvertisingIdCollection(true);
                tracker.enableAutoActivityTracking(true);
            }
        }
        return tracker;
    }

    public static void trackClick(String label) {
        // The label passed in becomes the event action, while the literal string label is sent as
        // the label.
        sendEvent(CATEGORY_CLICK, label, "label");
    }

    public static void trackProcess(String label) {
        sendEvent(CATEGORY_PROCESS, label, "label");
    }

    private static void sendEvent(String category, String action, String label) {
        DebugLog.logDebugSimple("GaTracker", "Event:\t"+category+", "+action+", "+label);
        // With no tracker the event is only written to the debug log.
        Tracker tracker = SmartShare.getInstance().getTracker();
        if (tracker != null) {
            tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .build());
        }
    }
}
