/*
 * STAND-IN for the analytics service. Nothing is sent anywhere: events are only written to the
 * log.
 */
package com.valtavel.raad.elkurdi;

import android.util.Log;

public final class AnalyticsTracker {
    private AnalyticsTracker() {
    }

    public static void trackEvent(String category, String action, String label) {
        Log.d("AnalyticsTracker", category + "/" + action + "/" + label);
    }
}
