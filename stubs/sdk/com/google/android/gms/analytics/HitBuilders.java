// Stand-in for Google Analytics' HitBuilders (a plain stand-in, not the vendor's code): an event
// hit is built as a map of its parameters.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> mHit = new HashMap<>();

        public EventBuilder() {
            mHit.put("t", "event");
        }

        public EventBuilder setCategory(final String category) {
            mHit.put("ec", category);
            return this;
        }

        public EventBuilder setAction(final String action) {
            mHit.put("ea", action);
            return this;
        }

        public EventBuilder setLabel(final String label) {
            mHit.put("el", label);
            return this;
        }

        public EventBuilder setCustomDimension(final int index, final String dimension) {
            mHit.put("cd" + index, dimension);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mHit);
        }
    }
}
