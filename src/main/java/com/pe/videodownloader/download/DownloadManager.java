/*
 * Starts, pauses and finishes multi-part downloads on one shared pool with twice as many threads
 * as processors, keeping each submitted worker in a static list. startDownload runs one worker per
 * stored part from the part's original start; resumeDownload does the same from the saved start
 * byte, or, when the store returns null, runs PartSplitTask, whose onPostExecute calls
 * startDownload. Workers built in one call share the DownloadItem, so a status set through any of
 * them reaches all.
 */
package com.pe.videodownloader.download;

import android.content.Context;

import com.pe.videodownloader.VideoDownloaderApplication;
import com.pe.videodownloader.data.DownloadItem;
import com.pe.videodownloader.data.DownloadThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadManager {
    static List<DownloadWorker> tasks = new ArrayList();
    private static int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * Core and maximum size are equal and the queue is unbounded, so workers beyond the thread
     * count wait in the queue rather than being rejected.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(cpuCount * 2, cpuCount * 2, 600, TimeUnit.SECONDS, new LinkedBlockingQueue());

    public static void pauseTask(int id) {
        System.out.println("pauseDownload: Manager");
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).getId() == id) {
                tasks.get(i).pause();
                // remove only drops a worker still waiting in the queue; a running one stops when
                // it next sees the PAUSE status.
                executor.remove(tasks.get(i));
                tasks.remove(i);
                // Steps back so the element shifted into slot i is checked too.
                i--;
            }
        }
    }

    public static void resumeDownload(Context context,DownloadItem activeTask, DownloadListener2 listener) {
        try {
            if(executor == null)
                executor = new ThreadPoolExecutor(cpuCount * 2, cpuCount * 2, 600, TimeUnit.SECONDS, new LinkedBlockingQueue());
            List<DownloadThread> parts = VideoDownloaderApplication.downloadThreadDao.queryByDownloadId(activeTask.getId());
            if (parts != null) {
                System.out.println("pauseDownload: ResumeSize: " + parts.size());
                for (int i = 0; i < parts.size(); i++) {
                    DownloadWorker worker = new DownloadWorker(activeTask, parts.get(i), listener, true);
                    executor.execute(worker);
                    tasks.add(worker);
                }
            } else {
                PartSplitTask splitTask = new PartSplitTask(context, activeTask, listener);
                System.out.println("pauseDownload: ResumeSize: null");
                splitTask.execute();
            }
            System.out.println("executor.getActiveCount(): " + executor.getActiveCount());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public static void startDownload(DownloadItem activeTask, DownloadListener2 listener) {
        try {
            if(executor == null)
                executor = new ThreadPoolExecutor(cpuCount * 2, cpuCount * 2, 600, TimeUnit.SECONDS, new LinkedBlockingQueue());
            List<DownloadThread> parts = VideoDownloaderApplication.downloadThreadDao.queryByDownloadId(activeTask.getId());
            if (parts != null)
                for (int i = 0; i < parts.size(); i++) {
                    DownloadWorker worker = new DownloadWorker(activeTask, parts.get(i), listener, false);
                    executor.execute(worker);
                    tasks.add(worker);
                }
            System.out.println("executor.getActiveCount(): " + executor.getActiveCount());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void finishTask(int id) {
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).getId() == id) {
                tasks.get(i).finish();
                // Stops at the first match; the FINISHED status still reaches other workers
                // holding the same DownloadItem.
                break;
            }
        }
    }


}
