/*
 * Draws weighted glTF models through GPU pre-skinning, returning false whenever the caller should
 * draw by its own path instead. render prepares a PreparedWeightedModel once per model instance
 * and refreshes each palette a selected mesh needs. It then recomputes visibility and runs
 * GpuSkinningPass for meshes whose output is older than their palette. For shaders with the
 * GwoBoneUBO block it uploads root matrices, and draw then sets material state and issues one
 * indexed draw per visible selected mesh. The static caches, skinning pass and root uniform buffer
 * are released together by clear.
 */
package com.selrinia.gwo.client.render.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.render.GwoRenderPass;
import com.selrinia.gwo.client.render.IrisExtendRT;
import com.selrinia.gwo.client.render.context.GunRenderContext;
import com.selrinia.gwo.compat.IrisCompat;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.system.MemoryStack;

import static org.lwjgl.opengl.GL11.GL_CULL_FACE;
import static org.lwjgl.opengl.GL11.GL_DEPTH_TEST;
import static org.lwjgl.opengl.GL11.GL_DEPTH_WRITEMASK;
import static org.lwjgl.opengl.GL11.GL_TRIANGLES;
import static org.lwjgl.opengl.GL11.GL_UNSIGNED_INT;
import static org.lwjgl.opengl.GL11.glDrawElements;
import static org.lwjgl.opengl.GL11.glGetBoolean;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL11.glIsEnabled;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER_BINDING;
import static org.lwjgl.opengl.GL15.GL_STREAM_DRAW;
import static org.lwjgl.opengl.GL15.glBindBuffer;
import static org.lwjgl.opengl.GL15.glBufferData;
import static org.lwjgl.opengl.GL15.glBufferSubData;
import static org.lwjgl.opengl.GL15.glDeleteBuffers;
import static org.lwjgl.opengl.GL15.glGenBuffers;
import static org.lwjgl.opengl.GL20.GL_CURRENT_VERTEX_ATTRIB;
import static org.lwjgl.opengl.GL20.glDisableVertexAttribArray;
import static org.lwjgl.opengl.GL20.glGetAttribLocation;
import static org.lwjgl.opengl.GL20.glGetUniformLocation;
import static org.lwjgl.opengl.GL20.glUniform1i;
import static org.lwjgl.opengl.GL30.GL_VERTEX_ARRAY_BINDING;
import static org.lwjgl.opengl.GL30.glBindBufferBase;
import static org.lwjgl.opengl.GL30.glBindVertexArray;
import static org.lwjgl.opengl.GL30.glGetIntegeri;
import static org.lwjgl.opengl.GL30.glGetVertexAttribIiv;
import static org.lwjgl.opengl.GL30.glVertexAttribI2i;
import static org.lwjgl.opengl.GL30.glVertexAttribI4iv;
import static org.lwjgl.opengl.GL31.GL_UNIFORM_BUFFER;
import static org.lwjgl.opengl.GL31.GL_UNIFORM_BUFFER_BINDING;
import static org.lwjgl.opengl.GL31.glGetUniformBlockIndex;
import static org.lwjgl.opengl.GL31.glUniformBlockBinding;

final class PreparedWeightedRenderer {
    /**
     * Keyed by object identity, so a model is prepared once per instance regardless of equals.
     */
    private static final Map<GltfModelCache.BakedGltfModel, PreparedWeightedModel> MODELS = new IdentityHashMap<>();
    /**
     * Models whose preparation threw; render returns false for them until clear.
     */
    private static final Set<GltfModelCache.BakedGltfModel> UNSUPPORTED = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Attribute locations, block index and uniform locations cached per shader program id.
     */
    private static final Map<Integer, Attributes> ATTRIBUTES = new HashMap<>();
    /**
     * 32 floats: the root pose matrix followed by the packed normal-and-light matrix.
     */
    private static final FloatBuffer ROOT = BufferUtils.createFloatBuffer(32);
    private static final Matrix4f NORMAL = new Matrix4f();
    private static GpuSkinningPass skinning;
    /**
     * Set when the skinning pass itself could not be created; it disables this path until clear.
     */
    private static boolean failed;
    /**
     * Uniform buffer holding ROOT, created on first use.
     */
    private static int rootUbo;

    /**
     * Releases every prepared model, the skinning pass and the root buffer, and resets all caches
     * so preparation is retried on the next render.
     */
    static void clear() {
        MODELS.values().forEach(PreparedWeightedModel::close); MODELS.clear(); UNSUPPORTED.clear(); ATTRIBUTES.clear();
        if (skinning != null) skinning.close(); skinning = null; failed = false;
        if (rootUbo != 0) glDeleteBuffers(rootUbo); rootUbo = 0;
    }

    static boolean render(GltfModelCache.BakedGltfModel model, GunRenderContext context,
                          GltfRenderMaterial material, ResourceLocation texture,
                          Predicate<String> selected, Function<String, Matrix4f> globalPose,
                          BiPredicate<String, String> hidden, GwoRenderPass pass, boolean iris,
                          ShaderInstance shader) {
        // The system property gwo.disablePreparedSkinning turns this path off; a false result
        // leaves the draw to the caller.
        if (failed || UNSUPPORTED.contains(model) || Boolean.getBoolean("gwo.disablePreparedSkinning")) return false;
        Attributes attributes = ATTRIBUTES.computeIfAbsent(shader.getId(), Attributes::new);
        // Without a position attribute the skinned output cannot be bound.
        if (attributes.position < 0) return false;
        PreparedWeightedModel prepared;
        try {
            if (skinning == null) skinning = new GpuSkinningPass();
            // computeIfAbsent stores nothing when the constructor throws, so the catch records the
            // failure itself.
            prepared = MODELS.computeIfAbsent(model, PreparedWeightedModel::new);
        } catch (RuntimeException failure) {
            LogUtils.getLogger().error("GPU pre-skin initialization failed; retaining weighted fallback", failure);
            // A skinning pass failure disables everything; a failure after the pass exists blocks
            // only this model.
            if (skinning == null) failed = true; else UNSUPPORTED.add(model);
            return false;
        }
        boolean shadow = IrisCompat.isRenderingShadowPass();
        // With a bone block the shader applies the root transform from the uniform buffer, so
        // palettes are updated without the pose matrix.
        boolean boneProgram = attributes.block != -1;
        int oldVao = glGetInteger(GL_VERTEX_ARRAY_BINDING), oldArray = glGetInteger(GL_ARRAY_BUFFER_BINDING);
        // Binding point 7 and the generic uniform buffer binding are saved because uploadRoot
        // rebinds both.
        int oldUbo = glGetIntegeri(GL_UNIFORM_BUFFER_BINDING, 7), oldGeneric = glGetInteger(GL_UNIFORM_BUFFER_BINDING);
        // Called on entry and again in finally, around the binding changes made here.
        BufferedGltfModelRenderer.invalidateBatchAdjacency();
        try {
            // A palette is refreshed only if at least one selected mesh uses it.
            for (WeightedPosePalette palette : prepared.palettes) {
                boolean needed = false;
                for (PreparedWeightedModel.Mesh mesh : prepared.meshes)
                    if (mesh.palette == palette && selected.test(mesh.name)) { needed = true; break; }
                if (!needed) continue;
                // Non-bone shaders get the current pose matrix applied through the palette.
                palette.update(context.stack(), globalPose,
                    boneProgram ? null : context.poseStack().last().pose());
                boolean uploaded = false;
                for (PreparedWeightedModel.Mesh mesh : prepared.meshes) {
                    if (mesh.palette != palette || !selected.test(mesh.name)) continue;
                    mesh.updateVisibility(hidden);
                    // Meshes with nothing visible, or already skinned for this palette generation,
                    // skip the skinning pass.
                    if (mesh.count == 0 || mesh.generation == palette.generation) continue;
                    // Palette data is uploaded at most once per palette per call, just before the
                    // first mesh that needs skinning.
                    if (!uploaded) { skinning.upload(palette.data); uploaded = true; }
                    skinning.skin(mesh.vao, mesh.source.size(), mesh.output); mesh.generation = palette.generation;
                }
            }
            // Root matrices are uploaded after skinning and before the draw reads them.
            if (boneProgram) uploadRoot(context, attributes, shader.getId());
            draw(prepared, context, material, texture, selected, pass, iris, shadow, shader, attributes);
            return true;
        } finally {
            // Restores the bindings saved above whether drawing succeeded or threw.
            glBindVertexArray(oldVao); glBindBuffer(GL_ARRAY_BUFFER, oldArray);
            glBindBufferBase(GL_UNIFORM_BUFFER, 7, oldUbo); glBindBuffer(GL_UNIFORM_BUFFER, oldGeneric);
            BufferedGltfModelRenderer.invalidateBatchAdjacency();
        }
    }

    /**
     * Fills ROOT and binds it to uniform binding 7 for this program's GwoBoneUBO block.
     */
    private static void uploadRoot(GunRenderContext context, Attributes attributes, int program) {
        // The first 16 floats hold the current pose matrix in column-major order.
        ROOT.clear(); var root = context.poseStack().last().pose(); root.get(0, ROOT);
        NORMAL.identity();
        // The normal matrix is the inverse transpose of the pose; a near-singular pose with
        // absolute determinant of at most 1e-12 keeps identity instead.
        if (Math.abs(root.determinant()) > 1e-12F) NORMAL.set(root).invert().transpose();
        // JOML entries m03, m13 and m23 are cleared, and m30 to m33 carry the low and high 16 bits
        // of packed light, 1 and 0, e.g. 0x00F000F0 gives 240 and 240; the result fills floats 16
        // to 31.
        NORMAL.m03(0).m13(0).m23(0)
            .m30(context.packedLight() & 0xffff).m31(context.packedLight() >>> 16 & 0xffff)
            .m32(1F).m33(0).get(16, ROOT);
        if (rootUbo == 0) {
            rootUbo = glGenBuffers(); glBindBuffer(GL_UNIFORM_BUFFER, rootUbo);
            // Allocated once at 32768 bytes; each upload writes only the first 128.
            glBufferData(GL_UNIFORM_BUFFER, 32 * 1024L, GL_STREAM_DRAW);
        }
        glBindBuffer(GL_UNIFORM_BUFFER, rootUbo); glBufferSubData(GL_UNIFORM_BUFFER, 0, ROOT);
        // The block-to-binding assignment belongs to the program, so it is set on each call for
        // the current one.
        glUniformBlockBinding(program, attributes.block, 7); glBindBufferBase(GL_UNIFORM_BUFFER, 7, rootUbo);
    }

    private static void draw(PreparedWeightedModel prepared, GunRenderContext context, GltfRenderMaterial material,
                             ResourceLocation texture, Predicate<String> selected, GwoRenderPass pass, boolean iris,
                             boolean shadow, ShaderInstance shader, Attributes attributes) {
        // Transparent materials use the translucent entity render type and others use cutout; its
        // state is set before material overrides and cleared in finally.
        RenderType type = material.transparent() ? RenderType.entityTranslucent(texture) : RenderType.entityCutout(texture);
        // Cull, depth test and depth write are saved so the material's overrides can be undone
        // afterwards.
        boolean cull = glIsEnabled(GL_CULL_FACE), depth = glIsEnabled(GL_DEPTH_TEST), write = glGetBoolean(GL_DEPTH_WRITEMASK);
        // Saves the light attribute's current generic value as four ints on the MemoryStack, which
        // is popped at the end of finally.
        var previousLight = MemoryStack.stackPush(); IntBuffer lightValue = previousLight.mallocInt(4);
        if (attributes.light >= 0) glGetVertexAttribIiv(attributes.light, GL_CURRENT_VERTEX_ATTRIB, lightValue);
        IrisTransparentBlendState.Scope blend = null;
        type.setupRenderState();
        try {
            RenderSystem.depthMask(material.depthWrite());
            if (material.depthTest()) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (material.doubleSided()) RenderSystem.disableCull();
            // Binds either the shader pack's tracked material or the material's textures on units
            // 0, 1 and 3 to 6.
            if (PbrBindingPolicy.usesShaderPackMaterial(pass, iris)) PbrTextureBinder.bindTrackedMaterial(material, texture);
            else for (int unit : new int[]{0, 1, 3, 4, 5, 6})
                RenderSystem.setShaderTexture(unit, material.textureOrDefault(unit, texture));
            // In the shadow pass the projection is replaced by the shadow projection.
            var projection = RenderSystem.getProjectionMatrix(); if (shadow) projection = IrisCompat.shadowProjectionMatrix(projection);
            shader.setDefaultUniforms(VertexFormat.Mode.TRIANGLES, RenderSystem.getModelViewMatrix(), projection,
                Minecraft.getInstance().getWindow());
            shader.apply();
            // set ignores uniforms the program does not have.
            attributes.set("GwoUseSkinning", 0); attributes.set("GwoUseWeaponRoot", 0);
            attributes.set("GwoBoneBase", 0); attributes.set("GwoUseInstanceBoneSlot", 0);
            // Transform override is on only when the program has the bone block that uploadRoot
            // filled; finally resets it to 0.
            attributes.set("GwoDoTransformOverride", attributes.block != -1 ? 1 : 0);
            GltfMaterialUniformUploader.upload(shader, material, 1F, false);
            if (PbrBindingPolicy.usesExtendedTargets(pass, iris, shadow)) IrisExtendRT.setUpDrawBuffers();
            // Neutral PBR textures and the transparent blend apply only when both policies agree;
            // otherwise an emission-only blend scope may start for extended targets.
            if (PbrBindingPolicy.usesTransparentBlend(material, pass, iris, shadow)
                && TransparencyPolicy.usesNeutralIrisPbr(true, material.opticalSurface())) {
                IrisCompat.bindNeutralPbrTextures(); blend = IrisTransparentBlendState.begin(context.firstPerson());
            }
            if (blend == null && PbrBindingPolicy.usesExtendedTargets(pass, iris, shadow))
                blend = IrisTransparentBlendState.beginEmissionOnly(material.transparent());
            // Only selected meshes with visible triangles are drawn, each with count indices from
            // element offset 0.
            for (PreparedWeightedModel.Mesh mesh : prepared.meshes) {
                if (!selected.test(mesh.name) || mesh.count == 0) continue;
                mesh.bindOutput(attributes.position, attributes.normal, attributes.tangent);
                // Disabling the light attribute array makes a constant integer pair from
                // packedLight feed every vertex, e.g. 0x00F000F0 gives (240, 240).
                if (attributes.light >= 0) { glDisableVertexAttribArray(attributes.light); glVertexAttribI2i(attributes.light,
                    context.packedLight() & 0xffff, context.packedLight() >>> 16); }
                glDrawElements(GL_TRIANGLES, mesh.count, GL_UNSIGNED_INT, 0L);
            }
        } finally {
            // Ends the blend scope, resets the override uniform, unbinds shader and vertex buffer,
            // clears the render type, then restores the saved depth, cull and light values.
            if (blend != null) blend.close();
            attributes.set("GwoDoTransformOverride", 0); shader.clear(); VertexBuffer.unbind(); type.clearRenderState();
            RenderSystem.depthMask(write); if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            if (attributes.light >= 0) glVertexAttribI4iv(attributes.light, lightValue); previousLight.close();
        }
    }

    /**
     * Per-program lookups, trying vanilla, Iris and alternate attribute names in order, plus the
     * GwoBoneUBO block index.
     */
    private static final class Attributes {
        final int program, position, normal, tangent, light, block;
        final Map<String, Integer> uniforms = new HashMap<>();
        Attributes(int program) {
            this.program = program; position = find("Position", "iris_Position", "vaPosition");
            normal = find("Normal", "iris_Normal", "vaNormal"); tangent = find("at_tangent", "iris_Tangent");
            // glGetUniformBlockIndex returns GL_INVALID_INDEX when the block is absent, which
            // reads as -1 in a Java int.
            light = find("UV2", "iris_UV2", "vaUV2"); block = glGetUniformBlockIndex(program, "GwoBoneUBO");
        }
        /**
         * Returns the first location found among names, or -1 when none exist.
         */
        int find(String... names) {
            for (String name : names) { int location = glGetAttribLocation(program, name); if (location >= 0) return location; }
            return -1;
        }
        void set(String name, int value) {
            // Caches each location, including -1 for absent uniforms, so a name is looked up once
            // per program; the write goes to the program in use, so callers run it after
            // shader.apply.
            int location = uniforms.computeIfAbsent(name, key -> glGetUniformLocation(program, key));
            if (location >= 0) glUniform1i(location, value);
        }
    }
}
