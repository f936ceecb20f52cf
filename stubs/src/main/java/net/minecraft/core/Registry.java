// Stand-in for Minecraft's Registry: ids mapped to values, both ways, in registration order.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** Adds a value; an id may be registered once. */
    public T register(ResourceLocation id, T value) {
        // Unlike the game's registries, this one is never frozen, so registration works at any
        // time; only a repeated id is refused.
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    @Nullable
    public T get(ResourceLocation id) { return byId.get(id); }

    @Nullable
    public ResourceLocation getKey(T value) { return byValue.get(value); }

    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }

    public Set<ResourceLocation> keySet() { return byId.keySet(); }

    @Override
    public java.util.Iterator<T> iterator() { return byId.values().iterator(); }

    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> id) {
        T value = byId.get(id.location());
        if (value == null) throw new IllegalStateException("Missing key in " + key.location() + ": " + id.location());
        return new Holder.Reference<>(id, value);
    }
}
