/*
 * Holds a private copy of a CompoundTag of float properties so modifiers can be added and
 * multiplied without touching the base tag. toTag hands out another copy, so callers never share
 * the internal tag.
 */
package com.selrinia.gwo.modular;

import net.minecraft.nbt.CompoundTag;

public final class PropertyAccumulator {
    private final CompoundTag tag;

    private PropertyAccumulator(CompoundTag tag) {
        this.tag = tag;
    }

    public static PropertyAccumulator of(CompoundTag base) {
        return new PropertyAccumulator(base.copy());
    }

    public float get(String key, float fallback) {
        return tag.contains(key) ? tag.getFloat(key) : fallback;
    }

    public void set(String key, float value) {
        tag.putFloat(key, value);
    }

    public void add(String key, float value) {
        if (value == 0.0F) {
            return;
        }
        float current = get(key, 0.0F);
        tag.putFloat(key, current + value);
    }

    /**
     * A missing key counts as 1, so multiplying an absent key by 1.5 stores 1.5. In add, a missing
     * key counts as 0.
     */
    public void multiply(String key, float value) {
        tag.putFloat(key, get(key, 1.0F) * value);
    }

    public CompoundTag toTag() {
        return tag.copy();
    }
}
