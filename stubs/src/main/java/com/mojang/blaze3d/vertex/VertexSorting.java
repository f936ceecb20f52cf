// Stand-in for Minecraft's VertexSorting: how translucent quads are ordered.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = vector -> -vector.lengthSquared();
    VertexSorting ORTHOGRAPHIC_Z = vector -> -vector.z();

    float apply(Vector3f vector);
}
