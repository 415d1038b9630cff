/*
 * Callbacks from the split task and part workers: probed size, a fallback URL on a non-2xx probe,
 * each stored part, chunk progress and a part's normal end.
 */
package com.pe.videodownloader.download;

import com.pe.videodownloader.data.DownloadThread;

public interface DownloadListener2 {
    void onPartFinished(int downloadId, int partId, long sessionBytes, long position, long endByte);

    void onPartProgress(int downloadId, int partId, long sessionBytes, long chunkBytes, long startByteOrigin, long position, long endByte);
    void onSizeKnown(int downloadId, long size);

    void onUrlFallback(int downloadId, String url);

    void onPartCreated(DownloadThread thread);
}
