// Stand-in for Minecraft's CompoundTag: named tags with typed getters that return a default when
// the key is missing or of another type.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() { return TAG_COMPOUND; }

    public Set<String> getAllKeys() { return tags.keySet(); }

    public int size() { return tags.size(); }

    public boolean isEmpty() { return tags.isEmpty(); }

    /**
     * The game throws IllegalArgumentException for a null tag; this stub stores it, and
     * NbtIo.writeAnyTag later fails on it.
     */
    @Nullable
    public Tag put(String key, Tag tag) { return tags.put(key, tag); }

    public void putString(String key, String value) { tags.put(key, StringTag.valueOf(value)); }

    public void putInt(String key, int value) { tags.put(key, new NumericTag(TAG_INT, value)); }

    public void putLong(String key, long value) { tags.put(key, new NumericTag(TAG_LONG, value)); }

    public void putFloat(String key, float value) { tags.put(key, new NumericTag(TAG_FLOAT, value)); }

    public void putDouble(String key, double value) { tags.put(key, new NumericTag(TAG_DOUBLE, value)); }

    public void putByte(String key, byte value) { tags.put(key, new NumericTag(TAG_BYTE, value)); }

    public void putBoolean(String key, boolean value) { putByte(key, (byte) (value ? 1 : 0)); }

    @Nullable
    public Tag get(String key) { return tags.get(key); }

    public boolean contains(String key) { return tags.containsKey(key); }

    /** True when the key holds a tag of that type; TAG_ANY_NUMERIC matches every number. */
    public boolean contains(String key, int type) {
        Tag tag = tags.get(key);
        if (tag == null) return false;
        return tag.getId() == type || type == TAG_ANY_NUMERIC && tag instanceof NumericTag;
    }

    public void remove(String key) { tags.remove(key); }

    private NumericTag number(String key) { return tags.get(key) instanceof NumericTag tag ? tag : null; }

    public int getInt(String key) { NumericTag tag = number(key); return tag == null ? 0 : tag.getAsInt(); }

    public long getLong(String key) { NumericTag tag = number(key); return tag == null ? 0L : tag.getAsLong(); }

    public float getFloat(String key) { NumericTag tag = number(key); return tag == null ? 0.0F : tag.getAsFloat(); }

    public double getDouble(String key) { NumericTag tag = number(key); return tag == null ? 0.0 : tag.getAsDouble(); }

    public byte getByte(String key) { NumericTag tag = number(key); return tag == null ? 0 : tag.getAsByte(); }

    public boolean getBoolean(String key) { return getByte(key) != 0; }

    public String getString(String key) { return tags.get(key) instanceof StringTag tag ? tag.getAsString() : ""; }

    /** The compound under the key, or a new empty one that is not attached. */
    public CompoundTag getCompound(String key) { return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag(); }

    /** The list under the key when its elements have that type (or it is empty), else a new empty list. */
    public ListTag getList(String key, int type) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == type)) return list;
        return new ListTag();
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.copy()));
        return copy;
    }

    @Override
    public String getAsString() { return toString(); }

    @Override
    public boolean equals(Object other) { return other instanceof CompoundTag that && tags.equals(that.tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    /**
     * The game quotes keys with unusual characters and suffixes numbers by type, such as 1b, 2L,
     * 1.5f and 2.0d; here keys are bare and numbers plain.
     */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        tags.forEach((key, tag) -> out.append(out.length() > 1 ? "," : "").append(key).append(':').append(tag));
        return out.append('}').toString();
    }
}
