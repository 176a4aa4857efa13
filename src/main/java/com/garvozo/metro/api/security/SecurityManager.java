package com.garvozo.metro.api.security;

import com.garvozo.metro.api.ex.AccessDeniedException;

/**
 * Checks access to intents and services through the security annotations on their classes and
 * methods; each annotation type is enforced by the handler registered for it.
 */
public interface SecurityManager {

    /**
     * Where a security annotation was found.
     */
    enum EntityType {
        Class,
        Method
    }

    /**
     * Enforces one type of security annotation.
     */
    interface SecurityAnnotationHandler<T> {

        /**
         * Throws AccessDeniedException to refuse; a normal return grants access for this
         * annotation.
         */
        void process(SecurityContext context, T annotation, EntityType type) throws AccessDeniedException;

        void register(T annotation);

        void unregister(T annotation);
    }

    <T> void registerSecurityAnnotation(Class<T> annotationType, SecurityAnnotationHandler<T> handler);

    /**
     * Reference counted: the entity stays registered until unregistered as often as it was registered.
     */
    void registerEntity(Class<?> clazz);

    /**
     * Needs as many calls as registerEntity had before the entity goes away.
     */
    void unregisterEntity(Class<?> clazz);

    void checkEntityAccess(SecurityContext context, Class<?> clazz) throws Exception;

    void checkMethodAccess(SecurityContext context, Class<?> clazz, String methodName) throws Exception;
}
