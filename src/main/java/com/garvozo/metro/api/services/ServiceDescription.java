/*
 * Annotation kept at runtime so reflection can read it, giving an optional name, a description and
 * a rethrow flag that default to empty strings and false.
 */
package com.garvozo.metro.api.services;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(value = RetentionPolicy.RUNTIME)
public @interface ServiceDescription {
    String name() default "";
    String description() default "";
    boolean rethrowDeclaredExceptions() default false;
}
