/* Stand-in for Google Analytics (play-services-analytics), which no registry serves here. */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of the hits that a Tracker sends, each a map of names to values.
 */
public class HitBuilders {

    /** A screen view, for the tracker's current screen. */
    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            return new HashMap<>();
        }
    }

    /** An event, with its category, action and label. */
    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder setCategory(String category) {
            hit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }
}
