package com.veldalin.free.mp3.downloader.model;

public class Music {

    private String fileName;
    private String path;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Only the file name is ever stored, so it is the title too.
     */
    public String getTitle() {
        return fileName;
    }
}
