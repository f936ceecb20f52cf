/*
 * Remembers up to a fixed number of values, each keyed by the identity of an item data object and
 * a definition plus an int of render settings. When all slots are taken, new entries overwrite the
 * slots in round-robin order.
 */
package com.selrinia.gwo.client.render.warmup;

import java.util.Arrays;

final class WarmupRequestCache<T> {
    private final Object[] data;
    private final Object[] definitions;
    private final Object[] values;
    private final int[] settings;
    private int next;

    WarmupRequestCache(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be positive");
        }
        data = new Object[capacity];
        definitions = new Object[capacity];
        values = new Object[capacity];
        settings = new int[capacity];
    }

    @SuppressWarnings("unchecked")
    T get(Object itemData, Object definition, int renderSettings) {
        // Linear scan that compares references with ==, not equals; a slot whose value is null
        // never matches.
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null
                    && data[i] == itemData
                    && definitions[i] == definition
                    && settings[i] == renderSettings) {
                return (T) values[i];
            }
        }
        return null;
    }

    void put(Object itemData, Object definition, int renderSettings, T value) {
        data[next] = itemData;
        definitions[next] = definition;
        settings[next] = renderSettings;
        values[next] = value;
        // With capacity 3, the fourth put wraps next back to 0 and replaces the oldest entry,
        // however often that entry was read.
        next = (next + 1) % values.length;
    }

    void invalidate(T value) {
        for (int i = 0; i < values.length; i++) {
            // Empties every slot holding this exact instance wherever it sits, and leaves next
            // where it was.
            if (values[i] == value) {
                values[i] = null;
                definitions[i] = null;
                data[i] = null;
            }
        }
    }

    void clear() {
        Arrays.fill(data, null);
        Arrays.fill(definitions, null);
        Arrays.fill(values, null);
        next = 0;
    }
}
