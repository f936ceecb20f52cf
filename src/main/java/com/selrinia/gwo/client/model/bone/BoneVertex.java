/*
 * One converted vertex: its bind-space position, UV, normal, index in the source mesh, and mesh
 * path.
 */
package com.selrinia.gwo.client.model.bone;

public record BoneVertex(float x, float y, float z, float u, float v,
        float normalX, float normalY, float normalZ, int sourceIndex, String meshName) {
}
