/*
 * Stand-in for AppsFlyer's AppsFlyerLib (no served AppsFlyer SDK has the static setAppsFlyerKey,
 * setAppUserId, sendTracking or sendTrackingWithEvent): keeps the key, the user id, the launches
 * and the events it was handed, readable by runs and tests.
 */
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppsFlyerLib {

    public static volatile String appsFlyerKey;
    public static volatile String appUserId;
    public static volatile int launches = 0;
    /** Each event as {name, value}. */
    public static final List<String[]> events = Collections.synchronizedList(new ArrayList<String[]>());

    public static void setAppsFlyerKey(String key) {
        appsFlyerKey = key;
    }

    public static void setAppUserId(String id) {
        appUserId = id;
    }

    public static void sendTracking(Context context) {
        if (appsFlyerKey == null) throw new IllegalStateException("no AppsFlyer key");
        launches++;
    }

    public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
        if (appsFlyerKey == null) throw new IllegalStateException("no AppsFlyer key");
        events.add(new String[] {eventName, eventValue});
    }
}
