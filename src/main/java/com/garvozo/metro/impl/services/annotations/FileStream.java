package com.garvozo.metro.impl.services.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the method as streaming a whole file: the call is sent as a FileStreamInvocation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface FileStream {
    /**
     * The 0-indexed argument number that refers to a String containing the file path to transfer
     *
     * @return the parameter number of the String containing the filepath
     */
    int filePathField();
}
