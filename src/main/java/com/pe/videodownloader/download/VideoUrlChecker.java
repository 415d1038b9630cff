/*
 * Each collectVideoUrl call queues one check on the static pool, and the handler receives an empty
 * message 0 once the check ends, whether the URL was added, rejected or failed. URLs containing
 * videoplayback are added at once, without a request and without the duplicate check; others are
 * fetched with a GET and added when the Content-Type mentions video or the URL matched the
 * file-type filter, and are not already listed. shutdown discards the pool, and the next call
 * builds a new one.
 */
package com.pe.videodownloader.download;

import android.os.Handler;

import com.pe.videodownloader.FileTypeFilter;
import com.pe.videodownloader.VideoDownloaderApplication;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Checks candidate URLs on two fixed threads and appends video ones, and links of the auto-detect
 * file types, to the caller's list.
 */
public class VideoUrlChecker {
    private static int threadCount = 2;
    /**
     * With an unbounded queue, at most two checks run at once and the rest wait.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(threadCount, threadCount, 30, TimeUnit.SECONDS, new LinkedBlockingQueue());

    public static void shutdown() {
        try {
            // Interrupts running checks and drops queued ones; setting executor to null makes
            // collectVideoUrl build a fresh pool.
            executor.shutdownNow();
            executor = null;
        } catch (Exception exception) {

        }
    }

    public static void collectVideoUrl(final String url, final List<String> urls, final Handler handler) {
        try {
            if(executor==null)
                executor = new ThreadPoolExecutor(threadCount, threadCount, 30, TimeUnit.SECONDS, new LinkedBlockingQueue());
            // Matched on the caller's thread, before the task is queued.
            final boolean fileType = FileTypeFilter.matchesFileType(url);
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    Response response = null;
                    try {
                        System.out.println("countProcessExtractURL:" + "Test: " + url);
                        if(url.contains("videoplayback")){
                            urls.add(url);
                            if (handler != null)
                                handler.sendEmptyMessage(0);
                            return;
                        }
                        Request request = new Request.Builder()
                                .url(url)
                                .build();
                        response = VideoDownloaderApplication.httpClient.newCall(request).execute();
                        // A response without Content-Type makes header return null and toLowerCase
                        // throw; the catch skips the URL, but the handler is still notified.
                        if ((response.header("Content-Type").toLowerCase().contains("video") || fileType) && !containsUrl(urls, url)) {
                            urls.add(url);
                        }
                    } catch (Exception exception) {
                    } finally {
                        if (response != null)
                            response.close();
                    }
                    if (handler != null)
                        handler.sendEmptyMessage(0);
                    System.gc();
                }
            };
            executor.execute(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear equals scan, costing O(n) per check, under the list's lock (the browser hands a
     * synchronized list, which its other threads change meanwhile).
     */
    private static boolean containsUrl(List<String> urls, String url) {
        boolean check = false;
        synchronized (urls) {
            for (int i = 0; i < urls.size(); i++) {
                if (urls.get(i).equals(url)) {
                    check = true;
                    break;
                }
            }
        }
        return check;
    }
}
