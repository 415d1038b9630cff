/*
 * Downloads one part's byte range with a ranged GET and writes it at the part's offset in the
 * item's file, so parts of one item fill disjoint regions of the same file. After each chunk it
 * passes the new position to the part store and the listener. The read loop ends when the item's
 * status leaves DOWNLOADING, the stream ends or the part's remaining length reaches zero;
 * onPartFinished follows only when no pause, finish or exception cleared the listener.
 */
package com.pe.videodownloader.download;

import com.pe.videodownloader.VideoDownloaderApplication;
import com.pe.videodownloader.data.DownloadItem;
import com.pe.videodownloader.data.DownloadThread;
import com.pe.videodownloader.type.PartStatus;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import okhttp3.Request;
import okhttp3.Response;

public class DownloadWorker implements Runnable {
    private DownloadThread part;
    private DownloadItem item;

    private String filePath;
    private long position;
    private long endByte;

    /**
     * Bytes written in this run only, not counting bytes an earlier run stored.
     */
    long sessionBytes = 0;
    private DownloadListener2 listener;

    public DownloadWorker(DownloadItem item, DownloadThread part, DownloadListener2 listener, boolean isResume) {
        this.part = part;
        this.item = item;
        this.position = part.getStartByteOrigin();
        this.endByte = part.getEndByte();
        this.filePath = item.getFileName();
        this.listener = listener;
        // A fresh start rewrites the part from its original start; a resume continues from the
        // saved start byte.
        if (isResume)
            this.position = part.getStartByte();

    }

    public int getId() {
        return item.getId();
    }


    public void pause() {
        item.setStatus(PartStatus.PAUSE.ordinal());
    }

    public void finish() {
        item.setStatus(PartStatus.FINISHED.ordinal());
    }

    @Override
    public void run() {
        BufferedInputStream input = null;
        RandomAccessFile output = null;
        try {
            Request.Builder requestBuilder = new Request.Builder()
                    .url(item.getUrl())
                    .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                    .addHeader("Accept-Encoding", "identity")
                    .addHeader("Connection", "keep-alive");
            String byteRange = position + "-" + endByte;
            // The range is inclusive: position 1000 and endByte 1999 ask for bytes=1000-1999,
            // which is 1000 bytes; endByte -1 asks for bytes=1000- up to the end of the file.
            if (endByte != -1) {
                requestBuilder.addHeader("Range", "bytes=" + byteRange);
            } else {
                byteRange = position + "-";
                requestBuilder.addHeader("Range", "bytes=" + byteRange);
            }
            Request request = requestBuilder.build();
            Response response = VideoDownloaderApplication.httpClient.newCall(request).execute();
            // An error page is no part of the file: the part fails as on any other error.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("HTTP " + response.code());
            }
            // A server that ignores Range answers 200 with the whole file, so the bytes before this
            // part are skipped and reading stops after its end byte.
            long left = Long.MAX_VALUE;
            if (response.code() == 200) {
                response.body().source().skip(position);
                // Example: position 1000 and endByte 1999 give left 1000; once it reaches 0 the
                // read asks for 0 bytes, returns 0 and the loop ends.
                if (endByte != -1)
                    left = endByte + 1 - position;
            }
            input = new BufferedInputStream(response.body().byteStream());
            // "rw" creates the file if it is missing, and seeking to position leaves bytes written
            // by other parts untouched.
            output = new RandomAccessFile(filePath, "rw");

            output.seek(position);
            byte data[] = new byte[1024 * 32];
            int count;
            // Status is tested before each read, so a pause or finish set through DownloadManager
            // stops the part within one 32 KB chunk.
            while (item.getStatus() == PartStatus.DOWNLOADING.ordinal()
                    && (count = input.read(data, 0, (int) Math.min(1024 * 32, left))) > 0) {
                left -= count;
                output.write(data, 0, count);
                position += count;
                sessionBytes += count;
                // Runs after every chunk, before the listener call, passing the position just
                // after the bytes written.
                VideoDownloaderApplication.downloadThreadDao.updateTimeAndStartByte(part.getDownloadId(), part.getId(), 0, position);
                if (listener != null)
                    listener.onPartProgress(part.getDownloadId(), part.getId(), sessionBytes, count,part.getStartByteOrigin(),position,part.getEndByte());



                // A pause or finish clears listener, so the final onPartFinished is skipped.
                if (item.getStatus() == PartStatus.PAUSE.ordinal()) {
                    if (input != null) {
                        input.close();
                        input = null;
                    }
                    response.close();
                    listener = null;
                } else if (item.getStatus() == PartStatus.FINISHED.ordinal()) {
                    if (input != null) {
                        input.close();
                        input = null;
                    }
                    response.close();
                    listener = null;
                }


            }

            // Covers a status that changed after the last in-loop check, which ends the loop
            // through its condition without closing anything.
            if (item.getStatus() == PartStatus.PAUSE.ordinal()) {
                if (input != null) {
                    input.close();
                    input = null;
                }
                response.close();
                listener = null;
            } else if (item.getStatus() == PartStatus.FINISHED.ordinal()) {
                if (input != null) {
                    input.close();
                    input = null;
                }
                response.close();
                listener = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed part is not finished: it stays unfinished in the store, and a resume
            // continues it from its saved byte.
            listener = null;
        } finally {
            // Closes the file in every case; input is closed here only if no status branch already
            // closed and nulled it.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Skipped after a pause, a finish or an exception, which all clear listener.
        try {
            if (listener != null)
                listener.onPartFinished(part.getDownloadId(), part.getId(), sessionBytes, position, endByte);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


}
