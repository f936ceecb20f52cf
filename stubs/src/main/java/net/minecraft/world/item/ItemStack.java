// Stand-in for Minecraft's ItemStack: an item, a count and data components.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((ItemLike) null, 0);
    /** Count (0 for empty), item id, then the components as NBT. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                // Sends the item id as a string and components as NBT; Minecraft sends a numeric
                // registry id and a component patch.
                buf.writeVarInt(stack.getCount());
                if (stack.isEmpty()) return;
                buf.writeUtf(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
                buf.writeNbt(stack.componentsTag());
            },
            buf -> {
                int count = buf.readVarInt();
                if (count <= 0) return EMPTY;
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(buf.readUtf())), count);
                stack.readComponents((CompoundTag) buf.readNbt(NbtAccounter.unlimitedHeap()));
                return stack;
            });
    private final Item item;
    private int count;
    /**
     * Only components set on the stack; Minecraft also answers from the item's default components.
     */
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public boolean is(Item other) { return getItem() == other; }

    private int popTime;

    public int getPopTime() { return popTime; }

    public void setPopTime(int popTime) { this.popTime = popTime; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { if (this != EMPTY) this.count = count; }

    public void grow(int amount) { setCount(count + amount); }

    public void shrink(int amount) { grow(-amount); }

    /**
     * Reads the item's default rather than a max stack size component on the stack, as Minecraft
     * does.
     */
    public int getMaxStackSize() { return isEmpty() ? 64 : item.getDefaultMaxStackSize(); }

    public int getMaxDamage() { return isEmpty() ? 0 : item.getMaxDamage(); }

    /** Takes up to amount items off this stack into a new stack with the same components. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() { return copyWithCount(getCount()); }

    public ItemStack copyWithCount(int count) {
        if (isEmpty() || count <= 0) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

    @SuppressWarnings("unchecked")
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        Object value = components.get(type);
        return value == null ? fallback : (T) value;
    }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) { return (T) components.remove(type); }

    /** The stack as NBT: id, count and components. */
    public Tag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // An empty stack gets no check here; Minecraft throws when asked to save one.
        tag.putString("id", BuiltInRegistries.ITEM.getKey(getItem()).toString());
        tag.putInt("count", getCount());
        CompoundTag components = componentsTag();
        if (!components.isEmpty()) tag.put("components", components);
        return tag;
    }

    /** The stack saved in the tag, or EMPTY when the tag holds none. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        // A missing count reads as 0 and gives EMPTY; Minecraft's codec takes a missing count as
        // 1.
        if (id == null || tag.getInt("count") <= 0 || !BuiltInRegistries.ITEM.containsKey(id)) return EMPTY;
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), tag.getInt("count"));
        stack.readComponents(tag.getCompound("components"));
        return stack;
    }

    /**
     * Only custom data, custom name and custom model data are carried; every other component is
     * dropped, where Minecraft writes the whole patch.
     */
    private CompoundTag componentsTag() {
        CompoundTag tag = new CompoundTag();
        CustomData data = get(DataComponents.CUSTOM_DATA);
        if (data != null) tag.put("minecraft:custom_data", data.copyTag());
        Component name = get(DataComponents.CUSTOM_NAME);
        if (name instanceof MutableComponent text) tag.put("minecraft:custom_name", text.toTag());
        CustomModelData model = get(DataComponents.CUSTOM_MODEL_DATA);
        if (model != null) tag.putInt("minecraft:custom_model_data", model.value());
        return tag;
    }

    private void readComponents(CompoundTag tag) {
        if (tag.contains("minecraft:custom_data")) set(DataComponents.CUSTOM_DATA, CustomData.of(tag.getCompound("minecraft:custom_data")));
        if (tag.contains("minecraft:custom_name")) set(DataComponents.CUSTOM_NAME, MutableComponent.fromTag(tag.getCompound("minecraft:custom_name")));
        if (tag.contains("minecraft:custom_model_data")) set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(tag.getInt("minecraft:custom_model_data")));
    }

    /** The custom name, else the item's name. */
    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : Component.translatable(getItem().getDescriptionId());
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return isSameItem(a, b) && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components));
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @Override
    public String toString() { return getCount() + " " + item; }
}
