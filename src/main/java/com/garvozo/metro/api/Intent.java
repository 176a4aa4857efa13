package com.garvozo.metro.api;

import java.util.Optional;

import org.slf4j.LoggerFactory;

/**
 * T is the payload type passed to receive, and R is the type it returns.
 */
public interface Intent<T, R> {

    /**
     * A logical human readable name for this endpoint. Typically this will not translate directly into a technical name.
     *
     * @return the name of this endpoint
     */

    String getName();

    /**
     * If a Intent needs to have a dynamic name, (to route via an ID for instance) this method will return <code>true</code>.
     * Normally this should return <code>false</code> unless required. This flag ensures that when this Intent is the
     * target of a proxy process, it is clear that there should be some translation from requester intent name to intent name.
     * so the Intent name must be passed along to the receiving Gateway for re-resolution.
     *
     * @return whether this Intent has a dynamic name
     */
    default boolean isTemporaryIntent() {
        return false;
    }

    default String getDisplayName() {
        return getName();
    }

    default @Deprecated String getDescription() {
        return "";
    }

    /**
     * This will describe the general endpoint without any of the data detail.
     *
     * @return identifier that describes this endpoint
     */
    default DiagnosticIdentifier getDiagnosticId() {
        String system;
        String task;
        String description;
        // The annotation is looked up on the implementing class. Without it, the task falls back
        // to the display name and the description to "", which set() then drops.
        IntentInfo intentInfo = getClass().getAnnotation(IntentInfo.class);
        if (intentInfo != null) {
            system = intentInfo.system();
            task = intentInfo.task();
            description = intentInfo.description();
        } else {
            system = "Intents";
            task = getDisplayName();
            description = "";
        }

        return DiagnosticIdentifier.create()
            .system(system)
            .task(task)
            .description(description)
            .implementation(getName());
    }


    /**
     * This returns empty when the class has no IntentInfo, unlike getDiagnosticId, which always
     * builds one. It never sets implementation, and its parameters are unused here.
     */
    default Optional<DiagnosticIdentifier> getDiagnosticIdForCall(ServerId sourceServerAddr, T data) {
        IntentInfo info = getClass().getAnnotation(IntentInfo.class);
        DiagnosticIdentifier id = null;
        if (info != null) {
            id = DiagnosticIdentifier.create().system(info.system()).task(info.task()).description(info.description());
        }
        return Optional.ofNullable(id);
    }

    R receive(ServerId sourceServerAddr, T data) throws Exception;

    /**
     * The default only logs at error level. sourceServerAddr must be non-null because
     * toDescriptiveString is called on it.
     */
    default void failed(ServerId sourceServerAddr, Throwable error) {
        String msg = String.format("Unhandled Intent failure. Call originated from '%s'", sourceServerAddr.toDescriptiveString());
        LoggerFactory.getLogger("metro.Intent").error(msg, error);
    }
}
