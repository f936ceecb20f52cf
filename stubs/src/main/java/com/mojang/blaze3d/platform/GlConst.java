// Stand-in for Minecraft's GlConst: GL enum values.
package com.mojang.blaze3d.platform;

public class GlConst {
    public static final int GL_DEPTH_BUFFER_BIT = 0x100;
    public static final int GL_TEXTURE0 = 0x84C0;
}
