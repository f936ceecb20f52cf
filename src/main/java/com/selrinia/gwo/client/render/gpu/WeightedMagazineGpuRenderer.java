/*
 * Draws the deformable magazine meshes with GPU skinning instead of CPU skinning. On first use per
 * baked model, upload() bakes each qualifying mesh into a static entity vertex buffer plus a
 * separate buffer holding four palette indices and four weights per vertex. render() resolves a
 * shader for the pass, looks up skinning inputs once per program, then fills a bone palette of two
 * matrices per used joint. It uploads the palette to a shared uniform buffer at binding 7 and
 * issues one indexed draw per mesh. It returns false without drawing when the shader lacks those
 * inputs or a mesh uses over 256 joints. Changed GL bindings are restored afterwards, and clear()
 * frees everything, including when shader-pack use toggles.
 */
package com.selrinia.gwo.client.render.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.selrinia.gwo.client.DeformableMagazineRenderer;
import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.render.GwoRenderPass;
import com.selrinia.gwo.client.render.IrisExtendRT;
import com.selrinia.gwo.client.render.context.GunRenderContext;
import com.selrinia.gwo.client.render.context.ModuleBonePose;
import com.selrinia.gwo.client.render.context.ModuleRenderInstance;
import com.selrinia.gwo.client.render.context.ModuleVisibilityPolicy;
import com.selrinia.gwo.compat.IrisCompat;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.mixin.VertexBufferAccessor;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;

public final class WeightedMagazineGpuRenderer {
    /**
     * Holds GL buffers keyed by model identity; entries stay until clear() releases them.
     */
    private static final Map<GltfModelCache.BakedGltfModel, List<Mesh>> CACHE = new IdentityHashMap<>();
    /**
     * 8 × 1024 floats is 256 records of 32 floats (two 4x4 matrices), matching the 256-joint limit
     * and the 32 × 1024-byte uniform buffer.
     */
    private static final FloatBuffer PALETTE = BufferUtils.createFloatBuffer(8 * 1_024);
    /**
     * Per program id, maps names to attribute or uniform locations; the key "block" holds the bone
     * uniform block index, and -1 results are cached too.
     */
    private static final Map<Integer, Map<String, Integer>> LOCATIONS = new HashMap<>();
    /**
     * Zero means the shared uniform buffer has not been created yet.
     */
    private static int ubo;
    /**
     * Whether the cached programs and locations were gathered with a shader pack active.
     */
    private static boolean irisLayout;

    private WeightedMagazineGpuRenderer() {
    }

    /**
     * GL calls must run on the render thread, so calls from elsewhere are re-queued there; it
     * frees every mesh buffer and the uniform buffer and forgets all locations.
     */
    public static void clear() {
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(WeightedMagazineGpuRenderer::clear);
            return;
        }
        CACHE.values().forEach(meshes -> meshes.forEach(Mesh::close));
        CACHE.clear();
        LOCATIONS.clear();
        if (ubo != 0) GL15.glDeleteBuffers(ubo);
        ubo = 0;
    }

    public static boolean render(ModuleRenderInstance instance, GunRenderContext context,
                                 ModuleBonePose pose, boolean modifyModule) {
        boolean iris = IrisCompat.isShaderPackInUse();
        // Toggling a shader pack changes the resolved shaders, so cached locations and buffers are
        // dropped and rebuilt.
        if (irisLayout != iris) {
            clear();
            irisLayout = iris;
        }
        // Modify screen takes precedence, then first person, then GUI display; anything else is a
        // world item.
        GwoRenderPass pass = modifyModule ? GwoRenderPass.MODIFY_SCREEN
                : context.firstPerson()
                ? GwoRenderPass.FIRST_PERSON
                : context.displayContext() == ItemDisplayContext.GUI
                ? GwoRenderPass.GUI_ITEM
                : GwoRenderPass.WORLD_ITEM;
        GltfRenderMaterial material = PbrBindingPolicy.route(instance.material(), iris);
        ShaderInstance shader = GltfShaderResolver.resolve(material, pass, iris);
        if (shader == null) return false;
        int program = shader.getId();
        int joints = location(program, "GwoSkinJoints", true);
        int weights = location(program, "GwoSkinWeights", true);
        int skinningEnabled = location(program, "GwoUseSkinning", false);
        int block = LOCATIONS.computeIfAbsent(program, ignored -> new HashMap<>())
                .computeIfAbsent("block", ignored -> GL31.glGetUniformBlockIndex(program, "GwoBoneUBO"));
        // Any missing attribute, uniform or block makes the caller fall back to the CPU path.
        if (joints < 0 || weights < 0 || skinningEnabled < 0 || block == GL31.GL_INVALID_INDEX) return false;
        // A null from upload() is not stored by computeIfAbsent, so upload is retried on the next
        // call.
        List<Mesh> meshes = CACHE.computeIfAbsent(instance.model(), WeightedMagazineGpuRenderer::upload);
        if (meshes == null) return false;
        BufferedGltfModelRenderer.invalidateBatchAdjacency();
        // Indexed binding 7, the generic uniform buffer binding and the array buffer binding are
        // saved for the outer finally to restore.
        int previousUniformBuffer = GL30.glGetIntegeri(GL31.GL_UNIFORM_BUFFER_BINDING, 7);
        int previousBuffer = GL11.glGetInteger(GL31.GL_UNIFORM_BUFFER_BINDING);
        int previousArrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        RenderType renderType = RenderType.entityCutoutNoCull(instance.texture());
        renderType.setupRenderState();
        try {
            if (PbrBindingPolicy.usesShaderPackMaterial(pass, iris)) {
                PbrTextureBinder.bindTrackedMaterial(material, instance.texture());
            } else {
                // Slot 2 is left as the render type set it; the other slots take the material
                // texture or the module texture as default.
                for (int slot : new int[]{0, 1, 3, 4, 5, 6}) {
                    RenderSystem.setShaderTexture(slot, material.textureOrDefault(slot, instance.texture()));
                }
            }
            // Created once at 32 × 1024 bytes: 256 records of 128 bytes, two 64-byte matrices
            // each.
            if (ubo == 0) {
                ubo = GL15.glGenBuffers();
                GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, ubo);
                GL15.glBufferData(GL31.GL_UNIFORM_BUFFER, 32 * 1_024L, GL15.GL_STREAM_DRAW);
            }
            GL31.glUniformBlockBinding(program, block, 7);
            GL30.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, 7, ubo);
            for (Mesh mesh : meshes) {
                GltfModelCache.BakedGltfModel model = instance.model();
                GunDefinition.ModuleDefinition module = instance.module();
                if (ModuleVisibilityPolicy.hideInModifyScreen(modifyModule, module, mesh.name, model)
                        || (instance.visualState() != null
                        && instance.visualState().transparent(mesh.name, mesh.name))) continue;
                // Record i corresponds to palette index i because mesh.joints lists joints in the
                // order upload() assigned their indices.
                PALETTE.clear();
                boolean anyVisible = false;
                for (int joint : mesh.joints) {
                    String name = mesh.skin.joints().get(joint);
                    boolean visible = !ModuleVisibilityPolicy.hideMagazineInHand(module, context, name, model)
                            && !ModuleVisibilityPolicy.hideInModifyScreen(modifyModule, module, name, model);
                    anyVisible |= visible;
                    Matrix4f global = pose == null ? model.nodeInfo(name).globalTransform() : pose.global(name);
                    // Unlike the CPU path, the pose stack is folded in here, so the shader
                    // receives a full world-space skinning matrix.
                    Matrix4f world = new Matrix4f(context.poseStack().last().pose()).mul(global)
                            .mul(mesh.skin.inverseBindMatrices().get(joint));
                    // A near-singular matrix gets identity instead of an inverse it cannot have.
                    Matrix4f normal = Math.abs(world.determinant()) > 0.000_000_000_001F
                            ? new Matrix4f(world).invert().transpose()
                            : new Matrix4f();
                    // The unused row of the normal matrix carries block/sky light and the visibility flag.
                    normal.m03(0.0F).m13(0.0F).m23(0.0F)
                            .m30(context.packedLight() & 0xFFFF)
                            .m31((context.packedLight() >>> 16) & 0xFFFF)
                            .m32(visible ? 1.0F : 0.0F)
                            .m33(0.0F);
                    // Matrix4f.get with an index does not move the buffer position, so the
                    // position is advanced by the 32 floats each record uses.
                    int recordOffset = PALETTE.position();
                    world.get(recordOffset, PALETTE);
                    normal.get(recordOffset + 16, PALETTE);
                    PALETTE.position(recordOffset + 32);
                }
                // A mesh with every joint hidden is skipped; partial hiding travels in each
                // record's visibility flag instead.
                if (!anyVisible) continue;
                // Flipping limits the upload to the records written this time, starting at buffer
                // offset 0.
                PALETTE.flip();
                GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, ubo);
                GL15.glBufferSubData(GL31.GL_UNIFORM_BUFFER, 0, PALETTE);
                mesh.vertices.bind();
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, mesh.weights);
                GL20.glEnableVertexAttribArray(joints);
                GL20.glEnableVertexAttribArray(weights);
                // Each vertex uses 32 bytes of the weight buffer: four palette indices as floats
                // at offset 0, four weights at offset 16.
                GL20.glVertexAttribPointer(joints, 4, GL11.GL_FLOAT, false, 32, 0L);
                GL20.glVertexAttribPointer(weights, 4, GL11.GL_FLOAT, false, 32, 16L);
                try {
                    VertexBufferAccessor accessor = (VertexBufferAccessor) (Object) mesh.vertices;
                    Matrix4f shadowProjection = RenderSystem.getProjectionMatrix();
                    // In the shadow pass the projection is swapped for the shader pack's shadow
                    // projection.
                    if (IrisCompat.isRenderingShadowPass()) {
                        shadowProjection =
                                IrisCompat.shadowProjectionMatrix(shadowProjection);
                    }
                    shader.setDefaultUniforms(VertexFormat.Mode.TRIANGLES,
                            RenderSystem.getModelViewMatrix(),
                            shadowProjection,
                            Minecraft.getInstance().getWindow());
                    shader.apply();
                    // These uniforms are set after apply() so they land on the bound program;
                    // setInt skips names the program lacks.
                    setInt(program, "GwoUseWeaponRoot", 0);
                    setInt(program, "GwoBoneBase", 0);
                    setInt(program, "GwoUseInstanceBoneSlot", 0);
                    setInt(program, "GwoDoTransformOverride", 1);
                    GL20.glUniform1i(skinningEnabled, 1);
                    GltfMaterialUniformUploader.upload(shader, material, 1.0F, false);
                    if (PbrBindingPolicy.usesExtendedTargets(pass, iris,
                            IrisCompat.isRenderingShadowPass())) {
                        IrisExtendRT.setUpDrawBuffers();
                    }
                    // The index count is three per triangle, using the index type the vertex
                    // buffer chose at upload.
                    GL11.glDrawElements(GL11.GL_TRIANGLES, mesh.count,
                            accessor.gwo$getIndexType().asGLType, 0L);
                } finally {
                    // Skinning and the transform override are switched off again so later draws
                    // with this program do not inherit them.
                    GL20.glUniform1i(skinningEnabled, 0);
                    setInt(program, "GwoDoTransformOverride", 0);
                    shader.clear();
                    GL20.glDisableVertexAttribArray(joints);
                    GL20.glDisableVertexAttribArray(weights);
                }
            }
        } finally {
            VertexBuffer.unbind();
            renderType.clearRenderState();
            GL30.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, 7, previousUniformBuffer);
            GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, previousBuffer);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousArrayBuffer);
            BufferedGltfModelRenderer.invalidateBatchAdjacency();
        }
        return true;
    }

    /**
     * Looks a name up once per program and caches the result, including -1 for names the program
     * lacks.
     */
    private static int location(int program, String name, boolean attribute) {
        return LOCATIONS.computeIfAbsent(program, ignored -> new HashMap<>())
                .computeIfAbsent(name, ignored -> attribute
                        ? GL20.glGetAttribLocation(program, name)
                        : GL20.glGetUniformLocation(program, name));
    }

    private static void setInt(int program, String name, int value) {
        int location = location(program, name, false);
        if (location >= 0) GL20.glUniform1i(location, value);
    }

    /**
     * Vertices are written three per triangle with no sharing; positions and normals stay in bind
     * pose and light is baked as zero, since light comes from each palette record.
     */
    private static List<Mesh> upload(GltfModelCache.BakedGltfModel model) {
        List<Mesh> meshes = new ArrayList<>();
        for (GltfModelCache.NodeMesh mesh : model.nodeMeshes()) {
            if (!DeformableMagazineRenderer.meshes(model).contains(mesh.nodeName())) continue;
            GltfModelCache.Skin skin = model.skin(mesh.skinIndex());
            LinkedHashMap<Integer, Integer> paletteByJoint = new LinkedHashMap<>();
            for (GltfModelCache.Triangle triangle : mesh.triangles()) {
                for (GltfModelCache.Vertex vertex : List.of(triangle.a(), triangle.b(), triangle.c())) {
                    for (int slot = 0; slot < 4; slot++) {
                        if (vertex.weights()[slot] > 0.0F) {
                            // Each joint with positive weight gets the next palette index in
                            // first-seen order; joints {5, 2} on the first vertex become indices 0
                            // and 1.
                            paletteByJoint.computeIfAbsent(vertex.joints()[slot],
                                    ignored -> paletteByJoint.size());
                        }
                    }
                }
            }
            // The bone palette buffer holds at most 256 joints.
            if (paletteByJoint.size() > 256) {
                // Buffers already uploaded for earlier meshes of this model are freed so no
                // partial list survives.
                meshes.forEach(Mesh::close);
                return null;
            }
            int count = mesh.triangles().size() * 3;
            FloatBuffer weightData =
                    BufferUtils.createFloatBuffer(count * 8);
            VertexBuffer vertices = new VertexBuffer(VertexBuffer.Usage.STATIC);
            try (ByteBufferBuilder bytes = new ByteBufferBuilder(count *
                    DefaultVertexFormat.NEW_ENTITY.getVertexSize())) {
                BufferBuilder vertexBuilder = new BufferBuilder(bytes, VertexFormat.Mode.TRIANGLES,
                        DefaultVertexFormat.NEW_ENTITY);
                for (GltfModelCache.Triangle triangle : mesh.triangles()) {
                    for (GltfModelCache.Vertex vertex : List.of(triangle.a(), triangle.b(), triangle.c())) {
                        vertexBuilder.addVertex(vertex.position().x, vertex.position().y,
                                        vertex.position().z)
                                .setColor(255, 255, 255, 255)
                                .setUv(vertex.uv().x, vertex.uv().y)
                                .setOverlay(0)
                                .setLight(0)
                                .setNormal(vertex.normal().x, vertex.normal().y,
                                        vertex.normal().z);
                        for (int slot = 0; slot < 4; slot++) {
                            // A zero-weight joint missing from the palette maps to index 0, which
                            // its zero weight cancels.
                            weightData.put(paletteByJoint.getOrDefault(vertex.joints()[slot], 0));
                        }
                        for (int slot = 0; slot < 4; slot++) weightData.put(vertex.weights()[slot]);
                    }
                }
                vertices.bind();
                vertices.upload(vertexBuilder.buildOrThrow());
                VertexBuffer.unbind();
            }
            weightData.flip();
            // The caller's array buffer binding is put back after the weight data is stored.
            int previous = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
            int weightBuffer = GL15.glGenBuffers();
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, weightBuffer);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, weightData, GL15.GL_STATIC_DRAW);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previous);
            // The palette keys in index order tell render() which skin joint fills each record.
            meshes.add(new Mesh(mesh.nodeName(), skin,
                    paletteByJoint.keySet().stream().mapToInt(Integer::intValue).toArray(),
                    vertices, weightBuffer, count));
        }
        return List.copyOf(meshes);
    }

    /**
     * Owns one mesh's vertex buffer and weight buffer; close() frees both.
     */
    private record Mesh(String name, GltfModelCache.Skin skin, int[] joints,
                        VertexBuffer vertices, int weights, int count) {
        void close() {
            vertices.close();
            GL15.glDeleteBuffers(weights);
        }
    }
}
