// Stand-in for Minecraft's numeric NBT tags (byte, short, int, long, float, double) in one class
// that keeps the type id and the number.
package net.minecraft.nbt;

public final class NumericTag implements Tag {
    private final byte id;
    private final Number value;

    NumericTag(byte id, Number value) {
        this.id = id;
        this.value = value;
    }

    @Override
    public byte getId() { return id; }

    @Override
    public Tag copy() { return this; }

    @Override
    public String getAsString() { return value.toString(); }

    public int getAsInt() { return value.intValue(); }

    public long getAsLong() { return value.longValue(); }

    public float getAsFloat() { return value.floatValue(); }

    public double getAsDouble() { return value.doubleValue(); }

    public byte getAsByte() { return value.byteValue(); }

    @Override
    public boolean equals(Object other) {
        return other instanceof NumericTag that && id == that.id && value.equals(that.value);
    }

    @Override
    public int hashCode() { return 31 * id + value.hashCode(); }

    @Override
    public String toString() { return getAsString(); }
}
