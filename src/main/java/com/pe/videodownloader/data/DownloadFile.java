package com.pe.videodownloader.data;

import java.io.File;

/**
 * A file of the media index: id is its MediaStore row id.
 */
public class DownloadFile {
    private long id;

    private File file;

    public DownloadFile(File file, long id) {
        this.id = id;
        this.file = file;
    }

    public long getId() {
        return id;
    }

    public File getFile() {
        return file;
    }
}
