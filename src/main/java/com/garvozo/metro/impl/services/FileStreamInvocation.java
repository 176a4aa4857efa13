/*
 * Describes a service call whose arguments include a file path and keeps that argument in step
 * when the path changes. setFilePath stores the new path, then writes it into the shared argument
 * array at the index set through setFilePathArgIndex, or, if none was set, at the index named by
 * the first FileStream annotation on the target method.
 */
package com.garvozo.metro.impl.services;

import com.garvozo.metro.api.codecs.FileStreamAwareObject;
import com.garvozo.metro.impl.services.annotations.FileStream;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;

public class FileStreamInvocation extends ServiceInvocation implements FileStreamAwareObject {
    private static final long serialVersionUID = 3320479445178431257L;

    private String filePath;
    /**
     * Null until setFilePathArgIndex is called; while null, the argument slot comes from the
     * method's FileStream annotation.
     */
    Integer filePathArgIdx;

    public FileStreamInvocation(String serviceId, int version, Method target, Object[] arguments, String filePath) {
        super(serviceId, version, target, arguments);
        this.filePath = filePath;
    }

    public FileStreamInvocation(String serviceId, int version, String methodName, Class<?>[] argTypes, Object[] args, String filePath) {
        super(serviceId, version, methodName, argTypes, args);
        this.filePath = filePath;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public void setFilePath(String newFilePath) {
        filePath = newFilePath;
        // getArguments returns the invocation's own array, so these writes change the arguments
        // that will be sent.
        Object[] args = getArguments();
        if (filePathArgIdx == null) {
            Annotation[] annotations = getAnnotations();
            // Without a FileStream annotation only the field changes and the arguments are left as
            // they were.
            for (Annotation annotation : annotations) {
                if (annotation instanceof FileStream) {
                    FileStream fs = (FileStream) annotation;
                    int filePathField = fs.filePathField();
                    // filePathField must be a valid index into the arguments; for example,
                    // filePathField = 1 with arguments [id, path] replaces path.
                    args[filePathField] = newFilePath;
                    return;
                }
            }
        } else {
            args[filePathArgIdx] = newFilePath;
        }
    }

    public void setFilePathArgIndex(Integer argIndex) {
        filePathArgIdx = argIndex;
    }

    @Override
    public String toString() {
        return "FileStreamInvocation{" +
            "filePath='" + filePath + '\'' +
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
