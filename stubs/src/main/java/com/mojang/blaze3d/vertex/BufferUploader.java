// Stand-in for Minecraft's BufferUploader: drawing needs a GL context, which this stand-in doesn't have.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void drawWithShader(MeshData mesh) {
        mesh.close();
    }
}
