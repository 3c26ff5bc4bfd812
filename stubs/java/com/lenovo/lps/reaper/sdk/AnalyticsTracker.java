/*
 * Stand-in for the analytics service's SDK (com.lenovo.lps.reaper.sdk).
 * The service can't be had: this keeps the called members and does nothing with
 * the events but count them, so the app's code runs unchanged.
 */
package com.lenovo.lps.reaper.sdk;

import android.content.Context;

public class AnalyticsTracker {
    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();
    private boolean initialized;
    private int events;

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        initialized = true;
    }

    public boolean isTrackerInitialized() {
        return initialized;
    }

    public void setParam(int index, String name, String value) {
    }

    public void setUserId(String userId) {
    }

    public void trackEvent(String category, String action, String label, int value) {
        events++;
    }

    public void trackPause(Context context) {
    }

    public void trackResume(Context context) {
    }
}
