// Stand-in for Minecraft's NbtIo: the binary NBT format (a type byte, then the payload; compounds
// are named entries ended by a zero byte, lists a type byte and a count).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class NbtIo {
    private NbtIo() {}

    public static void writeAnyTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) writePayload(tag, out);
    }

    public static Tag readAnyTag(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        // The game returns EndTag.INSTANCE for a leading zero byte; this stub returns null, which
        // callers must check.
        return type == Tag.TAG_END ? null : readPayload(type, in, accounter, 0);
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        switch (tag) {
            case CompoundTag compound -> {
                for (String key : compound.getAllKeys()) {
                    Tag value = compound.get(key);
                    out.writeByte(value.getId());
                    out.writeUTF(key);
                    writePayload(value, out);
                }
                out.writeByte(Tag.TAG_END);
            }
            case ListTag list -> {
                out.writeByte(list.getElementType());
                out.writeInt(list.size());
                for (Tag element : list) writePayload(element, out);
            }
            case StringTag string -> out.writeUTF(string.getAsString());
            case NumericTag number -> {
                switch (number.getId()) {
                    case Tag.TAG_BYTE -> out.writeByte(number.getAsByte());
                    case Tag.TAG_SHORT -> out.writeShort(number.getAsInt());
                    case Tag.TAG_INT -> out.writeInt(number.getAsInt());
                    case Tag.TAG_LONG -> out.writeLong(number.getAsLong());
                    case Tag.TAG_FLOAT -> out.writeFloat(number.getAsFloat());
                    default -> out.writeDouble(number.getAsDouble());
                }
            }
            default -> throw new IOException("Unsupported NBT tag " + tag.getId());
        }
    }

    private static Tag readPayload(byte type, DataInput in, NbtAccounter accounter, int depth) throws IOException {
        if (depth > 512) throw new NbtException("Tried to read NBT tag with too high complexity, depth > 512");
        accountBytes(type, accounter);
        switch (type) {
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                byte entry;
                while ((entry = in.readByte()) != Tag.TAG_END) {
                    String key = in.readUTF();
                    accounter.accountBytes(28L + 2L * key.length());
                    compound.put(key, readPayload(entry, in, accounter, depth + 1));
                }
                return compound;
            }
            case Tag.TAG_LIST -> {
                byte elementType = in.readByte();
                int count = in.readInt();
                if (count < 0) throw new NbtException("Negative list length");
                ListTag list = new ListTag();
                for (int i = 0; i < count; i++) list.add(readPayload(elementType, in, accounter, depth + 1));
                return list;
            }
            case Tag.TAG_STRING -> {
                String value = in.readUTF();
                accounter.accountBytes(2L * value.length());
                return StringTag.valueOf(value);
            }
            case Tag.TAG_BYTE -> { return new NumericTag(type, in.readByte()); }
            case Tag.TAG_SHORT -> { return new NumericTag(type, in.readShort()); }
            case Tag.TAG_INT -> { return new NumericTag(type, in.readInt()); }
            case Tag.TAG_LONG -> { return new NumericTag(type, in.readLong()); }
            case Tag.TAG_FLOAT -> { return new NumericTag(type, in.readFloat()); }
            case Tag.TAG_DOUBLE -> { return new NumericTag(type, in.readDouble()); }
            // Byte, int and long arrays (types 7, 11 and 12), which the game reads, fail here with
            // NbtException.
            default -> throw new NbtException("Unsupported NBT tag type " + type);
        }
    }

    private static void accountBytes(byte type, NbtAccounter accounter) {
        accounter.accountBytes(switch (type) {
            case Tag.TAG_COMPOUND -> 48L;
            case Tag.TAG_LIST -> 37L;
            case Tag.TAG_STRING -> 36L;
            case Tag.TAG_LONG, Tag.TAG_DOUBLE -> 16L;
            default -> 12L;
        });
    }
}
