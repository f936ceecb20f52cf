/*
 * Memoizes parsed charm settings per module state map, keyed by the map's identity, and reparses
 * whenever the collision map differs by value from the stored copy. In the merged map, collision
 * states override module keys of the same name. Reaching 256 entries clears the whole cache before
 * the next insert.
 */
package com.selrinia.gwo.client.render.charm;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

final class CharmPhysicsSettingsCache {
    private static final int LIMIT = 256;

    private final IdentityHashMap<Map<String, String>, Entry> entries = new IdentityHashMap<>();

    CharmPhysicsSettings resolve(Map<String, String> module, Map<String, String> collision) {
        module = module == null ? Map.of() : module;
        collision = collision == null ? Map.of() : collision;
        Entry cached = entries.get(module);
        if (cached != null && cached.collision.equals(collision)) {
            return cached.settings;
        }
        Map<String, String> merged = new HashMap<>(module);
        merged.putAll(collision);
        CharmPhysicsSettings settings = CharmPhysicsSettings.fromStates(merged);
        if (entries.size() >= LIMIT) {
            entries.clear();
        }
        entries.put(module, new Entry(Map.copyOf(collision), settings));
        return settings;
    }

    void clear() {
        entries.clear();
    }

    private record Entry(Map<String, String> collision, CharmPhysicsSettings settings) {
    }
}
