/*
 * Hashes, with SHA-256, every definition value that property recalculation reads into a lowercase
 * hex string. These values are the base property tag, the range and ballistics, and each module's
 * default-installed flag, slot, type and modifier maps. Keys and modules are sorted and maps are
 * copied into `TreeMap`s, so equal content yields the same text regardless of map order. Results
 * are cached by definition identity under the class lock, so an equal but distinct definition
 * object is hashed again.
 */
package com.selrinia.gwo.modular;

import com.selrinia.gwo.content.GunDefinition;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;

/** Deterministic revision of data that can influence calculated gun properties. */
public final class GunPropertyRevision {
    public static final String KEY = "gwo_property_content";
    /** Revisions keyed by definition identity; cleared once it holds 256 entries. */
    private static final Map<GunDefinition, String> CACHE = new IdentityHashMap<>();

    private GunPropertyRevision() {}

    public static synchronized String of(GunDefinition definition) {
        String cached = CACHE.get(definition);
        if (cached != null) return cached;
        CompoundTag base = GunProperties.fromDefinition(definition).toTag();
        StringBuilder text = new StringBuilder();
        // Keys are sorted because the tag's key order is not fixed. Each value is appended in its
        // tag string form.
        base.getAllKeys().stream().sorted().forEach(k ->
                text.append(k).append('=').append(base.get(k)).append(';'));
        var ballistics = definition.ballistics();
        text.append('|').append(definition.range())
                .append('|').append(ballistics.muzzleVelocity())
                .append('|').append(ballistics.gravity())
                .append('|').append(ballistics.drag())
                .append('|').append(ballistics.waterDrag())
                .append('|').append(ballistics.lifeSeconds())
                .append('|').append(ballistics.headshotMultiplier())
                .append('|').append(ballistics.hitboxInflation());
        new TreeMap<>(definition.moduleTree().modules()).forEach((id, module) -> {
            text.append('|')
                    .append(id).append(':').append(module.defaultInstalled())
                    .append(':').append(module.slot())
                    .append(':').append(module.type());
            var properties = module.properties();
            if (properties != null) text
                    .append(':').append(new TreeMap<>(properties.set()))
                    .append(':').append(new TreeMap<>(properties.add()))
                    .append(':').append(new TreeMap<>(properties.multiply()));
        });
        try {
            String result = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.toString().getBytes(StandardCharsets.UTF_8)));
            // When the cache reaches 256 entries it is emptied all at once rather than evicting
            // single entries.
            if (CACHE.size() >= 256) CACHE.clear();
            CACHE.put(definition, result);
            return result;
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this only rewraps the checked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
