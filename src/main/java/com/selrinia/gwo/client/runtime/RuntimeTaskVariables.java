/*
 * Stores animation variables by key with values of any type, read back through typed getters that
 * return the fallback when the stored type does not match. Writes keep two derived states. A
 * cached immutable string view is dropped on every real change. A structural generation counter is
 * bumped whenever any key other than action_progress or a timed_callback_fired_ key changes, so
 * readers can tell structural changes from progress updates.
 */
package com.selrinia.gwo.client.runtime;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Dynamic animation variable store with typed primitive helpers.
 */
public final class RuntimeTaskVariables {
    private final Map<String, Object> values = new HashMap<>();
    /**
     * Increases only when a structural key is added, set to an unequal value, or removed.
     */
    private long structuralGeneration;
    private Map<String, String> stringSnapshot;

    public long structuralGeneration() {
        return structuralGeneration;
    }

    public void setInt(String key, int value) {
        if (validKey(key)) {
            setValue(key, value);
        }
    }

    public int getInt(String key, int fallback) {
        Object value = values.get(key);
        // Any stored Number reads as int; a String stored under the key returns the fallback.
        return value instanceof Number number ? number.intValue() : fallback;
    }

    public void setBoolean(String key, boolean value) {
        if (validKey(key)) {
            setValue(key, value);
        }
    }

    public boolean getBoolean(String key, boolean fallback) {
        Object value = values.get(key);
        return value instanceof Boolean bool ? bool : fallback;
    }

    public void setString(String key, String value) {
        if (!validKey(key)) {
            return;
        }
        // A null value removes the key, and the snapshot and generation change only if something
        // was actually removed.
        if (value == null) {
            if (values.remove(key) != null) {
                stringSnapshot = null;
                if (structuralKey(key)) {
                    structuralGeneration++;
                }
            }
        } else {
            setValue(key, value);
        }
    }

    public String getString(String key, String fallback) {
        Object value = values.get(key);
        return value instanceof String text ? text : fallback;
    }

    public void copyInt(String fromKey, String toKey) {
        // Integer.MIN_VALUE marks an absent or non-numeric source, so a source holding exactly
        // that value is not copied.
        int value = getInt(fromKey, Integer.MIN_VALUE);
        if (value != Integer.MIN_VALUE) {
            setInt(toKey, value);
        }
    }

    public void remove(String key) {
        if (key != null && values.remove(key) != null) {
            stringSnapshot = null;
            if (structuralKey(key)) {
                structuralGeneration++;
            }
        }
    }

    public void clear() {
        // The generation is bumped once, before clearing, if any structural key is present.
        if (values.keySet().stream().anyMatch(RuntimeTaskVariables::structuralKey)) {
            structuralGeneration++;
        }
        values.clear();
        stringSnapshot = null;
    }

    public String signature() {
        if (values.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // Sorted by key through a TreeMap, so equal contents give equal text; for example {b=1,
        // a=true} gives "a=true;b=1;".
        new TreeMap<>(values).forEach((key, value) -> builder.append(key).append('=').append(value).append(';'));
        return builder.toString();
    }

    public Map<String, String> asStringMap() {
        // The same map instance is returned until a change clears the cache.
        if (stringSnapshot != null) {
            return stringSnapshot;
        }
        if (values.isEmpty()) {
            return stringSnapshot = Map.of();
        }
        Map<String, String> result = new HashMap<>();
        values.forEach((key, value) -> result.put(key, String.valueOf(value)));
        return stringSnapshot = Map.copyOf(result);
    }

    public List<String> debugLines() {
        if (values.isEmpty()) {
            return List.of("vars: none");
        }
        return new TreeMap<>(values).entrySet().stream()
                .map(entry -> "var." + entry.getKey() + "=" + entry.getValue())
                .toList();
    }

    private static boolean validKey(String key) { return key != null && !key.isBlank(); }

    private void setValue(String key, Object value) {
        Object previous = values.put(key, value);
        // Writing an equal value leaves the snapshot and the generation untouched.
        if (!Objects.equals(previous, value)) {
            stringSnapshot = null;
            if (structuralKey(key)) {
                structuralGeneration++;
            }
        }
    }

    private static boolean structuralKey(String key) {
        return !"action_progress".equals(key) && !key.startsWith("timed_callback_fired_");
    }
}
