/*
 * Renders the workbench block entity from quads built once at class load: compile turns every cube
 * face of WorkbenchModel into a four-corner quad, grouped by bone in first-seen order.
 * reloadEmissive reads the emissive texture, keeps only quads whose UV rectangle passes the alpha
 * test and publishes that subset through volatile fields, falling back to the full geometry on any
 * failure. render places and turns the model by the block's facing, works out the animation time,
 * then draws the base pass with block light and the emissive subset at full brightness. draw
 * applies each bone's animated offset and pivot rotation, then writes the quads through the batch
 * writer when one is available, or one by one otherwise.
 */
package com.selrinia.gwo.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import com.selrinia.gwo.compat.IrisCompat;
import com.selrinia.gwo.workbench.WorkbenchAnimations;
import com.selrinia.gwo.workbench.WorkbenchBlock;
import com.selrinia.gwo.workbench.WorkbenchEntity;
import com.selrinia.gwo.workbench.WorkbenchModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Renderiza o Gunsmith Workbench a partir de {@link WorkbenchModel}, com animacao por grupo (bone)
 * e uma camada emissiva filtrada pela textura emissiva.
 */
public final class WorkbenchRenderer implements BlockEntityRenderer<WorkbenchEntity> {

    /**
     * Base texture for the cutout pass; render also passes it to IrisCompat before drawing.
     */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("gwo", "textures/block/gunsmith_workbench/gunsmith_workbench.png");

    /** Textura emissiva do workbench. */
    private static final ResourceLocation EMISSIVE =
            ResourceLocation.fromNamespaceAndPath("gwo", "textures/block/gunsmith_workbench/gunsmith_workbench_e.png");

    /**
     * One corner in model space with its texture coordinate.
     */
    private record Vertex(float x, float y, float z, float u, float v) {}
    /** Quad com os vertices originais e a forma ja compilada usada no draw. */
    private record Quad(Vertex[] vertices, float nx, float ny, float nz, CompiledQuad compiled) {
        /**
         * Compiles the corners at construction so every frame reuses the same packed array.
         */
        Quad(Vertex[] vertices, float nx, float ny, float nz) {
            this(vertices, nx, ny, nz, compileQuad(vertices, nx, ny, nz));
        }
        /**
         * Packs four corners as five floats each (x, y, z, u, v); corner i starts at offset i * 5,
         * so corner 2 starts at 10; it reads exactly indices 0 to 3.
         */
        private static CompiledQuad compileQuad(Vertex[] vertices, float nx, float ny, float nz) {
            float[] data = new float[20];
            for (int i = 0; i < 4; i++) {
                Vertex v = vertices[i]; int o = i * 5;
                data[o] = v.x(); data[o + 1] = v.y(); data[o + 2] = v.z(); data[o + 3] = v.u(); data[o + 4] = v.v();
            }
            return new CompiledQuad(data, nx, ny, nz);
        }
    }

    /** Geometria compilada uma unica vez a partir de WorkbenchModel. */
    private static final Map<String, List<Quad>> QUADS = compile();
    /** Quads emissivas filtradas pelo canal alfa da textura emissiva. */
    private static volatile Map<String, List<Quad>> emissiveQuads = QUADS;
    /**
     * Picks the mask render type in render; it is true only after a reload whose filtering
     * finished and found a binary alpha channel.
     */
    private static volatile boolean binaryEmissive;

    /** Filtra as quads emissivas pela textura; em falha mantem o modelo completo. */
    public static void reloadEmissive(ResourceManager resources) {
        // Cleared first so a failing reload leaves it false while emissiveQuads falls back to
        // QUADS.
        binaryEmissive = false;
        Map<String, List<Quad>> filtered = new LinkedHashMap<>();
        // try-with-resources: fecha stream e imagem mesmo se NativeImage.read/visible lancarem.
        try (InputStream stream = resources.open(EMISSIVE);
             NativeImage image = NativeImage.read(stream)) {
            // The lambda yields the alpha byte, the top 8 bits of the RGBA int, as 0 to 255.
            boolean binary = BinaryAlphaMask.isBinary(image.getWidth(), image.getHeight(),
                    (x, y) -> image.getPixelRGBA(x, y) >>> 24);
            for (Map.Entry<String, List<Quad>> group : QUADS.entrySet()) {
                List<Quad> visible = new ArrayList<>();
                for (Quad quad : group.getValue()) {
                    // Takes min and max over all four corners to get the quad's UV bounding
                    // rectangle, whatever order the corners come in.
                    float u0 = Float.POSITIVE_INFINITY, v0 = u0, u1 = Float.NEGATIVE_INFINITY, v1 = u1;
                    for (Vertex vertex : quad.vertices()) {
                        u0 = Math.min(u0, vertex.u()); v0 = Math.min(v0, vertex.v());
                        u1 = Math.max(u1, vertex.u()); v1 = Math.max(v1, vertex.v());
                    }
                    if (EmissiveUvMask.visible(image.getWidth(), image.getHeight(), u0, v0, u1, v1,
                            (x, y) -> image.getPixelRGBA(x, y) >>> 24)) visible.add(quad);
                }
                // Groups with no visible quad are dropped, so draw skips their pose work; the map
                // can end up empty, which render checks.
                if (!visible.isEmpty()) filtered.put(group.getKey(), List.copyOf(visible));
            }
            // Assigned only after every group is processed, so an exception partway never
            // publishes a partial map.
            emissiveQuads = Collections.unmodifiableMap(filtered);
            binaryEmissive = binary;
        } catch (IOException | RuntimeException failure) {
            // Falhas fora de IOException tambem mantem o modelo emissivo completo.
            emissiveQuads = QUADS;
            // binaryEmissive stays false from the reset at the top.
            LogUtils.getLogger().warn("Unable to filter workbench emissive geometry; keeping full model", failure);
        }
    }

    /**
     * The context is not kept; all geometry is static.
     */
    public WorkbenchRenderer(BlockEntityRendererProvider.Context context) {}

    /** Caixa de renderizacao expandida em 2 blocos. */
    @Override
    public AABB getRenderBoundingBox(WorkbenchEntity entity) {
        // Gives a box reaching two blocks past every side, so geometry outside the block's own
        // cube, such as the half-block shift in render, is not culled.
        return new AABB(entity.getBlockPos()).inflate(2.0);
    }

    @Override
    public void render(WorkbenchEntity entity, float partial, PoseStack poses, MultiBufferSource buffers,
                       int light, int overlay) {
        // The clockwise neighbour of facing sets the sideways shift; facing north gives east, step
        // (1, 0), so the translation is (1.0, 0, 0.5), the edge shared with the east neighbour.
        Direction facing = entity.getBlockState().getValue(WorkbenchBlock.FACING);
        Direction right = facing.getClockWise();

        poses.pushPose();
        poses.translate(0.5 + right.getStepX() * 0.5, 0.0, 0.5 + right.getStepZ() * 0.5);
        // Rotation about Y happens after the shift, so it turns the model around that shared-edge
        // point.
        poses.mulPose(Axis.YP.rotationDegrees(WorkbenchModel.angle(facing)));

        IrisCompat.preparePreloadedTexturePbr(Minecraft.getInstance().getTextureManager().getTexture(TEXTURE));
        // Seconds since the animation started: ticks elapsed plus the partial tick, divided by 20
        // ticks per second; 30 ticks with partial 0.5 gives 1.525. Inactive or level-less entities
        // use 0.
        double t = entity.active && entity.getLevel() != null
                ? (entity.getLevel().getGameTime() - entity.animationStart + partial) / 20.0
                : 0.0;
        t = WorkbenchAnimations.time(entity.animationType, t, entity.total);

        draw(QUADS, poses, buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE)), entity.animationType, t, light);
        // One read of the volatile field serves both the emptiness check and the draw, even if a
        // reload swaps it in between.
        Map<String, List<Quad>> emissive = emissiveQuads;
        if (!emissive.isEmpty()) {
            // Emissivo binario usa a mascara propria quando nao ha shader pack ativo;
            // caso contrario, usa o translucido emissivo padrao.
            draw(emissive, poses, buffers.getBuffer(binaryEmissive && !IrisCompat.isShaderPackInUse()
                            ? GwoRenderTypes.getWorkbenchEmissiveMask(EMISSIVE)
                            : RenderType.entityTranslucentEmissive(EMISSIVE)),
                    entity.animationType, t, LightTexture.FULL_BRIGHT);
        }
        // Matches the push above so the facing transform does not leak to other block entities.
        poses.popPose();
    }

    /**
     * Each group gets its own push and pop; the pivot sandwich rotates about the bone's pivot, and
     * since PoseStack multiplies on the right, vertices are turned about X first, then Y, then Z.
     */
    private static void draw(Map<String, List<Quad>> geometry, PoseStack poses, VertexConsumer consumer,
                              String type, double time, int light) {
        // Looked up once per call for this consumer; null selects the per-quad path below.
        Object bulkWriter = WorkbenchVertexBatch.writer(consumer);
    for (Map.Entry<String, List<Quad>> group : geometry.entrySet()) {
        poses.pushPose();
        WorkbenchAnimations.Pose animation = WorkbenchAnimations.pose(type, group.getKey(), time);
        Vec3 position = animation.position(), rotation = animation.rotation(), pivot = WorkbenchAnimations.pivot(group.getKey());
        poses.translate(position.x, position.y, position.z);

        poses.translate(pivot.x, pivot.y, pivot.z);
        poses.mulPose(Axis.ZP.rotationDegrees((float) rotation.z));
        poses.mulPose(Axis.YP.rotationDegrees((float) rotation.y));
        poses.mulPose(Axis.XP.rotationDegrees((float) rotation.x));
        poses.translate(-pivot.x, -pivot.y, -pivot.z);

        // The same matrix feeds both paths, so batched and per-quad output match.
        PoseStack.Pose pose = poses.last();
            if (bulkWriter != null) {
                WorkbenchVertexBatch.draw(bulkWriter, group.getValue(), Quad::compiled, pose,
                        OverlayTexture.NO_OVERLAY, light);
            } else {
                for (Quad q : group.getValue()) q.compiled().draw(pose, consumer, OverlayTexture.NO_OVERLAY, light);
            }
        // Popping stops one bone's animation from compounding onto the next.
        poses.popPose();
    }
     }

    /**
     * Runs in the static initializer, so an unknown face side throws there and the class fails to
     * initialize.
     */
    private static Map<String, List<Quad>> compile() {
        Map<String, List<Quad>> groups = new LinkedHashMap<>();
        for (WorkbenchModel.Cube cube : WorkbenchModel.CUBES) {
            AABB b = cube.box();
            float x = (float) b.minX, y = (float) b.minY, z = (float) b.minZ;
            float X = (float) b.maxX, Y = (float) b.maxY, Z = (float) b.maxZ;
            for (WorkbenchModel.Face face : cube.faces()) {
                // Corners run bottom-left, bottom-right, top-right, top-left as seen from outside
                // the face (north: X,y then x,y then x,Y then X,Y viewed from -z), matching the UV
                // order below.
                float nx = 0, ny = 0, nz = 0; float[][] points;
                switch (face.side()) {
                    case "north" -> { points = new float[][] { {X,y,z},{x,y,z},{x,Y,z},{X,Y,z} }; nz = -1; }
                    case "south" -> { points = new float[][] { {x,y,Z},{X,y,Z},{X,Y,Z},{x,Y,Z} }; nz = 1; }
                    case "west" -> { points = new float[][] { {x,y,z},{x,y,Z},{x,Y,Z},{x,Y,z} }; nx = -1; }
                    case "east" -> { points = new float[][] { {X,y,Z},{X,y,z},{X,Y,z},{X,Y,Z} }; nx = 1; }
                    case "up" -> { points = new float[][] { {x,Y,Z},{X,Y,Z},{X,Y,z},{x,Y,z} }; ny = 1; }
                    case "down" -> { points = new float[][] { {x,y,z},{X,y,z},{X,y,Z},{x,y,Z} }; ny = -1; }
                    default -> throw new IllegalArgumentException(face.side());
                }
                // The UV rectangle spans the face origin plus its size; u=4, v=8, width 6, height
                // 2 gives U=10, V=10, and the first corner gets (4, 10), the low-v edge being the
                // top.
                float u = face.u(), v = face.v(), U = u + face.width(), V = v + face.height();
                float[][] uv = { {u,V},{U,V},{U,v},{u,v} };
                Vertex[] vertices = new Vertex[4];
                for (int i = 0; i < 4; i++) vertices[i] = new Vertex(points[i][0], points[i][1], points[i][2], uv[i][0], uv[i][1]);
                groups.computeIfAbsent(cube.bone(), ignored -> new ArrayList<>()).add(new Quad(vertices, nx, ny, nz));
            }
        }
        // Lists and map are made unmodifiable so the shared static geometry cannot change after
        // compile.
        groups.replaceAll((name, list) -> List.copyOf(list));
        return Collections.unmodifiableMap(groups);
    }

}
