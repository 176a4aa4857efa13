/*
 * Tests the default security manager with a test annotation whose handler admits a caller only
 * when the context's "src_id" equals the annotation's value. A class must be registered before any
 * access check passes. Annotations are read from methods and from implemented interfaces.
 * Registration is counted per class, and the handler hears only the first registration and the
 * last unregistration.
 */
package com.garvozo.metro.impl.security;

import com.garvozo.metro.api.ex.AccessDeniedException;
import com.garvozo.metro.api.security.SecurityContext;
import com.garvozo.metro.api.security.SecurityManager.EntityType;
import com.garvozo.metro.api.security.SecurityManager.SecurityAnnotationHandler;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DefaultSecurityManagerTest {

    /**
     * Lets a caller through only if the context names the required source.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface From {
        String value();
    }

    /**
     * Annotating the interface is enough to guard every class that implements it.
     */
    @From("admin")
    interface AdminOnly {
    }

    /**
     * read has no annotation and is open to anyone, while write needs the "writer" source.
     */
    static class Open {
        public void read() {
        }

        @From("writer")
        public void write() {
        }
    }

    static class Admin implements AdminOnly {
        public void read() {
        }
    }

    static class Plain {
        public void read() {
        }
    }

    final List<String> events = new ArrayList<>();
    final DefaultSecurityManager manager = new DefaultSecurityManager();

    /**
     * Registered in the constructor, so each test gets a fresh manager that already knows From. A
     * denial message is the entity type plus the required value, e.g. "Method needs writer".
     */
    DefaultSecurityManagerTest() {
        manager.registerSecurityAnnotation(From.class, new SecurityAnnotationHandler<>() {
            @Override
            public void process(SecurityContext context, From annotation, EntityType type)
                throws AccessDeniedException {
                if (!annotation.value().equals(context.get("src_id"))) {
                    throw new AccessDeniedException(type + " needs " + annotation.value());
                }
            }

            @Override
            public void register(From annotation) {
                events.add("register " + annotation.value());
            }

            @Override
            public void unregister(From annotation) {
                events.add("unregister " + annotation.value());
            }
        });
    }

    /**
     * The context carries only "src_id", the one key the handler reads.
     */
    static SecurityContext from(String source) {
        SecurityContext context = new SecurityContext();
        context.put("src_id", source);
        return context;
    }

    @Test
    void annotationsOnMethodsInterfacesAndUnregisteredClasses() throws Exception {
        // An unregistered class is refused even for the "admin" source.
        assertThrows(AccessDeniedException.class, () -> manager.checkEntityAccess(from("admin"), Plain.class));
        assertThrows(AccessDeniedException.class, () -> manager.checkMethodAccess(from("admin"), Plain.class, "read"));
        manager.registerEntity(Plain.class);
        manager.checkMethodAccess(from("anyone"), Plain.class, "read");

        manager.registerEntity(Open.class);
        manager.checkEntityAccess(from("anyone"), Open.class);
        manager.checkMethodAccess(from("anyone"), Open.class, "read");
        // "WRITE" still finds write, so method names are matched without regard to case.
        AccessDeniedException denied = assertThrows(AccessDeniedException.class,
            () -> manager.checkMethodAccess(from("anyone"), Open.class, "WRITE"));
        assertEquals("Method needs writer", denied.getMessage());
        manager.checkMethodAccess(from("writer"), Open.class, "write");

        manager.registerEntity(Admin.class);
        // Admin.read has no annotation of its own, yet the interface's From("admin") applies,
        // reported as a Class check.
        denied = assertThrows(AccessDeniedException.class,
            () -> manager.checkMethodAccess(from("writer"), Admin.class, "read"));
        assertEquals("Class needs admin", denied.getMessage());
        assertThrows(AccessDeniedException.class, () -> manager.checkEntityAccess(from("writer"), Admin.class));
        manager.checkMethodAccess(from("admin"), Admin.class, "read");
    }

    @Test
    void registrationIsCountedAndHandlersHearTheFirstAndLast() throws Exception {
        manager.registerEntity(Open.class);
        // Registering twice calls register only once.
        manager.registerEntity(Open.class);
        assertEquals(List.of("register writer"), events);
        manager.unregisterEntity(Open.class);
        // Undoing one of two registrations leaves the class registered.
        assertDoesNotThrow(() -> manager.checkMethodAccess(from("writer"), Open.class, "write"));
        manager.unregisterEntity(Open.class);
        assertEquals(List.of("register writer", "unregister writer"), events);
        // After the last unregister the class is unknown again, so access is refused.
        assertThrows(AccessDeniedException.class, () -> manager.checkMethodAccess(from("writer"), Open.class, "write"));
    }
}
