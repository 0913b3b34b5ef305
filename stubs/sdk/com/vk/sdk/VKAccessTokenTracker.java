/*
 * Stand-in for the VK SDK's VKAccessTokenTracker: each tracking instance hears of every change of
 * the current access token.
 */
package com.vk.sdk;

import java.util.ArrayList;
import java.util.List;

public abstract class VKAccessTokenTracker {

    private static final List<VKAccessTokenTracker> trackers = new ArrayList<VKAccessTokenTracker>();

    public abstract void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken);

    public void startTracking() {
        synchronized (trackers) {
            if (!trackers.contains(this)) trackers.add(this);
        }
    }

    static void notifyChanged(VKAccessToken oldToken, VKAccessToken newToken) {
        List<VKAccessTokenTracker> copy;
        synchronized (trackers) {
            copy = new ArrayList<VKAccessTokenTracker>(trackers);
        }
        for (VKAccessTokenTracker tracker : copy) {
            tracker.onVKAccessTokenChanged(oldToken, newToken);
        }
    }
}
