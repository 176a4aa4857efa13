package com.garvozo.metro.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The diagnostic system, task and description of an Intent class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IntentInfo {
    /**
     * Runtime retention lets the values be read from the class by reflection. Each value defaults
     * to empty.
     */
    String system() default "";
    String task() default "";
    String description() default "";
}
