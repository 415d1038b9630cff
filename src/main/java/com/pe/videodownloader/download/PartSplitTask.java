/*
 * Probes the item's URL on a background thread and splits the file into part rows when none are
 * stored. A plain GET gives the status code and Content-Length, which is reported through
 * onSizeKnown and picks the split: one open-ended part for an unknown size, several ranges above
 * 3276800 bytes, one part otherwise. A non-2xx answer stores no part and reports the site's root
 * domain instead. onPostExecute always calls DownloadManager.startDownload, which starts a worker
 * for whatever parts the store now holds.
 */
package com.pe.videodownloader.download;

import android.content.Context;
import android.os.AsyncTask;

import com.pe.videodownloader.DownloadPrefs;
import com.pe.videodownloader.VideoDownloaderApplication;
import com.pe.videodownloader.data.DownloadItem;
import com.pe.videodownloader.data.DownloadThread;
import com.pe.videodownloader.type.TaskStatus;

import java.net.URL;

import okhttp3.Request;
import okhttp3.Response;

public class PartSplitTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private DownloadItem item;
    private DownloadListener2 listener;

    public PartSplitTask(Context context, DownloadItem item, DownloadListener2 listener) {
        this.context = context;
        this.item = item;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            try {
               // Stays -1 when Content-Length is missing or not a number: parseLong then throws
               // and the catch below leaves it unchanged.
               long responseSize=-1;
                Request request = new Request.Builder()
                        .url(item.getUrl())
                        .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                        .addHeader("Accept-Encoding", "identity")
                        .addHeader("Connection", "keep-alive")
                        .build();
                Response response = VideoDownloaderApplication.httpClient.newCall(request).execute();
                int responseCode = response.code();
                try {
                    responseSize = Long.parseLong(response.header("Content-Length"));
                } catch (Exception exception1) {
                }
                // Only the headers are used, so the body is closed unread.
                response.close();
                if (listener != null) {
                    listener.onSizeKnown(item.getId(), responseSize);
                }
                // Any 2xx code counts as success, including 206.
                if (responseCode / 100 == 2) {
                    // Covers a missing length (-1) and a zero length: one part from byte 0 with
                    // end -1, which the worker requests as an open range.
                    if (responseSize < 1) {
                        DownloadThread downloadThread = new DownloadThread();
                        downloadThread.setDownloadId(item.getId());
                        downloadThread.setDownloadTime(0);
                        downloadThread.setStartByte(0);
                        downloadThread.setEndByte(-1);
                        downloadThread.setStartByteOrigin(0);
                        downloadThread.setTotalDownload(0);
                        downloadThread.setStatus(TaskStatus.DOWNLOADING.ordinal());

                        // Each inserted row's id becomes the part id that workers report in their
                        // callbacks.
                        long partId = VideoDownloaderApplication.downloadThreadDao.insert(downloadThread);
                        downloadThread.setId((int) partId);
                        if (listener != null)
                            listener.onPartCreated(downloadThread);
                    } else if (responseSize > 3276800) {
                        // A preference value that is not an integer throws here; the outer catch
                        // swallows it and no part is stored for this size.
                        int numberThread = Integer.parseInt(DownloadPrefs.getMaxDownloadThread(context));
                        // Part size is rounded to a multiple of 32 KB
                        int partSize = Math.round((float) responseSize / (float) numberThread / (1024 * 32f)) * (1024 * 32);
                        System.out.println("Part size: "+partSize);
                        // Example with 10,000,000 bytes and 4 threads: 10,000,000 / 4 / 32768 is
                        // about 76.29, rounded to 76, so partSize is 2,490,368 and the first part
                        // covers bytes 0 to 2,490,367.
                        long endByte = partSize - 1;
                        DownloadThread downloadThread = new DownloadThread();
                        downloadThread.setDownloadId(item.getId());
                        downloadThread.setDownloadTime(System.currentTimeMillis());
                        downloadThread.setStartByte(0);
                        downloadThread.setEndByte(endByte);
                        downloadThread.setStartByteOrigin(0);
                        downloadThread.setTotalDownload(0);
                        downloadThread.setStatus(TaskStatus.DOWNLOADING.ordinal());
                        long partId = VideoDownloaderApplication.downloadThreadDao.insert(downloadThread);
                        downloadThread.setId((int) partId);
                        if (listener != null)
                            listener.onPartCreated(downloadThread);
                        int partCount = 2;
                        // Continuing the example: parts start at 2,490,368, 4,980,736, 7,471,104
                        // and 9,961,472; the last one's end passes 10,000,000 and is clamped,
                        // giving five parts for four threads.
                        while (endByte < responseSize) {
                            long startByte = endByte + 1;
                            endByte = endByte + partSize;
                            DownloadThread downloadThreadNext = new DownloadThread();
                            downloadThreadNext.setDownloadId(item.getId());
                            downloadThreadNext.setDownloadTime(System.currentTimeMillis());
                            downloadThreadNext.setStartByte(startByte);
                            downloadThreadNext.setStartByteOrigin(startByte);
                            downloadThreadNext.setTotalDownload(0);
                            downloadThreadNext.setStatus(TaskStatus.DOWNLOADING.ordinal());
                            partCount++;
                            // The last part's end is clamped to responseSize.
                            if (endByte >= responseSize) {
                                endByte = responseSize;
                            }
                            downloadThreadNext.setEndByte(endByte);
                            partId = VideoDownloaderApplication.downloadThreadDao.insert(downloadThreadNext);
                            downloadThreadNext.setId((int) partId);
                            if (listener != null)
                                listener.onPartCreated(downloadThreadNext);
                        }
                    } else {
                        // Sizes from 1 to 3276800 get one part whose end is responseSize.
                        DownloadThread downloadThread = new DownloadThread();
                        downloadThread.setDownloadId(item.getId());
                        downloadThread.setDownloadTime(System.currentTimeMillis());
                        downloadThread.setStartByte(0);
                        downloadThread.setEndByte(responseSize);
                        downloadThread.setStartByteOrigin(0);
                        downloadThread.setTotalDownload(0);
                        downloadThread.setStatus(TaskStatus.DOWNLOADING.ordinal());
                        long partId = VideoDownloaderApplication.downloadThreadDao.insert(downloadThread);
                        downloadThread.setId((int) partId);
                        if (listener != null)
                            listener.onPartCreated(downloadThread);
                    }
                } else {
                    // Not a 2xx response: report the site's root domain instead
                    String hosturl = new URL(item.getUrl()).getHost();
                    if (listener != null) {
                        try {
                            String[] hostParts = hosturl.split("\\.");
                            if (hostParts.length > 1) {
                                // Keeps the last two labels of the host, so a.b.c becomes b.c; a
                                // single-label host is kept whole.
                                hosturl = hostParts[hostParts.length - 2] + "." + hostParts[hostParts.length - 1];
                            }
                        } catch (Exception exception2) {
                        }
                        listener.onUrlFallback(item.getId(), "http://" + hosturl);
                    }

                }
            } catch (Exception exception3) {
                exception3.printStackTrace();
            }
        } catch (Throwable throwable) {
        }
        return null;


    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs on the main thread after the probe, whether it stored parts or not; startDownload
        // starts nothing when the store returns null.
        DownloadManager.startDownload(item, listener);
    }
}
