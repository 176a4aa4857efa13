package com.garvozo.metro.api;

import java.io.Serializable;

/**
 * The part of a file still to send: its local path, the byte to start at, and the id that names
 * the transfer on the receiving side.
 */
public class PartialFileInfo implements Serializable {
    /**
     * All three fields are public and kept as given; none is checked.
     */
    public String localFilePath;
    public long startByte;
    public String fileUuid;

    public PartialFileInfo(String localFilePath, long startByte, String fileUuid) {
        this.localFilePath = localFilePath;
        this.startByte = startByte;
        this.fileUuid = fileUuid;
    }
}
