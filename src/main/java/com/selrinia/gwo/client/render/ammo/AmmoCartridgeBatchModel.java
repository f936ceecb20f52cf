/*
 * Builds and caches a pooled cartridge mesh from a glTF source, and draws one cartridge per
 * supplied transform. The source's renderable segments are flattened into bind-pose vertices,
 * which are copied once under every instance bone (ammo_instance_000, ammo_instance_001, …) and
 * once more into a one-bone model for the direct vertex cache. get() shares models per settings
 * and capacity through a static map that clear() empties. render() binds the matrix at each index
 * to the bone at that index, scaled by the cartridge scale, and tries the buffered renderer first.
 * If that renderer draws nothing, renderCpu emits the same vertices per posed bone.
 */
package com.selrinia.gwo.client.render.ammo;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.model.bone.BoneMeshModel;
import com.selrinia.gwo.client.model.bone.BoneModelData;
import com.selrinia.gwo.client.model.bone.BoneVertex;
import com.selrinia.gwo.client.render.gpu.BufferedGltfModelRenderer;
import com.selrinia.gwo.client.render.gpu.GltfRenderMaterial;
import com.selrinia.gwo.content.AmmoDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Bone-isolated cartridge visual used by both the node-keyed draw graph and the direct first-person vertex path.
 *
 * <p>The loaded cartridge source is baked into one pooled {@link BoneMeshModel}; every ammunition marker selects a
 * different internal bone.</p>
 */
public final class AmmoCartridgeBatchModel {
    /** Maximum cartridges exposed by one pooled ammunition model instance. */
    private static final int MAX_INSTANCES = 256;
    /** Cache keyed by cartridge settings and capacity; emptied by {@link #clear()}. */
    private static final Map<Key, AmmoCartridgeBatchModel> CACHE = new HashMap<>();

    /** Cartridge material and scale settings. */
    private final AmmoDefinition.ModelSettings settings;
    /** Cartridge source model. */
    private final GltfModelCache.BakedGltfModel source;
    /** One bind-pose copy used by both GPU and CPU instance paths. */
    private final List<BoneVertex> sourceVertices;
    /** Multi-bone pooled cartridge model. */
    private final BoneMeshModel batch;
    /** One-instance transform model for the direct vertex cache. */
    private final BoneMeshModel directInstance;
    /** External names for pooled cartridge instances. */
    private final List<String> instanceBones;

    /**
     * When settings or its model is null, source stays null, sourceVertices is empty and both
     * baked models are null, so valid() is false. The clamp to 1..256 matters only for direct
     * construction, since get() already rejects capacities outside that range.
     */
    private AmmoCartridgeBatchModel(AmmoDefinition.ModelSettings settings, int instanceCapacity) {
        this.settings = settings;
        this.source = settings == null || settings.model() == null ? null : GltfModelCache.get(settings.model());
        this.sourceVertices = bindPoseVertices(source == null ? null : source.boneMeshModel());
        int capacity = Math.clamp(instanceCapacity, 1, MAX_INSTANCES);
        this.instanceBones = instanceBoneNames(capacity);
        this.batch = bakeBatch(sourceVertices, instanceBones);
        this.directInstance = bakeBatch(sourceVertices, instanceBoneNames(1));
    }

    /**
     * Returns null for null or non-renderable settings and for capacities outside 1..256.
     * Otherwise each distinct (settings, capacity) pair bakes its own model, so the same settings
     * at capacities 30 and 31 produce two cached models.
     */
    public static AmmoCartridgeBatchModel get(AmmoDefinition.ModelSettings settings, int instanceCapacity) {
        if (settings == null || !settings.renderable() || instanceCapacity <= 0 || instanceCapacity > MAX_INSTANCES) {
            return null;
        }
        Key key = new Key(settings, instanceCapacity);
        return CACHE.computeIfAbsent(key, ignored -> new AmmoCartridgeBatchModel(settings, instanceCapacity));
    }

    /**
     * Only drops the map's references; a model a caller already holds stays usable, and later
     * get() calls re-read the source through GltfModelCache.
     */
    public static void clear() {
        CACHE.clear();
    }

    /**
     * render() checks this first, and it also guarantees that settings is non-null before
     * material(settings) is called there.
     */
    public boolean valid() {
        return source != null && !source.isEmpty() && !sourceVertices.isEmpty() && batch != null && !batch.isEmpty();
    }

    /**
     * Counts the clamped bone names, so for a model from get() it equals the requested capacity.
     */
    public int capacity() {
        return instanceBones.size();
    }

    /** Return the one-instance vertex-cache model. */
    public BoneMeshModel directBoneMesh() {
        return directInstance;
    }

    /** Return the cartridge material for the direct path. */
    public GltfRenderMaterial directMaterial() {
        return material(settings);
    }

    /** Copy a source transform into the destination, applying the cartridge scale. */
    public void copyDirectTransform(Matrix4f source, Matrix4f destination) {
        if (destination == null) {
            return;
        }
        if (source == null) {
            destination.identity();
        } else {
            destination.set(source);
        }
        float scale = this.settings == null ? 1.0F : this.settings.scale();
        if (Float.isFinite(scale) && Math.abs(scale - 1.0F) > 1.0E-6F) {
            destination.scale(scale);
        }
    }

    /** Render cartridge instances in the node-keyed graph path, with a CPU fallback when the buffered renderer does not draw. */
    public boolean render(List<Matrix4f> matrices, PoseStack.Pose gunPose, MultiBufferSource buffers,
                          int packedLight, int packedOverlay) {
        // A true result does not tell the caller whether the GPU or the CPU path drew.
        if (!valid() || matrices == null || matrices.isEmpty() || gunPose == null || buffers == null) {
            return false;
        }
        // Matrices beyond the capacity are dropped: 40 matrices on a 30-instance model draw 30.
        int visible = Math.min(matrices.size(), instanceBones.size());
        if (visible <= 0) {
            return false;
        }
        GltfRenderMaterial material = material(this.settings);
        Map<String, Matrix4f> transforms = new HashMap<>(visible);
        for (int i = 0; i < visible; i++) {
            Matrix4f matrix = matrices.get(i);
            // A null matrix only skips its own bone; later matrices keep their own indices, so
            // slot i always maps to ammo_instance_i.
            if (matrix != null) {
                transforms.put(instanceBones.get(i), scaled(matrix, this.settings.scale()));
            }
        }
        if (transforms.isEmpty()) {
            return false;
        }
        // The scope tags the buffered draw as "ammo_cartridge" and is closed before the CPU
        // fallback runs.
        try (BufferedGltfModelRenderer.DrawSourceScope ignored =
                     BufferedGltfModelRenderer.drawSource("ammo_cartridge")) {
            // The filter draws only bones that have a transform, so the identity default for other
            // bones is never seen on screen.
            if (BufferedGltfModelRenderer.renderBoneMeshModel(this, this.batch, material, gunPose.pose(), packedLight,
                    bone -> transforms.getOrDefault(bone, new Matrix4f()),
                    (bone, mesh) -> transforms.containsKey(bone),
                    RenderType.entityCutoutNoCull(material.diffuse()))) {
                return true;
            }
        }
        // The fallback reuses the already scaled transforms.
        renderCpu(transforms, gunPose, buffers, packedLight, packedOverlay, material);
        return true;
    }

    /**
     * Uses a fresh PoseStack, so the caller's stack is never changed. Bones are visited in
     * instance order, and the full bind-pose vertex list is emitted for each bone that has a
     * transform.
     */
    private void renderCpu(Map<String, Matrix4f> transforms, PoseStack.Pose gunPose, MultiBufferSource buffers,
                           int packedLight, int packedOverlay, GltfRenderMaterial material) {
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(material.diffuse()));
        PoseStack poseStack = new PoseStack();
        for (String boneName : this.instanceBones) {
            Matrix4f transform = transforms.get(boneName);
            if (transform == null) {
                continue;
            }
            // Overwrites the single pose entry each time. The normal matrix is derived from the
            // combined pose, so setNormal follows the gun pose and instance transform.
            poseStack.last().pose().set(gunPose.pose()).mul(transform);
            poseStack.last().pose().normal(poseStack.last().normal());
            PoseStack.Pose pose = poseStack.last();
            for (BoneVertex vertex : sourceVertices) {
                emit(consumer, pose, vertex, packedLight, packedOverlay);
            }
        }
    }

    /**
     * An overlay of 0 is replaced by NO_OVERLAY. The vertex colour is opaque white, so the texture
     * alone sets the colour.
     */
    private static void emit(VertexConsumer consumer, PoseStack.Pose pose, BoneVertex vertex,
                             int packedLight, int packedOverlay) {
        consumer.addVertex(pose, vertex.x(), vertex.y(), vertex.z())
                .setColor(255, 255, 255, 255)
                .setUv(vertex.u(), vertex.v())
                .setOverlay(packedOverlay == 0 ? OverlayTexture.NO_OVERLAY : packedOverlay)
                .setLight(packedLight)
                .setNormal(pose, vertex.normalX(), vertex.normalY(), vertex.normalZ());
    }

    /**
     * Works on a copy, so the caller's matrices are not mutated. It uses the same 1e-6 tolerance
     * and finiteness check as copyDirectTransform.
     */
    private static Matrix4f scaled(Matrix4f matrix, float scale) {
        Matrix4f result = new Matrix4f(matrix);
        if (Float.isFinite(scale) && Math.abs(scale - 1.0F) > 1.0E-6F) {
            result.scale(scale);
        }
        return result;
    }

    /**
     * Builds a new material on every call from the settings' maps and scalar values; the argument
     * must be non-null.
     */
    private static GltfRenderMaterial material(AmmoDefinition.ModelSettings value) {
        return new GltfRenderMaterial(value.texture(), value.normal(), value.specular(), value.roughness(),
                value.metallic(), value.emissive(), value.specularStrength(), value.roughnessValue(),
                value.metallicValue(), value.emissiveStrength());
    }

    /**
     * Every bone gets a full copy of the source vertices, and sourceIndex keeps counting across
     * bones. With 100 vertices and 3 bones the indices run 0..299, and bone 1 starts at 100. The
     * bones carry identity matrices and no parent, and the first bone becomes the root. Returns
     * null on empty input.
     */
    private static BoneMeshModel bakeBatch(List<BoneVertex> sourceVertices, List<String> boneNames) {
        if (sourceVertices == null || sourceVertices.isEmpty() || boneNames.isEmpty()) {
            return null;
        }
        List<BoneModelData> bones = new ArrayList<>(boneNames.size());
        int sourceIndex = 0;
        for (int i = 0; i < boneNames.size(); i++) {
            BoneModelData bone = new BoneModelData(i, boneNames.get(i), null, new Matrix4f(), new Matrix4f());
            for (BoneVertex vertex : sourceVertices) {
                sourceIndex = push(bone, vertex, sourceIndex);
            }
            bones.add(bone);
        }
        return new BoneMeshModel(bones.getFirst(), bones);
    }

    private static int push(BoneModelData bone, BoneVertex vertex, int sourceIndex) {
        bone.pushVertex(vertex.x(), vertex.y(), vertex.z(), vertex.u(), vertex.v(), vertex.normalX(), vertex.normalY(),
                vertex.normalZ(), sourceIndex, "cartridge");
        return sourceIndex + 1;
    }

    /**
     * Applies each segment bone's bindGlobal matrix to positions and its normal matrix to normals,
     * giving model-space vertices with no skinning. Segments whose bone id does not resolve are
     * skipped. The result is an immutable list, and it is empty for a null or empty model.
     */
    static List<BoneVertex> bindPoseVertices(BoneMeshModel model) {
        if (model == null || model.isEmpty()) {
            return List.of();
        }
        List<BoneVertex> result = new ArrayList<>(model.vertexCount());
        for (BoneMeshModel.Segment segment : model.renderableSegments()) {
            BoneModelData sourceBone = model.bone(segment.boneId());
            if (sourceBone == null) {
                continue;
            }
            Matrix4f bind = sourceBone.bindGlobal();
            Matrix3f bindNormal = new Matrix3f();
            bind.normal(bindNormal);
            for (BoneVertex vertex : segment.vertices()) {
                Vector3f position = bind.transformPosition(new Vector3f(vertex.x(), vertex.y(), vertex.z()));
                Vector3f normal = bindNormal.transform(new Vector3f(vertex.normalX(), vertex.normalY(), vertex.normalZ()));
                // Normals with a squared length of 1e-12 or less are kept as they are, which
                // avoids dividing by a near-zero length.
                if (normal.lengthSquared() > 1.0E-12F) {
                    normal.normalize();
                }
                result.add(new BoneVertex(position.x, position.y, position.z, vertex.u(), vertex.v(),
                        normal.x, normal.y, normal.z, vertex.sourceIndex(), vertex.meshName()));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Zero-padded to three digits, for example ammo_instance_007; the largest capacity, 256, ends
     * at ammo_instance_255.
     */
    private static List<String> instanceBoneNames(int capacity) {
        List<String> names = new ArrayList<>(capacity);
        for (int i = 0; i < capacity; i++) {
            names.add(String.format("ammo_instance_%03d", i));
        }
        return List.copyOf(names);
    }

    /**
     * Cache key; equal settings records with the same capacity share one model.
     */
    private record Key(AmmoDefinition.ModelSettings settings, int capacity) {}
}
