package com.garvozo.metro.api.versioning;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The version of an intent or service, and the adapter that talks to peers on other versions.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface VersionedEntity {
    /**
     * No default, so every annotated type must state its version.
     */
    int version();

    Class<? extends VersionAdapter> adapter();
}
