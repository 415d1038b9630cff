/*
 * Keeps one process-wide holder of analytics trackers: initialize must run exactly once, with any
 * context, before getInstance, which otherwise throws. getTracker creates a target's tracker on
 * first request and returns the cached one afterwards.
 */
package com.pe.videodownloader;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsTrackers {

  public enum TrackerTarget {
    APP
  }

  private final Context context;
  private static AnalyticsTrackers instance;

  private final Map<TrackerTarget, Tracker> trackers = new HashMap<>();

  private AnalyticsTrackers(Context context) {
    // Only the application context is kept, so the singleton never holds on to an activity.
    this.context = context.getApplicationContext();
  }

  public static synchronized AnalyticsTrackers getInstance() {
    if (instance == null) {
      throw new IllegalStateException("Call initialize() before getInstance()");
    }
    return instance;
  }

  public static synchronized void initialize(Context context) {
    if (instance != null) {
      throw new IllegalStateException("Extra call to initialize analytics trackers");
    }

    instance = new AnalyticsTrackers(context);
  }

  /**
   * Synchronized so two threads asking at once cannot both create and store a tracker for the same
   * target.
   */
  public synchronized Tracker getTracker(TrackerTarget target) {
    if (!trackers.containsKey(target)) {
      switch (target) {
        case APP:
          
          Tracker tracker;
          tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.app_tracker);
          trackers.put(target, tracker);
          break;
        default:
          throw new IllegalArgumentException("Unhandled analytics target " + target);
      }
    }

    return trackers.get(target);
  }

}
