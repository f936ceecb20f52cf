/*
 * Draws a player-avatar charm on a gun module: the head mesh textured with a player skin, plus a
 * name string laid flat onto a nameplate mesh. render checks the module and model, takes the skin
 * texture from PlayerAvatarSkinCache, draws the head segments that PlayerAvatarSurfaceResolver
 * tags as head, and then the name. The nameplate's position and axes are rebuilt from the first
 * segment tagged as a name surface, using the spread of its texture coordinates to locate its
 * edges. Bone transforms come from the supplied pose, or from the model's node transforms when no
 * pose is given.
 */
package com.selrinia.gwo.client.render.charm;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.model.bone.BoneMeshModel;
import com.selrinia.gwo.client.model.bone.BoneVertex;
import com.selrinia.gwo.client.render.context.GunRenderContext;
import com.selrinia.gwo.client.render.context.ModuleBonePose;
import com.selrinia.gwo.client.render.gpu.BufferedGltfModelRenderer;
import com.selrinia.gwo.client.render.gpu.GltfRenderMaterial;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.ModuleStateValues;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BiPredicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class PlayerAvatarRenderer {
    /**
     * Fallback for bones with no node info; boneMatrix copies it before returning, so this shared
     * instance is never handed to a caller.
     */
    private static final Matrix4f IDENTITY_MATRIX = new Matrix4f();
    /**
     * Backing memory for the immediate buffer source in renderName; one instance serves every
     * call, which is why each call ends its batch before returning.
     */
    private static final ByteBufferBuilder NAME_BUFFER = new ByteBufferBuilder(4096);

    private PlayerAvatarRenderer() {
    }

    public static void render(
        GunDefinition.ModuleDefinition module,
        GltfModelCache.BakedGltfModel model,
        GunRenderContext context,
        ModuleBonePose bonePose,
        BiPredicate<String, String> visible
    ) {
        // Both the head pass and the nameplate lookup read bone mesh segments, so nothing is drawn
        // without them or without the avatar flag.
        if (module == null || model == null || model.boneMeshModel() == null || !PlayerAvatarSurfaceResolver.enabled(module)) {
            return;
        }
        // Until the asynchronous profile fetch finishes, this is the default skin for the UUID;
        // later frames pick up the fetched texture from the same cache entry.
        GltfRenderMaterial material = GltfRenderMaterial.of(PlayerAvatarSkinCache.texture(module)).withoutReflectiveMaps();
        renderHead(module, model, context, bonePose, visible, material);
        renderName(module, model, context, bonePose);
    }

    /**
     * Also callable on its own; it draws nothing when the name state is blank or no segment
     * resolves to a nameplate.
     */
    public static void renderName(
        GunDefinition.ModuleDefinition module,
        GltfModelCache.BakedGltfModel model,
        GunRenderContext context,
        ModuleBonePose bonePose
    ) {
        String name = module.states().getOrDefault("player_avatar_name", "").trim();
        if (name.isBlank()) {
            return;
        }
        NameplateSurface surface = nameplateSurface(module, model);
        if (surface == null) {
            return;
        }
        PoseStack poseStack = context.poseStack();
        poseStack.pushPose();
        // The bone's global matrix is applied first, so the surface matrix below works in the same
        // bone-local space as the segment's vertex positions.
        poseStack.mulPose(boneMatrix(model, bonePose, surface.boneName()));
        // Columns map text x to the plate's right axis, text y to its down axis, text z to the
        // inverted normal, and the origin to the lifted plate center.
        Matrix4f surfaceMatrix = new Matrix4f();
        surfaceMatrix.setColumn(0, new Vector4f(surface.right(), 0.0f));
        surfaceMatrix.setColumn(1, new Vector4f(surface.down(), 0.0f));
        surfaceMatrix.setColumn(2, new Vector4f(new Vector3f(surface.normal()).negate(), 0.0f));
        surfaceMatrix.setColumn(3, new Vector4f(surface.center(), 1.0f));
        poseStack.mulPose(surfaceMatrix);
        Font font = Minecraft.getInstance().font;
        // Fit the text inside the nameplate, leaving a small margin on each axis
        float widthScale = surface.width() * 0.90f / Math.max(1, font.width(name));
        float heightScale = surface.height() * 0.78f / Math.max(1, font.lineHeight);
        // The smaller scale wins so the text fits both ways; e.g. plate 0.5 wide and 0.1 high,
        // text 50 wide, line height 9: widthScale 0.009, heightScale about 0.0087, so height
        // limits. Math.max(1, ...) avoids dividing by zero on an empty measure.
        float fittedScale = Math.min(widthScale, heightScale);
        // The "player_avatar_name_scale" state multiplies the fitted size, defaulting to 1 so the
        // text exactly fills the margins.
        float scale = fittedScale * floatState(module, "player_avatar_name_scale", 1.0f);
        poseStack.scale(scale, scale, scale);
        // FULL_BRIGHT is packed full light on both the block and sky channels, so the name glows
        // regardless of the scene light unless emissive is "false".
        int light = Boolean.parseBoolean(module.states().getOrDefault("player_avatar_name_emissive", "true"))
            ? LightTexture.FULL_BRIGHT
            : context.packedLight();
        MultiBufferSource.BufferSource nameBuffers = MultiBufferSource.immediate(NAME_BUFFER);
        // Offsetting by half the width and half the line height centers the text on the plate
        // origin; it is drawn white, without shadow or background.
        font.drawInBatch(
            name,
            -font.width(name) * 0.5f,
            -font.lineHeight * 0.5f,
            0xFFFFFFFF,
            false,
            poseStack.last().pose(),
            nameBuffers,
            Font.DisplayMode.NORMAL,
            0,
            light
        );
        // Flushing here empties the shared NAME_BUFFER before the pose is popped, so the text uses
        // this call's matrix and the next call starts empty.
        nameBuffers.endBatch();
        poseStack.popPose();
    }

    /**
     * Draws only segments that pass the caller's visibility test and resolve to the head surface,
     * using the skin texture with a non-culling cutout render type so back faces also show.
     */
    private static void renderHead(
        GunDefinition.ModuleDefinition module,
        GltfModelCache.BakedGltfModel model,
        GunRenderContext context,
        ModuleBonePose bonePose,
        BiPredicate<String, String> visible,
        GltfRenderMaterial material
    ) {
        // The scope labels the draw for the buffered renderer and is closed by try-with-resources
        // even if rendering throws.
        try (BufferedGltfModelRenderer.DrawSourceScope ignored = BufferedGltfModelRenderer.drawSource(
            "player_avatar:" + module.id() + ":head"
        )) {
            BufferedGltfModelRenderer.renderBoneMatrices(
                model,
                material,
                context.poseStack().last().pose(),
                context.packedLight(),
                boneName -> boneMatrix(model, bonePose, boneName),
                (boneName, meshName) -> visible.test(boneName, meshName)
                    && PlayerAvatarSurfaceResolver.surface(module, boneName, meshName)
                    == PlayerAvatarSurfaceResolver.Surface.HEAD,
                RenderType.entityCutoutNoCull(material.diffuse())
            );
        }
    }

    /**
     * Returns the first renderable name segment whose edges can be found and are not degenerate,
     * or null when none qualifies; later name segments are ignored.
     */
    private static NameplateSurface nameplateSurface(
        GunDefinition.ModuleDefinition module,
        GltfModelCache.BakedGltfModel model
    ) {
        if (model == null || model.boneMeshModel() == null) {
            return null;
        }
        for (BoneMeshModel.Segment segment : model.boneMeshModel().renderableSegments()) {
            if (PlayerAvatarSurfaceResolver.surface(module, segment.boneName(), segment.meshName())
                != PlayerAvatarSurfaceResolver.Surface.NAME
                || segment.vertices().isEmpty()) {
                continue;
            }
            // The nameplate's axes are derived from the UV extents of the segment
            float minU = Float.POSITIVE_INFINITY;
            float maxU = Float.NEGATIVE_INFINITY;
            float minV = Float.POSITIVE_INFINITY;
            float maxV = Float.NEGATIVE_INFINITY;
            for (BoneVertex vertex : segment.vertices()) {
                minU = Math.min(minU, vertex.u());
                maxU = Math.max(maxU, vertex.u());
                minV = Math.min(minV, vertex.v());
                maxV = Math.max(maxV, vertex.v());
            }
            // Edge tolerance is 2% of the UV range, at least 1e-5; e.g. U from 0.25 to 0.75 gives
            // 0.01, so vertices with U within 0.01 of 0.25 form the min-U edge.
            float epsilonU = Math.max(1.0e-5f, (maxU - minU) * 0.02f);
            float epsilonV = Math.max(1.0e-5f, (maxV - minV) * 0.02f);
            Vector3f minUEdge = edgeAverage(segment, minU, true, epsilonU);
            Vector3f maxUEdge = edgeAverage(segment, maxU, true, epsilonU);
            Vector3f minVEdge = edgeAverage(segment, minV, false, epsilonV);
            Vector3f maxVEdge = edgeAverage(segment, maxV, false, epsilonV);
            if (minUEdge == null || maxUEdge == null || minVEdge == null || maxVEdge == null) {
                continue;
            }
            // right runs from the min-U edge to the max-U edge and down from min-V to max-V; their
            // lengths become the plate's width and height in bone-space units.
            Vector3f right = maxUEdge.sub(minUEdge, new Vector3f());
            Vector3f down = maxVEdge.sub(minVEdge, new Vector3f());
            float width = right.length();
            float height = down.length();
            // A segment whose edges collapse to a point on either axis cannot orient text, so the
            // search moves on.
            if (width < 1.0e-5f || height < 1.0e-5f) {
                continue;
            }
            right.div(width);
            down.div(height);
            // When vertex normals cancel out, the normal falls back to the negated cross product
            // of right and down.
            Vector3f normal = averageNormal(segment);
            if (normal.lengthSquared() < 1.0e-8f) {
                right.cross(down, normal).negate();
            }
            normal.normalize();
            // Lift the text slightly off the surface to avoid z-fighting
            Vector3f center = minUEdge.add(maxUEdge, new Vector3f()).mul(0.5f).fma(0.006f, normal);
            return new NameplateSurface(segment.boneName(), center, right, down, normal, width, height);
        }
        return null;
    }

    /**
     * Averages positions of vertices whose U or V lies within epsilon of target; returns null when
     * no vertex qualifies.
     */
    private static Vector3f edgeAverage(
        BoneMeshModel.Segment segment,
        float target,
        boolean uAxis,
        float epsilon
    ) {
        Vector3f result = new Vector3f();
        int count = 0;
        Set<Integer> sourceIndices = new HashSet<>();
        for (BoneVertex vertex : segment.vertices()) {
            float coordinate = uAxis ? vertex.u() : vertex.v();
            // Each source vertex counts once, so vertices repeated across triangles do not pull
            // the average toward themselves.
            if (!(Math.abs(coordinate - target) > epsilon) && sourceIndices.add(vertex.sourceIndex())) {
                result.add(vertex.x(), vertex.y(), vertex.z());
                count++;
            }
        }
        return count == 0 ? null : result.div(count);
    }

    /**
     * Returns the unnormalized sum of vertex normals; the caller only needs its direction, and an
     * empty segment gives the zero vector.
     */
    private static Vector3f averageNormal(BoneMeshModel.Segment segment) {
        Vector3f normal = new Vector3f();
        for (BoneVertex vertex : segment.vertices()) {
            normal.add(vertex.normalX(), vertex.normalY(), vertex.normalZ());
        }
        return normal;
    }

    private static Matrix4f boneMatrix(GltfModelCache.BakedGltfModel model, ModuleBonePose bonePose, String boneName) {
        Matrix4f matrix;
        if (bonePose != null) {
            matrix = bonePose.global(boneName);
        } else {
            GltfModelCache.NodeInfo info = model == null ? null : model.nodeInfo(boneName);
            matrix = info == null ? IDENTITY_MATRIX : info.globalTransform();
        }
        // A copy is returned because the pose or node matrix may be shared, and callers pass it to
        // mulPose or the renderer.
        return new Matrix4f(matrix);
    }

    private static float floatState(GunDefinition.ModuleDefinition module, String key, float fallback) {
        return ModuleStateValues.decimal(module.states(), key, fallback);
    }

    /**
     * right, down and normal are unit vectors in bone space; center is already lifted off the
     * surface; width and height are edge distances.
     */
    private record NameplateSurface(
        String boneName,
        Vector3f center,
        Vector3f right,
        Vector3f down,
        Vector3f normal,
        float width,
        float height
    ) {
    }
}
