/*
 * Packs a 32-bit color into 16-bit 5-6-5 form by dropping the low bits of each channel, and
 * unpacks by shifting them back up; alpha is dropped when packing and made opaque when unpacking.
 */
package com.selrinia.gwo.shadowed.jme3tools.converters;

public class RGB565 {
    private RGB565() { }

    public static short ARGB8_to_RGB565(int abgr) {
        int a = (abgr & 0xff000000) >> 24;

        int r = (abgr & 0x00ff0000) >> 16;
        int g = (abgr & 0x0000ff00) >> 8;
        int b = (abgr & 0x000000ff) >> 0;

        r = r >> 3; // 5 bit
        g = g >> 2; // 6 bit
        b = b >> 3; // 5 bit

        // Example: red 0xFF shifts down to 31 and lands in bits 11 to 15, giving 0xF800; unpacking
        // restores it as 248, not 255.
        return (short) (b | (g << 5) | (r << 11));
    }

    public static int RGB565_to_ARGB8(short argb565) {
        int a = 0xff;

        int r = (argb565 & 0xf800) >> 11; // 5 bit
        int g = (argb565 & 0x07e0) >> 5; // 6 bit
        int b = (argb565 & 0x001f); // 5 bit

        r = r << 3;
        g = g << 2;
        b = b << 3;

        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
