/*
 * Extends the file-stream invocation with a start byte offset and a file UUID for transfers that
 * begin partway into a file. Its setFilePath first runs the parent's update, then applies the same
 * path to the argument slot named by a PartialFileStream annotation, so a method carrying either
 * annotation gets its path argument updated.
 */
package com.garvozo.metro.impl.services;

import com.garvozo.metro.impl.services.annotations.PartialFileStream;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Subclass of FileStreamInvocation for partial file streams, carrying a start byte and a file UUID.
 */
public class PartialFileStreamInvocation extends FileStreamInvocation {
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to 0, so an invocation whose start byte is never set covers the file from its first
     * byte.
     */
    private long startByte = 0;
    private String fileUuid;

    public PartialFileStreamInvocation(String serviceId, int version,
                                      Method target, Object[] arguments, String filePath) {
        super(serviceId, version, target, arguments, filePath);
    }

    public PartialFileStreamInvocation(String serviceId, int version,
                                      String methodName, Class<?>[] argTypes, Object[] args, String filePath) {
        super(serviceId, version, methodName, argTypes, args, filePath);
    }

    public long getStartByte() {
        return startByte;
    }

    public String getFileUuid() {
        return fileUuid;
    }

    public void setStartByte(long startByte) {
        this.startByte = startByte;
    }

    public void setFileUuid(String fileUuid) {
        this.fileUuid = fileUuid;
    }

    @Override
    public void setFilePath(String newFilePath) {
        // The parent stores the field and fills any slot named by a FileStream annotation or by
        // the explicit index.
        super.setFilePath(newFilePath);
        Object[] args = getArguments();
        // With an explicit index the parent has already written the same slot, so the second write
        // below changes nothing; only the annotation path adds work here.
        if (filePathArgIdx == null) {
            Annotation[] annotations = getAnnotations();
            for (Annotation annotation : annotations) {
                // A method with both annotations has its path written to both named slots, once by
                // the parent and once here.
                if (annotation instanceof PartialFileStream) {
                    PartialFileStream fs = (PartialFileStream) annotation;
                    int filePathField = fs.filePathField();
                    args[filePathField] = newFilePath;
                    return;
                }
            }
        } else {
            args[filePathArgIdx] = newFilePath;
        }
    }

    @Override
    public String toString() {
        return "PartialFileStreamInvocation{" +
            "startByte=" + startByte +
            ", fileUuid='" + fileUuid + '\'' +
            ", filePathArgIdx=" + filePathArgIdx +
            ", serviceId='" + serviceId + '\'' +
            ", methodName='" + methodName + '\'' +
            ", argTypes=" + Arrays.toString(argTypes) +
            ", arguments=" + Arrays.toString(arguments) +
            ", annotations=" + Arrays.toString(annotations) +
            ", version=" + version +
            '}';
    }
}
