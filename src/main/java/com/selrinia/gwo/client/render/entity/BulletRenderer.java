/*
 * Draws a bullet entity as an optional glTF projectile model plus an optional tracer streak. The
 * tracer is anchored either at the local shooter's captured first-person shot origin or at the
 * third-person gun muzzle. Each call first lets the snapshot and pose managers attach origin data
 * to the bullet. It then rebuilds the bullet's world position from the pose translation and the
 * camera position, and measures how far the bullet has travelled from its visual origin. Model and
 * tracer are gated separately, and the tracer must also pass the effects budget before a segment
 * is built and drawn.
 */
package com.selrinia.gwo.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.selrinia.gwo.client.render.fx.FxBudget;
import com.selrinia.gwo.compat.IrisCompat;
import com.selrinia.gwo.config.GwoClientConfig;
import com.selrinia.gwo.entity.projectile.BulletEntity;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3f;

public final class BulletRenderer extends EntityRenderer<BulletEntity> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("gwo", "textures/entity/basic_bullet.png");

    public BulletRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(@NotNull BulletEntity bullet) {
        return TEXTURE;
    }

    @Override
    public void render(@NotNull BulletEntity bullet, float entityYaw, float partialTicks,
                       @NotNull PoseStack poseStack, @NotNull MultiBufferSource bufferSource, int packedLight) {
        // Runs before the shadow-pass exit, so a bullet is claimed even on a call made only for
        // the shadow pass.
        FirstPersonTracerSnapshotManager.claim(bullet);
        // During a shader shadow pass nothing is drawn and super.render is skipped as well.
        if (IrisCompat.isRenderingShadowPass()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        boolean firstPerson = minecraft.options.getCameraType() == CameraType.FIRST_PERSON;
        // Local first person needs a first-person camera and a bullet whose shooter id equals the
        // local player's id; another player's bullet seen from first person takes the third-person
        // path.
        boolean localFirstPerson = firstPerson && minecraft.player != null && minecraft.player.getId() == bullet.getShooterId();
        if (!localFirstPerson) {
            ThirdPersonTracerPoseManager.claim(bullet);
        }
        // The pose translation is the bullet's offset from the camera, so its length is the camera
        // distance used by every later distance check.
        Vector3f cameraRelative = poseStack.last().pose().getTranslation(new Vector3f());
        float cameraDistance = cameraRelative.length();
        boolean renderProjectile = ProjectileModelRenderer.hasRenderableModel(bullet) &&
                ProjectileModelRenderer.shouldRender(firstPerson, cameraDistance);
        Vec3 firstPersonOrigin = bullet.getFirstPersonShotOrigin();
        Vec3 firstPersonOffset = bullet.getFirstPersonRenderOffset();
        Vec3 firstPersonGunDirection = bullet.getFirstPersonGunDirection();
        Vec3 thirdPersonOrigin = bullet.getThirdPersonMuzzleOrigin();
        Vec3 thirdPersonGunDirection = bullet.getThirdPersonGunDirection();
        Vec3 cameraPosition = minecraft.gameRenderer.getMainCamera().getPosition();
        // Adding the camera position back gives the bullet's world position, e.g. camera (10, 64,
        // 5) plus offset (0, 0, -3) gives (10, 64, 2).
        Vec3 bulletPosition = cameraPosition.add(cameraRelative.x(), cameraRelative.y(), cameraRelative.z());
        Vec3 visualOrigin = localFirstPerson ? firstPersonOrigin : thirdPersonOrigin;
        double traveled = TracerRenderHelper.traveledDistance(bulletPosition, visualOrigin);

        // The config toggle only affects the local first-person view; every other view counts as
        // enabled.
        boolean firstPersonTracerEnabled = !localFirstPerson || GwoClientConfig.FIRST_PERSON_BULLET_TRACER.get();
        // Each view needs its own origin data: first person needs the shot origin and render
        // offset, and third person needs the muzzle origin and gun direction. The first-person gun
        // direction is not required here.
        boolean drawTracer = bullet.isTracerVisible()
                && firstPersonTracerEnabled
                && (!localFirstPerson || (firstPersonOrigin != null && firstPersonOffset != null))
                && (localFirstPerson || (thirdPersonOrigin != null && thirdPersonGunDirection != null))
                && TracerRenderHelper.tracerVisible(bullet.tickCount, traveled);

        if (!renderProjectile && !drawTracer) return;

        Vector3f motionVec = bullet.getDeltaMovement().toVector3f();
        // Motion with squared length below 1e-6 (speed under 0.001 per tick) has no usable
        // heading, and this return also skips super.render.
        if (motionVec.lengthSquared() < 1.0e-6F) return;

        // Yaw is atan2(x, z) and pitch is the vertical part against the horizontal length, both in
        // degrees; motion (1, 0, 1) gives yaw 45 and pitch 0, and (0, 1, 1) gives yaw 0 and pitch
        // 45.
        float yaw = (float) (Mth.atan2(motionVec.x, motionVec.z) * (180.0 / Math.PI));
        float pitch = (float) (Mth.atan2(motionVec.y, (float) Math.sqrt(motionVec.x * motionVec.x + motionVec.z * motionVec.z)) * (180.0 / Math.PI));

        if (renderProjectile) {
            // The model rotation is pushed and popped, so it does not carry into the tracer
            // transform below.
            poseStack.pushPose();
            TracerRenderHelper.applyTracerRotation(poseStack, yaw, pitch);
            ProjectileModelRenderer.render(bullet, firstPerson, cameraDistance,
                    poseStack, bufferSource, packedLight);
            poseStack.popPose();
        }

        if (drawTracer) {
            // The budget works on squared distance; a camera distance of 20 becomes 400.
            double participantDistanceSq = cameraDistance * cameraDistance;
            FxBudget.Priority priority = FxBudget.priority(localFirstPerson, participantDistanceSq);
            // A denied budget only drops the tracer, because the model has already been drawn by
            // this point.
            if (!FxBudget.allow(FxBudget.Kind.TRACER, priority, participantDistanceSq, true)) {
                drawTracer = false;
            }
        }

        if (drawTracer) {
            double visibleLength = TracerRenderHelper.visibleTrailLength(bullet.getDeltaMovement().length(),
                    traveled, bullet.getTracerLengthMultiplier());
            TracerRenderHelper.TracerSegment segment = localFirstPerson
                    ? TracerRenderHelper.firstPersonSegment(bulletPosition, bullet.getDeltaMovement(),
                            firstPersonOrigin, firstPersonOffset, firstPersonGunDirection, visibleLength)
                    : TracerRenderHelper.thirdPersonGunSegment(thirdPersonOrigin, thirdPersonGunDirection, traveled, visibleLength);
            // A missing or degenerate segment still runs vanilla rendering but skips the
            // smoke-ribbon marking.
            if (segment == null || segment.length() <= 1.0e-6) {
                super.render(bullet, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
                return;
            }

            // The streak is oriented along the segment from tail to head, not along the bullet's
            // motion, because the segment is built from origin and gun-direction data.
            double dx = segment.head().x - segment.tail().x;
            double dy = segment.head().y - segment.tail().y;
            double dz = segment.head().z - segment.tail().z;
            float segmentYaw = (float) (Mth.atan2(dx, dz) * (180.0 / Math.PI));
            float segmentPitch = (float) (Mth.atan2(dy, (float) Math.sqrt(dx * dx + dz * dz)) * (180.0 / Math.PI));

            poseStack.pushPose();
            // The pose sits at the bullet, so translating by head minus bullet position places the
            // tracer at the segment's head.
            poseStack.translate(
                    segment.head().x - bulletPosition.x,
                    segment.head().y - bulletPosition.y,
                    segment.head().z - bulletPosition.z);
            TracerRenderHelper.applyTracerRotation(poseStack, segmentYaw, segmentPitch);

            VertexConsumer tracerConsumer = bufferSource.getBuffer(TracerRenderHelper.tracerRenderType());
            TracerRenderHelper.renderTracerModelWithLength(poseStack, tracerConsumer,
                    segment.length(), cameraDistance, bullet.getTracerSizeMultiplier(),
                    bullet.getTracerColor());
            // This line is reached only after a tracer has been emitted, so the smoke ribbon
            // learns that this shooter's fire event got a visible tracer.
            SniperSmokeRibbon.markTracerRendered(bullet.getShooterId(), bullet.getFireEventId());
            poseStack.popPose();
        }

        super.render(bullet, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
    }
}
