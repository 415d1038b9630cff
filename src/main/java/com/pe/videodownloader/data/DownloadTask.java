package com.pe.videodownloader.data;

import java.util.List;

/**
 * Groups a DownloadItem with its parts; downloaded starts at zero bytes.
 */
public class DownloadTask {
    public DownloadItem item;
    public List<DownloadThread> parts;
    public long downloaded = 0;
}
