/*
 * Turns a skinned scene graph into a BoneMeshModel in which each triangle is bound rigidly to one
 * bone and its vertices are moved into that bone's bind space. convert builds a BoneModelData for
 * each armature joint that has a bind entry, links them into a tree by parent name, and picks a
 * root. It then walks the geometries depth first, and loadMesh reads each mesh's triangles. For
 * each triangle, the bone with the largest summed skin weight wins, and pushVertex moves positions
 * and normals by that bone's inverse bind matrices before appending them. The shared bones map
 * gathers all vertices, and the model is built from it at the end.
 */
package com.selrinia.gwo.client.model.bone;

import com.selrinia.gwo.client.model.MeshNormalResolver;
import com.selrinia.gwo.shadowed.jme3.anim.Armature;
import com.selrinia.gwo.shadowed.jme3.anim.Joint;
import com.selrinia.gwo.shadowed.jme3.anim.SkinningControl;
import com.selrinia.gwo.shadowed.jme3.scene.Geometry;
import com.selrinia.gwo.shadowed.jme3.scene.Mesh;
import com.selrinia.gwo.shadowed.jme3.scene.Spatial;
import com.selrinia.gwo.shadowed.jme3.scene.VertexBuffer;
import com.selrinia.gwo.shadowed.jme3.scene.mesh.IndexBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class BoneGltfModelConverter {

    private BoneGltfModelConverter() { }

    public static BoneMeshModel convert(Spatial source, SkinningControl skinning,
                                        Map<Integer, ? extends BindBone> bindBones) {
        // This filter rejects nothing, so every geometry with a mesh is converted.
        return convert(source, skinning, bindBones, geometry -> false);
    }

    /**
     * Returns null if source or skinning is null, if bindBones is empty, or if no root can be
     * chosen. bindBones itself must be non-null. A filter that returns true excludes that
     * geometry.
     */
    public static BoneMeshModel convert(Spatial source, SkinningControl skinning,
                                        Map<Integer, ? extends BindBone> bindBones,
                                        Predicate<Geometry> geometryFilter) {
        if (source == null || skinning == null) {
            return null;
        }
        if (bindBones.isEmpty()) {
            return null;
        }

        final Armature armature = skinning.getArmature();
        final Map<Integer, BoneModelData> bones = new HashMap<>();

        BoneModelData root;
        // Joints with no bind entry are skipped, so the model can hold fewer bones than the
        // armature. Entries are found by joint id but stored under the bind's id.
        for (Joint joint : armature.getJointList()) {
            BindBone bind = bindBones.get(joint.getId());
            if (bind == null) {
                continue;
            }
            BoneModelData bone = new BoneModelData(bind.id(), bind.name(), bind.parentName(), bind.bindLocal(), bind.bindGlobal());
            bones.put(bind.id(), bone);
        }
        root = null;
        final List<BoneModelData> parentless = new java.util.ArrayList<>();
        // Each parent is found by name with a linear scan, so linking costs quadratic time in the
        // bone count. A bone whose named parent was not converted counts as parentless.
        for (BoneModelData bone : bones.values()) {
            if (bone.parentName() != null && !bone.parentName().isBlank()) {
                BoneModelData parent = bones.values().stream()
                        .filter(candidate -> bone.parentName().equals(candidate.name()))
                        .findFirst()
                        .orElse(null);
                if (parent != null) {
                    parent.addChild(bone);
                } else {
                    parentless.add(bone);
                }
            } else {
                parentless.add(bone);
            }
        }
        if (root == null) {
            // A bone named "root" or "root_bone" comes first, taking the lowest id if there are
            // several, even when that bone has a parent. Otherwise the lowest-id parentless bone
            // wins; for example, parentless ids 4 and 2 pick 2.
            root = bones.values().stream()
                    .filter(bone -> "root".equals(bone.name()) || "root_bone".equals(bone.name()))
                    .min((a, b) -> Integer.compare(a.id(), b.id()))
                    .orElse(null);
        }
        if (root == null) {
            root = parentless.stream()
                    .min((a, b) -> Integer.compare(a.id(), b.id()))
                    .orElse(null);
        }
        // This happens only when no joint matched a bind entry.
        if (root == null) {
            return null;
        }

        // The root also serves as the fallback bone for triangles with no usable skin data.
        int rootId = root.id();
        source.depthFirstTraversal((Spatial spatial) -> {
            if (spatial instanceof Geometry geometry && geometry.getMesh() != null) {
                if (geometryFilter != null && geometryFilter.test(geometry)) {
                    return;
                }
                loadMesh(geometry, bones, rootId);
            }
        });

        return new BoneMeshModel(root, new java.util.ArrayList<>(bones.values()));
    }

    /**
     * A mesh without positions or an index buffer is skipped. Normals, UVs and skin buffers are
     * all optional.
     */
    private static void loadMesh(Geometry geometry, Map<Integer, BoneModelData> bones, int fallbackBoneId) {
        Mesh mesh = geometry.getMesh();
        FloatBuffer positions = mesh.getFloatBuffer(VertexBuffer.Type.Position);
        if (positions == null) {
            return;
        }

        FloatBuffer normals = mesh.getFloatBuffer(VertexBuffer.Type.Normal);
        FloatBuffer uv = mesh.getFloatBuffer(VertexBuffer.Type.TexCoord);

        IndexBuffer indices = mesh.getIndexBuffer();
        if (indices == null) {
            return;
        }

        VertexBuffer indexBuffer = mesh.getBuffer(VertexBuffer.Type.BoneIndex);
        FloatBuffer weights = mesh.getFloatBuffer(VertexBuffer.Type.BoneWeight);
        // Bone indices may be stored as bytes, shorts or ints, and bufferInt reads all three.
        // boneComponents is the number of influences per vertex; both buffers are indexed as
        // vertex * boneComponents + slot.
        Buffer boneIndices = indexBuffer == null ? null : indexBuffer.getDataReadOnly();
        int boneComponents = indexBuffer == null ? 0 : indexBuffer.getNumComponents();

        Vector4f tempPos = new Vector4f();
        Vector3f tempNormal = new Vector3f();

        int[] idxArray = new int[indices.size()];
        for (int i = 0; i < idxArray.length; i++) {
            idxArray[i] = indices.get(i);
        }

        String meshName = geometryName(geometry);

        // Indices are read as a triangle list. Any trailing one or two indices that do not form a
        // full triangle are ignored.
        for (int i = 0; i + 2 < idxArray.length; i += 3) {
            int i0 = idxArray[i];
            int i1 = idxArray[i + 1];
            int i2 = idxArray[i + 2];

            Vector3f faceNormal = MeshNormalResolver.faceNormal(positions, i0, i1, i2);
            int boneId = dominantTriangleBone(boneIndices, weights, boneComponents,
                    i0, i1, i2, fallbackBoneId);

            // A bone id read from skin data may have no converted bone, so the triangle is given
            // to the root instead of being dropped.
            if (!bones.containsKey(boneId)) {
                boneId = fallbackBoneId;
            }

            // All three corners share one bone even if their own weights differ, so no triangle is
            // split across bones. A vertex shared by several triangles is pushed once for each
            // triangle.
            pushVertex(i0, faceNormal, positions, normals, uv, boneId, bones, tempPos, tempNormal, meshName);
            pushVertex(i1, faceNormal, positions, normals, uv, boneId, bones, tempPos, tempNormal, meshName);
            pushVertex(i2, faceNormal, positions, normals, uv, boneId, bones, tempPos, tempNormal, meshName);
        }
    }

    /**
     * Missing UVs default to the texture centre (0.5, 0.5). The bone lookup never fails for ids
     * that loadMesh checked.
     */
    private static void pushVertex(int vertexIndex, Vector3f faceNormal, FloatBuffer positions, FloatBuffer normals,
                                   FloatBuffer uv, int boneId,
                                   Map<Integer, BoneModelData> bones, Vector4f tempPos, Vector3f tempNormal,
                                   String meshName) {
        BoneModelData bone = bones.get(boneId);
        if (bone == null) {
            return;
        }

        float px = positions.get(vertexIndex * 3);
        float py = positions.get(vertexIndex * 3 + 1);
        float pz = positions.get(vertexIndex * 3 + 2);

        Vector3f normalSource = MeshNormalResolver.importedOrFace(
                normals, vertexIndex, faceNormal);

        float u = uv == null ? 0.5f : uv.get(vertexIndex * 2);
        float v = uv == null ? 0.5f : uv.get(vertexIndex * 2 + 1);

        // Both accessors return copies, so transforming tempPos and tempNormal never changes the
        // bone's stored matrices.
        Matrix4f inverseBind = bone.inverseBindGlobal();
        Matrix3f inverseBindNormal = bone.inverseBindNormal();

        // Setting w to 1 makes the matrix's translation apply to the position.
        tempPos.set(px, py, pz, 1.0f);
        inverseBind.transform(tempPos);

        tempNormal.set(normalSource);
        inverseBindNormal.transform(tempNormal);
        // A near-zero normal is left unnormalized, so it never becomes NaN.
        if (tempNormal.lengthSquared() > 1e-12f) {
            tempNormal.normalize();
        }

        bone.pushVertex(tempPos.x, tempPos.y, tempPos.z, u, v,
                tempNormal.x, tempNormal.y, tempNormal.z, vertexIndex, meshName);
    }

    /**
     * Joins the non-blank names from the top of the scene graph down to the geometry with "/". For
     * example, Scene > Gun > Barrel gives "Scene/Gun/Barrel". A null geometry gives an empty
     * string.
     */
    public static String geometryName(Geometry geometry) {
        if (geometry == null) return "";
        List<String> parts = new java.util.ArrayList<>();
        Spatial current = geometry;
        while (current != null) {
            String name = current.getName();
            if (name != null && !name.isBlank()) {
                parts.add(0, name);
            }
            current = current.getParent();
        }
        return String.join("/", parts);
    }

    /**
     * Every bone index found in any corner slot is a candidate. Each candidate's score is the sum
     * of its weights, negatives clamped to 0, over all 3 × components slots of the triangle. For
     * example, bone 5 with 0.6, 0.6 and 0.2 against bone 7 with 0.4, 0.4 and 0.8 scores 1.4 to
     * 1.6, so bone 7 wins. Because the comparison is strict, ties keep the candidate found first.
     */
    static int dominantTriangleBone(Buffer boneIndices, FloatBuffer weights,
            int components, int i0, int i1, int i2, int fallbackBoneId) {
        if (boneIndices == null || weights == null || components <= 0) {
            return fallbackBoneId;
        }
        int best = fallbackBoneId;
        float bestWeight = Float.NEGATIVE_INFINITY;
        for (int corner = 0; corner < 3; corner++) {
            int vertex = triangleVertex(i0, i1, i2, corner);
            for (int slot = 0; slot < components; slot++) {
                int value = vertex * components + slot;
                int candidate = bufferInt(boneIndices, value);
                float total = 0.0f;
                for (int sampleCorner = 0; sampleCorner < 3; sampleCorner++) {
                    int sampleVertex = triangleVertex(i0, i1, i2, sampleCorner);
                    for (int sampleSlot = 0; sampleSlot < components; sampleSlot++) {
                        int sampleValue = sampleVertex * components + sampleSlot;
                        if (bufferInt(boneIndices, sampleValue) == candidate) {
                            total += Math.max(0.0f, weights.get(sampleValue));
                        }
                    }
                }
                if (total > bestWeight) {
                    bestWeight = total;
                    best = candidate;
                }
            }
        }
        // Every total is at least 0, so this falls back only when all weights in the triangle are
        // zero or negative.
        return bestWeight > 0.0f ? best : fallbackBoneId;
    }

    private static int triangleVertex(int i0, int i1, int i2, int corner) {
        return corner == 0 ? i0 : (corner == 1 ? i1 : i2);
    }

    /**
     * Byte and short indices are read as unsigned. Any other buffer type reads as bone 0. Reads
     * use absolute indices, so the buffer position is ignored.
     */
    private static int bufferInt(Buffer buffer, int index) {
        return switch (buffer) {
            case ByteBuffer bytes -> bytes.get(index) & 0xff;
            case ShortBuffer shorts -> shorts.get(index) & 0xffff;
            case IntBuffer ints -> ints.get(index);
            default -> 0;
        };
    }

    /**
     * Bind data supplied for each joint id. bindGlobal is inverted when the BoneModelData is
     * built.
     */
    public interface BindBone {
        int id();

        String name();

        String parentName();

        Matrix4f bindLocal();

        Matrix4f bindGlobal();
    }
}
