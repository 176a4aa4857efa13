package com.garvozo.metro.impl.services.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Routes calls of the method through another queue of the target server.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Queue {
    /**
     * @return the id of the queue to use; blank means the service's default queue
     */
    String queue() default "";

    /**
     * @return how a proxied call is dispatched on that queue: "call", "send" or "post"
     */
    String dispatch() default "call";
}
