/*
 * Stand-in for com.google.android.gms.analytics.HitBuilders from Google's play-services-analytics,
 * which can't be had for this build. EventBuilder puts the event's fields under Google's
 * Measurement Protocol keys (&t=event, &ec, &ea, &el, &ev) and build() hands back the hit's Map,
 * which Tracker.send takes.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {

        private final Map<String, String> mParams = new HashMap<>();

        public EventBuilder() {
            mParams.put("&t", "event");
        }

        public EventBuilder set(String paramName, String paramValue) {
            if (paramName == null) {
                return this;
            }
            if (paramValue == null) {
                mParams.remove(paramName);
            } else {
                mParams.put(paramName, paramValue);
            }
            return this;
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }

        public Map<String, String> build() {
            return new HashMap<>(mParams);
        }
    }
}
