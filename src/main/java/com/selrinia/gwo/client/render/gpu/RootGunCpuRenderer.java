/*
 * Draws a gun model on the CPU path, node by node when anything can vary per node and as one
 * triangle list otherwise. The per-node loop skips nodes the visual state marks transparent, hands
 * skinned nodes to the Support callbacks, and wraps nodes that have an animated path in a pushed
 * pose, so the path transform does not carry into later nodes. Support supplies the skin lookup,
 * skinned drawing and animation paths.
 */
package com.selrinia.gwo.client.render.gpu;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.animation.AnimationPose;
import com.selrinia.gwo.client.render.context.GunRenderContext;

import net.minecraft.client.renderer.RenderType;

public final class RootGunCpuRenderer {
    private RootGunCpuRenderer() {
    }

    public static void render(GunRenderContext context, Support support) {
        GltfModelCache.BakedGltfModel model = context.model();
        AnimationPose animation = context.pose();
        PoseStack poseStack = context.poseStack();
        // Per-node drawing is needed when a clip is playing, the pose sampler is runtime-backed,
        // or the visual state has transparent nodes. Because && binds tighter than ||, the first
        // term means a non-null pose with a non-null clip.
        if (animation != null && animation.clip() != null
                || context.poseSampler().runtimeBacked()
                || context.visualState().hasTransparentNodes()) {
            for (GltfModelCache.NodeMesh nodeMesh : model.nodeMeshes()) {
                // The node name is passed as both arguments.
                if (context.visualState().transparent(nodeMesh.nodeName(), nodeMesh.nodeName())) {
                    continue;
                }
                GltfModelCache.Skin skin = support.skin(model, nodeMesh);
                if (skin != null) {
                    // Skinned nodes always use entityCutoutNoCull with the context texture and
                    // never reach the animated-path check.
                    support.renderSkinned(context, nodeMesh, skin, RenderType.entityCutoutNoCull(context.texture()));
                    continue;
                }
                // hasAnimatedPath is asked only when a pose exists; nodes without a path draw
                // under the current pose unchanged.
                if (animation != null && support.hasAnimatedPath(model, animation, nodeMesh)) {
                    poseStack.pushPose();
                    support.applyAnimationPath(poseStack, model, animation, nodeMesh);
                    GltfCpuTriangleRenderer.render(nodeMesh.triangles(), context.texture(), poseStack,
                            context.buffers(), context.packedLight(), context.packedOverlay());
                    poseStack.popPose();
                } else {
                    GltfCpuTriangleRenderer.render(nodeMesh.triangles(), context.texture(), poseStack,
                            context.buffers(), context.packedLight(), context.packedOverlay());
                }
            }
            return;
        }
        // With no clip, no runtime-backed sampler and no transparent nodes, the baked whole-model
        // triangle list is drawn in one call, without per-node skins or paths.
        GltfCpuTriangleRenderer.render(model.triangles(), context.texture(), poseStack, context.buffers(),
                context.packedLight(), context.packedOverlay());
    }

    public interface Support {
        GltfModelCache.Skin skin(GltfModelCache.BakedGltfModel model, GltfModelCache.NodeMesh node);

        void renderSkinned(GunRenderContext context,
                           GltfModelCache.NodeMesh node,
                           GltfModelCache.Skin skin,
                           RenderType renderType);

        boolean hasAnimatedPath(GltfModelCache.BakedGltfModel model,
                                AnimationPose animation,
                                GltfModelCache.NodeMesh node);

        void applyAnimationPath(PoseStack poseStack,
                                GltfModelCache.BakedGltfModel model,
                                AnimationPose animation,
                                GltfModelCache.NodeMesh node);
    }
}
