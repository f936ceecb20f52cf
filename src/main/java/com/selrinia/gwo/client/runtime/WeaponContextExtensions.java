/*
 * Keeps a static registry of named providers that add weapon state under "module.extension.<id>.".
 * register normalizes the id and rejects a blank id, a null provider, or a second, different
 * provider for the same id; unregister removes by normalized id. values asks every provider in id
 * order, sorts each provider's entries, requires non-blank, dot-free local keys, and returns one
 * immutable merged map.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.content.GunDefinition;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.ItemStack;

/** Explicit, namespaced extension point for weapon-state providers. */
public final class WeaponContextExtensions {
    private static final Map<String, Provider> PROVIDERS = new ConcurrentHashMap<>();

    private WeaponContextExtensions() {
    }

    public static void register(String id, Provider provider) {
        String normalized = normalize(id);
        if (normalized.isBlank()) {
            throw new IllegalArgumentException("Weapon context extension id is blank");
        }
        if (provider == null) {
            throw new IllegalArgumentException("Weapon context extension provider is null");
        }
        // putIfAbsent is atomic on this concurrent map, so two registrations of one id cannot both
        // succeed, and registering the same instance again is a no-op.
        Provider previous = PROVIDERS.putIfAbsent(normalized, provider);
        if (previous != null && previous != provider) {
            throw new IllegalArgumentException("Weapon context extension '" + normalized + "' is already registered");
        }
    }

    public static void unregister(String id) {
        PROVIDERS.remove(normalize(id));
    }

    public static Map<String, String> values(ItemStack stack, GunDefinition definition) {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        PROVIDERS.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    // A provider returning null adds nothing; one that throws stops the whole
                    // merge.
                    Map<String, String> supplied = entry.getValue().values(stack, definition);
                    if (supplied == null) {
                        return;
                    }
                    String prefix = "module.extension." + entry.getKey() + ".";
                    supplied.entrySet().stream()
                            .sorted(Map.Entry.comparingByKey())
                            .forEach(value -> {
                                // Local keys are trimmed and lowercased; a dot is rejected so each
                                // key stays one segment below the provider's prefix, and the
                                // exception aborts values entirely.
                                String key = value.getKey() == null ? "" : value.getKey().trim().toLowerCase(Locale.ROOT);
                                if (key.isBlank() || key.indexOf('.') >= 0) {
                                    throw new IllegalArgumentException("Weapon context extension '" + entry.getKey()
                                            + "' produced invalid local key '" + value.getKey() + "'");
                                }
                                // Null values are stored as empty strings, since Map.copyOf
                                // rejects nulls.
                                values.put(prefix + key, value.getValue() == null ? "" : value.getValue());
                            });
                });
        return Map.copyOf(values);
    }

    private static String normalize(String id) {
        // Example: " My.Ext " normalizes to "my_ext", since any character outside a-z, 0-9, '_'
        // and '-' becomes '_'.
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
    }

    @FunctionalInterface
    public interface Provider {
        Map<String, String> values(ItemStack stack, GunDefinition definition);
    }
}
