/* Stand-in for Google Analytics (play-services-analytics), which no registry serves here. */
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Hands out trackers. Nothing is sent anywhere.
 */
public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker; its configuration resource is not read. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
