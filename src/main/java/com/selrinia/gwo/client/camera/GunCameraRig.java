/*
 * Picks bones on a sampled gun skeleton to drive the first-person camera and the visible weapon.
 * Node lookups fall back from configured names to fixed tag names, and a lookup returns null when
 * none of them exists. applyCameraAnchor cancels the anchor's model matrix on the pose stack, and
 * sample turns the animated node's offset from its bind pose into Euler angles plus a scaled
 * position. The overloads without a render context pass null through to the marker resolver.
 */
package com.selrinia.gwo.client.camera;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.client.jme.JmeBonePoseSampler;
import com.selrinia.gwo.client.render.context.FirstPersonGunRenderContext;
import com.selrinia.gwo.client.render.context.RenderGraphMarkerResolver;
import com.selrinia.gwo.content.GunDefinition;

import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** First-person camera helpers. */
public final class GunCameraRig {
    private GunCameraRig() {}

    /** Camera parenting applies only to first-person item display, not world or GUI. */
    public static boolean enabled(GunDefinition definition, ItemDisplayContext context) {
        if (context != ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                && context != ItemDisplayContext.FIRST_PERSON_LEFT_HAND) {
            return false;
        }
        GunDefinition.DisplayTransform display = definition.firstPersonTransform();
        return display != null && display.useCameraTransform();
    }

    /**
     * Tries the configured camera node, then the anchor node, then tag_view, and returns null when
     * the skeleton has none of them.
     */
    public static String cameraNode(JmeBonePoseSampler sampler, GunDefinition.DisplayTransform display) {
        if (display != null && display.cameraNode() != null) {
            String configured = resolveNodeAlias(sampler, display.cameraNode());
            if (configured != null) {
                return configured;
            }
        }
        if (display != null && display.anchorNode() != null) {
            String configured = resolveNodeAlias(sampler, display.anchorNode());
            if (configured != null) {
                return configured;
            }
        }
        return sampler.hasBone("tag_view") ? "tag_view" : null;
    }

    /** Visible weapon anchor: configured anchor node, else tag_camera, else the camera node. */
    public static String visualAnchorNode(JmeBonePoseSampler sampler, GunDefinition.DisplayTransform display) {
        if (display != null && display.anchorNode() != null) {
            String configured = resolveNodeAlias(sampler, display.anchorNode());
            if (configured != null) {
                return configured;
            }
        }
        if (sampler.hasBone("tag_camera")) {
            return "tag_camera";
        }
        // May still return null, which callers must handle.
        return cameraNode(sampler, display);
    }

    private static String resolveNodeAlias(JmeBonePoseSampler sampler, String nodeName) {
        // A blank name or one missing from the skeleton yields null so callers move on to their
        // next fallback.
        if (nodeName == null || nodeName.isBlank()) {
            return null;
        }
        if (sampler.hasBone(nodeName)) {
            return nodeName;
        }
        return null;
    }

    /** Cancels the visual anchor's model transform for the visible weapon passes. */
    public static void applyCameraAnchor(
            PoseStack pose,
            JmeBonePoseSampler sampler,
            GunDefinition.DisplayTransform display
    ) {
        applyCameraAnchor(pose, null, sampler, display);
    }

    public static void applyCameraAnchor(
            PoseStack pose,
            FirstPersonGunRenderContext renderContext,
            JmeBonePoseSampler sampler,
            GunDefinition.DisplayTransform display
    ) {
        String anchorNode = visualAnchorNode(sampler, display);
        if (anchorNode == null) return;
        RenderGraphMarkerResolver.ResolvedMarker anchor =
                RenderGraphMarkerResolver.resolveIndexed(
                        renderContext, sampler, anchorNode, null, true);
        if (anchor != null) {
            // The matrix is copied before inverting, so the resolved marker's matrix is not
            // changed while the anchor's transform is cancelled.
            pose.mulPose(new Matrix4f(anchor.modelMatrix()).invert());
        }
    }

    public static CameraSample sample(
            JmeBonePoseSampler sampler,
            GunDefinition.DisplayTransform display,
            float sourceToWorldScale
    ) {
        return sample(null, sampler, display, sourceToWorldScale);
    }

    public static CameraSample sample(
            FirstPersonGunRenderContext renderContext,
            JmeBonePoseSampler sampler,
            GunDefinition.DisplayTransform display,
            float sourceToWorldScale
    ) {
        String cameraNode = cameraNode(sampler, display);
        if (cameraNode == null) {
            return CameraSample.ZERO;
        }
        RenderGraphMarkerResolver.ResolvedMarker currentMarker =
                RenderGraphMarkerResolver.resolveIndexed(
                        renderContext, sampler, cameraNode, null, true);
        if (currentMarker == null) {
            return CameraSample.ZERO;
        }
        Matrix4f current = currentMarker.modelMatrix();
        // Rotation is taken from the animation node (the visual anchor or tag_camera), while
        // position still comes from the camera node.
        String animationNode = cameraAnimationNode(sampler, display, cameraNode);
        RenderGraphMarkerResolver.ResolvedMarker animationMarker =
                RenderGraphMarkerResolver.resolveIndexed(
                        renderContext, sampler, animationNode, null, true);
        Matrix4f animationCurrent = animationMarker == null
                ? current : animationMarker.modelMatrix();
        Matrix4f bind = sampler.markerBindGlobal(animationNode);
        // Multiplying by the inverse bind matrix leaves only the animated change from the rest
        // pose, so a bone at its bind pose gives zero angles.
        Matrix4f delta = new Matrix4f(animationCurrent)
                .mul(new Matrix4f(bind).invert());
        // The rotation is normalized because it was read from a matrix that may contain scale.
        Quaternionf q = delta.getUnnormalizedRotation(new Quaternionf()).normalize();
        Vector3f euler = eulerXYZ(q);
        // The offset uses the camera node's full model-space position, not its change from the
        // bind pose.
        Vector3f translation = current.getTranslation(new Vector3f());
        Vector3f localOffset = blenderGunCameraOffset(translation)
                .mul(sourceToWorldScale);
        return new CameraSample(
                cameraNode,
                euler.x,
                euler.y,
                euler.z,
                localOffset
        );
    }

    private static String cameraAnimationNode(
            JmeBonePoseSampler sampler,
            GunDefinition.DisplayTransform display,
            String fallbackNode
    ) {
        String visual = visualAnchorNode(sampler, display);
        if (visual != null) {
            return visual;
        }
        return sampler.hasBone("tag_camera") ? "tag_camera" : fallbackNode;
    }

    /** Reorders Blender local X/Y/Z into Minecraft view X/Y/Z. */
    private static Vector3f blenderGunCameraOffset(Vector3f value) {
        // For example, (1, 2, 3) becomes (2, 3, 1).
        return new Vector3f(value.y, value.z, value.x);
    }

    /** Quaternion to XYZ Euler angles, clamping the middle angle at the poles. */
    private static Vector3f eulerXYZ(Quaternionf q) {
        float sinX = 2F * (q.w * q.x + q.y * q.z);
        float cosX = 1F - 2F * (q.x * q.x + q.y * q.y);
        float x = (float) Math.atan2(sinX, cosX);

        float sinY = 2F * (q.w * q.y - q.z * q.x);
        // When rounding pushes the sine to 1 or beyond, asin would return NaN, so the angle is
        // clamped to plus or minus pi/2.
        float y = Math.abs(sinY) >= 1F
                ? (float) Math.copySign(Math.PI / 2D, sinY)
                : (float) Math.asin(sinY);

        float sinZ = 2F * (q.w * q.z + q.x * q.y);
        float cosZ = 1F - 2F * (q.y * q.y + q.z * q.z);
        float z = (float) Math.atan2(sinZ, cosZ);

        return new Vector3f(x, y, z);
    }

    /**
     * The angles are radians from eulerXYZ, with X as pitch, Y as yaw and Z as roll; localOffset
     * is already scaled to world units.
     */
    public record CameraSample(
            String nodeName,
            float pitch,
            float yaw,
            float roll,
            Vector3f localOffset
    ) {
        public static final CameraSample ZERO = new CameraSample(
                "",
                0F,
                0F,
                0F,
                new Vector3f()
        );
    }
}
