// Stand-in for Minecraft's rendering engine (Blaze3D): VertexBuffer.
package com.mojang.blaze3d.vertex;

public class VertexBuffer {
}
