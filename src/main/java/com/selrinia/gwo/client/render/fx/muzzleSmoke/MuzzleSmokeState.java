/*
 * Tracks muzzle smoke for one emitter as a single cloud particle that is rebuilt on every shot.
 * recordShot updates a decaying density and a consecutive-shot count. It then captures the muzzle
 * pose, converting it to world space when a camera exists, and replaces any queued particle with a
 * new cloud that starts 140 ms later. alive reports whether any particle is still within its
 * lifetime. render removes expired particles, skips ones that have not started yet, and draws each
 * live cloud as three offset, rotated lobes through the sequenced sprite renderer. Scratch vectors
 * and matrices are instance fields, so each render overwrites the previous particle's values.
 */
package com.selrinia.gwo.client.render.fx.muzzleSmoke;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.selrinia.gwo.client.render.GwoRenderTypes;
import com.selrinia.gwo.client.render.fx.muzzleFlash.SequencedMuzzleEffectRenderer;
import com.selrinia.gwo.content.GunDefinition.MuzzleEffectSettings;
import com.selrinia.gwo.content.GunDefinition.MuzzleVisualSettings;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class MuzzleSmokeState {
    /**
     * Squared length below which a transformed basis axis counts as degenerate and is replaced by
     * its default unit axis.
     */
    private static final float MIN_DIRECTION_SQUARED = 1.0E-8F;
    /**
     * Added to the shot time to give the cloud's birth time; render skips the particle until that
     * moment arrives.
     */
    private static final long CLOUD_EMIT_DELAY_MS = 140L;

    /**
     * After recordShot this holds zero or one particle, because it is cleared before the new cloud
     * is added.
     */
    private final Deque<SmokeParticle> particles = new ArrayDeque<>();
    /**
     * Scratch position that SmokeParticle.position overwrites for each particle drawn.
     */
    private final Vector3f renderPosition = new Vector3f();
    private final Quaternionf inverseCameraRotation = new Quaternionf();
    private final Matrix4f smokeBaseMatrix = new Matrix4f();
    /**
     * One scratch matrix per lobe, indexed 0 to 2 to match the three renderLobe calls in
     * renderVolume.
     */
    private final Matrix4f[] smokeLobeMatrices = {new Matrix4f(), new Matrix4f(), new Matrix4f()};

    /**
     * Long.MIN_VALUE means no shot yet, which makes the first gap Long.MAX_VALUE so the first shot
     * always resets.
     */
    private long lastShotTime = Long.MIN_VALUE;
    private int consecutiveShots;
    private float density;

    public void recordShot(long shotTime, Matrix4f muzzlePose, MuzzleEffectSettings shotSettings) {
        if (muzzlePose == null || !supportsStatefulSmoke(shotSettings)) {
            return;
        }

        MuzzleVisualSettings visual = shotSettings.visual();
        // A gap longer than the longer of the two durations starts a fresh burst; for example,
        // with puff 800 and sustained 1200, a shot 1300 ms after the previous one resets density
        // to zero and the count to 1.
        long resetWindow = Math.max(visual.smokePuffDurationMs(), visual.smokeSustainedDurationMs());
        // A shot timestamp older than the last one gives a gap of 0 instead of a negative value.
        long gap = lastShotTime == Long.MIN_VALUE ? Long.MAX_VALUE : Math.max(0L, shotTime - lastShotTime);
        boolean reset = gap > resetWindow;

        // On reset the decay input is 0 ms from zero density, so the result is just the per-shot
        // density, clamped.
        density = nextDensity(reset ? 0.0F : density, reset ? 0L : gap, visual);
        consecutiveShots = reset ? 1 : consecutiveShots + 1;
        // max keeps lastShotTime from moving backwards when an out-of-order timestamp arrives.
        lastShotTime = Math.max(lastShotTime, shotTime);

        EmitterFrame emitter = EmitterFrame.capture(muzzlePose);
        // Maps density into 0..1; the 0.001 floor avoids dividing by zero when the maximum density
        // is zero or negative.
        float normalizedDensity = Mth.clamp(density / Math.max(0.001F, visual.smokeMaxDensity()), 0.0F, 1.0F);
        SmokeParticle cloud = SmokeParticle.cloud(
                cloudSpawnTime(shotTime),
                emitter,
                shotSettings,
                visual,
                normalizedDensity,
                consecutiveShots
        );

        // The cloud is one shared state, so all live particles come from the newest shot only.
        particles.clear();
        // cloud is null when the chosen texture is null, which leaves the deque empty after the
        // clear above.
        if (cloud != null) {
            particles.addLast(cloud);
        }
    }

    /**
     * Returns true while any particle is within born..born+lifeMs, including clouds still waiting
     * out the emit delay.
     */
    public boolean alive(long now) {
        for (SmokeParticle particle : particles) {
            if (particle.alive(now)) {
                return true;
            }
        }
        return false;
    }

    public void render(MultiBufferSource buffers, long now, float alphaMultiplier, int packedLight) {
        if (buffers == null || alphaMultiplier <= 0.0F) {
            return;
        }

        Camera camera = camera();
        Iterator<SmokeParticle> iterator = particles.iterator();
        while (iterator.hasNext()) {
            SmokeParticle particle = iterator.next();
            // Expired particles are dropped only here, in clear, or when recordShot replaces them.
            if (!particle.alive(now)) {
                iterator.remove();
                continue;
            }
            // Particles still in their emit delay are kept but not drawn.
            if (!particle.started(now)) {
                continue;
            }

            float progress = particle.progress(now);
            float envelope = alphaEnvelope(particle.layer, progress);
            float alpha = alphaMultiplier * particle.baseAlpha * envelope;
            // Skips draws that would be practically invisible, such as the very start and end of
            // the envelope.
            if (alpha <= 0.001F) {
                continue;
            }

            Vector3f position = particle.position(now, this.renderPosition);
            // World-space positions are made camera-relative, then rotated by the inverse camera
            // rotation; this reverses EmitterFrame.capture. With no camera, the stored position is
            // used unchanged.
            if (particle.worldSpace && camera != null) {
                Vec3 cameraPosition = camera.getPosition();
                position.sub((float) cameraPosition.x, (float) cameraPosition.y, (float) cameraPosition.z)
                        .rotate(this.inverseCameraRotation.set(camera.rotation()).conjugate());
            }

            float smooth = smoothstep(progress);
            float scale = Mth.lerp(smooth, particle.startScale, particle.endScale);
            float width = scale * particle.aspectX;
            float height = scale * particle.aspectY;
            float rotation = visualRotation(particle.layer, particle.rotation, particle.ageSeconds(now));
            // warm falls from 1 at progress 0 to 0 at progress 0.38, so the tint moves from (1.0,
            // 0.95, 0.84) toward (0.88, 0.90, 0.94).
            float warm = 1.0F - smoothstep(0.0F, 0.38F, progress);

            // The base carries only the particle position; each lobe adds its own offset, rotation
            // and scale in composeLobe.
            this.smokeBaseMatrix.identity().translation(position);

            VertexConsumer consumer = buffers.getBuffer(GwoRenderTypes.getMuzzleFlash(particle.texture));
            renderVolume(
                    this.smokeBaseMatrix,
                    consumer,
                    particle,
                    now,
                    width,
                    height,
                    alpha,
                    rotation,
                    Mth.lerp(warm, 0.88F, 1.0F),
                    Mth.lerp(warm, 0.90F, 0.95F),
                    Mth.lerp(warm, 0.94F, 0.84F),
                    packedLight
            );
        }
    }

    /**
     * Returns the state to how it was before any shot, so the next shot resets the burst.
     */
    public void clear() {
        this.particles.clear();
        this.lastShotTime = Long.MIN_VALUE;
        this.consecutiveShots = 0;
        this.density = 0.0F;
    }

    /**
     * Density drains linearly so a full maximum empties over the reset window, then the per-shot
     * amount is added and the total clamped to 0..max. Example: max 1.0, per shot 0.25, window
     * 1000 ms, previous 0.5, elapsed 200 ms gives 0.5 - 0.2 + 0.25 = 0.55.
     */
    static float nextDensity(float previous, long elapsedMs, MuzzleVisualSettings visual) {
        int duration = Math.max(visual.smokePuffDurationMs(), visual.smokeSustainedDurationMs());
        float decay = (float) Math.max(0L, elapsedMs) / Math.max(1, duration) * visual.smokeMaxDensity();
        return Mth.clamp(previous - decay + visual.smokeDensityPerShot(), 0.0F, visual.smokeMaxDensity());
    }

    /**
     * Fades in over the first 10% of progress, holds full until 40%, then fades to zero at 100%.
     * At 0.05 this gives 0.5; at 0.7, fadeOut is 1 - smoothstep(0.5) = 0.5.
     */
    static float alphaEnvelope(Layer layer, float progress) {
        float value = Mth.clamp(progress, 0.0F, 1.0F);
        float fadeIn = smoothstep(0.0F, 0.10F, value);
        float fadeOut = 1.0F - smoothstep(0.40F, 1.0F, value);
        return Mth.clamp(fadeIn * fadeOut, 0.0F, 1.0F);
    }

    /**
     * Adds a small sinusoidal sway; subtracting sin(initialRotation) makes the offset zero at age
     * 0, and the offset never exceeds 0.036 radians.
     */
    static float visualRotation(Layer layer, float initialRotation, float ageSeconds) {
        float age = Math.max(0.0F, ageSeconds);
        return initialRotation + ((float) Math.sin(initialRotation + age * 1.3F) - (float) Math.sin(initialRotation)) * 0.018F;
    }

    /**
     * Alpha weights for the main, secondary and tertiary lobes drawn by renderVolume.
     */
    static VolumeProfile volumeProfile(Layer layer) {
        return new VolumeProfile(0.78F, 0.16F, 0.10F);
    }

    static float cloudRiseSeconds(float ageSeconds) {
        return Math.max(0.0F, ageSeconds);
    }

    /**
     * Birth time of a cloud is the given shot time plus the fixed emit delay.
     */
    static long cloudSpawnTime(long lastShotTime) {
        return lastShotTime + CLOUD_EMIT_DELAY_MS;
    }

    /**
     * Draws one full-size lobe and two smaller ones that share the base matrix. The two smaller
     * lobes are offset by fractions of the radius, pushed slightly along z and rotated either way.
     * Their sprite sequences start 19 and 37 ms earlier than the particle's birth.
     */
    private void renderVolume(
            Matrix4f base,
            VertexConsumer consumer,
            SmokeParticle particle,
            long now,
            float width,
            float height,
            float alpha,
            float rotation,
            float red,
            float green,
            float blue,
            int packedLight
    ) {
        VolumeProfile profile = volumeProfile(particle.layer);
        renderLobe(
                this.smokeLobeMatrices[0], base, consumer, particle, now, 0L,
                0.0F, 0.0F, 0.0F, width, height, alpha * profile.mainAlpha, rotation,
                red, green, blue, packedLight
        );

        // Radius is a quarter of width plus height; for example, 1.04 and 0.96 give 0.5, so the
        // second lobe sits at (0.055, 0.035).
        float radius = (Math.abs(width) + Math.abs(height)) * 0.25F;
        renderLobe(
                this.smokeLobeMatrices[1], base, consumer, particle, now, -19L,
                radius * 0.11F, radius * 0.07F, 0.002F,
                width * 0.78F, height * 0.92F, alpha * profile.secondaryAlpha, rotation + 0.34F,
                red, green, blue, packedLight
        );
        renderLobe(
                this.smokeLobeMatrices[2], base, consumer, particle, now, -37L,
                -radius * 0.09F, -radius * 0.10F, 0.004F,
                width * 0.64F, height * 0.76F, alpha * profile.tertiaryAlpha, rotation - 0.43F,
                red, green, blue, packedLight
        );
    }

    /**
     * Fills lobeMatrix, then passes the particle's atlas layout, loop flag and shifted start time
     * to the sequenced renderer.
     */
    private static void renderLobe(
            Matrix4f lobeMatrix,
            Matrix4f base,
            VertexConsumer consumer,
            SmokeParticle particle,
            long now,
            long animationOffsetMs,
            float offsetX,
            float offsetY,
            float offsetZ,
            float width,
            float height,
            float alpha,
            float rotation,
            float red,
            float green,
            float blue,
            int packedLight
    ) {
        composeLobe(lobeMatrix, base, offsetX, offsetY, offsetZ, width, height, rotation);
        SequencedMuzzleEffectRenderer.renderSmokeParticle(
                lobeMatrix,
                consumer,
                particle.atlas.columns,
                particle.atlas.rows,
                particle.atlas.frames,
                particle.atlas.fps,
                particle.born + animationOffsetMs,
                now,
                alpha,
                particle.loop,
                red,
                green,
                blue,
                packedLight
        );
    }

    /**
     * The order matters: the offset is applied in the base frame before rotation, and scale acts
     * along the rotated axes. destination is overwritten and returned.
     */
    static Matrix4f composeLobe(
            Matrix4f destination,
            Matrix4f base,
            float offsetX,
            float offsetY,
            float offsetZ,
            float width,
            float height,
            float rotation
    ) {
        return destination
                .set(base)
                .translate(offsetX, offsetY, offsetZ)
                .rotateZ(rotation)
                .scale(width, height, 1.0F);
    }

    /**
     * Takes the pose's local +X as forward, +Z as right and +Y as up, without translation. Each
     * axis is normalized on its own, and any collapsed axis falls back to its unit default.
     */
    static void localEmitterBasis(Matrix4f pose, Vector3f forward, Vector3f right, Vector3f up) {
        pose.transformDirection(forward.set(1.0F, 0.0F, 0.0F));
        pose.transformDirection(right.set(0.0F, 0.0F, 1.0F));
        pose.transformDirection(up.set(0.0F, 1.0F, 0.0F));
        EmitterFrame.normalize(forward, 1.0F, 0.0F, 0.0F);
        EmitterFrame.normalize(right, 0.0F, 0.0F, 1.0F);
        EmitterFrame.normalize(up, 0.0F, 1.0F, 0.0F);
    }

    /**
     * Cubic ease 3t² - 2t³ on t clamped to 0..1.
     */
    private static float smoothstep(float value) {
        float clamped = Mth.clamp(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * When the edges are equal or reversed, this degrades to a hard step at edge1.
     */
    private static float smoothstep(float edge0, float edge1, float value) {
        if (edge1 <= edge0) {
            return value >= edge1 ? 1.0F : 0.0F;
        }
        return smoothstep((value - edge0) / (edge1 - edge0));
    }

    /**
     * Returns null when the client or its game renderer is not available yet.
     */
    private static Camera camera() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft != null && minecraft.gameRenderer != null ? minecraft.gameRenderer.getMainCamera() : null;
    }

    /**
     * Every listed condition must hold; otherwise recordShot ignores the shot and leaves the
     * existing state untouched.
     */
    private static boolean supportsStatefulSmoke(MuzzleEffectSettings settings) {
        return settings != null
                && settings.enabled()
                && settings.smokeEnabled()
                && settings.smokeParticles() > 0
                && settings.smokeAlpha() > 0.0F
                && settings.visual().hasStatefulSmoke();
    }

    enum Layer {
        CLOUD
    }

    /**
     * combinedAlpha is the coverage of the three stacked lobes; for the fixed profile it gives 1 -
     * 0.22 * 0.84 * 0.90 ≈ 0.834.
     */
    record VolumeProfile(float mainAlpha, float secondaryAlpha, float tertiaryAlpha) {
        float combinedAlpha() {
            return 1.0F - (1.0F - mainAlpha) * (1.0F - secondaryAlpha) * (1.0F - tertiaryAlpha);
        }
    }

    /**
     * Sprite sheet layout: the grid size, how many frames are used and their playback rate.
     */
    private record Atlas(int columns, int rows, int frames, float fps) {
        private static Atlas puff(MuzzleVisualSettings visual) {
            return new Atlas(
                    visual.smokePuffColumns(),
                    visual.smokePuffRows(),
                    visual.smokePuffFrames(),
                    visual.smokePuffFps()
            );
        }

        private static Atlas sustained(MuzzleVisualSettings visual) {
            return new Atlas(
                    visual.smokeSustainedColumns(),
                    visual.smokeSustainedRows(),
                    visual.smokeSustainedFrames(),
                    visual.smokeSustainedFps()
            );
        }
    }

    /**
     * With a camera, capture rotates the origin and axes by the camera rotation and adds the
     * camera position. This turns the camera-relative pose into world coordinates and sets
     * worldSpace to true. Without a camera, the values stay in pose space.
     */
    private record EmitterFrame(Vector3f origin, Vector3f forward, Vector3f right, Vector3f up, boolean worldSpace) {
        private static EmitterFrame capture(Matrix4f pose) {
            Vector3f origin = pose.getTranslation(new Vector3f());
            Vector3f forward = new Vector3f();
            Vector3f right = new Vector3f();
            Vector3f up = new Vector3f();
            localEmitterBasis(pose, forward, right, up);

            Camera camera = camera();
            if (camera == null) {
                return new EmitterFrame(origin, forward, right, up, false);
            }

            Quaternionf rotation = new Quaternionf(camera.rotation());
            origin.rotate(rotation);
            forward.rotate(rotation).normalize();
            right.rotate(rotation).normalize();
            up.rotate(rotation).normalize();

            Vec3 cameraPosition = camera.getPosition();
            origin.add((float) cameraPosition.x, (float) cameraPosition.y, (float) cameraPosition.z);
            return new EmitterFrame(origin, forward, right, up, true);
        }

        private static void normalize(Vector3f value, float x, float y, float z) {
            if (value.lengthSquared() < MIN_DIRECTION_SQUARED) {
                value.set(x, y, z);
            } else {
                value.normalize();
            }
        }
    }

    /**
     * Immutable apart from the origin and velocity vectors, which are fresh copies made in cloud
     * and are never written afterward.
     */
    private record SmokeParticle(
            Layer layer,
            long born,
            int lifeMs,
            ResourceLocation texture,
            Atlas atlas,
            boolean loop,
            Vector3f origin,
            Vector3f velocity,
            boolean worldSpace,
            float drag,
            float buoyancy,
            float turbulence,
            float startScale,
            float endScale,
            float aspectX,
            float aspectY,
            float baseAlpha,
            float rotation,
            int seed
    ) {
        /**
         * A shot uses the sustained texture, with looping, once the consecutive-shot count reaches
         * its threshold and that texture exists; otherwise it uses the puff texture. The method
         * returns null when the chosen texture is null.
         */
        private static SmokeParticle cloud(
                long born,
                EmitterFrame emitter,
                MuzzleEffectSettings settings,
                MuzzleVisualSettings visual,
                float density,
                int consecutiveShots
        ) {
            boolean sustained = consecutiveShots >= visual.smokeSustainedShots() && visual.smokeSustainedTexture() != null;
            ResourceLocation texture = sustained ? visual.smokeSustainedTexture() : visual.smokePuffTexture();
            if (texture == null) {
                return null;
            }
            Atlas atlas = sustained ? Atlas.sustained(visual) : Atlas.puff(visual);
            int seed = seed(born, consecutiveShots);
            float speed = baseSpeed(settings) * 0.10F;
            Vector3f velocity = velocity(emitter, speed, settings.spread() * 0.75F, seed);
            float scale = settings.smokeScale() * visual.smokeRenderScale();
            // smokeParticles clamped to 1..3 gives a fullness of 0.907, 0.954 or 1.001.
            float authoredFullness = 0.86F + Mth.clamp(settings.smokeParticles(), 1, 3) * 0.047F;
            // For example, density 1 with fullness 1.001 gives 1.001 * 1.12 ≈ 1.121, applied to
            // both the start and end scale.
            float densityScale = authoredFullness * (0.88F + density * 0.24F);
            // Lifetime equals the burst reset window, so a cloud lasts as long as a burst can
            // continue.
            int life = Math.max(visual.smokePuffDurationMs(), visual.smokeSustainedDurationMs());
            return new SmokeParticle(
                    Layer.CLOUD,
                    born,
                    life,
                    texture,
                    atlas,
                    sustained,
                    offsetOrigin(emitter, 0.010F),
                    velocity,
                    emitter.worldSpace,
                    visual.smokeDrag() * 0.78F,
                    visual.smokeBuoyancy() * 2.60F,
                    settings.spread() * 0.08F,
                    scale * 0.32F * densityScale,
                    scale * 0.96F * densityScale,
                    1.04F,
                    0.96F,
                    0.36F + density * 0.24F,
                    signed(seed, 29) * 0.08F,
                    seed
            );
        }

        /**
         * The end is inclusive, so a particle is still alive at exactly born + lifeMs.
         */
        private boolean alive(long now) {
            return now <= born + lifeMs;
        }

        private boolean started(long now) {
            return now >= born;
        }

        /**
         * Fraction of life elapsed, clamped to 0..1; the floor of 1 ms prevents division by zero.
         */
        private float progress(long now) {
            return Mth.clamp((float) Math.max(0L, now - born) / Math.max(1, lifeMs), 0.0F, 1.0F);
        }

        private float ageSeconds(long now) {
            return Math.max(0L, now - born) / 1000.0F;
        }

        /**
         * Drag gives an exponential approach to velocity / drag; for example, drag 2 after 1 s
         * travels (1 - e^-2) / 2 ≈ 0.432 of the velocity. Near-zero drag falls back to linear
         * motion. Buoyancy adds 0.5 * b * t² of rise, and the x/z wobble grows linearly with age.
         */
        private Vector3f position(long now, Vector3f result) {
            float seconds = ageSeconds(now);
            float displacement = drag <= 0.0001F ? seconds : (1.0F - (float) Math.exp(-drag * seconds)) / drag;
            result.set(velocity).mul(displacement).add(origin);
            float riseSeconds = MuzzleSmokeState.cloudRiseSeconds(seconds);
            result.y += 0.5F * buoyancy * riseSeconds * riseSeconds;
            float wobble = turbulence * seconds;
            result.x += (float) Math.sin(seed * 0.013F + seconds * 5.1F) * wobble;
            result.z += (float) Math.cos(seed * 0.017F + seconds * 4.3F) * wobble;
            return result;
        }

        /**
         * Starts the cloud slightly ahead of the muzzle along forward.
         */
        private static Vector3f offsetOrigin(EmitterFrame emitter, float amount) {
            return new Vector3f(emitter.origin).fma(amount, emitter.forward);
        }

        /**
         * Forward speed plus a seeded sideways and vertical kick, each in
         * -spreadSpeed..spreadSpeed.
         */
        private static Vector3f velocity(EmitterFrame emitter, float forwardSpeed, float spreadSpeed, int seed) {
            float right = signed(seed, 37) * spreadSpeed;
            float up = signed(seed, 41) * spreadSpeed;
            return new Vector3f(emitter.forward)
                    .mul(forwardSpeed)
                    .fma(right, emitter.right)
                    .fma(up, emitter.up);
        }

        private static float baseSpeed(MuzzleEffectSettings settings) {
            return 0.32F + settings.smokeSpeed() * 9.0F;
        }

        /**
         * Deterministic 64-bit mix of the birth time and salt, so the same birth and shot count
         * always give the same seed.
         */
        private static int seed(long value, int salt) {
            long mixed = value ^ (value >>> 33) ^ (long) salt * -7046029254386353131L;
            mixed *= -49064778989728563L;
            mixed ^= mixed >>> 33;
            return (int) mixed;
        }

        /**
         * Hashes the seed and salt into an int, then maps its low 24 bits onto 0..1 inclusive.
         */
        private static float unit(int seed, int salt) {
            int value = seed ^ salt * 73244475;
            value ^= value >>> 16;
            value *= 73244475;
            value ^= value >>> 16;
            return (value & 0x00FFFFFF) / 16777215.0F;
        }

        /**
         * Maps unit() onto -1..1.
         */
        private static float signed(int seed, int salt) {
            return unit(seed, salt) * 2.0F - 1.0F;
        }
    }
}
