/*
 * Holds a file path, download id and file name for a file-stream transfer, with plain getters and
 * setters. filePath is the FileStreamAwareObject property, which codecs read and may replace
 * through setFilePath.
 */
package com.garvozo.metro.impl.codecs;

import com.garvozo.metro.api.codecs.FileStreamAwareObject;

import java.io.Serializable;

/**
 * A simple implementation of the FileStreamAwareObject interface.
 */
public class SimpleStreamAwareObject implements FileStreamAwareObject, Serializable {


    /**
     * A fixed serialVersionUID keeps Java serialization from deriving one from the class shape.
     */
    private static final long serialVersionUID = -506654399705699113L;
    private String filePath;
    private int downloadId;
    private String fileName;

    public SimpleStreamAwareObject(String filePath, int downloadId, String fileName) {
        this.filePath = filePath;
        this.downloadId = downloadId;
        this.fileName = fileName;
    }

    /**
     * Only the download id is set; filePath and fileName stay null until a setter is called.
     */
    public SimpleStreamAwareObject(int downloadId) {
        this.downloadId = downloadId;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public void setFilePath(String newFilePath) {
        this.filePath = newFilePath;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String toString() {
        return "SimpleStreamAwareObject{" +
                "filePath='" + filePath + '\'' +
                ", downloadId=" + downloadId +
                ", fileName='" + fileName + '\'' +
                '}';
    }
}
