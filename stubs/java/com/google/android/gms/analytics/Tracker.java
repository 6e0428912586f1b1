/* Stand-in for Google Analytics (play-services-analytics), which no registry serves here. */
package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Takes screen names and hits, and sends nothing.
 */
public class Tracker {

    Tracker() {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
