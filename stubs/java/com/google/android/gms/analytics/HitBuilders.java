/*
 * Stand-in for com.google.android.gms.analytics.HitBuilders (Google Play Services Analytics).
 * No served version of play-services-analytics holds this class, so this file stands in for it
 * with only the builders the app uses: EventBuilder (setCategory, setAction) and
 * ScreenViewBuilder. build() returns the hit as a parameter map, as Tracker.send takes it.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    protected static class HitBuilder<T extends HitBuilder> {

        private final Map<String, String> params = new HashMap<>();

        protected final void set(String key, String value) {
            if (key != null && value != null) {
                params.put(key, value);
            }
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {

        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            set("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            set("&ea", action);
            return this;
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {

        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }
}
