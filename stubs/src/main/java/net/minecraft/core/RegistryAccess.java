// Stand-in for Minecraft's RegistryAccess: the registries of a loaded world, looked up by key.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
    <T> Registry<T> registryOrThrow(ResourceKey<? extends Registry<? extends T>> key);
}
