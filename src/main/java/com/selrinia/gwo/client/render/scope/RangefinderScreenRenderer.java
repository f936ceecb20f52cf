/*
 * Draws the rangefinder text onto the screen mesh of a scope model. It projects the screen node's
 * vertices onto the configured right and down axes to find a rectangle and its mean depth. From
 * these it builds a matrix that lays font space on that rectangle just in front of the mesh. The
 * text is scaled to fit and drawn in red at full brightness through its own immediate buffer.
 */
package com.selrinia.gwo.client.render.scope;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.render.context.GunRenderContext;
import com.selrinia.gwo.compat.IrisCompat;
import com.selrinia.gwo.content.GunDefinition;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class RangefinderScreenRenderer {

    private static final ByteBufferBuilder BUFFER = new ByteBufferBuilder(4096);

    private RangefinderScreenRenderer() {}

    public static void render(
            GunDefinition.ModuleDefinition module, GltfModelCache.BakedGltfModel model, GunRenderContext context) {
        var node = module.states().getOrDefault("rangefinder_screen_node", "");
        // Nothing is drawn during the shaders' shadow pass.
        if (node.isBlank() || IrisCompat.isRenderingShadowPass()) return;
        var geometry = MagnifiedScopePostRenderer.geometry(model, node);
        if (geometry.vertices().isEmpty()) return;
        // Unknown axis strings fall back to +z.
        var right = axis(module.states().getOrDefault("rangefinder_screen_right", "+z"));
        var down = axis(module.states().getOrDefault("rangefinder_screen_down", "-y"));
        // With the defaults +z and -y, right × down is (1,0,0), so the normal is (-1,0,0);
        // parallel axes give a zero vector and the length test rejects them.
        var normal = new Vector3f(right).cross(down).negate();
        if (normal.lengthSquared() < 0.5F) return;
        float left = Float.POSITIVE_INFINITY, top = Float.POSITIVE_INFINITY,
                farRight = Float.NEGATIVE_INFINITY, bottom = Float.NEGATIVE_INFINITY, depth = 0F;
        // x and y are each vertex's extent along right and down, and depth accumulates its
        // position along the normal for an average.
        for (var v : geometry.vertices()) {
            float x = v.x() * right.x + v.y() * right.y + v.z() * right.z;
            float y = v.x() * down.x + v.y() * down.y + v.z() * down.z;
            left = Math.min(left, x);
            farRight = Math.max(farRight, x);
            top = Math.min(top, y);
            bottom = Math.max(bottom, y);
            depth += v.x() * normal.x + v.y() * normal.y + v.z() * normal.z;
        }
        float width = farRight - left, height = bottom - top;
        // A mesh that is flat along either screen axis has no area to write on.
        if (width <= 0.00001F || height <= 0.00001F) return;
        // The 0.003 step along the normal places the text slightly in front of the mesh instead of
        // on it.
        var center = new Vector3f(right)
                .mul((left + farRight) * 0.5F)
                .fma((top + bottom) * 0.5F, down)
                .fma(depth / geometry.vertices().size() + 0.003F, normal);
        // Font x maps to right, font y (which grows downward) to down, font z to the negated
        // normal, and the origin to the rectangle's center.
        var surface = new Matrix4f()
                .setColumn(0, new Vector4f(right, 0F))
                .setColumn(1, new Vector4f(down, 0F))
                .setColumn(2, new Vector4f(new Vector3f(normal).negate(), 0F))
                .setColumn(3, new Vector4f(center, 1F));
        var font = Minecraft.getInstance().font;
        var text = RangefinderClient.displayText(module, context);
        // Fits the widest expected string "L 0000 m" into 88% of the width and one line into 65%
        // of the height, taking the smaller scale.
        float scale = Math.min(width * 0.88F / font.width("L 0000 m"), height * 0.65F / font.lineHeight);
        PoseStack pose = context.poseStack();
        pose.pushPose();
        try {
            pose.mulPose(surface);
            pose.scale(scale, scale, scale);
            var buffers = MultiBufferSource.immediate(BUFFER);
            // Offsetting by half the text width and half the line height centers it on the origin;
            // 0xFFFF3030 is opaque red.
            font.drawInBatch(text, -font.width(text) * 0.5F, -font.lineHeight * 0.5F, 0xFFFF3030, false,
                    pose.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
            // Flushing here draws the text while this pose is still pushed.
            buffers.endBatch();
        } finally {
            pose.popPose();
        }
    }

    private static Vector3f axis(String axis) {
        return switch (axis) {
            case "-z" -> new Vector3f(0F, 0F, -1F);
            case "+x" -> new Vector3f(1F, 0F, 0F);
            case "-x" -> new Vector3f(-1F, 0F, 0F);
            case "+y" -> new Vector3f(0F, 1F, 0F);
            case "-y" -> new Vector3f(0F, -1F, 0F);
            default -> new Vector3f(0F, 0F, 1F);
        };
    }
}
