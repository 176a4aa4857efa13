package com.garvozo.metro.api;

import com.garvozo.metro.api.services.ServiceDescription;
import com.garvozo.metro.api.versioning.VersionAdapter;
import com.garvozo.metro.api.versioning.VersionedEntity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Names, versions and descriptions of intents and services. A versioned name is the base name, "|"
 * and the version, e.g. "_services.invoke_|2"; a name without a numeric suffix has version 0.
 */
public class CallableEntityUtils {
    private static final String VERSION_SEPARATOR = "|";

    /**
     * Relies only on the interface defaults, so nothing is changed.
     */
    private static final VersionAdapter PASS_THROUGH = new VersionAdapter() {};

    private static final Map<Class<?>, VersionAdapter> adapters = new ConcurrentHashMap<>();

    public static String getBaseName(String name) {
        // "a|b|2" gives "a|b". "a|x" and "a|0" are returned whole, since their version is 0.
        return getVersion(name) > 0 ? name.substring(0, name.lastIndexOf(VERSION_SEPARATOR)) : name;
    }

    /**
     * 0 when the name carries no numeric version.
     */
    public static int getVersion(String name) {
        int sep = name.lastIndexOf(VERSION_SEPARATOR);
        if (sep < 0) {
            return 0;
        }
        String suffix = name.substring(sep + 1);
        // isNumeric accepts only digits, so "" or "-1" give 0. A digit string beyond the int range
        // throws NumberFormatException.
        return StringUtils.isNumeric(suffix) ? Integer.parseInt(suffix) : 0;
    }

    /**
     * A version of 0 or less leaves the base name as it is.
     */
    public static String getVersionedName(String baseName, int version) {
        // ("_services.invoke_", 2) gives "_services.invoke_|2".
        return version > 0 ? baseName + VERSION_SEPARATOR + version : baseName;
    }

    /**
     * The version of the class's VersionedEntity annotation, or 0 without one.
     */
    public static int getCurrentVersion(Class<?> clazz) {
        VersionedEntity ve = clazz.getAnnotation(VersionedEntity.class);
        return ve == null ? 0 : ve.version();
    }

    public static VersionAdapter getVersionAdapter(Intent intent) {
        return getVersionAdapter(intent.getClass());
    }

    /**
     * One instance of the adapter named by the class's VersionedEntity annotation; without the
     * annotation, an adapter that changes nothing.
     */
    public static VersionAdapter getVersionAdapter(Class<?> clazz) {
        VersionedEntity ve = clazz.getAnnotation(VersionedEntity.class);
        if (ve == null) {
            return PASS_THROUGH;
        }
        // One instance per adapter class, shared by every class that names it; the adapter needs a
        // no-arg constructor. A failed creation is not cached, so each later call tries again and
        // throws again.
        return adapters.computeIfAbsent(ve.adapter(), a -> {
            try {
                return (VersionAdapter) a.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(String.format("Version adapter '%s' could not be created", a.getName()), e);
            }
        });
    }

    /**
     * The ServiceDescription name, or the class's simple name when it gives none.
     */
    public static String getFriendlyName(Class<?> clazz) {
        ServiceDescription desc = clazz.getAnnotation(ServiceDescription.class);
        return desc == null || StringUtils.isBlank(desc.name()) ? clazz.getSimpleName() : desc.name();
    }

    /**
     * The ServiceDescription description, or "" without one.
     */
    public static String getServiceDescription(Class<?> clazz) {
        ServiceDescription desc = clazz.getAnnotation(ServiceDescription.class);
        return desc == null ? "" : desc.description();
    }
}
