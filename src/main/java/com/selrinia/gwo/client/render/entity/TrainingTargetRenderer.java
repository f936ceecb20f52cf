/*
 * Draws the training target entity from quads that compile builds once, when the class
 * initialises, from the cube and face data in TrainingTargetModel. Each cube face becomes a
 * four-corner quad with texture coordinates and a normal, grouped by bone name in the order bones
 * first appear and cached as CompiledQuad data. renderModel emits every quad twice: once with the
 * base texture at the given light, and once with the emissive texture through an eyes render type
 * at full brightness. Before drawing, it makes sure the emissive location is backed by
 * TrainingTargetEmissionTexture. Only the target_board bone turns, rotating about the model pivot
 * by the board angle.
 */
package com.selrinia.gwo.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.selrinia.gwo.client.render.CompiledQuad;
import com.selrinia.gwo.compat.IrisCompat;
import com.selrinia.gwo.entity.target.TrainingTargetEntity;
import com.selrinia.gwo.entity.target.TrainingTargetModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 靶机渲染器。
 *
 * <p>启动时把 {@link TrainingTargetModel} 的各个立方体面预先编译为按骨骼分组的矩形，
 * 渲染时直接输出顶点；{@code target_board} 骨骼绕模型枢轴按靶板角度旋转。</p>
 */
public final class TrainingTargetRenderer extends EntityRenderer<TrainingTargetEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "gwo",
        "textures/entity/training_target/training_target.png"
    );
    private static final ResourceLocation EMISSIVE = ResourceLocation.fromNamespaceAndPath( // 发光变体
            "gwo",
            "textures/entity/training_target/training_target_e.png"
    );
    private record Vertex(float x, float y, float z, float u, float v) {
    }

    /**
     * The shorter constructor builds the CompiledQuad from the vertices, so every Quad carries
     * drawing data consistent with its vertices.
     */
    private record Quad(Vertex[] vertices, float nx, float ny, float nz, CompiledQuad compiled) {
        Quad(Vertex[] vertices, float nx, float ny, float nz) {
            this(vertices, nx, ny, nz, compileQuad(vertices, nx, ny, nz));
        }

        // Pre-compute the 5-float vertex layout for CompiledQuad so drawing
        // avoids per-frame array and object allocation
        private static CompiledQuad compileQuad(Vertex[] verts, float nx, float ny, float nz) {
            // Four vertices × five floats (x, y, z, u, v) give 20 entries; vertex i starts at i ×
            // 5, so vertex 2 occupies indices 10 to 14.
            float[] vertexData = new float[20];
            for (int i = 0; i < 4; ++i) {
                Vertex v = verts[i];
                int j = i * 5;
                vertexData[j]     = v.x();
                vertexData[j + 1] = v.y();
                vertexData[j + 2] = v.z();
                vertexData[j + 3] = v.u();
                vertexData[j + 4] = v.v();
            }
            return new CompiledQuad(vertexData, nx, ny, nz);
        }
    }

    /**
     * Built during class initialisation; a face with an unknown side throws inside compile, so the
     * renderer class fails to initialise.
     */
    private static final Map<String, List<Quad>> QUADS = compile();

    public TrainingTargetRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.45F;
    }

    @Override
    public ResourceLocation getTextureLocation(TrainingTargetEntity target) {
        return TEXTURE;
    }

    @Override
    public void render(
            TrainingTargetEntity target,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight
    ) {
        // Passes the body yaw and the board angle for this partial tick; the entityYaw argument is
        // not used for the model.
        renderModel(target.getYRot(), target.angle(partialTick), poseStack, buffer, packedLight);
        super.render(target, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    /**
     * 渲染靶机模型。
     * 发光是用单独的眼睛层所实现的：先用原版材质渲染一次，再用发光材质以全亮度渲染一次。
     */
    public static void renderModel(
            float bodyYaw,
            double boardAngle,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight
    ) {
        TextureManager textureManager = Minecraft.getInstance().getTextureManager();
        // The type check re-registers the emissive location when it holds any other texture or
        // none, so the black-to-transparent conversion is in place before the first draw.
        if (!(textureManager.getTexture(EMISSIVE) instanceof TrainingTargetEmissionTexture)) {
            textureManager.register(EMISSIVE, new TrainingTargetEmissionTexture(EMISSIVE));
        }
        IrisCompat.preparePreloadedTexturePbr(
                Minecraft.getInstance().getTextureManager().getTexture(TEXTURE)
        );

        poseStack.pushPose();
        // Yaw is negated so the model turns in the direction the renderer expects for entity yaw.
        poseStack.mulPose(Axis.YP.rotationDegrees(-bodyYaw));
        draw(poseStack, buffer.getBuffer(RenderType.entityCutoutNoCull(TEXTURE)), boardAngle, packedLight);
        // The second pass reuses the same geometry with packed light 0x00F000F0, full block and
        // sky light, so emissive pixels ignore the world lighting.
        draw(poseStack, buffer.getBuffer(RenderType.eyes(EMISSIVE)), boardAngle, 0x00F000F0);
        poseStack.popPose();
    }

    private static void draw(
            PoseStack poseStack,
            VertexConsumer consumer,
            double boardAngle,
            int packedLight
    ) {
        // Iteration follows LinkedHashMap insertion order, which is the order bones first appear
        // among the model cubes.
        for (var bone : QUADS.entrySet()) {
            poseStack.pushPose();
            if (bone.getKey().equals("target_board")) {
                Vec3 pivot = TrainingTargetModel.INSTANCE.pivot;
                // Translate to the pivot, rotate about X, then translate back, so the board swings
                // around the pivot instead of the model origin.
                poseStack.translate(pivot.x, pivot.y, pivot.z);
                poseStack.mulPose(Axis.XP.rotationDegrees((float) boardAngle));
                poseStack.translate(-pivot.x, -pivot.y, -pivot.z);
            }
            // The pose is read after the optional board rotation, so only target_board quads are
            // drawn rotated.
            PoseStack.Pose pose = poseStack.last();
            for (Quad quad : bone.getValue()) {
                quad.compiled().draw(
                        pose,
                        consumer,
                        OverlayTexture.NO_OVERLAY,
                        packedLight
                );
            }
            poseStack.popPose();
        }
    }

    private static Map<String, List<Quad>> compile() {
        Map<String, List<Quad>> quads = new LinkedHashMap<>();
        for (TrainingTargetModel.Cube cube : TrainingTargetModel.INSTANCE.cubes) {
            AABB b = cube.box();
            float x1 = (float) b.minX;
            float y1 = (float) b.minY;
            float z1 = (float) b.minZ;
            float x2 = (float) b.maxX;
            float y2 = (float) b.maxY;
            float z2 = (float) b.maxZ;
            for (TrainingTargetModel.Face face : cube.faces()) {
                float nx = 0.0F;
                float ny = 0.0F;
                float nz = 0.0F;
                // Each side lists its corners in an order that pairs with uvs below: corners 0 and
                // 1 take v2 and corners 2 and 3 take v1, so on the four vertical faces the bottom
                // edge (y1) gets v2.
                float[][] corners = switch (face.side()) {
                    case "north" -> {
                        nz = -1.0F;
                        yield new float[][]{
                                {x2, y1, z1},
                                {x1, y1, z1},
                                {x1, y2, z1},
                                {x2, y2, z1}
                        };
                    }
                    case "south" -> {
                        nz = 1.0F;
                        yield new float[][]{
                                {x1, y1, z2},
                                {x2, y1, z2},
                                {x2, y2, z2},
                                {x1, y2, z2}
                        };
                    }
                    case "west" -> {
                        nx = -1.0F;
                        yield new float[][]{
                                {x1, y1, z1},
                                {x1, y1, z2},
                                {x1, y2, z2},
                                {x1, y2, z1}
                        };
                    }
                    case "east" -> {
                        nx = 1.0F;
                        yield new float[][]{
                                {x2, y1, z2},
                                {x2, y1, z1},
                                {x2, y2, z1},
                                {x2, y2, z2}
                        };
                    }
                    case "up" -> {
                        ny = 1.0F;
                        yield new float[][]{
                                {x1, y2, z2},
                                {x2, y2, z2},
                                {x2, y2, z1},
                                {x1, y2, z1}
                        };
                    }
                    case "down" -> {
                        ny = -1.0F;
                        yield new float[][]{
                                {x1, y1, z1},
                                {x2, y1, z1},
                                {x2, y1, z2},
                                {x1, y1, z2}
                        };
                    }
                    // Only the six block-face names are accepted; anything else throws with the
                    // side name as the message.
                    default -> throw new IllegalArgumentException(face.side());
                };
                float u1 = face.u();
                float v1 = face.v();
                // The texture region spans from (u, v) by width and height, so u 10 with width 4
                // gives u2 14.
                float u2 = u1 + face.width();
                float v2 = v1 + face.height();
                float[][] uvs = {
                        {u1, v2},
                        {u2, v2},
                        {u2, v1},
                        {u1, v1}
                };
                Vertex[] vertices = new Vertex[4];
                for (int i = 0; i < 4; i++) {
                    vertices[i] = new Vertex(
                            corners[i][0],
                            corners[i][1],
                            corners[i][2],
                            uvs[i][0],
                            uvs[i][1]
                    );
                }
                // Quads are appended to their bone's list in cube and face order; the list is
                // created the first time a bone appears.
                quads.computeIfAbsent(cube.bone(), ignored -> new ArrayList<>()).add(new Quad(vertices, nx, ny, nz));
            }
        }
        // Every bone list and the map are made unmodifiable, so the shared static data cannot
        // change after compile.
        quads.replaceAll((ignored, value) -> List.copyOf(value));
        return Collections.unmodifiableMap(quads);
    }
}
