// Stand-in for NeoForge's DeferredHolder: the value a DeferredRegister makes once registration runs.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceLocation id;
    private final Supplier<? extends T> factory;
    private T value;

    protected DeferredHolder(ResourceLocation id, Supplier<? extends T> factory) {
        this.id = id;
        this.factory = factory;
    }

    T create() {
        value = factory.get();
        return value;
    }

    @Override
    public T get() {
        // NeoForge throws NullPointerException for an unbound value; this stub throws
        // IllegalStateException.
        if (value == null) throw new IllegalStateException("Registry entry not present: " + id);
        return value;
    }

    public T value() { return get(); }

    public ResourceLocation getId() { return id; }

    public boolean isBound() { return value != null; }
}
