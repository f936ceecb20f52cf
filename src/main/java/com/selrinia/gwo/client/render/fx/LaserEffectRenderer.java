package com.selrinia.gwo.client.render.fx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.selrinia.gwo.client.render.GwoRenderTypes;
import com.selrinia.gwo.client.runtime.RuntimeBonePoseCache;
import com.selrinia.gwo.compat.IrisCompat;
import com.selrinia.gwo.entity.target.TargetTrace;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws a laser module's beam and the dot where it lands. The beam is cast once per tick and
 * effect through LaserHitCache. Geometry is built in the space of the emitter pose, which the
 * current model-view matrix takes to camera space: camera space itself in first person, the
 * camera-relative level space in third person. With a shader pack the draw goes into
 * IrisLaserLayer, which is blended over the finished frame.
 */
public final class LaserEffectRenderer {
    private static final LaserHitCache HITS = new LaserHitCache();
    /** Own buffer for the shader-pack path, which must be drawn while the capture is open. */
    private static final ByteBufferBuilder BUFFER = new ByteBufferBuilder(4096);
    /** How far the dot sits off the surface, so it is not lost in the depth test. */
    private static final float DOT_LIFT = 0.01F;
    private static final int DOT_SEGMENTS = 8;
    /** Past this distance from the eye the dot grows with distance, keeping its size on screen. */
    private static final float DOT_CONSTANT_DISTANCE = 3.5F;

    private LaserEffectRenderer() {
    }

    /** Starts with no cached hits; safe to call again. */
    public static void init() {
        HITS.clear();
    }

    public static void renderFirstPerson(String effectId, Matrix4f emitterPose, MultiBufferSource buffers,
                                         int color, float range, float beamWidth, float beamAlpha,
                                         float dotSize, float dotAlpha, Vector3f direction) {
        Minecraft minecraft = Minecraft.getInstance();
        render(effectId, emitterPose, buffers, minecraft.player, color, range, beamWidth, beamAlpha,
                dotSize, dotAlpha, direction, true);
    }

    /**
     * Inside the scope picture only the dot is drawn; it shares the first-person hit, since the
     * effect id and frame are the same.
     */
    public static void renderFirstPersonScopeOverlay(String effectId, Matrix4f emitterPose,
                                                     MultiBufferSource buffers, int color, float range,
                                                     float beamWidth, float beamAlpha, float dotSize,
                                                     float dotAlpha, Vector3f direction) {
        Minecraft minecraft = Minecraft.getInstance();
        render(effectId, emitterPose, buffers, minecraft.player, color, range, beamWidth, beamAlpha,
                dotSize, dotAlpha, direction, false);
    }

    /** The owner, when it is a player in the level, is left out of the ray. */
    public static void renderThirdPerson(String effectId, Matrix4f emitterPose, MultiBufferSource buffers,
                                         UUID ownerId, int color, float range, float beamWidth,
                                         float beamAlpha, float dotSize, float dotAlpha, Vector3f direction) {
        Minecraft minecraft = Minecraft.getInstance();
        Entity owner = ownerId == null || minecraft.level == null ? null : minecraft.level.getPlayerByUUID(ownerId);
        render(effectId, emitterPose, buffers, owner, color, range, beamWidth, beamAlpha,
                dotSize, dotAlpha, direction, true);
    }

    private static void render(String effectId, Matrix4f emitterPose, MultiBufferSource buffers, Entity owner,
                               int color, float range, float beamWidth, float beamAlpha, float dotSize,
                               float dotAlpha, Vector3f direction, boolean drawBeam) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || emitterPose == null || buffers == null || direction == null
                || !(range > 0.0F) || IrisCompat.isRenderingShadowPass()) return;
        Vector3f origin = emitterPose.getTranslation(new Vector3f());
        Vector3f beam = emitterPose.transformDirection(new Vector3f(direction));
        if (!(beam.lengthSquared() > 1.0E-12F)) return;
        beam.normalize();

        // Emitter space to the level: the model-view matrix gives camera space, the camera's
        // rotation and position give the level.
        Camera camera = minecraft.gameRenderer.getMainCamera();
        Matrix4f toView = new Matrix4f(RenderSystem.getModelViewMatrix());
        Matrix4f fromView = new Matrix4f(toView).invert();
        Quaternionf toWorld = new Quaternionf(camera.rotation());
        Vector3f offset = toView.transformPosition(origin, new Vector3f()).rotate(toWorld);
        Vector3f worldBeam = toView.transformDirection(beam, new Vector3f()).rotate(toWorld).normalize();
        Vec3 start = camera.getPosition().add(offset.x, offset.y, offset.z);
        LaserHitCache.Sample hit = sample(minecraft, effectId, owner, start,
                new Vec3(worldBeam.x, worldBeam.y, worldBeam.z), range);

        Vector3f end = new Vector3f(beam).mul((float) hit.distance()).add(origin);
        Vector3f eye = fromView.transformPosition(new Vector3f());
        Vector3f normal = null;
        if (hit.normal() != null && hit.normal().lengthSqr() > 0.5D) {
            Vector3f worldNormal = new Vector3f((float) hit.normal().x, (float) hit.normal().y, (float) hit.normal().z);
            normal = fromView.transformDirection(worldNormal.rotate(new Quaternionf(toWorld).conjugate())).normalize();
        }
        float colorAlpha = (color >>> 24) / 255.0F;
        Geometry geometry = new Geometry(origin, beam, end, eye, normal, hit.hit(),
                (float) (hit.distance() / range), color, beamWidth, beamAlpha * colorAlpha,
                dotSize, dotAlpha * colorAlpha, drawBeam);

        if (!IrisCompat.isShaderPackInUse()) {
            geometry.emit(buffers.getBuffer(GwoRenderTypes.ENERGY_PULSE));
            return;
        }
        MultiBufferSource.BufferSource own = MultiBufferSource.immediate(BUFFER);
        try (IrisLaserLayer.Capture capture = IrisLaserLayer.begin()) {
            // Drawing into the shader pack's buffers would be overwritten or misread, so without
            // a capture nothing is drawn.
            if (capture == null) return;
            geometry.emit(own.getBuffer(GwoRenderTypes.ENERGY_PULSE));
            own.endBatch();
        }
    }

    /**
     * The cached hit for this frame, or a fresh cast stored for the rest of the tick. A blank
     * effect id is not cached and is cast every time.
     */
    private static LaserHitCache.Sample sample(Minecraft minecraft, String effectId, Entity owner,
                                               Vec3 start, Vec3 direction, float range) {
        String key = effectId == null ? "" : effectId;
        long tick = minecraft.level.getGameTime();
        float partialTick = minecraft.getTimer().getGameTimeDeltaPartialTick(false);
        long frame = RuntimeBonePoseCache.frameIndex();
        LaserHitCache.Sample cached = HITS.get(key, tick, partialTick, frame, start, direction, range);
        if (cached != null) return cached;
        LaserHitCache.Hit cast = cast(minecraft.level, owner, start, direction, range);
        HITS.put(key, tick, cast, frame, start, direction, range);
        LaserHitCache.Sample stored = HITS.get(key, tick, partialTick, frame, start, direction, range);
        return stored != null ? stored : new LaserHitCache.Sample(cast.distance(), cast.normal(), cast.hit());
    }

    /**
     * Blocks by their collision shape (target boards by their model), fluids are passed through;
     * then pickable entities up to the block hit, the owner and its vehicle excluded. Entity hits
     * carry no normal, so the cache blends them between ticks.
     */
    private static LaserHitCache.Hit cast(ClientLevel level, Entity owner, Vec3 start, Vec3 direction, float range) {
        Vec3 end = start.add(direction.scale(range));
        BlockHitResult block = TargetTrace.clip(level, new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, CollisionContext.empty()));
        double distance = range;
        Vec3 normal = null;
        boolean hit = false;
        if (block.getType() != HitResult.Type.MISS) {
            distance = start.distanceTo(block.getLocation());
            normal = TargetTrace.normal(level, block);
            hit = true;
        }
        Vec3 limit = start.add(direction.scale(distance));
        for (Entity entity : level.getEntities(owner, new AABB(start, limit).inflate(0.05D),
                entity -> entity.isPickable() && !entity.isSpectator() && entity.isAlive()
                        && (owner == null || entity.getRootVehicle() != owner.getRootVehicle()))) {
            Optional<Vec3> at = entity.getBoundingBox().clip(start, limit);
            if (at.isPresent() && start.distanceTo(at.get()) < distance) {
                distance = start.distanceTo(at.get());
                normal = null;
                hit = true;
            }
        }
        return new LaserHitCache.Hit(distance, normal, hit);
    }

    /** Beam and dot in emitter space; alphas already include the colour's own alpha. */
    private record Geometry(Vector3f origin, Vector3f beam, Vector3f end, Vector3f eye, Vector3f normal,
                            boolean hit, float reach, int color, float beamWidth, float beamAlpha,
                            float dotSize, float dotAlpha, boolean drawBeam) {
        void emit(VertexConsumer out) {
            int red = color >> 16 & 0xFF;
            int green = color >> 8 & 0xFF;
            int blue = color & 0xFF;
            if (drawBeam && beamWidth > 0.0F && beamAlpha > 0.0F) {
                // A flat strip turned toward the eye, fading out over the laser's range.
                Vector3f side = new Vector3f(beam).cross(new Vector3f(origin).sub(eye));
                if (side.lengthSquared() < 1.0E-12F) side.set(beam).cross(0.0F, 1.0F, 0.0F);
                if (side.lengthSquared() < 1.0E-12F) side.set(1.0F, 0.0F, 0.0F);
                side.normalize(beamWidth * 0.5F);
                int startAlpha = alpha(beamAlpha);
                int endAlpha = alpha(beamAlpha * (1.0F - reach));
                vertex(out, new Vector3f(origin).sub(side), red, green, blue, startAlpha);
                vertex(out, new Vector3f(origin).add(side), red, green, blue, startAlpha);
                vertex(out, new Vector3f(end).add(side), red, green, blue, endAlpha);
                vertex(out, new Vector3f(end).sub(side), red, green, blue, endAlpha);
            }
            if (!hit || dotSize <= 0.0F || dotAlpha <= 0.0F) return;
            // A disc facing the eye, bright in the centre and fading to its rim.
            Vector3f center = normal != null
                    ? new Vector3f(normal).mul(DOT_LIFT).add(end)
                    : new Vector3f(beam).mul(-DOT_LIFT).add(end);
            Vector3f toEye = new Vector3f(eye).sub(center);
            float distance = toEye.length();
            if (distance < 1.0E-4F) return;
            toEye.div(distance);
            float radius = dotSize * 0.5F * Math.max(1.0F, distance / DOT_CONSTANT_DISTANCE);
            Vector3f right = new Vector3f(toEye).cross(0.0F, 1.0F, 0.0F);
            if (right.lengthSquared() < 1.0E-8F) right.set(1.0F, 0.0F, 0.0F);
            right.normalize();
            Vector3f up = new Vector3f(right).cross(toEye).normalize();
            int centerAlpha = alpha(dotAlpha);
            for (int i = 0; i < DOT_SEGMENTS; i++) {
                Vector3f a = rim(center, right, up, radius, i);
                Vector3f b = rim(center, right, up, radius, i + 1);
                // Quads only: the last corner repeats, making each quad one triangle.
                vertex(out, center, red, green, blue, centerAlpha);
                vertex(out, a, red, green, blue, 0);
                vertex(out, b, red, green, blue, 0);
                vertex(out, b, red, green, blue, 0);
            }
        }

        private static Vector3f rim(Vector3f center, Vector3f right, Vector3f up, float radius, int index) {
            double angle = Math.PI * 2.0D * index / DOT_SEGMENTS;
            return new Vector3f(center)
                    .fma((float) Math.cos(angle) * radius, right)
                    .fma((float) Math.sin(angle) * radius, up);
        }

        private static int alpha(float value) {
            return Math.round(Math.clamp(value, 0.0F, 1.0F) * 255.0F);
        }

        private static void vertex(VertexConsumer out, Vector3f at, int red, int green, int blue, int alpha) {
            out.addVertex(at.x, at.y, at.z).setColor(red, green, blue, alpha);
        }
    }
}
