/*
 * Stand-in for Google Analytics' HitBuilders (com.google.android.gms.analytics): builds an event
 * hit as the map Tracker.send takes, with Measurement Protocol keys ("&t", "&ec", "&ea", "&cdN").
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> mParams = new HashMap<String, String>();

        public EventBuilder() {
            mParams.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            mParams.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mParams.put("&ea", action);
            return this;
        }

        public EventBuilder setCustomDimension(int index, String dimension) {
            mParams.put("&cd" + index, dimension);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mParams);
        }
    }
}
