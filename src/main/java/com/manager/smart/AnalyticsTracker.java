package com.manager.smart;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/** Records usage events and screen views to the Android log; nothing is sent. */
public class AnalyticsTracker {
    static final String TAG = "Analytics";

    private static AnalyticsTracker instance;

    private AnalyticsTracker() {
    }

    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    /** Starts an event; add parameters, then send() it. */
    public Event newEvent(String category, String action) {
        return new Event(category, action);
    }

    public void trackScreen(String screenName) {
        Log.i(TAG, "screen " + screenName);
    }

    /** One event under construction. */
    public static class Event {
        private final String category;
        private final String action;
        private final Map<String, String> params = new LinkedHashMap<>();

        Event(String category, String action) {
            this.category = category;
            this.action = action;
        }

        public Event put(String key, String value) {
            params.put(key, value);
            return this;
        }

        public Event put(String key, int value) {
            return put(key, String.valueOf(value));
        }

        public Event param(String key, String value) {
            return put(key, value);
        }

        public Event addParam(String key, String value) {
            return put(key, value);
        }

        public Event putParam(String key, String value) {
            return put(key, value);
        }

        public void send() {
            Log.i(TAG, "event " + category + "/" + action + (params.isEmpty() ? "" : " " + params));
        }
    }
}
