/*
 * Draws a gun module through the buffered GPU renderer, labelling its buffered draws with a
 * draw-source string that contains the module id. Transparent rendering first runs
 * WeightedGltfMeshRenderer, then the buffered pass covers the remaining meshes with a translucent
 * render type.
 */
package com.selrinia.gwo.client.render.gpu;

import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.render.context.GunRenderContext;

import net.minecraft.client.renderer.RenderType;

public final class ModuleGpuRenderer {
    private ModuleGpuRenderer() {}

    public static boolean renderOpaque(String moduleId, GltfModelCache.BakedGltfModel model, GltfRenderMaterial material, GunRenderContext context,
                                       BufferedGltfModelRenderer.BoneNameMatrixProvider matrices, BufferedGltfModelRenderer.BoneSegmentVisibility visible) {
        // try-with-resources closes the label scope even if rendering throws; the return value is
        // whatever renderBoneMatrices reports.
        try (BufferedGltfModelRenderer.DrawSourceScope scope = BufferedGltfModelRenderer.drawSource("module:" + moduleId)) {
            return BufferedGltfModelRenderer.renderBoneMatrices(model, material, context.poseStack().last().pose(),
                    context.packedLight(), matrices, visible);
        }
    }

    public static void renderTransparent(String moduleId, GltfModelCache.BakedGltfModel model, GltfRenderMaterial material, GunRenderContext context,
                                         BufferedGltfModelRenderer.BoneNameMatrixProvider matrices, BufferedGltfModelRenderer.BoneSegmentVisibility visible) {
        // Short form: runs both the weighted pass and the buffered pass, with the modify-screen
        // flag off.
        renderTransparent(moduleId, model, material, context, matrices, visible, false, false);
    }

    public static void renderTransparent(String moduleId, GltfModelCache.BakedGltfModel model, GltfRenderMaterial material, GunRenderContext context,
                                         BufferedGltfModelRenderer.BoneNameMatrixProvider matrices, BufferedGltfModelRenderer.BoneSegmentVisibility visible,
                                         boolean weightedOnly, boolean modifyScreenPass) {
        // The weighted pass runs outside any draw-source scope, and its per-name visibility test
        // passes the same name as both bone and mesh.
        boolean weighted = WeightedGltfMeshRenderer.renderMeshes(model, context, material, material.diffuse(),
                name -> visible.visible(name, name), matrices::matrix,
                (bone, mesh) -> !visible.visible(bone, mesh), modifyScreenPass);
        // weightedOnly skips the buffered pass entirely, including meshes the weighted pass did
        // not deform.
        if (weightedOnly) return;
        try (BufferedGltfModelRenderer.DrawSourceScope scope = BufferedGltfModelRenderer.drawSource("module_transparent:" + moduleId)) {
            BufferedGltfModelRenderer.renderBoneMatrices(model, material, context.poseStack().last().pose(),
                    context.packedLight(), matrices,
                    (bone, mesh) -> visible.visible(bone, mesh) && (!weighted || !WeightedGltfMeshRenderer.deforms(model, mesh)),
                    RenderType.entityTranslucent(material.diffuse()));
        }
    }
}
