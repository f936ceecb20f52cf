// Stand-in for Minecraft's NbtException: NBT data that can't be read.
package net.minecraft.nbt;

public class NbtException extends RuntimeException {
    public NbtException(String message) { super(message); }
}
