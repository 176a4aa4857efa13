/*
 * Builds a mutable set of string dimensions (system, task, source and destination ids,
 * implementation, description, result flag and ids) that label a message for metrics, then renders
 * them as display and id strings. Fluent setters fill a HashMap through one private set that drops
 * blank keys or values. createProxy fills the map from a proxied server message header, and
 * createResult copies it into a result-flagged id. toFriendlyName composes the label, and
 * toStringId and toStringShort are derived from it.
 */
package com.garvozo.metro.api;

import com.garvozo.metro.impl.transport.ServerMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Contains a set of key/value pairs that describe the major "dimensions" of an individual metric to be tracked.
 */
public class DiagnosticIdentifier {

    private static final String SYSTEM = "system";
    private static final String TASK = "task";
    private static final String SRC_QUEUE = "sourceQueue";
    private static final String IS_RESULT = "isResult";
    private static final String SRC_ID = "srcid";
    private static final String DEST_ID = "destid";
    private static final String IMPL = "impl";
    private static final String DESC = "desc";

    private static final String PROTO_ID = "protoId";
    private static final String HEADER_ID = "headerId";

    private Map<String, String> values = new HashMap<>();

    /**
     * Filled on the first toStringId call and not reset by later setters, so all values should be
     * set before that call.
     */
    private String idCache = null;

    /**
     * Arguments are read as key, value pairs, so the array length must be even; create() passes
     * none.
     */
    private DiagnosticIdentifier(String... keyVal) {
        for (int i = 0; i < keyVal.length; i += 2) {
            values.put(keyVal[i], keyVal[i + 1]);
        }
    }

    public static DiagnosticIdentifier create() {
        return new DiagnosticIdentifier();
    }

    public static DiagnosticIdentifier createProxy(ServerMessage.ServerMessageHeader header, ServerId source, ServerId target) {
        DiagnosticIdentifier diag = DiagnosticIdentifier.create();
        diag.system("proxy");
        diag.sourceId(source.toDescriptiveString());
        diag.destinationId(target.toDescriptiveString());
        String targetIntent = header.getIntentName();
        // A missing header defaults to "", which set then drops as blank, so no header id is
        // stored.
        String headerId = (String) header.getHeadersValues().getOrDefault("_headerid_", "");
        diag.setHeaderId(headerId);
        // Intent names starting with "_rpc:" are treated as call results and get no task; any
        // other intent name becomes the task.
        if (targetIntent.startsWith("_rpc:")) {
            diag.setIsResult();
        } else {
            diag.task(targetIntent);
        }

        return diag;
    }

    public DiagnosticIdentifier createResult() {
        DiagnosticIdentifier ret = new DiagnosticIdentifier();
        // Copies every entry but not the cached id, so the result's string id is built fresh and
        // ends up prefixed with "CallResult:".
        this.values.entrySet().forEach(e -> ret.values.put(e.getKey(), e.getValue()));
        ret.setIsResult();
        return ret;
    }

    public DiagnosticIdentifier system(String val) {
        return set(SYSTEM, val);
    }

    public DiagnosticIdentifier task(String val) {
        return set(TASK, val);
    }

    public DiagnosticIdentifier sourceQueue(String val) {
        return set(SRC_QUEUE, val);
    }

    public DiagnosticIdentifier sourceId(String val) {
        return set(SRC_ID, val);
    }

    public DiagnosticIdentifier description(String val) {
        return set(DESC, val);
    }

    public DiagnosticIdentifier implementation(String val) {
        return set(IMPL, val);
    }

    public DiagnosticIdentifier destinationId(String val) {
        return set(DEST_ID, val);
    }

    public void setProtoId(short val) {
        set(PROTO_ID, Short.toString(val));
    }

    public void setHeaderId(String headerId) {
        set(HEADER_ID, headerId);
    }

    public String getImplementation() {
        return get(IMPL);
    }

    public String getSystem() {
        return get(SYSTEM);
    }

    public String getTask() {
        return get(TASK);
    }

    public @Nullable String getSourceQueue() {
        return get(SRC_QUEUE);
    }

    public String getDescription() {
        return get(DESC);
    }

    public @Nullable String getProtoId() {
        return get(PROTO_ID);
    }

    public @Nullable String getHeaderId() {
        return get(HEADER_ID);
    }

    public DiagnosticIdentifier setIsResult() {
        return set(IS_RESULT, "true");
    }

    public boolean isResult() {
        return has(IS_RESULT);
    }

    public String getDestId() {
        return get(DEST_ID);
    }

    public Optional<String> getSrcId() {
        return Optional.ofNullable(values.get(DiagnosticIdentifier.SRC_ID));
    }

    private String get(String key) {
        return values.get(key);
    }

    private DiagnosticIdentifier set(String key, String val) {
        // Blank or null values are ignored rather than stored, so a setter can never clear or
        // overwrite an entry with an empty value.
        if (!StringUtils.isBlank(key) && !StringUtils.isBlank(val)) {
            values.put(key, val);
        }
        return this;
    }

    private boolean has(String key) {
        return values.containsKey(key);
    }

    @Override
    public String toString() {
        return values.toString();
    }

    public String toFriendlyName() {
        boolean hasSys = has(SYSTEM);
        boolean hasTask = has(TASK);

        StringBuilder val = new StringBuilder();
        // Example: srcid "A", the result flag and system "proxy" without a task give
        // "Proxy[A]CallResult:proxy"; system "Tags" with task "Read" gives "Tags/Read".
        if (has(DiagnosticIdentifier.SRC_ID)) {
            val.append("Proxy[").append(get(DiagnosticIdentifier.SRC_ID)).append("]");
        }
        if (this.isResult()) {
            val.append("CallResult:");
        }
        if (!hasSys && !hasTask) {
            // With neither system nor task set, the implementation name is used, and failing that
            // the raw map text, such as "{destid=B}".
            if (has(DiagnosticIdentifier.IMPL)) {
                val.append(get(DiagnosticIdentifier.IMPL));
            } else {
                val.append(toString());
            }
        } else {
            val.append(String.format("%s%s%s",
                StringUtils.defaultString(get(DiagnosticIdentifier.SYSTEM)),
                hasSys && hasTask ? "/" : "",
                StringUtils.defaultString(get(DiagnosticIdentifier.TASK))
            ));
        }
        return val.toString();
    }

    public synchronized String toStringId() {
        if (idCache == null) {
            idCache = toFriendlyName().replace(" ", "_");
        }
        return idCache;
    }

    /**
     * Removes spaces, whereas toStringId replaces them with underscores: "Tag Read" becomes
     * "TagRead" here and "Tag_Read" there.
     */
    public String toStringShort() {
        return toFriendlyName().replace(" ", "");
    }

}
