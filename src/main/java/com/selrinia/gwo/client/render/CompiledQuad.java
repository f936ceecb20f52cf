/*
 * Holds one quad as four position-and-UV vertices plus a face normal and emits it under a pose,
 * either through a vertex consumer or as raw bytes at a native address. Both paths transform
 * positions by the pose matrix and the normal by the pose's normal transform. Both write white
 * color (-1) and pass overlay and light through unchanged.
 */
package com.selrinia.gwo.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryUtil;

public final class CompiledQuad {
    private final float[] xyzuv;
    private final float nx;
    private final float ny;
    private final float nz;
    /**
     * Scratch vector shared by both emit methods and overwritten on every call, so concurrent
     * calls on one instance would interfere.
     */
    private final Vector3f tmpNormal = new Vector3f();

    public CompiledQuad(float[] xyzuv, float nx, float ny, float nz) {
        if (xyzuv.length != 20) throw new IllegalArgumentException("A quad needs four XYZUV vertices");
        // Cloned so later writes to the caller's array leave the quad unchanged.
        this.xyzuv = xyzuv.clone();
        this.nx = nx; this.ny = ny; this.nz = nz;
    }

    void writeVertices(PoseStack.Pose pose, long address, int overlay, int light) {
        pose.transformNormal(nx, ny, nz, tmpNormal);
        // Each normal component in [-1, 1] becomes a signed byte, packed x, y, z into the low
        // three bytes; for example, normal (0, 0, 1) packs to 0x007F0000.
        int packedNormal = ((byte)(tmpNormal.x * 127F) & 0xFF)
                | (((byte)(tmpNormal.y * 127F) & 0xFF) << 8)
                | (((byte)(tmpNormal.z * 127F) & 0xFF) << 16);
        Matrix4f m = pose.pose();
        // Each vertex takes 36 bytes: position at 0, color at 12, UV at 16, overlay at 24, light
        // at 28, normal at 32. The caller must supply 144 writable bytes.
        for (int i = 0; i < 20; i += 5, address += 36) {
            float x = xyzuv[i], y = xyzuv[i + 1], z = xyzuv[i + 2];
            // Computes m * (x, y, z, 1) with JOML's column-major fields, so m30 to m32 add the
            // translation.
            MemoryUtil.memPutFloat(address, m.m00() * x + m.m10() * y + m.m20() * z + m.m30());
            MemoryUtil.memPutFloat(address + 4, m.m01() * x + m.m11() * y + m.m21() * z + m.m31());
            MemoryUtil.memPutFloat(address + 8, m.m02() * x + m.m12() * y + m.m22() * z + m.m32());
            MemoryUtil.memPutInt(address + 12, -1);
            MemoryUtil.memPutFloat(address + 16, xyzuv[i + 3]);
            MemoryUtil.memPutFloat(address + 20, xyzuv[i + 4]);
            MemoryUtil.memPutInt(address + 24, overlay);
            MemoryUtil.memPutInt(address + 28, light);
            MemoryUtil.memPutInt(address + 32, packedNormal);
        }
    }

    public void draw(PoseStack.Pose pose, VertexConsumer c, int overlay, int light) {
        pose.transformNormal(nx, ny, nz, tmpNormal);
        Matrix4f m = pose.pose();
        for (int i = 0; i < 20; i += 5) {
            float x = xyzuv[i], y = xyzuv[i + 1], z = xyzuv[i + 2];
            c.addVertex(
                    m.m00() * x + m.m10() * y + m.m20() * z + m.m30(),
                    m.m01() * x + m.m11() * y + m.m21() * z + m.m31(),
                    m.m02() * x + m.m12() * y + m.m22() * z + m.m32(),
                    -1, xyzuv[i + 3], xyzuv[i + 4], overlay, light, tmpNormal.x, tmpNormal.y, tmpNormal.z);
        }
    }
}
