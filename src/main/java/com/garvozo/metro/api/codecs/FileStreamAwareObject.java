package com.garvozo.metro.api.codecs;

/**
 * Data sent together with the content of a local file. The receiver stores the content in a file
 * of its own and sets the path to it.
 */
public interface FileStreamAwareObject {

    String getFilePath();

    /**
     * Called on the receiving side with the path of its own copy.
     */
    void setFilePath(String filePath);
}
