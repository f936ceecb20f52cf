// Stand-in for Minecraft's RegistryAccess: the registries of a loaded world, looked up by key.
package net.minecraft.core;

import java.util.List;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    <T> Registry<T> registryOrThrow(ResourceKey<? extends Registry<? extends T>> key);

    /** Access to the given registries. */
    static RegistryAccess of(List<Registry<?>> registries) {
        return new RegistryAccess() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Registry<T> registryOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
                for (Registry<?> registry : registries) if (registry.key().equals(key)) return (Registry<T>) registry;
                throw new IllegalStateException("Missing registry: " + key.location());
            }
        };
    }
}
