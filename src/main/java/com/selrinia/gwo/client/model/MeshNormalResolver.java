/*
 * Computes unit normals from flat xyz float buffers, with three floats per vertex. The result
 * falls back to +Y (0,1,0) whenever a vertex index is out of range or a vector is non-finite or
 * too short. Each result is a new Vector3f, so the shared DEFAULT_NORMAL is never returned to a
 * caller.
 */
package com.selrinia.gwo.client.model;

import java.nio.FloatBuffer;

import org.joml.Vector3f;

public final class MeshNormalResolver {
    /**
     * A squared length of 1e-12 matches a length of 1e-6; any vector this short or shorter counts
     * as degenerate.
     */
    private static final float MIN_LENGTH_SQUARED = 1e-12f;
    private static final Vector3f DEFAULT_NORMAL =
            new Vector3f(0.0f, 1.0f, 0.0f);

    private MeshNormalResolver() {
    }

    public static Vector3f faceNormal(FloatBuffer positions,
            int first, int second, int third) {
        if (!hasVector(positions, first) || !hasVector(positions, second)
                || !hasVector(positions, third)) {
            return new Vector3f(DEFAULT_NORMAL);
        }
        Vector3f pa = vector(positions, first);
        Vector3f ab = vector(positions, second).sub(pa);
        Vector3f ac = vector(positions, third).sub(pa);
        // By the right-hand rule, the corner order sets the direction. For example, corners
        // (0,0,0), (1,0,0) and (0,1,0) give ab=(1,0,0), ac=(0,1,0) and a normal of (0,0,1).
        // Collinear corners give a zero vector, which falls back to +Y.
        Vector3f normal = ab.cross(ac);
        return usable(normal) ? normal.normalize() : new Vector3f(DEFAULT_NORMAL);
    }

    public static Vector3f importedOrFace(FloatBuffer normals,
            int vertex, Vector3f faceNormal) {
        if (hasUsableImportedNormal(normals, vertex)) {
            // A stored normal wins whenever it is finite and long enough. It is normalized, so
            // imported normals need not be unit length.
            return vector(normals, vertex).normalize();
        }
        return usable(faceNormal) ? new Vector3f(faceNormal).normalize()
                : new Vector3f(DEFAULT_NORMAL);
    }

    public static boolean hasUsableImportedNormal(FloatBuffer normals,
            int vertex) {
        return hasVector(normals, vertex) && usable(vector(normals, vertex));
    }

    private static boolean hasVector(FloatBuffer buffer, int vertex) {
        if (buffer == null || vertex < 0) {
            return false;
        }
        // Long arithmetic keeps vertex*3 from overflowing int. Vertex 2 reads floats 6..8, so it
        // needs limit >= 9.
        long base = vertex * 3L;
        return base + 2L < buffer.limit();
    }

    /**
     * No bounds check is done here; callers first confirm the index with hasVector.
     */
    private static Vector3f vector(FloatBuffer buffer, int vertex) {
        int base = vertex * 3;
        return new Vector3f(
                buffer.get(base),
                buffer.get(base + 1),
                buffer.get(base + 2));
    }

    private static boolean usable(Vector3f normal) {
        return normal != null
                && Float.isFinite(normal.x)
                && Float.isFinite(normal.y)
                && Float.isFinite(normal.z)
                && normal.lengthSquared() > MIN_LENGTH_SQUARED;
    }
}
