// Stand-in for Minecraft's DefaultVertexFormat: the standard layouts, with their byte sizes.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat POSITION = new VertexFormat(12);
    public static final VertexFormat POSITION_COLOR = new VertexFormat(16);
    public static final VertexFormat POSITION_TEX = new VertexFormat(20);
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat(24);
    public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = new VertexFormat(28);
    public static final VertexFormat NEW_ENTITY = new VertexFormat(36);
}
