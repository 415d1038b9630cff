package com.pe.videodownloader.data;

import java.io.File;

/**
 * file holds the byte size and target holds the File, as the constructor assigns them.
 */
public class DownloadFile {
    private long file;

    private File target;

    public DownloadFile(File file, long fileSize) {
        this.file = fileSize;
        this.target = file;
    }

    public long getSize() {
        return file;
    }

    public File getFile() {
        return target;
    }
}
