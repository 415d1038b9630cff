package com.pe.videodownloader.download;

import com.pe.videodownloader.data.DownloadThread;

public interface DownloadListener2 {
    void onProgress(int downloadId, int partId, long totalDownload, long start, long end);

    /**
     * DownloadWorker passes session bytes, chunk size, origin start, current position and end
     * byte.
     */
    void onPartProgress(int downloadId, int partId, long totalDownload, long partDownload,long partId2,long partId3, long partId4);
    void onSizeKnown(int downloadId, long size);

    void onUrlFallback(int downloadId, String url);

    void onPartCreated(DownloadThread thread);
}
