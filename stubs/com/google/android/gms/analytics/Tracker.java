// Stand-in for Google Analytics' Tracker: keeps its hits in memory until dispatched; sends nothing anywhere. Not the real library.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private String screenName;
    final List<Map<String, String>> pendingHits = new ArrayList<Map<String, String>>();

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> stored = new HashMap<String, String>(hit);
        if (screenName != null) {
            stored.put("screen", screenName);
        }
        // Hits only pile up in pendingHits here; the real Tracker dispatches them to Google
        // Analytics.
        pendingHits.add(stored);
    }
}
