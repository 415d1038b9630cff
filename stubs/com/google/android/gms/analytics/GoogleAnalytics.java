// Stand-in for Google Analytics' GoogleAnalytics: makes trackers; dispatching drops their held hits,
// sending nothing anywhere. Not the real library.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {

    /**
     * One shared instance is created on first use; the context passed in is ignored.
     */
    private static GoogleAnalytics instance;

    private final List<Tracker> trackers = new ArrayList<Tracker>();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker for the given tracker configuration (an xml resource, unread here). */
    public synchronized Tracker newTracker(int configResId) {
        Tracker tracker = new Tracker();
        // Every tracker made is kept for the life of the instance, so dispatchLocalHits can reach
        // its held hits.
        trackers.add(tracker);
        return tracker;
    }

    /**
     * The real method sends queued hits on to the analytics service; this one only empties each
     * tracker's pendingHits, holding that tracker's lock while doing so.
     */
    public synchronized void dispatchLocalHits() {
        for (Tracker tracker : trackers) {
            synchronized (tracker) {
                tracker.pendingHits.clear();
            }
        }
    }
}
