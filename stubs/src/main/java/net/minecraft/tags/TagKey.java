// Stand-in for Minecraft's TagKey: the id of a tag in one registry. The members of each tag are
// bound when the server loads its data packs (data/<namespace>/tags/<registry>/<path>.json).
package net.minecraft.tags;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    private static final Map<TagKey<?>, Set<ResourceLocation>> BOUND = new ConcurrentHashMap<>();

    /**
     * Makes a new key per call; Minecraft interns them, so compare with equals.
     */
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /** Sets the members of a tag, as a data pack reload does. */
    public static void bind(TagKey<?> tag, Collection<ResourceLocation> members) { BOUND.put(tag, Set.copyOf(members)); }

    public boolean contains(ResourceLocation member) { return member != null && BOUND.getOrDefault(this, Set.of()).contains(member); }
}
