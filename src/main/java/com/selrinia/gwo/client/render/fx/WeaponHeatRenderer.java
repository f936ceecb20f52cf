/*
 * Draws heat smoke rising from a gun's vent anchors. render turns each visible anchor into a
 * world-space origin and outward direction, using the model-view matrix and the camera rotation.
 * It feeds these and the current heat to a HeatParticleTrail kept per owner, gun and view. It then
 * sorts the particles far to near and draws each as a camera-facing, animated quad through an
 * immediate buffer under an identity model-view. Trails reset when the level or the camera mode
 * changes. The color mask and model-view stack are restored in finally.
 */
package com.selrinia.gwo.client.render.fx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.selrinia.gwo.client.render.GwoRenderTypes;
import com.selrinia.gwo.client.render.context.GunRenderContext;
import com.selrinia.gwo.client.runtime.RuntimeBoneRenderStatus;
import com.selrinia.gwo.compat.IrisCompat;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.GunData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class WeaponHeatRenderer {
    /**
     * The view flag keeps first-person and third-person trails of the same gun apart.
     */
    private record Key(UUID owner, String gun, boolean firstPerson) {}
    /**
     * Access ordered, so eviction beyond 32 trails drops the least recently used ones.
     */
    private static final LinkedHashMap<Key, HeatParticleTrail> TRAILS =
        new LinkedHashMap<>(16, 0.75F, true);
    /**
     * One 32768-byte buffer shared by all immediate smoke draws.
     */
    private static final ByteBufferBuilder BUFFER = new ByteBufferBuilder(32768);
    private static Object level;
    private static boolean firstPerson;

    public static void clear() {
        TRAILS.clear();
        level = null;
    }
    public static void render(GunRenderContext context, Matrix4f gunPose, UUID owner) {
        if (IrisCompat.isRenderingShadowPass()) return;
        if (owner == null || context.poseSampler() == null) return;
        Minecraft mc = Minecraft.getInstance();
        boolean view = mc.options.getCameraType().isFirstPerson();
        // A new world or a switch between first- and third-person camera drops every trail.
        if (level != mc.level || view != firstPerson) {
            TRAILS.clear();
            level = mc.level;
            firstPerson = view;
        }
        GunDefinition.HeatEffects config = context.definition().energyEffects().heat();
        if (mc.level == null || !config.enabled()) return;

        float heat = WeaponHeatEffects.heat(context, owner);
        double now = (mc.level.getGameTime() + context.partialTick()) / 20.0;
        Camera camera = mc.gameRenderer.getMainCamera();
        net.minecraft.world.phys.Vec3 cameraPosition = camera.getPosition();
        Quaternionf toWorld = new Quaternionf(camera.rotation());
        Quaternionf toView = new Quaternionf(toWorld).conjugate();
        // The gun pose in view space; its translation is the gun's offset from the camera.
        Matrix4f viewGun = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(gunPose);
        // Third-person guns more than 24 blocks from the camera (576 squared) draw no smoke.
        if (!context.firstPerson() && viewGun.getTranslation(new Vector3f())
            .lengthSquared() > 24F * 24F) return;
        ArrayList<Vector3d> origins = new ArrayList<>();
        ArrayList<Vector3f> outward = new ArrayList<>();
        // The gun's local up and +z side axes in view space, used to aim each vent's smoke.
        Vector3f gunUp = viewGun.transformDirection(new Vector3f(0F, 1F, 0F)).normalize();
        Vector3f gunSide = viewGun.transformDirection(new Vector3f(0F, 0F, 1F)).normalize();
        int index = 0;
        for (String anchor : config.anchors()) {
            RuntimeBoneRenderStatus status = context.poseSampler().status(anchor);
            // Reads as (status present and hidden) or no such bone; either case skips the anchor.
            if (status != null && !status.visible() || !context.poseSampler().hasBone(anchor)) continue;
            Matrix4f local = status == null ? context.poseSampler().global(anchor) : status.global();
            Vector3f vent = new Matrix4f(viewGun).mul(local).getTranslation(new Vector3f());
            // Mostly up, tilted to alternate sides: anchor 0 gets −0.5 side and anchor 1 gets
            // +0.5, before normalizing.
            Vector3f normal = new Vector3f(gunUp).mul(0.85F)
                .add(new Vector3f(gunSide).mul((index++ % 2 == 0 ? -1F : 1F) * 0.5F)).normalize();
            // Moves 0.04 out along the normal, rotates view into world axes, then adds the camera
            // position.
            vent.fma(0.04F, normal).rotate(toWorld);
            origins.add(new Vector3d(cameraPosition.x + vent.x,
                cameraPosition.y + vent.y, cameraPosition.z + vent.z));
            outward.add(normal.rotate(toWorld));
        }
        Key key = new Key(owner, GunData.identityId(context.stack()), context.firstPerson());
        HeatParticleTrail trail = TRAILS.computeIfAbsent(key, k -> new HeatParticleTrail());
        while (TRAILS.size() > 32) TRAILS.remove(TRAILS.keySet().iterator().next());
        // Runs every frame, even with no origins, before the empty check.
        trail.update(now, heat, origins, outward, config.smokeSize());
        if (trail.particles.isEmpty()) return;

        ArrayList<HeatParticleTrail.Particle> particles = new ArrayList<>(trail.particles);
        // Far particles come first so nearer translucent quads blend over them.
        particles.sort(Comparator.comparingDouble((HeatParticleTrail.Particle particle) ->
            particle.position(now).distanceSquared(cameraPosition.x, cameraPosition.y,
                cameraPosition.z)).reversed());
        MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate(BUFFER);

        // Save the current color write mask so it can be restored after drawing.
        ByteBuffer previousMask = org.lwjgl.BufferUtils.createByteBuffer(4);
        org.lwjgl.opengl.GL11.glGetBooleanv(org.lwjgl.opengl.GL11.GL_COLOR_WRITEMASK, previousMask);
        RenderSystem.colorMask(true, true, true, true);

        // Identity model-view because particle centers are already in view space.
        RenderSystem.getModelViewStack().pushMatrix();
        RenderSystem.getModelViewStack().identity();
        RenderSystem.applyModelViewMatrix();
        try (IrisLaserLayer.Capture capture = IrisLaserLayer.begin()) {
            // With a shader pack active but no capture, nothing draws; finally still restores
            // state.
            if (IrisCompat.isShaderPackInUse() && capture == null) return;
            for (HeatParticleTrail.Particle particle : particles) {
                Vector3d position = particle.position(now).sub(cameraPosition.x,
                    cameraPosition.y, cameraPosition.z);
                Vector3f center = new Vector3f((float) position.x, (float) position.y,
                    (float) position.z).rotate(toView);
                // A non-positive clip w means the point is behind the camera.
                Vector4f clip = new Vector4f(center, 1F).mul(RenderSystem.getProjectionMatrix());
                if (clip.w <= 0F) continue;
                float age = (float) ((now - particle.born()) / particle.life());
                VertexConsumer out = buffers.getBuffer(GwoRenderTypes.WEAPON_HEAT_SMOKE);
                // The 8×8 atlas plays at 28 frames per second and holds on frame 63. At 0.5 s the
                // frame is 14, giving u0 = 6/8 and v0 = 1/8.
                int frame = Math.min(63, (int) ((now - particle.born()) * 28.0));
                float u0 = (frame % 8) / 8F;
                float v0 = (frame / 8) / 8F;
                // Size grows from 0.65× at birth to 1.45× at end of life; height is 1.25 times
                // that.
                float stretch = particle.size() * (0.65F + age * 0.8F);
                // Takes the brighter of the block and sky light nibbles, so shade runs from 0.6 to
                // 0.95.
                int particleLight = Math.max(context.packedLight() >> 4 & 15,
                    context.packedLight() >> 20 & 15);
                float shade = 0.6F + 0.35F * particleLight / 15F;
                quad(out, center, stretch, stretch * 1.25F, particle.rotation() + age * 0.18F,
                    u0, v0, u0 + 0.125F, v0 + 0.125F, shade, shade, shade,
                    particle.alpha(now));
            }
            buffers.endBatch();
        } finally {
            RenderSystem.getModelViewStack().popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.colorMask(previousMask.get(0) != 0, previousMask.get(1) != 0,
                previousMask.get(2) != 0, previousMask.get(3) != 0);
        }
    }

    /**
     * Emits a rectangle of half-extents width and height, rotated about its center, at full-bright
     * lightmap 240.
     */
    private static void quad(VertexConsumer out, Vector3f center, float width, float height,
                             float rotation, float u0, float v0, float u1, float v1,
                             float red, float green, float blue, float alpha) {
        Matrix4f pose = new Matrix4f().translation(center).rotateZ(rotation);
        out.addVertex(pose, -width, -height, 0).setColor(red, green, blue, alpha)
            .setUv(u0, v1).setUv2(240, 240);
        out.addVertex(pose, width, -height, 0).setColor(red, green, blue, alpha)
            .setUv(u1, v1).setUv2(240, 240);
        out.addVertex(pose, width, height, 0).setColor(red, green, blue, alpha)
            .setUv(u1, v0).setUv2(240, 240);
        out.addVertex(pose, -width, height, 0).setColor(red, green, blue, alpha)
            .setUv(u0, v0).setUv2(240, 240);
    }
    private WeaponHeatRenderer() {}
}
