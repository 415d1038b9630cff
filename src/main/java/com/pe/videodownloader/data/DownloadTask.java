package com.pe.videodownloader.data;

import java.util.List;

/**
 * Groups a DownloadItem with its parts; lastNotificationTime is when its notification was last
 * refreshed, 0 before the first refresh.
 */
public class DownloadTask {
    public DownloadItem item;
    public List<DownloadThread> parts;
    public long lastNotificationTime = 0;
}
