/*
 * Converts string values from a module state map into floats, ints and booleans. The caller's
 * fallback is returned for absent, blank or malformed values. A malformed value logs one warning
 * per type and key, up to 128 distinct pairs for the whole process, tracked in a shared set under
 * a lock.
 */
package com.selrinia.gwo.content;

import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/** Safe readers for dynamic module state strings. */
public final class ModuleStateValues {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int MAX_WARNINGS = 128;
    /**
     * Holds the "type:key" pairs already warned about and is shared by all threads.
     */
    private static final Set<String> WARNED = new HashSet<>();

    private ModuleStateValues() {
    }

    public static float decimal(Map<String, String> states, String key, float fallback) {
        String raw = states.get(key);
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            // parseFloat accepts "NaN" and "Infinity", so the finite check sends those to the
            // warning path as well.
            float value = Float.parseFloat(raw.trim());
            if (Float.isFinite(value)) {
                return value;
            }
        } catch (NumberFormatException ignored) {
            // The warning below describes malformed input without including a potentially long value.
        }
        warn(key, "finite number");
        return fallback;
    }

    public static int integer(Map<String, String> states, String key, int fallback) {
        return integer(states.get(key), key, fallback);
    }

    public static int integer(String raw, String key, int fallback) {
        return integer(raw, key, fallback, Integer.MIN_VALUE);
    }

    /**
     * Parsed values below minimum are raised to it, e.g. "-5" with minimum 0 gives 0. Text beyond
     * int range throws and takes the fallback.
     */
    public static int integer(String raw, String key, int fallback, int minimum) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return Math.max(minimum, Integer.parseInt(raw.trim()));
        } catch (NumberFormatException ignored) {
            warn(key, "integer");
            return fallback;
        }
    }

    public static boolean bool(Map<String, String> states, String key, boolean fallback) {
        String raw = states.get(key);
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        // Only true and false in any case count; values such as "1" or "yes" warn and take the
        // fallback.
        if ("true".equalsIgnoreCase(raw.trim())) {
            return true;
        }
        if ("false".equalsIgnoreCase(raw.trim())) {
            return false;
        }
        warn(key, "boolean");
        return fallback;
    }

    private static void warn(String key, String type) {
        boolean log;
        synchronized (WARNED) {
            // Once 128 pairs are stored, no more warnings are logged even for new keys; add
            // returns false for a pair already seen. The logging itself happens outside the lock.
            log = WARNED.size() < MAX_WARNINGS && WARNED.add(type + ':' + key);
        }
        if (log) {
            LOGGER.warn(
                "Invalid module setting '{}': expected {}; using its default. Further warnings for this field are suppressed.",
                key,
                type
            );
        }
    }
}
