/*
 * Models one proxy rule: source and destination gateway names are matched against comma-separated
 * lists of simple patterns, and the rule carries an Allow or Deny action and a description. It
 * also converts rules to and from JSON through Gson. The constructor lowercases both pattern
 * strings, and each is split on commas into trimmed SimplePatternPredicates whose results are
 * ORed. The matching methods pass the gateway name on as given, without lowercasing it.
 */
package com.garvozo.metro.impl;

import com.google.common.base.Predicate;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.garvozo.ignition.common.util.SimplePatternSearcher;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * Holds a single Proxy Rule, consisting of a source gateway pattern, destination gateway pattern, and an action (Allow or Deny).
 */
public class ProxyRule {

    private final String sourceGatewaysPattern;
    private final String destinationGatewaysPattern;
    private final CommaSeparatedSimplePatternPredicate sourcePredicate;
    private final CommaSeparatedSimplePatternPredicate destinationPredicate;

    public enum Action {
        Allow,
        Deny
    }

    private final Action action;
    private final String description;

    public ProxyRule(@NonNull String theSourceGateways, @NonNull String theDestinationGateways, Action theAction, String theDescr) {
        // The lowercased patterns are the ones stored, matched and serialized, so a rule read back
        // from JSON keeps the lowercased form.
        sourceGatewaysPattern = theSourceGateways.toLowerCase();
        destinationGatewaysPattern = theDestinationGateways.toLowerCase();
        sourcePredicate = new CommaSeparatedSimplePatternPredicate(sourceGatewaysPattern);
        destinationPredicate = new CommaSeparatedSimplePatternPredicate(destinationGatewaysPattern);
        action = theAction;
        description = theDescr;
    }


    /**
     * The name is handed to SimplePatternSearcher unchanged, so no lowercasing is applied to the
     * input side.
     */
    public boolean sourceGatewaysMatch(String sourceGateways) {
        // If sourceGateways is a comma-delimited expression, then just a single match in the expression is satisfied.
        return sourcePredicate.apply(sourceGateways);

    }


    public boolean destinationGatewaysMatch(String allowedGateways) {
        // If allowedGateways is a comma-delimited expression, then just a single match in the expression is satisfied.
        return destinationPredicate.apply(allowedGateways);
    }


    public String getDescription() {
        return description;
    }


    public Action getAction() {
        return action;
    }

    @Override
    public String toString() {
        return "ProxyRule{" +
            "sourceGatewaysPattern='" + sourceGatewaysPattern + '\'' +
            ", destinationGatewaysPattern='" + destinationGatewaysPattern + '\'' +
            ", action=" + action +
            ", descr='" + description + '\'' +
            '}';
    }

    /**
     * Represents a simple pattern matching expression, but only allows one expression to apply.
     */
    protected static class SimplePatternPredicate implements Predicate<String> {
        /**
         * One pattern as split and trimmed from the rule's comma-separated string.
         */
        String pattern;

        public SimplePatternPredicate(String pattern) {
            this.pattern = pattern;
        }

        @Override
        public boolean apply(String input) {
            return SimplePatternSearcher.matches(pattern, input);
        }
    }

    /**
     * Represents a simple pattern matching expression, and allows multiple comma-separated expressions which
     * are OR'd together for the predicate.
     */
    protected static class CommaSeparatedSimplePatternPredicate implements Predicate<String> {
        List<Predicate<String>> conditions;

        public CommaSeparatedSimplePatternPredicate(String pattern) {
            conditions = new ArrayList<>();

            // Each part is trimmed, so "a, b" yields the same patterns as "a,b"; split drops
            // trailing empty parts, so "a," yields just one pattern.
            String[] parts = pattern.split(",");
            for (String p : parts) {
                conditions.add(new SimplePatternPredicate(p.trim()));
            }
        }

        @Override
        public boolean apply(String input) {
            // Returns on the first pattern that matches and false only when none does.
            for (Predicate<String> p : conditions) {
                if (p.apply(input)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Class to support Json serialization
     */
    public static class GsonAdapter implements JsonDeserializer<ProxyRule>, JsonSerializer<ProxyRule> {

        /**
         * Property names.
         */
        private static final String SOURCE_GATEWAYS_ATTR = "sourceGateways";
        private static final String DEST_GATEWAYS_ATTR = "destinationGateways";
        private static final String ACTION_ATTR = "action";
        private static final String DESCRIPTION_ATTR = "description";

        /**
         * Source and destination are required and read with getAsString. A missing action defaults
         * to Allow, and action text must equal an enum constant name exactly, e.g. "Deny", or
         * valueOf throws IllegalArgumentException. A missing or JSON null description becomes an
         * empty string.
         */
        @Override
        public ProxyRule deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

            JsonObject jsonObject = json.getAsJsonObject();

            JsonElement source = jsonObject.get(SOURCE_GATEWAYS_ATTR);
            if (source == null) {
                throw new JsonParseException("Expected source gateways");
            }

            String sourceGateways = source.getAsString();

            JsonElement dest = jsonObject.get(DEST_GATEWAYS_ATTR);
            if (dest == null) {
                throw new JsonParseException("Expected destination gateways");
            }

            String destinationGateways = dest.getAsString();

            JsonElement action = jsonObject.get(ACTION_ATTR);
            Action ruleAction = (action == null) ? Action.Allow : Action.valueOf(action.getAsString());

            return new ProxyRule(sourceGateways, destinationGateways, ruleAction,
                jsonObject.has(DESCRIPTION_ATTR) && !jsonObject.get(DESCRIPTION_ATTR).isJsonNull() ?
                    jsonObject.get(DESCRIPTION_ATTR).getAsString() : "");
        }

        /**
         * Writes the stored lowercased patterns and the enum name; a null description is written
         * as JSON null by addProperty, which deserialize reads back as an empty string.
         */
        @Override
        public JsonElement serialize(ProxyRule src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();

            jsonObject.addProperty(SOURCE_GATEWAYS_ATTR, src.sourceGatewaysPattern);
            jsonObject.addProperty(DEST_GATEWAYS_ATTR, src.destinationGatewaysPattern);
            jsonObject.addProperty(ACTION_ATTR, src.action.name());
            jsonObject.addProperty(DESCRIPTION_ATTR, src.description);
            return jsonObject;
        }
    }
}
