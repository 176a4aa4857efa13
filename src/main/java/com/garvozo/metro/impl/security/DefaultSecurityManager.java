/*
 * Builds and caches a security description of each class from annotations that have a registered
 * handler, and runs those handlers when a caller asks to use the class or one of its methods.
 * registerEntity scans the class's directly implemented interfaces, its own annotations and its
 * public methods into an Entity tree, calls each captured handler's register, and counts repeat
 * registrations; unregisterEntity releases the handlers once that count reaches zero.
 * checkEntityAccess and checkMethodAccess fetch the cached Entity, rescanning it if the class now
 * comes from another classloader, and pass the SecurityContext to each handler's process. Every
 * access to classRegistry in this class is synchronized on that map.
 */
package com.garvozo.metro.impl.security;

import com.garvozo.metro.api.ex.AccessDeniedException;
import com.garvozo.metro.api.security.SecurityContext;
import com.garvozo.metro.api.security.SecurityManager;
import com.garvozo.metro.common.MetroLoggers;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public class DefaultSecurityManager implements SecurityManager {
    private static final Logger LOGGER = MetroLoggers.SERVICE_SECURITY_MGR;
    /**
     * Keyed by exact annotation type; scanning only captures annotations whose type is a key here,
     * so a handler must be registered before the classes that use its annotation are scanned.
     */
    protected Map<Class<?>, SecurityAnnotationHandler<?>> annotationHandler = new HashMap<>();
    /**
     * Cache of scanned classes keyed by the Class object.
     */
    protected Map<Class<?>, Entity> classRegistry = new HashMap<>();

    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    public <T> void registerSecurityAnnotation(Class<T> clazz, SecurityAnnotationHandler<T> handler) {
        annotationHandler.put(clazz, handler);
    }

    @Override
    public void registerEntity(Class<?> clazz) {
        Entity e;
        // Only the first registration scans the class and registers its handlers; later calls only
        // raise the count, so two registerEntity calls need two unregisterEntity calls before the
        // handlers are released.
        synchronized (classRegistry) {
            e = classRegistry.get(clazz);
            if (e == null) {
                e = processClass(clazz);
                e.register();

                classRegistry.put(clazz, e);
            }

            // The count is raised even for a class with no security annotations, so registering
            // and unregistering stay paired for every class.
            e.incrementRefCount();
        }

        LOGGER.debug("Registered entity '{}' with result: {}", clazz.getSimpleName(), e);
    }

    @Override
    public void unregisterEntity(Class<?> clazz) {
        boolean removed = false;

        synchronized (classRegistry) {

            var prev = classRegistry.get(clazz);
            // Unregistering a class that is not in the cache changes nothing beyond the log line.
            if (prev != null) {
                if (prev.decrementRefCount() == 0) {
                    // The entry leaves the cache before its handlers are unregistered, while the
                    // lock is still held, so no checker can fetch an entity whose handlers are
                    // being released.
                    classRegistry.remove(clazz);
                    prev.unregister();
                    removed = true;
                }
            }
        }

        LOGGER.debug("Unregistered entity '{}'. Remaining references? {}", clazz.getSimpleName(), !removed);
    }

    @Override
    public void checkEntityAccess(SecurityContext context, final Class<?> clazz) throws Exception {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Checking method access to %s", clazz.getSimpleName()));
        }

        // getEntity throws AccessDeniedException for an unregistered class, so access to a class
        // nobody registered is denied rather than allowed.
        Entity e = getEntity(clazz);
        e.check(context);
    }

    @Override
    public void checkMethodAccess(SecurityContext context, final Class<?> clazz, final String methodName) throws Exception {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Checking method access to %s#%s", clazz.getSimpleName(), methodName));
        }

        Entity e = getEntity(clazz);
        // Class-level handlers run first, then those on the named method.
        e.checkMethod(context, methodName);
    }

    protected Entity getEntity(final Class<?> clazz) throws Exception {
        synchronized (classRegistry) {
            // Entities with no captures are stored with a null defining class, so they skip the
            // classloader comparison below.
            Entity ret = classRegistry.get(clazz);

            // detect if we need to recapture the entity because the class was loaded by a different classloader.
            // Re-process so that checks are against the new annotation object instances.
            if (ret != null &&
                ret.getDefiningClass() != null && ret.getDefiningClass().getClassLoader() != clazz.getClassLoader()) {

                LOGGER.warn("Access to class '{}' that was registered under different classloader detected. Will re-process.", clazz.getSimpleName());

                // The old handlers are unregistered before the rescanned ones are registered, so
                // the handlers never hold both sets of annotation instances at once.
                ret.unregister();
                ret = processClass(clazz);
                ret.register();

                classRegistry.put(clazz, ret);
            }

            if (ret == null) {
                throw new AccessDeniedException(String.format("The entity '%s' is not registered with the security manager.", clazz.getSimpleName()));
            }

            return ret;
        }
    }

    protected Entity processClass(Class<?> clazz) {
        // Keyed by annotation type: interfaces are scanned first, so if the class itself carries
        // the same annotation type, its capture replaces the interface's one.
        Map<Class<?>, AnnotationCapture> results = new HashMap<>();
        // interfaces
        processAnnotatedTypes(results, clazz.getInterfaces());

        // class level
        processAnnotations(results, clazz.getAnnotations(), EntityType.Class);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Found %d security annotations for class '%s'", results.size(), clazz));
        }

        Entity classRet = new Entity(clazz, new ArrayList<>(results.values()));
        // getMethods returns the public methods, inherited ones included, so annotated public
        // methods of superclasses are captured as well.
        processMethods(classRet, clazz.getMethods());

        // A class with no captures at all is cached as Entity(null, null), whose check and
        // checkMethod do nothing.
        if (classRet.isEmpty()) {
            return new Entity(null, null);
        } else {
            return classRet;
        }
    }

    protected void processMethods(Entity clazz, Method[] methods) {
        // One map is reused for every method and cleared after each, so each method's Entity holds
        // only that method's own captures.
        Map<Class<?>, AnnotationCapture> methodCapture = new HashMap<>();

        for (Method m : methods) {
            processAnnotations(methodCapture, m.getAnnotations(), EntityType.Method);

            if (!methodCapture.isEmpty()) {
                // Method entities share the class's defining class and never hold methods of their
                // own.
                clazz.addMethod(m, new Entity(clazz.getDefiningClass(), new ArrayList<>(methodCapture.values())));

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Found %d annotations for method '%s#%s'",
                            methodCapture.size(),
                            m.getDeclaringClass().getSimpleName(), m.getName()
                            ));
                }
            }
            methodCapture.clear();
        }
    }

    protected void processAnnotatedTypes(Map<Class<?>, AnnotationCapture> results, Class<?>[] types) {
        if (types != null) {
            for (Class<?> t : types) {
                // Interface annotations are recorded as class-level captures.
                processAnnotations(results, t.getAnnotations(), EntityType.Class);
            }
        }
    }

    protected void processAnnotations(final Map<Class<?>, AnnotationCapture> results, final Annotation[] annotations, final EntityType eType) {
        if (annotations != null) {
            for (Annotation a : annotations) {
                SecurityAnnotationHandler h = locateHandlerForAnnotation(a);
                if (h != null) {
                    // Two annotations of the same type on one element collapse to a single
                    // capture, the last one written.
                    results.put(a.annotationType(), new AnnotationCapture(h, a, eType));
                }
            }
        }
    }

    protected SecurityAnnotationHandler locateHandlerForAnnotation(final Annotation val) {
        // A null result means the annotation is not a security annotation, and processAnnotations
        // skips it.
        SecurityAnnotationHandler ret = annotationHandler.get(val.annotationType());

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Security handler lookup for class '%s' returned '%s'", val.annotationType(), ret));
        }

        return ret;
    }

    /**
     * A class or method node: its captured annotations, and for a class node its method nodes,
     * plus the registration count that registerEntity and unregisterEntity maintain.
     */
    protected static class Entity {
        List<AnnotationCapture> annotations;
        Map<String, Entity> methods;
        Class<?> definingClass;
        AtomicInteger refCount = new AtomicInteger(0);

        public Entity(Class<?> definingClass, List<AnnotationCapture> annotations) {
            this.annotations = annotations;
            this.definingClass = definingClass;
        }

        public int incrementRefCount() {
            return refCount.incrementAndGet();
        }

        public int decrementRefCount() {
            return refCount.decrementAndGet();
        }

        /**
         * Class-level captures register before method captures; unregister walks them in the
         * reverse order.
         */
        public void register() {
            if (annotations != null) {
                for (AnnotationCapture c : annotations) {
                    c.register();
                }
            }

            if (methods != null) {
                for (Entity e : methods.values()) {
                    e.register();
                }
            }
        }

        public void unregister() {
            // unregister methods before class-level annotations
            if (methods != null) {
                for (Entity e : methods.values()) {
                    e.unregister();
                }
            }
            if (annotations != null) {
                for (AnnotationCapture c : annotations) {
                    c.unregister();
                }
            }
        }

        public Class<?> getDefiningClass() {
            return definingClass;
        }

        public boolean isEmpty() {
            return (annotations == null || annotations.isEmpty()) &&
                    (methods == null || methods.isEmpty());
        }

        public void addMethod(Method m, Entity capture) {
            if (methods == null) {
                this.methods = new HashMap<>();
            }

            // Keys are lower-cased so checkMethod matches names regardless of case; overloads
            // sharing a name share one key, and the one seen later in getMethods order replaces
            // the earlier.
            methods.put(m.getName().toLowerCase(), capture);
        }

        /**
         * Captures run in list order, and the first handler that throws stops the rest.
         */
        public void check(SecurityContext context) throws AccessDeniedException {
            if (annotations != null) {
                for (AnnotationCapture a : annotations) {
                    a.check(context);
                }
            }
        }

        public void checkMethod(SecurityContext context, String methodName) throws AccessDeniedException {
            check(context);

            // A null name, or a name with no captures, passes once the class-level checks have
            // passed.
            Entity method = (methods != null && methodName != null) ? methods.get(methodName.toLowerCase()) : null;
            if (method != null) {
                method.check(context);
            }
        }

        @Override
        public String toString() {
            if (definingClass != null) {
                return "Entity{" +
                        "definingClass=" + definingClass +
                        '}';
            } else {
                return "Entity{No security annotations}";
            }
        }
    }

    /**
     * Pairs a handler with the annotation instance it was found with and where it was found, and
     * forwards check, register and unregister to that handler with those values.
     */
    protected static class AnnotationCapture {
        SecurityAnnotationHandler handler;
        Annotation annotation;
        EntityType eType;

        public AnnotationCapture(SecurityAnnotationHandler handler, Annotation annotation, EntityType entityType) {
            this.handler = handler;
            this.annotation = annotation;
            this.eType = entityType;
        }

        public void check(SecurityContext context) throws AccessDeniedException {
            //noinspection unchecked
            handler.process(context, annotation, eType);
        }

        public void register() {
            //noinspection unchecked
            handler.register(annotation);
        }

        public void unregister() {
            //noinspection unchecked
            handler.unregister(annotation);
        }
    }
}
