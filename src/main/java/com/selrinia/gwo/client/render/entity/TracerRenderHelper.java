/*
 * Computes where bullet tracer lines start and end, how long and wide they are, and draws a
 * stretched tracer model between those points. The segment builders turn a ballistic head and a
 * direction into a TracerSegment in one of three ways: straight along the flight path, anchored at
 * the third-person muzzle, or blended toward a first-person anchor near the shooter. The length
 * helpers limit the trail by speed and by distance flown, and tracerVisible hides tracers that are
 * both young and close. Drawing rotates the PoseStack by yaw and pitch, then
 * renderTracerModelWithLength scales the model along z. The holder class creates the render type
 * on first request.
 */
package com.selrinia.gwo.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.selrinia.gwo.client.render.entity.model.CommonTracer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * 给壳体射线使用的拖尾几何工具。
 *
 * <p>Builds tracer segments from the bullet head, its moving direction and the visible
 * segment length, and renders the tracer model along them.
 */
public final class TracerRenderHelper {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "gwo",
            "textures/entity/basic_bullet.png"
    );
    /**
     * Scratch quaternion for applyTracerRotation, which overwrites it with rotationY or rotationX
     * before each mulPose instead of allocating a new one.
     */
    private static final Quaternionf TRACER_ROTATION = new Quaternionf();
    /**
     * A tracer counts as visible once it is farther than this from the shooter, or once it reaches
     * NEAR_VISIBLE_TICKS in age.
     */
    private static final double NEAR_VISIBLE_DISTANCE = 2.0D;
    private static final int NEAR_VISIBLE_TICKS = 5;
    /**
     * Trail length is speed × 0.85 × multiplier, so a speed of 4 with multiplier 1 gives 3.4.
     */
    private static final double TRAIL_LENGTH_FACTOR = 0.85D;
    /**
     * Caps the trail at 0.8 of the distance flown, so at 2.5 flown the trail is at most 2.0.
     */
    private static final double DISTANCE_LENGTH_FACTOR = 0.8D;
    /**
     * The first-person blend weight falls linearly from 1 at distance 0 to 0 at this distance.
     */
    private static final double MUZZLE_CONVERGENCE_DISTANCE = 50.0D;
    /**
     * Half width at multiplier 1 and camera distance up to 3.5, before tracerWidthScale applies
     * its factors.
     */
    private static final float BASE_HALF_WIDTH = 0.005F;

    private TracerRenderHelper() {
    }

    /**
     * 沿弹道方向构造线段两端。
     *
     * @param ballisticHead 子弹当前位点，也就是线段前端。
     * @param velocity 本 tick 的弹道方向，只使用方向，长度由 {@code maximumLength} 决定。
     * @param maximumLength 线段的显示长度，负值按 0 处理。
     */
    static TracerSegment ballisticSegment(Vec3 ballisticHead, Vec3 velocity, double maximumLength) {
        // A direction with squared length below 1e-12 gives no usable orientation, so null tells
        // the caller there is nothing to draw.
        if (ballisticHead == null || velocity == null || velocity.lengthSqr() < 1.0E-12) {
            return null;
        }
        double length = Math.max(0.0D, maximumLength);
        // The tail sits behind the head along the flight direction: head (0,0,10), velocity
        // (0,0,3) and length 2 give tail (0,0,8); traveledDistance stays 0 in this variant.
        Vec3 tail = ballisticHead.subtract(velocity.normalize().scale(length));
        return new TracerSegment(ballisticHead, tail, length, 0.0D);
    }

    /**
     * Returns a tracer segment anchored at the gun muzzle and oriented by the current gun model.
     *
     * <p>前端由真实飞行距离沿枪口方向确定；尾部在同一方向上按可视长度后退。</p>
     */
    static TracerSegment thirdPersonGunSegment(
            Vec3 muzzleOrigin,
            Vec3 gunDirection,
            double ballisticHeadDistance,
            double maximumLength
    ) {
        if (muzzleOrigin == null || gunDirection == null || gunDirection.lengthSqr() < 1.0E-12) {
            return null;
        }
        double headDistance = Math.max(0.0D, ballisticHeadDistance);
        // The length is capped by the head distance so the tail never falls behind the muzzle:
        // head distance 1.5 with maximum 3 gives length 1.5, and the tail lands exactly on the
        // muzzle.
        double length = Math.min(Math.max(0.0D, maximumLength), headDistance);
        Vec3 direction = gunDirection.normalize();
        Vec3 head = muzzleOrigin.add(direction.scale(headDistance));
        Vec3 tail = head.subtract(direction.scale(length));
        return new TracerSegment(head, tail, length, headDistance);
    }

    /**
     * 返回叠加了散布偏移的枪口方向。
     *
     * <p>pellet spread 以每粒弹头相对射击中心方向的旋转叠加到枪口方向上；
     * 缺少射击方向或弹头速度时直接返回归一化的枪口方向。</p>
     */
    static Vec3 spreadAdjustedDirection(Vec3 gunDirection, Vec3 splitDirection, Vec3 pelletMotion) {
        if (gunDirection == null || gunDirection.lengthSqr() < 1.0E-12) {
            return null;
        }
        Vec3 gun = gunDirection.normalize();
        if (splitDirection == null
                || splitDirection.lengthSqr() < 1.0E-12
                || pelletMotion == null
                || pelletMotion.lengthSqr() < 1.0E-12) {
            return gun;
        }
        // The rotation that maps the shot's centre direction onto this pellet's motion is applied
        // to the gun axis, so each pellet keeps its angular offset from the centre while following
        // the gun model.
        Vector3f from = splitDirection.normalize().toVector3f();
        Vector3f to = pelletMotion.normalize().toVector3f();
        Quaternionf spread = new Quaternionf().rotationTo(from, to);
        Vector3f rotated = gun.toVector3f().rotate(spread);
        return new Vec3(rotated.x(), rotated.y(), rotated.z()).normalize();
    }

    /**
     * 构造第一人称下的拖尾线段，近处的两端向枪口锚点偏移。
     *
     * @param ballisticHead 子弹的真实飞行前端。
     */
    static TracerSegment firstPersonSegment(
            Vec3 ballisticHead,
            Vec3 velocity,
            Vec3 shooterPosition,
            Vec3 anchor,
            Vec3 viewDirection,
            double maximumLength
    ) {
        if (ballisticHead == null
                || velocity == null
                || shooterPosition == null
                || anchor == null
                || velocity.lengthSqr() < 1.0E-12) {
            return null;
        }
        // This is the straight-line distance from the shooter, not the path length, and it drives
        // both the length cap and the blend weight.
        double headDistance = ballisticHead.distanceTo(shooterPosition);
        double length = Math.min(Math.max(0.0D, maximumLength), headDistance);
        Vec3 direction = velocity.normalize();
        // The tail distance is clamped the same way as the length, so it is 0 when the whole trail
        // fits between shooter and head.
        double tailDistance = Math.max(0.0D, headDistance - length);
        Vec3 tailBallisticPoint = ballisticHead.subtract(direction.scale(length));
        Vec3 visibleHead = firstPersonVisualPoint(
                ballisticHead,
                shooterPosition,
                anchor,
                viewDirection,
                headDistance
        );
        Vec3 visibleTail = firstPersonVisualPoint(
                tailBallisticPoint,
                shooterPosition,
                anchor,
                viewDirection,
                tailDistance
        );
        // Length is measured again between the blended points, because blending moves the two ends
        // by different amounts and the ballistic length no longer applies.
        return new TracerSegment(
                visibleHead,
                visibleTail,
            visibleHead.distanceTo(visibleTail),
                headDistance
        );
    }

    /**
     * 弹道方向负责远处的飞行趋势；近处点向当前视线中的枪口锚点过渡，
     * 过渡权重随飞行距离减小。
     */
    private static Vec3 firstPersonVisualPoint(
            Vec3 ballisticPoint,
            Vec3 shooterPosition,
            Vec3 anchor,
            Vec3 viewDirection,
            double renderedDistance
    ) {
        // The weight comes from the distance: near points follow the gun anchor and far points
        // follow the real trajectory.
        float progress = firstPersonOffsetReducer(renderedDistance);
        if (viewDirection == null || viewDirection.lengthSqr() < 1.0E-12) {
            // Without a view direction, the anchor is added to the ballistic point as an offset
            // that fades out with distance.
            return ballisticPoint.add(anchor.scale(progress));
        }
        // gunPoint lies at the same distance along the view ray, measured from the anchor offset
        // from the shooter.
        Vec3 gunPoint = shooterPosition
                .add(anchor)
                .add(viewDirection.normalize().scale(Math.max(0.0D, renderedDistance)));
        // Linear blend: at distance 10 the weight is 0.8, giving 0.2 × ballistic point + 0.8 ×
        // gunPoint.
        return ballisticPoint.scale(1.0D - progress).add(gunPoint.scale(progress));
    }

    /** 返回枪口准心偏移到弹道方向的缩小因子。 */
    static float firstPersonOffsetReducer(double renderedDistance) {
        // At distance 25 this gives 0.5; at 50 or more it clamps to 0; negative distances count as
        // 0 and give 1.
        return Mth.clamp(
                (float) ((MUZZLE_CONVERGENCE_DISTANCE - Math.max(0.0D, renderedDistance))
                        / MUZZLE_CONVERGENCE_DISTANCE),
                0.0F,
                1.0F
        );
    }

    /** 判断拖尾是否应呈现。 */
    static boolean tracerVisible(int ageTicks, double visibleDistance) {
        // Age 3 at distance 1.5 is hidden, age 3 at distance 2.5 is shown, and age 5 is shown at
        // any distance.
        return ageTicks >= NEAR_VISIBLE_TICKS || visibleDistance > NEAR_VISIBLE_DISTANCE;
    }

    static RenderType tracerRenderType() {
        return TracerRenderTypeHolder.INSTANCE;
    }

    /**
     * The nested holder class builds the energySwirl render type when it is first accessed, not
     * when TracerRenderHelper loads.
     */
    private static final class TracerRenderTypeHolder {
        private static final RenderType INSTANCE = RenderType.energySwirl(TEXTURE, 15.0F, 15.0F);
    }

    static void applyTracerRotation(PoseStack poseStack, float yaw, float pitch) {
        // The order matters: yaw about Y, then the negated pitch about X, then a half turn about
        // Y; each rotationY or rotationX call resets the shared quaternion before it is multiplied
        // in.
        poseStack.mulPose(TRACER_ROTATION.rotationY((float) Math.toRadians(yaw)));
        poseStack.mulPose(TRACER_ROTATION.rotationX((float) Math.toRadians(-pitch)));
        poseStack.mulPose(TRACER_ROTATION.rotationY((float) Math.PI));
    }

    /** 按实际拖尾长度渲染壳体射线模型。 */
    static void renderTracerModelWithLength(
            PoseStack poseStack,
            VertexConsumer consumer,
            double length,
            double cameraDistance,
            float sizeMultiplier,
            int color
    ) {
        // A zero or negative length draws nothing and leaves the pose stack untouched.
        float zScale = (float) Math.max(0.0D, length);
        if (zScale <= 0.0F) {
            return;
        }
        poseStack.pushPose();
        // Scale length only along the tracer axis; width follows the size multiplier and
        // grows with camera distance.
        float halfWidth = tracerWidthScale(sizeMultiplier, cameraDistance);
        // The translation happens before the scale, so it is in unscaled units: the model's origin
        // moves half the length along z while the model is stretched zScale times along that axis.
        poseStack.translate(0.0F, 0.0F, zScale * 0.5F);
        poseStack.scale(halfWidth, halfWidth, zScale);
        CommonTracer.INSTANCE.renderToBuffer(
                poseStack,
                consumer,
                LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY,
                color
        );
        poseStack.popPose();
    }

    /** 按尺寸倍率和相机距离计算线宽，距离超过 3.5 时线宽随距离放大。 */
    static float tracerWidthScale(float sizeMultiplier, double cameraDistance) {
        // A size multiplier of 2 at camera distance 7 gives 0.005 × 2 × 2 = 0.02; at distance 2
        // the distance factor stays 1, giving 0.01.
        float configuredWidth = BASE_HALF_WIDTH * Math.max(0.01F, sizeMultiplier);
        return configuredWidth * (float) Math.max(
                1.0D,
                Math.max(0.0D, cameraDistance) / 3.5D
        );
    }

    static float trailLength(double speed, float trailLengthMultiplier) {
        // A negative speed or multiplier yields 0, never a negative trail.
        double scaledLength = Math.max(0.0D, speed) * TRAIL_LENGTH_FACTOR * Math.max(0.0F, trailLengthMultiplier);
        return Math.max(0.0F, (float) scaledLength);
    }

    /** 按已飞行距离生长，避免近枪口出现过长拖尾。 */
    static float visibleTrailLength(
            double speed,
            double visibleDistance,
            float trailLengthMultiplier
    ) {
        float motionLength = trailLength(speed, trailLengthMultiplier);
        // A speed of 4 with multiplier 1 gives a motion length of 3.4, but at 2 flown the distance
        // cap is 1.6, so 1.6 is returned.
        float distanceLimitedLength = Math.max(0.0F, (float) (visibleDistance * DISTANCE_LENGTH_FACTOR));
        return Math.min(motionLength, distanceLimitedLength);
    }

    static double traveledDistance(Vec3 ballisticHead, Vec3 shooterPosition) {
        // If either point is missing, the distance is treated as 0.
        if (ballisticHead == null || shooterPosition == null) {
            return 0.0D;
        }
        return ballisticHead.distanceTo(shooterPosition);
    }

    /** 拖尾线段的前端、尾部、长度与已飞行距离。 */
    record TracerSegment(
            Vec3 head,
            Vec3 tail,
            double length,
            double traveledDistance
    ) {
    }

}
