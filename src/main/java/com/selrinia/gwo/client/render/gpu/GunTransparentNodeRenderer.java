/*
 * For each transparent entry in the gun's visual state, resolves the entry's material and draws it
 * in two steps. Skin-weighted meshes go through WeightedGltfMeshRenderer first. The buffered
 * renderer then draws the entry's matching bones translucently, skipping hidden bones. When the
 * weighted pass drew, it also skips meshes that pass deforms, so they are not drawn twice.
 */
package com.selrinia.gwo.client.render.gpu;

import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.render.context.GunRenderContext;
import com.selrinia.gwo.client.render.context.GunVisualState;

import java.util.function.Predicate;

import net.minecraft.client.renderer.RenderType;

/** Renders the transparent entries of a gun's visual state with their own materials and translucent blending. */
public final class GunTransparentNodeRenderer {
    private GunTransparentNodeRenderer() {}

    public static void render(GunRenderContext context, boolean shaderPackInUse, Predicate<String> hiddenBone) {
        GltfModelCache.BakedGltfModel model = context.model();
        for (GunVisualState.TransparentEntry entry : context.visualState().transparentEntries()) {
            GltfRenderMaterial material = entry.material(shaderPackInUse);
            // An entry with no material for the current shader-pack state is skipped entirely,
            // weighted pass included.
            if (material == null) continue;
            boolean weighted = WeightedGltfMeshRenderer.render(context, entry, hiddenBone);
            // The draw-source scope closes once this entry's draw returns, even on an exception.
            try (var ignored = BufferedGltfModelRenderer.drawSource("transparent")) {
                BufferedGltfModelRenderer.renderBoneModel(model, material, context.poseStack().last().pose(),
                        context.packedLight(), context.statusCache()::status,
                        (boneName, meshName) -> !hiddenBone.test(boneName) && entry.matches(boneName, meshName)
                                && (!weighted || !WeightedGltfMeshRenderer.deforms(model, meshName)),
                        RenderType.entityTranslucent(material.diffuse()));
            }
        }
    }
}
