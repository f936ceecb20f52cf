// Stand-in for Minecraft's CustomData component: an immutable wrapper around a CompoundTag.
// update/set write a new component back to the stack; an empty tag removes it.
package net.minecraft.world.item.component;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) { this.tag = tag; }

    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }

    public static void set(DataComponentType<CustomData> type, ItemStack stack, CompoundTag tag) {
        if (tag.isEmpty()) stack.remove(type);
        else stack.set(type, of(tag));
    }

    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> updater) {
        CompoundTag tag = stack.getOrDefault(type, EMPTY).copyTag();
        updater.accept(tag);
        set(type, stack, tag);
    }

    public boolean isEmpty() { return tag.isEmpty(); }

    public CompoundTag copyTag() { return tag.copy(); }

    /** The wrapped tag itself; callers must not change it. */
    public CompoundTag getUnsafe() { return tag; }

    public boolean contains(String key) { return tag.contains(key); }

    @Override
    public boolean equals(Object other) { return other instanceof CustomData that && tag.equals(that.tag); }

    @Override
    public int hashCode() { return tag.hashCode(); }
}
