/*
 * Holds the one tag Gson instance and the table of configuration types whose values are sent as
 * JSON text instead of as direct objects. The serializers in this package look up a property's
 * type name in tagGsonClasses: a hit means the value is written with tagGson.toJson and read back
 * with tagGson.fromJson into the mapped class. The table is filled once, in the static
 * initializer.
 */
package com.garvozo.metro.api.tags;

import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.document.DocumentElement;
import com.google.gson.Gson;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.tags.config.AlarmDefinitions;
import com.garvozo.ignition.common.tags.config.TagGson;

import java.util.HashMap;
import java.util.Map;

public class TagGsonReference {
    /**
     * Shared by the serializers in this package for every type listed in tagGsonClasses.
     */
    public static final Gson tagGson = TagGson.create(false, true);
    /**
     * Keyed by fully qualified class name, the same string the serializers store as a property's
     * type; a mutable HashMap filled only by the static block below.
     */
    public static final Map<String, Class<?>> tagGsonClasses = new HashMap<>();

    static {
        tagGsonClasses.put(AlarmConfiguration.class.getName(), AlarmConfiguration.class);
        tagGsonClasses.put(AlarmDefinitions.class.getName(), AlarmDefinitions.class);
        tagGsonClasses.put(AlarmDefinition.class.getName(), AlarmDefinition.class);
        tagGsonClasses.put(TagEventScripts.class.getName(), TagEventScripts.class);
        tagGsonClasses.put(DocumentElement.class.getName(), DocumentElement.class);
        tagGsonClasses.put(SecurityLevelConfig.class.getName(), SecurityLevelConfig.class);
        tagGsonClasses.put(PermissionsConfig.class.getName(), PermissionsConfig.class);
        // Keyed by the runtime class names of the AnyOf and AllOf PermissionsConfig instances, so
        // a type name recorded as either runtime class still maps to PermissionsConfig for JSON
        // parsing.
        tagGsonClasses.put(PermissionsConfig.of(PermissionsConfig.Type.AnyOf).getClass()
            .getName(), PermissionsConfig.class);
        tagGsonClasses.put(PermissionsConfig.of(PermissionsConfig.Type.AllOf).getClass()
            .getName(), PermissionsConfig.class);
    }

    /**
     * Private constructor: the class only holds static members and is never instantiated.
     */
    private TagGsonReference() {
    }
}
