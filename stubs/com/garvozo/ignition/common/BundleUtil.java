// A small working stand-in for the host platform's class of the same name, written from this project's callers.
package com.garvozo.ignition.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The process-wide registry of i18n resource bundles, each registered under a key prefix.
 */
public final class BundleUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(BundleUtil.class);
    private static final BundleUtil INSTANCE = new BundleUtil();

    private final Map<String, ResourceBundle> bundles = new ConcurrentHashMap<>();

    private BundleUtil() {
    }

    public static BundleUtil get() {
        return INSTANCE;
    }

    /**
     * Registers the bundle {@code bundleName} in the package of {@code relativeTo}, loaded with its class loader,
     * under the key prefix {@code prefix}. Callers run this in static initializers, so a missing bundle is logged,
     * not thrown.
     */
    public void addBundle(String prefix, Class<?> relativeTo, String bundleName) {
        String baseName = relativeTo.getPackageName() + "." + bundleName;
        try {
            bundles.put(prefix, ResourceBundle.getBundle(baseName, Locale.getDefault(), relativeTo.getClassLoader()));
        } catch (MissingResourceException e) {
            LOGGER.warn("Resource bundle '{}' for prefix '{}' not found", baseName, prefix, e);
        }
    }
}
