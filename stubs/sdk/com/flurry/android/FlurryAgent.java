/*
 * Stand-in for Flurry's FlurryAgent (no served Flurry SDK has init(Context, String) or a static
 * setLogEnabled): keeps the key, the user id, the session and the events it was handed, readable
 * by runs and tests.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    /** One logged event: its name and parameters (empty when it had none). */
    public static final class Event {
        public final String name;
        public final Map<String, String> params;

        Event(String name, Map<String, String> params) {
            this.name = name;
            this.params = params == null ? new HashMap<String, String>() : new HashMap<String, String>(params);
        }
    }

    public static volatile String apiKey;
    public static volatile String userId;
    public static volatile boolean logEnabled = true;
    private static volatile boolean sessionActive = false;
    public static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

    public static void init(Context context, String key) {
        apiKey = key;
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void onStartSession(Context context) {
        if (apiKey == null) throw new IllegalStateException("FlurryAgent.init was not called");
        sessionActive = true;
    }

    public static boolean isSessionActive() {
        return sessionActive;
    }

    public static void onEndSession(Context context) {
        sessionActive = false;
    }

    public static void logEvent(String name) {
        logEvent(name, null);
    }

    public static void logEvent(String name, Map<String, String> params) {
        events.add(new Event(name, params));
    }
}
