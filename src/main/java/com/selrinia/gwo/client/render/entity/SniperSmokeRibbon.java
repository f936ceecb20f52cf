/*
 * Tracks server-confirmed sniper shots on the client and waits for a muzzle pose from the first-
 * or third-person pose manager. Once a pose arrives, it precomputes the bullet path by stepping
 * the ballistic profile tick by tick and clipping against blocks, and stores that path as a timed
 * trail. Each AFTER_LEVEL render pass retries pending shots and drops expired ones. It then draws
 * a fallback tracer where no real tracer was seen, and emits camera-facing textured quads along
 * each trail into a private immediate buffer. All state is static, keyed by shooter id and fire
 * event, and cleared when the client level changes; confirmShot must precede captureMuzzle for a
 * trail to be built.
 */
package com.selrinia.gwo.client.render.entity;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.selrinia.gwo.client.render.fx.IrisLaserLayer;
import com.selrinia.gwo.client.render.gpu.GwoShaders;
import com.selrinia.gwo.compat.IrisCompat;
import com.selrinia.gwo.config.GwoClientConfig;
import com.selrinia.gwo.content.AmmoContentRegistry;
import com.selrinia.gwo.content.AmmoDefinition;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.WeaponContentRegistry;
import com.selrinia.gwo.entity.projectile.ResolvedBallisticProfile;
import com.selrinia.gwo.item.GunData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.slf4j.Logger;

/** Captures the actual sniper muzzle pose and keeps textured smoke ribbons behind the bullet. */
public final class SniperSmokeRibbon {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Caps both maps; because they are LinkedHashMaps in insertion order, eviction always removes
     * the oldest entry first.
     */
    private static final int MAX_TRAILS = 8;
    /**
     * Identifies one shot by shooter entity id and fire event id.
     */
    private record Key(int shooter, long event) {}
    /**
     * Shots whose muzzle pose has been captured and whose trail has been built.
     */
    private static final Map<Key, Shot> SHOTS = new LinkedHashMap<>();
    /**
     * Confirmed shots still waiting for a muzzle pose.
     */
    private static final Map<Key, Pending> PENDING = new LinkedHashMap<>();
    /**
     * Level the maps belong to; any mismatch with the current client level wipes both maps.
     */
    private static ClientLevel activeLevel;
    /**
     * Private immediate buffer source, so smoke and fallback tracer batches can be ended
     * independently of the shared level buffers; 64 KiB initial capacity.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.immediate(new ByteBufferBuilder(64 * 1024));
    private SniperSmokeRibbon() {}
    public static void clear() { SHOTS.clear(); PENDING.clear(); activeLevel = null; }
    /**
     * Game time in ticks plus the current partial tick; requires minecraft.level to be non-null.
     */
    private static double now(Minecraft minecraft) {
        return minecraft.level.getGameTime() + minecraft.getTimer().getGameTimeDeltaPartialTick(false);
    }

    /** Registers a server-confirmed sniper shot, even when its tracer is hidden or disabled. */
    public static void confirmShot(Player shooter, String identity, long event, Vec3 fireDirection,
            boolean tracerVisible) {
        Minecraft minecraft = Minecraft.getInstance();
        // Runs before the null check, so a change to no level still drops shots from the old
        // level.
        if (activeLevel != minecraft.level) { clear(); activeLevel = minecraft.level; }
        if (minecraft.level == null || fireDirection == null || event <= 0L) return;
        ItemStack stack = shooter.getMainHandItem();
        // The shot is ignored unless the shooter's main-hand stack carries the identity sent with
        // the confirmation.
        if (!Objects.equals(identity, GunData.identityId(stack))) return;
        GunDefinition weapon = WeaponContentRegistry.get(GunData.contentId(stack));
        if (weapon == null || !"sniper_rifle".equals(weapon.creativeCategory())) return;
        Key key = new Key(shooter.getId(), event);
        // Repeated confirmations for the same shot are ignored, whether or not its pose has
        // already been captured.
        if (SHOTS.containsKey(key) || PENDING.containsKey(key)) return;
        AmmoDefinition ammo = AmmoContentRegistry.get(GunData.loadedAmmoType(stack));
        // Every setting lookup answers with its fallback, so the profile uses default settings.
        ResolvedBallisticProfile profile = ResolvedBallisticProfile.resolve(
                weapon, ammo, 0.0F, (setting, fallback) -> fallback);
        // Without an ammo definition, the fallback tracer uses size 0.9 and a fixed default
        // colour.
        Pending pending = new Pending(shooter, profile, fireDirection.normalize(), tracerVisible,
                ammo == null ? 0.9F : ammo.tracer().sizeMultiplier(),
                ammo == null ? 0xFFFFD9A0 : ammo.tracer().color(), now(minecraft));
        PENDING.put(key, pending);
        while (PENDING.size() > MAX_TRAILS) PENDING.remove(PENDING.keySet().iterator().next());
        // Tries the pose sources immediately; if neither has a pose yet, render retries every
        // frame until the pending entry times out.
        resolveMuzzle(key, pending);
    }

    /**
     * The first-person snapshot is used only for the local player in a first-person camera; all
     * other cases ask the third-person manager. Index 0 of the returned pose is the muzzle and
     * index 1 the direction. A successful capture removes the pending entry, so it happens at most
     * once.
     */
    private static void resolveMuzzle(Key key, Pending pending) {
        Minecraft minecraft = Minecraft.getInstance();
        boolean local = pending.player == minecraft.player;
        Vec3[] pose = local && minecraft.options.getCameraType().isFirstPerson()
                ? FirstPersonTracerSnapshotManager.smokeMuzzle(key.event)
                : ThirdPersonTracerPoseManager.smokeMuzzle(key.shooter, key.event);
        if (pose != null && pose[1] != null) captureMuzzle(key.shooter, key.event, pose[0], pose[1]);
    }

    /**
     * Also called directly by ThirdPersonTracerPoseManager.capture; it has no effect unless the
     * key is pending. The path is simulated for at most 80 ticks or 120 blocks.
     */
    static void captureMuzzle(int shooter, long event, Vec3 muzzle, Vec3 gunDirection) {
        Minecraft minecraft = Minecraft.getInstance();
        Key key = new Key(shooter, event);
        Pending pending = PENDING.remove(key);
        if (pending == null || minecraft.level == null) return;
        while (SHOTS.size() >= MAX_TRAILS) SHOTS.remove(SHOTS.keySet().iterator().next());
        double firedAt = now(minecraft);
        SmokeRibbonTrail trail = new SmokeRibbonTrail(muzzle, firedAt);
        Vec3 velocity = gunDirection.normalize().scale(pending.profile.muzzleVelocityPerTick());
        Vec3 position = muzzle;
        double travelled = 0.0;
        double absoluteTime = firedAt;
        // Each iteration covers one tick of flight, clipped to the remaining distance budget: at
        // 30 blocks/tick with 100 already travelled, the step is 20.
        for (int iteration = 0; iteration < 80 && travelled < 120.0; iteration++) {
            double speed = velocity.length();
            double step = Math.min(speed, 120.0 - travelled);
            if (step < 1.0e-6D) break;
            Vec3 next = position.add(velocity.normalize().scale(step));
            // Clips against block collision shapes and any fluid, with the shooter as the
            // collision context.
            BlockHitResult hit = minecraft.level.clip(new ClipContext(position, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, pending.player));
            if (hit.getType() != HitResult.Type.MISS) next = hit.getLocation();
            double stepDistance = position.distanceTo(next);
            // Adds the fraction of a tick the step took: a full step adds 1, and a hit 12 blocks
            // into a 30 blocks/tick step adds 0.4.
            absoluteTime += stepDistance / Math.max(1.0e-6D, velocity.length());
            trail.append(next, absoluteTime);
            travelled += stepDistance;
            position = next;
            if (hit.getType() != HitResult.Type.MISS) break;
            // Velocity is advanced only after a step without a hit, because a hit ends the loop
            // above.
            velocity = pending.profile.velocityAfterTick(velocity, false);
        }
        SHOTS.put(key, new Shot(trail, event, firedAt, pending));
    }

    /**
     * Called when the real tracer was drawn, which suppresses the fallback tracer for that shot.
     */
    static void markTracerRendered(int shooter, long event) {
        Shot shot = SHOTS.get(new Key(shooter, event));
        if (shot != null) shot.realTracerSeen = true;
    }

    /**
     * created is in game ticks and drives the 20-tick pending timeout in render.
     */
    private record Pending(Player player, ResolvedBallisticProfile profile, Vec3 direction,
            boolean tracerVisible, float size, int color, double created) {}

    public static void render(RenderLevelStageEvent event) {
        // Skips every other stage and the Iris shadow pass, so the ribbons are drawn once per
        // frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || IrisCompat.isRenderingShadowPass()) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != activeLevel) { clear(); activeLevel = minecraft.level; }
        if (minecraft.level == null) return;
        // Iterates over a copy because resolveMuzzle can remove entries from PENDING through
        // captureMuzzle.
        for (Map.Entry<Key, Pending> entry : new ArrayList<>(PENDING.entrySet())) {
            if (now(minecraft) - entry.getValue().created > 20.0D) PENDING.remove(entry.getKey());
            else resolveMuzzle(entry.getKey(), entry.getValue());
        }
        if (SHOTS.isEmpty() || GwoShaders.laserLayer() == null) return;
        double now = minecraft.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Uses the event's partial tick for the render-time clock.
        SHOTS.values().removeIf(shot -> shot.trail.expired(now));
        // At MINIMAL particles the smoke quads are skipped, but the fallback tracer is still
        // drawn.
        boolean smoke = minecraft.options.particles().get() != ParticleStatus.MINIMAL;
        Vec3 camera = event.getCamera().getPosition();
        int vertices = 0;
        // The try-with-resources scope sets up the world render state with the event's projection
        // and closes it after drawing.
        try (SmokeWorldRenderState ignored = new SmokeWorldRenderState(event.getProjectionMatrix())) {
            PoseStack pose = new PoseStack();
            pose.mulPose(event.getModelViewMatrix());
            // Trail nodes are in world coordinates, so the pose is shifted by the negative camera
            // position.
            pose.translate(-camera.x, -camera.y, -camera.z);
            MultiBufferSource.BufferSource buffer = BUFFERS;
            VertexConsumer sink = null;
            for (Shot shot : SHOTS.values()) {
                // Smoke from the previous shot is flushed before the fallback tracer requests a
                // different render type from the same buffer source.
                if (sink != null) { flushSmoke(buffer); sink = null; }
                renderMissingTracer(shot, now, camera, pose, buffer);
                if (!smoke) continue;
                shot.trail.prune(now);
                List<SmokeRibbonTrail.Node> nodes = shot.trail.nodes;
                if (nodes.size() < 2) continue;
                double tail = nodes.getFirst().distance();
                double head = shot.trail.head().distance();
                if (!shot.loggedRender && now - shot.started >= 1.0D) {
                    float maxAlpha = 0.0F;
                    for (SmokeRibbonTrail.Node node : nodes) maxAlpha = Math.max(maxAlpha,
                            opacity(node, tail, head, now, camera));
                    shot.loggedRender = true;
                }
                // Uses every second node at DECREASED particles or when the oldest node is over 48
                // blocks away, roughly halving the quads.
                int stride = minecraft.options.particles().get() == ParticleStatus.DECREASED
                        || nodes.getFirst().position().distanceToSqr(camera) > 48.0D * 48.0D ? 2 : 1;
                // Refresh the light sample only every few ticks to avoid per-quad light lookups.
                if (now >= shot.nextLightUpdate) {
                    // Samples the packed light at the middle node and reuses it for 5 ticks.
                    shot.light = LevelRenderer.getLightColor(minecraft.level,
                            BlockPos.containing(nodes.get(nodes.size() / 2).position()));
                    shot.nextLightUpdate = now + 5.0D;
                }
                for (int i = 0; i < nodes.size(); i += stride) {
                    SmokeRibbonTrail.Node a = nodes.get(i);
                    // When the stride steps past the list, the last segment ends at the trail
                    // head.
                    SmokeRibbonTrail.Node b = i + stride < nodes.size() ? nodes.get(i + stride) : shot.trail.head();
                    // Zero-length segments are skipped; the head node can coincide with the last
                    // stored node.
                    if (b.distance() - a.distance() < 1.0e-6D) continue;
                    Vec3 midpoint = a.position().add(b.position()).scale(0.5D);
                    // Matches the far fade in opacity, which reaches zero at 96 blocks.
                    if (midpoint.distanceToSqr(camera) > 96.0D * 96.0D) continue;
                    if (sink == null) sink = buffer.getBuffer(Material.VALUE);
                    emit(a, b, tail, head, now, shot.seed, camera, shot.light, sink, pose.last());
                    // The counter rises once per segment handed to emit, capping all shots
                    // together at 640 segments per frame.
                    if (++vertices >= 640) break;
                }
                if (vertices >= 640) break;
            }
            if (sink != null) flushSmoke(buffer);
        }
    }

    /** Isolate this material from deferred G-buffers and draw only into the forward buffer. */
    private static void flushSmoke(MultiBufferSource.BufferSource buffer) {
        try (IrisLaserLayer.Capture ignored = IrisLaserLayer.begin()) {
            // When no Iris capture is returned, the main render target is bound for writing
            // instead.
            if (ignored == null) Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
            RenderSystem.colorMask(true, true, true, true);
            buffer.endBatch(Material.VALUE);
        }
    }

    /**
     * Age is normalised over 24 ticks; the horizontal wobble grows quadratically up to 0.035
     * blocks and the node rises up to 0.02. At age 12 ticks the factor is 0.5, giving a wobble of
     * 0.00875 and a rise of 0.01.
     */
    private static Vec3 drift(SmokeRibbonTrail.Node node, double now, double seed) {
        double age = Math.max(0.0D, Math.min(1.0D, (now - node.born()) / 24.0D));
        double amount = 0.035D * age * age;
        return node.position().add(Math.sin(node.distance() * 0.7D + seed) * amount, 0.02D * age,
                Math.cos(node.distance() * 0.53D + seed) * amount);
    }

    /**
     * Multiplies the lifetime alpha by three factors: an envelope ramping over 1.5 blocks at both
     * trail ends, a near fade from 2 to 6 blocks from the camera, and a far fade from 72 to 96
     * blocks. A node 0.75 blocks from the tail gets an envelope of 0.5.
     */
    private static float opacity(SmokeRibbonTrail.Node node, double tail, double head, double now, Vec3 camera) {
        double envelope = Math.min(1.0D, Math.min((node.distance() - tail) / 1.5D, (head - node.distance()) / 1.5D));
        double nearFade = Math.max(0.0D, Math.min(1.0D, (node.position().distanceTo(camera) - 2.0D) / 4.0D));
        double farFade = Math.max(0.0D, Math.min(1.0D, (96.0D - node.position().distanceTo(camera)) / 24.0D));
        return SmokeRibbonTrail.alpha(now - node.born()) * (float) (Math.max(0.0D, envelope) * nearFade * farFade);
    }

    private static void emit(SmokeRibbonTrail.Node first, SmokeRibbonTrail.Node second, double tail, double head,
            double now, double seed, Vec3 camera, int light, VertexConsumer sink, PoseStack.Pose pose) {
        Vec3 a = drift(first, now, seed);
        Vec3 b = drift(second, now, seed);
        Vec3 traversal = b.subtract(a);
        // Crossing the segment with the view vector gives a side vector, so the ribbon faces the
        // camera. Looking straight along the segment makes it degenerate, and the segment is
        // skipped.
        Vec3 side = traversal.cross(a.add(b).scale(0.5D).subtract(camera));
        if (side.lengthSqr() < 1.0e-12D) return;
        side = side.normalize();
        // Pixels per block at distance 1, from the vertical projection scale and half the target
        // height. With m11 1.0 and height 1000 this is 500, so a point 50 blocks away gets a
        // projected width of 0.22. Widths are capped at 0.28 blocks.
        double pixels = Math.max(1.0D, Math.abs(RenderSystem.getProjectionMatrix().m11())
                * Minecraft.getInstance().getMainRenderTarget().height * 0.5D);
        double minimumA = SmokeRibbonTrail.width(now - first.born());
        double projectedA = a.distanceTo(camera) / pixels * 2.2D;
        double minimumB = SmokeRibbonTrail.width(now - second.born());
        double projectedB = b.distanceTo(camera) / pixels * 2.2D;
        double widthA = Math.min(0.28D, Math.max(minimumA, projectedA));
        double widthB = Math.min(0.28D, Math.max(minimumB, projectedB));
        Vec3 offsetA = side.scale(widthA * 0.5D);
        Vec3 offsetB = side.scale(widthB * 0.5D);
        float alphaA = opacity(first, tail, head, now, camera);
        float alphaB = opacity(second, tail, head, now, camera);
        // U runs along the trail, one texture repeat per 4 blocks and offset by the seed; V spans
        // the ribbon width.
        float u0 = (float) (first.distance() / 4.0D + seed);
        float u1 = (float) (second.distance() / 4.0D + seed);
        // Corners go in order around the quad: a−side, a+side, b+side, b−side.
        vertex(sink, pose, a.subtract(offsetA), u0, 0.0F, alphaA, light);
        vertex(sink, pose, a.add(offsetA), u0, 1.0F, alphaA, light);
        vertex(sink, pose, b.add(offsetB), u1, 1.0F, alphaB, light);
        vertex(sink, pose, b.subtract(offsetB), u1, 0.0F, alphaB, light);
    }

    private static void vertex(VertexConsumer sink, PoseStack.Pose pose, Vec3 position,
            float u, float v, float alpha, int light) {
        // Takes the larger of the block and sky light nibbles from the packed light and maps 0 to
        // 15 onto a brightness of 0.25 to 1.0.
        int block = Math.max((light >> 4) & 0x0F, (light >> 20) & 0x0F);
        float lighting = 0.25F + 0.75F * block / 15.0F;
        sink.addVertex(pose, (float) position.x, (float) position.y, (float) position.z)
                .setColor(0.83F * lighting, 0.85F * lighting, 0.87F * lighting, alpha)
                .setUv(u, v).setLight(light);
    }

    /**
     * Draws a substitute tracer only for the first 1.2 ticks, when the shot's tracer is visible
     * and no real tracer has been seen. For the local player it also requires
     * FIRST_PERSON_BULLET_TRACER to be enabled.
     */
    private static void renderMissingTracer(Shot shot, double now, Vec3 camera,
            PoseStack pose, MultiBufferSource.BufferSource buffer) {
        boolean local = shot.pending.player == Minecraft.getInstance().player;
        if (shot.realTracerSeen || !shot.pending.tracerVisible
                || now - shot.started > 1.2D
                || (local && !GwoClientConfig.FIRST_PERSON_BULLET_TRACER.get())) {
            return;
        }
        List<SmokeRibbonTrail.Node> nodes = shot.trail.nodes;
        if (nodes.size() < 2) return;
        // The head is sampled from the trail at the current time; the tail is the muzzle node, and
        // the drawn length is capped at 6 blocks.
        Vec3 head = shot.trail.sample(now);
        Vec3 tail = nodes.getFirst().position();
        Vec3 delta = head.subtract(tail);
        double length = delta.length();
        if (length < 0.1D) return;
        float yaw = (float) Math.toDegrees(Math.atan2(delta.x, delta.z));
        float pitch = (float) Math.toDegrees(Math.atan2(delta.y,
                Math.hypot(delta.x, delta.z)));
        pose.pushPose();
        pose.translate(head.x, head.y, head.z);
        TracerRenderHelper.applyTracerRotation(pose, yaw, pitch);
        RenderType type = TracerRenderHelper.tracerRenderType();
        TracerRenderHelper.renderTracerModelWithLength(pose, buffer.getBuffer(type),
                Math.min(6.0D, length), head.distanceTo(camera),
                shot.pending.size, shot.pending.color);
        // Ended immediately, so the tracer is drawn before the smoke of the same shot.
        buffer.endBatch(type);
        pose.popPose();
    }

    /**
     * Holder class, so the render type is created on first use. It uses the laser-layer shader,
     * translucent blending, no culling and LEQUAL depth testing, and writes colour only, without
     * depth.
     */
    private static final class Material {
        static final RenderType VALUE = RenderType.create("gwo_sniper_smoke_ribbon",
            DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, VertexFormat.Mode.QUADS, 32768, false, true,
            RenderType.CompositeState.builder()
                .setShaderState(new RenderStateShard.ShaderStateShard(GwoShaders::laserLayer))
                .setTextureState(new RenderStateShard.TextureStateShard(
                        ResourceLocation.fromNamespaceAndPath("gwo", "textures/effects/sniper_smoke.png"), true, false))
                .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                .setCullState(RenderStateShard.NO_CULL)
                .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                .setWriteMaskState(RenderStateShard.COLOR_WRITE).createCompositeState(false));
    }

    /**
     * Per-shot state; light, nextLightUpdate and realTracerSeen change during rendering.
     */
    private static final class Shot {
        final SmokeRibbonTrail trail;
        final double seed;
        final double started;
        final Pending pending;
        boolean realTracerSeen;
        boolean loggedRender;
        int light;
        double nextLightUpdate;

        Shot(SmokeRibbonTrail trail, long event, double started, Pending pending) {
            this.trail = trail;
            this.started = started;
            this.pending = pending;
            // Maps the event id onto [0, 2π): event 1000 gives 1000 mod 997 = 3, so the seed is
            // about 0.0189.
            this.seed = Math.floorMod(event, 997L) / 997.0D * 6.283185D;
        }
    }
}
