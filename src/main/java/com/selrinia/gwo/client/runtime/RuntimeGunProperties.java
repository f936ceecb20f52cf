/*
 * Holds named float, int and boolean properties in three separate maps, so one key can exist in
 * more than one of them. structuralGeneration goes up only when a key is added, a stored value
 * changes, or a non-empty store is cleared, so callers can compare it to detect changes. Null or
 * blank keys are ignored by every setter.
 */
package com.selrinia.gwo.client.runtime;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class RuntimeGunProperties {

    private final Map<String, Float> floats = new HashMap<>();
    private final Map<String, Integer> ints = new HashMap<>();
    private final Map<String, Boolean> booleans = new HashMap<>();
    private long structuralGeneration;

    public long structuralGeneration() {
        return structuralGeneration;
    }

    public int intValue(String key, int fallback) {
        return ints.getOrDefault(key, fallback);
    }

    public boolean booleanValue(String key, boolean fallback) {
        return booleans.getOrDefault(key, fallback);
    }

    /**
     * put returns the previous value, which is compared with Float.equals. Setting 1.5 twice in a
     * row raises the counter once, and NaN replacing NaN counts as no change.
     */
    public RuntimeGunProperties set(String key, float value) {
        if (key != null && !key.isBlank()
                && !Objects.equals(floats.put(key, value), value)) {
            structuralGeneration++;
        }
        return this;
    }

    public RuntimeGunProperties set(String key, int value) {
        if (key != null && !key.isBlank()
                && !Objects.equals(ints.put(key, value), value)) {
            structuralGeneration++;
        }
        return this;
    }

    public RuntimeGunProperties set(String key, boolean value) {
        if (key != null && !key.isBlank()
                && !Objects.equals(booleans.put(key, value), value)) {
            structuralGeneration++;
        }
        return this;
    }

    /**
     * Every value passes through set, so the counter rises only for values that actually differ.
     * The other object is left unchanged.
     */
    public RuntimeGunProperties merge(RuntimeGunProperties other) {
        if (other == null) {
            return this;
        }
        other.floats.forEach(this::set);
        other.ints.forEach(this::set);
        other.booleans.forEach(this::set);
        return this;
    }

    /**
     * Keys get the "prop." prefix. If one key is stored as several types, the boolean text
     * replaces the int text, which replaces the float text. The result is immutable and keeps no
     * guaranteed order.
     */
    public Map<String, String> asStringMap() {
        Map<String, String> values = new TreeMap<>();
        floats.forEach((key, value) -> values.put("prop." + key, Float.toString(value)));
        ints.forEach((key, value) -> values.put("prop." + key, Integer.toString(value)));
        booleans.forEach((key, value) -> values.put("prop." + key, Boolean.toString(value)));
        return Map.copyOf(values);
    }

    /**
     * The counter is checked before the maps are emptied, so clearing an already empty store
     * counts as no change.
     */
    public void clear() {
        if (!floats.isEmpty() || !ints.isEmpty() || !booleans.isEmpty()) {
            structuralGeneration++;
        }
        floats.clear();
        ints.clear();
        booleans.clear();
    }
}
