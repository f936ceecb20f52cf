/*
 * Draws a gun model on the GPU path for the bone and skin cases. For bones, weighted meshes are
 * drawn first, then the buffered bone model is drawn under the draw-source label "main", which the
 * batch key classifies as GUN. Each draw-source scope is opened with try-with-resources, so it is
 * closed even if drawing throws.
 */
package com.selrinia.gwo.client.render.gpu;

import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.render.GwoRenderPass;
import com.selrinia.gwo.client.render.context.GunRenderContext;

public final class RootGunGpuRenderer {
    private RootGunGpuRenderer() {
    }

    public static boolean renderBone(GunRenderContext context,
                                     GltfRenderMaterial material,
                                     BufferedGltfModelRenderer.BoneSegmentVisibility visible) {
        // Draws only names that are segment-visible and not transparent, and hides the bones and
        // meshes that are not visible. The final flag is true only in the modify-screen pass. The
        // boolean result decides, below, whether deforming meshes are excluded.
        boolean weighted = WeightedGltfMeshRenderer.renderMeshes(context.model(), context,
                material, context.texture(),
                name -> visible.visible(name, name) && !context.visualState().transparent(name, name),
                context.poseSampler()::global,
                (bone, mesh) -> !visible.visible(bone, mesh),
                BufferedGltfModelRenderer.renderPass() == GwoRenderPass.MODIFY_SCREEN);
        try (BufferedGltfModelRenderer.DrawSourceScope ignored = BufferedGltfModelRenderer.drawSource("main")) {
            // When the weighted pass returned true, deforming meshes are left out here so they are
            // not drawn twice; when it returned false, every visible mesh is drawn.
            return BufferedGltfModelRenderer.renderBoneModel(context.model(), material,
                    context.poseStack().last().pose(), context.packedLight(), context.statusCache()::status,
                    (bone, mesh) -> visible.visible(bone, mesh)
                            && (!weighted || !WeightedGltfMeshRenderer.deforms(context.model(), mesh)));
        }
    }

    public static boolean renderSkin(GunRenderContext context,
                                     GltfRenderMaterial material,
                                     GltfModelCache.Skin skin,
                                     BufferedGltfModelRenderer.RuntimeStatusProvider statusProvider,
                                     BufferedGltfModelRenderer.BoneVisibility visible) {
        // Returns false without drawing when the model has any deforming mesh.
        if (!WeightedGltfMeshRenderer.deformingMeshes(context.model()).isEmpty()) {
            return false;
        }
        try (BufferedGltfModelRenderer.DrawSourceScope ignored = BufferedGltfModelRenderer.drawSource("main")) {
            return BufferedGltfModelRenderer.render(context.model(), material,
                    context.poseStack().last().pose(), context.packedLight(), statusProvider, visible);
        }
    }
}
