package com.garvozo.metro.impl.services.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the method as implementing partial file streaming. In addition to the standard parameters required,
 * streaming support requires:
 *  - The single argument must be a subclass of {@link com.garvozo.ignition.common.gateway.messages.PartialFileRequest}
 *  - The method return value must be a ManagedServiceResponse whose data is of type {@link com.garvozo.metro.impl.protoserializers.PartialFileStreamingInputStream}
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface PartialFileStream {
    /**
     * The 1-indexed argument number that refers to a String containing the file path to transfer
     *
     * @return the parameter number of the String containing the filepath
     */
    int filePathField();
}
