/*
 * Computes screen-space geometry for a magnified scope from lens and reticle transforms. Lens
 * meshes or vertex lists are projected to normalized device coordinates and reduced to bounding
 * Apertures. eyeBox overlaps two such apertures; physicalEyeBox instead traces the camera's
 * forward ray through the lenses in view space. Either one yields an EyeBox with a pupil, an
 * alignment factor and a blackout alpha. The reticle helpers place and roll the reticle, and the
 * alpha helpers mix ADS progress with that EyeBox. All members are static and no mutable state is
 * shared, so calls need no set order.
 */
package com.selrinia.gwo.client;

import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Client-side projection helpers for the magnified-scope optical system.
 *
 * <p>Apertures are built from the projected lens geometry itself rather than from precomputed
 * bounds, and are expressed as axis-aligned center/radius pairs in normalized device coordinates.
 */
public final class MagnifiedScopeOptics {
    /**
     * Private so the class is never instantiated; it only holds static helpers and nested records.
     */
    private MagnifiedScopeOptics() {
    }

    /**
     * Center and half-extents in NDC, where the visible screen spans -1 to 1 on both axes; the two
     * builders below floor each radius at 0.001.
     */
    public record Aperture(float centerX, float centerY, float radiusX, float radiusY) {
    }

    /**
     * alignment and blackoutAlpha are clamped to 0..1 by the builders here, with alignment 1
     * meaning fully aligned; the offsets hold a raw NDC center difference from eyeBox, or the
     * pupil's screen shift from physicalEyeBox.
     */
    public record EyeBox(Aperture exitPupil, float alignment, float blackoutAlpha,
                         float offsetX, float offsetY) {
    }

    /**
     * A 2D point in normalized device coordinates.
     */
    public record Point(float x, float y) {
    }

    /**
     * Projects every triangle vertex of the given scope meshes into NDC and returns the bounding
     * aperture of all vertices that could be projected, or {@code null} when none could.
     */
    public static Aperture project(Matrix4f modelView, Matrix4f projection,
                                   List<GltfModelCache.NodeMesh> nodes) {
        // Any missing input gives null rather than an aperture, so callers must handle a null
        // result.
        if (modelView == null || projection == null || nodes == null || nodes.isEmpty()) {
            return null;
        }
        // Infinite seeds let the first projected vertex set all four bounds; if no vertex
        // projects, minX stays infinite and the finiteness test below returns null.
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        for (GltfModelCache.NodeMesh node : nodes) {
            for (GltfModelCache.Triangle triangle : node.triangles()) {
                // Vertices shared by triangles are projected once per triangle; only the bounds
                // matter, so repeats do not change the result.
                Vector3f[] positions = {triangle.a().position(), triangle.b().position(),
                        triangle.c().position()};
                for (Vector3f position : positions) {
                    Vector4f projected = project(position, modelView, projection);
                    if (projected == null) {
                        continue;
                    }
                    minX = Math.min(minX, projected.x);
                    maxX = Math.max(maxX, projected.x);
                    minY = Math.min(minY, projected.y);
                    maxY = Math.max(maxY, projected.y);
                }
            }
        }
        if (!Float.isFinite(minX) || !Float.isFinite(minY)) {
            return null;
        }
        // Example: projected x from -0.2 to 0.4 gives centerX 0.1 and radiusX 0.3; a single
        // projected point gets the 0.001 floor instead of a zero radius.
        return new Aperture(
                (minX + maxX) * 0.5F,
                (minY + maxY) * 0.5F,
                Math.max(0.001F, (maxX - minX) * 0.5F),
                Math.max(0.001F, (maxY - minY) * 0.5F));
    }

    /**
     * Projects local-space lens vertices into NDC and returns their bounding aperture, or
     * {@code null} when none could be projected.
     */
    public static Aperture projectVertices(Matrix4f modelView, Matrix4f projection,
                                           List<Vector3f> positions) {
        if (modelView == null || projection == null || positions == null || positions.isEmpty()) {
            return null;
        }
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        // Same bounding scheme as the mesh overload, over a flat vertex list.
        for (Vector3f position : positions) {
            Vector4f projected = project(position, modelView, projection);
            if (projected == null) {
                continue;
            }
            minX = Math.min(minX, projected.x);
            maxX = Math.max(maxX, projected.x);
            minY = Math.min(minY, projected.y);
            maxY = Math.max(maxY, projected.y);
        }
        if (!Float.isFinite(minX) || !Float.isFinite(minY)) {
            return null;
        }
        return new Aperture(
                (minX + maxX) * 0.5F,
                (minY + maxY) * 0.5F,
                Math.max(0.001F, (maxX - minX) * 0.5F),
                Math.max(0.001F, (maxY - minY) * 0.5F));
    }

    /**
     * Produces the eye-box from two projected scope apertures. The exit pupil is the
     * intersection of both apertures; blackout grows as either aperture drifts off the screen
     * center or the two apertures separate, and is full when they do not overlap.
     */
    public static EyeBox eyeBox(Aperture objectiveLens, Aperture magnifier, float blackoutStart,
                                float blackoutStrength, float adsProgress) {
        if (objectiveLens == null && magnifier == null) {
            return null;
        }
        // With one lens missing, both sides use the same aperture, so the intersection is that
        // aperture and the separation is zero.
        if (objectiveLens == null) {
            objectiveLens = magnifier;
        }
        if (magnifier == null) {
            magnifier = objectiveLens;
        }

        // Overlap edges of the two boxes. Example: objective center 0 radius 0.5 and magnifier
        // center 0.1 radius 0.4 give left -0.3 and right 0.5.
        float left = Math.max(objectiveLens.centerX - objectiveLens.radiusX,
                magnifier.centerX - magnifier.radiusX);
        float right = Math.min(objectiveLens.centerX + objectiveLens.radiusX,
                magnifier.centerX + magnifier.radiusX);
        float bottom = Math.max(objectiveLens.centerY - objectiveLens.radiusY,
                magnifier.centerY - magnifier.radiusY);
        float top = Math.min(objectiveLens.centerY + objectiveLens.radiusY,
                magnifier.centerY + magnifier.radiusY);
        // Without overlap the width is negative; the floor keeps a positive radius, and blackout
        // is forced to full further down.
        float intersectionRadiusX = Math.max(0.001F, (right - left) * 0.5F);
        float intersectionRadiusY = Math.max(0.001F, (top - bottom) * 0.5F);
        Aperture exitPupil = new Aperture((left + right) * 0.5F, (bottom + top) * 0.5F,
                intersectionRadiusX, intersectionRadiusY);

        float objectiveRadial = radialAtCamera(objectiveLens);
        float magnifierRadial = radialAtCamera(magnifier);
        // Center separation measured in units of the smaller radius, so the same drift matters
        // more for a small lens.
        float offsetX = (objectiveLens.centerX - magnifier.centerX)
                / Math.max(0.001F, Math.min(objectiveLens.radiusX, magnifier.radiusX));
        float offsetY = (objectiveLens.centerY - magnifier.centerY)
                / Math.max(0.001F, Math.min(objectiveLens.radiusY, magnifier.radiusY));
        float separation = (float) Math.sqrt(offsetX * offsetX + offsetY * offsetY);
        // The worst of the three measures drives both curves. For the example above: radials 0 and
        // 0.25, separation 0.25, so violation is 0.25.
        float violation = Math.max(Math.max(objectiveRadial, magnifierRadial), separation);
        // Capping the start below 1 keeps the smoothstep range non-empty.
        float safeBlackoutStart = Math.clamp(blackoutStart, 0.0F, 0.99F);
        float blackout = smoothstep(safeBlackoutStart, 1.0F, violation);
        // Full blackout here is still multiplied by strength and ADS progress next, so it fades in
        // with aiming.
        if (right <= left || top <= bottom) {
            blackout = 1.0F;
        }
        blackout = Math.clamp(blackout * Math.max(0.0F, blackoutStrength)
                * Math.clamp(adsProgress, 0.0F, 1.0F), 0.0F, 1.0F);
        // Alignment uses a fixed 0.05 start, independent of blackoutStart; violation 0.25 gives
        // about 1 - 0.114 = 0.886.
        float alignment = 1.0F - smoothstep(0.05F, 1.0F, violation);
        // The stored offsets are the raw NDC difference magnifier minus objective, not the
        // radius-normalized values above.
        return new EyeBox(exitPupil, Math.clamp(alignment, 0.0F, 1.0F), blackout,
                magnifier.centerX - objectiveLens.centerX,
                magnifier.centerY - objectiveLens.centerY);
    }

    /**
     * Evaluates whether the camera's forward ray passes both sampled lenses.
     *
     * <p>The ray is tested at each lens's own plane, and its lateral offset there is normalized by
     * that lens's sampled radius. The rear-lens offset shifts the projected pupil on screen, while
     * the worse of both offsets drives alignment and blackout.</p>
     */
    public static EyeBox physicalEyeBox(Aperture objectiveProjection, Aperture magnifierProjection,
                                        Matrix4f modelView,
                                        List<Vector3f> objectiveSamples, List<Vector3f> magnifierSamples,
                                        float cropRadius, float start, float strength, float progress) {
        // Unlike eyeBox, both projections are required.
        if (objectiveProjection == null || magnifierProjection == null) {
            return null;
        }
        LensRay ray = lensRay(modelView, objectiveSamples, magnifierSamples, cropRadius);
        // Worst lens offset in units of that lens's radius; 1 means the ray grazes the crop edge.
        float rayOffset = (float) Math.sqrt(ray.maxOffsetSquared);
        if (!Float.isFinite(rayOffset)) {
            // A non-finite offset is treated as 1, the top edge of both curves, giving zero
            // alignment and full scaled blackout.
            rayOffset = 1.0F;
        }
        // Lens-normalized ray offset to NDC. Example: ray.x 0.5 with radiusX 0.3 shifts the pupil
        // by 0.15; the clamp caps the shift at 1.5 radii.
        float screenX = Math.clamp(ray.x, -1.5F, 1.5F) * objectiveProjection.radiusX;
        float screenY = Math.clamp(ray.y, -1.5F, 1.5F) * objectiveProjection.radiusY;
        Aperture pupil = translate(magnifierProjection, screenX, screenY);
        float blackoutStart = Math.clamp(start, 0.0F, 0.99F);
        float blackout = smoothstep(blackoutStart, 1.0F, rayOffset)
                * Math.max(0.0F, strength) * Math.clamp(progress, 0.0F, 1.0F);
        float alignment = 1.0F - smoothstep(0.05F, 1.0F, rayOffset);
        return new EyeBox(pupil, Math.clamp(alignment, 0.0F, 1.0F),
                Math.clamp(blackout, 0.0F, 1.0F), screenX, screenY);
    }

    /**
     * Package-level access to the same offset magnitude, without the non-finite fallback
     * physicalEyeBox applies.
     */
    static float lensRayOffset(Matrix4f modelView, List<Vector3f> objectiveSamples,
                               List<Vector3f> magnifierSamples, float cropRadius) {
        return (float) Math.sqrt(lensRay(modelView, objectiveSamples, magnifierSamples,
                cropRadius).maxOffsetSquared);
    }

    private static LensRay lensRay(Matrix4f modelView,
                                   List<Vector3f> objectiveSamples, List<Vector3f> magnifierSamples,
                                   float cropRadius) {
        // Missing inputs count as aligned, so they cause no blackout.
        if (modelView == null || objectiveSamples == null || objectiveSamples.isEmpty()
                || magnifierSamples == null || magnifierSamples.isEmpty()) {
            return LensRay.ALIGNED;
        }
        // After modelView the camera sits at the origin looking down -Z, which the eye ray below
        // assumes.
        List<Vector3f> objectiveView = transformPositions(modelView, objectiveSamples);
        List<Vector3f> magnifierView = transformPositions(modelView, magnifierSamples);
        Vector3f objectiveCenter = center(objectiveView);
        Vector3f magnifierCenter = center(magnifierView);
        // Lens axis from the magnifier center to the objective center; coinciding centers leave no
        // axis and count as aligned.
        Vector3f axis = new Vector3f(objectiveCenter).sub(magnifierCenter);
        if (axis.lengthSquared() < 1.0E-8F) {
            return LensRay.ALIGNED;
        }
        axis.normalize();
        Vector3f eyeRay = new Vector3f(0.0F, 0.0F, -1.0F);
        // Cosine between view forward and the lens axis; a near-perpendicular axis never crosses
        // the lens planes usefully, so it counts as blocked.
        float denominator = eyeRay.dot(axis);
        if (!Float.isFinite(denominator) || Math.abs(denominator) < 1.0E-5F) {
            return LensRay.BLOCKED;
        }

        // Crop factor widens or narrows the effective lens radius, from 0.25 to 3 times the
        // sampled radius.
        float normalizedCrop = Math.clamp(cropRadius, 0.25F, 3.0F);
        Point objective = rayDisplacementAtLens(objectiveCenter, objectiveView, axis, eyeRay,
                denominator, normalizedCrop);
        Point magnifier = rayDisplacementAtLens(magnifierCenter, magnifierView, axis, eyeRay,
                denominator, normalizedCrop);
        // The rear-lens offset gives the direction; the larger offset of both lenses gives the magnitude.
        return new LensRay(magnifier.x, magnifier.y,
                Math.max(lengthSquared(objective), lengthSquared(magnifier)));
    }

    private static Point rayDisplacementAtLens(Vector3f lensCenter, List<Vector3f> lensSamples,
                                               Vector3f axis, Vector3f eyeRay,
                                               float denominator, float cropRadius) {
        // Distance along the eye ray to the lens plane through lensCenter with normal axis.
        // Example: center at z -2 with axis (0,0,-1) gives 2 / 1 = 2.
        float distance = lensCenter.dot(axis) / denominator;
        if (!Float.isFinite(distance) || distance <= 0.0F) {
            // A plane at or behind the camera yields offset length 1, the blocked edge.
            return new Point(1.0F, 0.0F);
        }
        Vector3f rayPoint = new Vector3f(eyeRay).mul(distance);
        Vector3f relative = rayPoint.sub(lensCenter);
        // Subtracting the axis component leaves the in-plane offset; only its x and y are
        // returned.
        Vector3f planarOffset = relative.fma(-relative.dot(axis), axis);

        // Lens radius is the farthest sample from the center within the lens plane.
        float sampledRadius = 0.0F;
        for (Vector3f sample : lensSamples) {
            Vector3f sampleRelative = new Vector3f(sample).sub(lensCenter);
            Vector3f planarSample = sampleRelative.fma(-sampleRelative.dot(axis), axis);
            sampledRadius = Math.max(sampledRadius, planarSample.length());
        }
        if (!Float.isFinite(sampledRadius) || sampledRadius < 1.0E-5F) {
            return new Point(1.0F, 0.0F);
        }
        // Example: in-plane offset 0.01 with sampled radius 0.02 and crop 1 gives 0.5.
        float normalization = 1.0F / (sampledRadius * cropRadius);
        return new Point(planarOffset.x * normalization, planarOffset.y * normalization);
    }

    private static float lengthSquared(Point point) {
        return point.x * point.x + point.y * point.y;
    }

    /**
     * x and y come from the rear lens and give the shift direction; the third field is the squared
     * magnitude.
     */
    private record LensRay(float x, float y, float maxOffsetSquared) {
        /**
         * ALIGNED means no offset and BLOCKED means magnitude 1, the full-blackout edge.
         */
        private static final LensRay ALIGNED = new LensRay(0.0F, 0.0F, 0.0F);
        private static final LensRay BLOCKED = new LensRay(1.0F, 0.0F, 1.0F);
    }

    private static List<Vector3f> transformPositions(Matrix4f transform, List<Vector3f> positions) {
        // Each position is copied first because JOML's transformPosition writes its result into
        // the vector passed in.
        return positions.stream().map(position ->
                transform.transformPosition(new Vector3f(position))).toList();
    }

    private static Vector3f center(List<Vector3f> positions) {
        Vector3f center = new Vector3f();
        for (Vector3f position : positions) {
            center.add(position);
        }
        // Arithmetic mean; the max(1, ...) guard avoids dividing by zero for an empty list.
        return center.div(Math.max(1, positions.size()));
    }

    /**
     * Intersects all non-null supplied apertures. Returns {@code null} when none are given or
     * when they do not overlap.
     */
    public static Aperture intersect(Aperture... apertures) {
        if (apertures == null || apertures.length == 0) {
            return null;
        }
        // Each non-null aperture narrows these bounds; null entries are skipped.
        float left = Float.NEGATIVE_INFINITY;
        float bottom = Float.NEGATIVE_INFINITY;
        float right = Float.POSITIVE_INFINITY;
        float top = Float.POSITIVE_INFINITY;
        boolean found = false;
        for (Aperture aperture : apertures) {
            if (aperture == null) {
                continue;
            }
            found = true;
            left = Math.max(left, aperture.centerX - aperture.radiusX);
            right = Math.min(right, aperture.centerX + aperture.radiusX);
            bottom = Math.max(bottom, aperture.centerY - aperture.radiusY);
            top = Math.min(top, aperture.centerY + aperture.radiusY);
        }
        // Edges that only touch count as no overlap; unlike eyeBox there is no 0.001 radius floor.
        if (!found || right <= left || top <= bottom) {
            return null;
        }
        return new Aperture(
                (left + right) * 0.5F,
                (bottom + top) * 0.5F,
                (right - left) * 0.5F,
                (top - bottom) * 0.5F);
    }

    public static EyeBox scaleBlackout(EyeBox eyeBox, float blackoutScale) {
        if (eyeBox == null) {
            return null;
        }
        // Clamping to 0..1 means this can only weaken blackout; every other field is kept.
        float scale = Math.clamp(blackoutScale, 0.0F, 1.0F);
        return new EyeBox(eyeBox.exitPupil, eyeBox.alignment,
                Math.clamp(eyeBox.blackoutAlpha * scale, 0.0F, 1.0F),
                eyeBox.offsetX, eyeBox.offsetY);
    }

    /**
     * A reticle locked to the screen center.
     */
    public static Point aimLockedReticle() {
        // NDC origin is the screen center.
        return new Point(0.0F, 0.0F);
    }

    /**
     * Projects the origin of {@code reticleTransform} into NDC. Returns {@code null} when an
     * input is missing or the point cannot be projected.
     */
    public static Point projectedReticle(Matrix4f modelView, Matrix4f reticleTransform,
                                         Matrix4f projection) {
        if (modelView == null || reticleTransform == null || projection == null) {
            return null;
        }
        // The translation of reticleTransform is the reticle origin in model space, projected
        // through the same path as lens vertices.
        Vector4f projected = project(reticleTransform.getTranslation(new Vector3f()),
                modelView, projection);
        return projected == null ? null : new Point(projected.x, projected.y);
    }

    /**
     * Returns the projected reticle center blended toward a far point along the reticle's
     * local X axis, by {@code responseStrength}. Falls back to the projected center whenever the
     * far point cannot be used.
     */
    public static Point parallaxReticle(Matrix4f modelView, Matrix4f reticleTransform,
                                        Matrix4f projection, float virtualDepth,
                                        float responseStrength) {
        Point centered = projectedReticle(modelView, reticleTransform, projection);
        // Non-positive or non-finite strength or depth disables parallax and keeps the projected
        // center.
        if (centered == null
                || !Float.isFinite(responseStrength) || responseStrength <= 0.0F
                || !Float.isFinite(virtualDepth) || virtualDepth <= 0.0F) {
            return centered;
        }

        // transformDirection ignores translation, so direction is the reticle's local X axis in
        // view space.
        Matrix4f reticleView = new Matrix4f(modelView).mul(reticleTransform);
        Vector3f direction = reticleView.transformDirection(new Vector3f(1.0F, 0.0F, 0.0F));
        float directionLength = direction.lengthSquared();
        if (!Float.isFinite(directionLength) || directionLength < 1.0E-8F) {
            return centered;
        }
        direction.normalize();
        // The axis does not point forward from the camera: keep the projected center.
        if (direction.z >= -0.0001F) {
            return centered;
        }
        // Capping depth at 64 bounds farDistance to 64..65536. Example: depth 0.5 gives 512.
        float safeDepth = Math.min(virtualDepth, 64.0F);
        // Far sample point along the reticle axis, at least 64 units away.
        float farDistance = Math.max(64.0F, safeDepth * 1024.0F);
        Vector3f farOrigin = reticleView.getTranslation(new Vector3f());
        // fma writes into farOrigin, which serves as the far point's position.
        Vector4f far = new Vector4f(farOrigin.fma(farDistance, direction), 1.0F);
        far.mul(projection);
        // w at or below zero means the far point is at or behind the camera plane.
        if (!Float.isFinite(far.w) || far.w <= 1.0E-6F) {
            return centered;
        }
        far.div(far.w);
        if (!Float.isFinite(far.x) || !Float.isFinite(far.y)) {
            return centered;
        }
        // Example: center x 0, far x 0.2, strength 0.5 gives 0.1.
        float amount = Math.clamp(responseStrength, 0.0F, 1.0F);
        return new Point(centered.x + (far.x - centered.x) * amount,
                centered.y + (far.y - centered.y) * amount);
    }

    /**
     * Returns the on-screen roll of the reticle. Its local Y or Z axis, whichever projects
     * longer, is taken as up; a degenerate projection returns zero.
     */
    public static float reticleRoll(Matrix4f modelView, Matrix4f reticleTransform,
                                    Matrix4f projection) {
        if (modelView == null || reticleTransform == null || projection == null) {
            return 0.0F;
        }
        // Both axes are taken in view space so the roll reflects camera orientation.
        Matrix4f totalTransform = new Matrix4f(modelView).mul(reticleTransform);
        Vector3f localUp = totalTransform.transformDirection(new Vector3f(0.0F, 1.0F, 0.0F));
        Vector3f localNormal = totalTransform.transformDirection(new Vector3f(0.0F, 0.0F, 1.0F));
        float upScreenLength = projectedAxisLengthSquared(localUp, projection);
        float normalScreenLength = projectedAxisLengthSquared(localNormal, projection);
        // The axis that projects longer is used, so a reticle facing the camera edge-on still has
        // a usable up direction.
        Vector3f rollAxis = upScreenLength >= normalScreenLength ? localUp : localNormal;

        // Only the diagonal scale terms m00 and m11 are applied, with no perspective divide.
        float screenUpX = rollAxis.x * projection.m00();
        float screenUpY = rollAxis.y * projection.m11();
        if (!Float.isFinite(screenUpX) || !Float.isFinite(screenUpY)
                || screenUpX * screenUpX + screenUpY * screenUpY < 1.0E-8F) {
            return 0.0F;
        }
        // Up pointing straight up gives 0; up pointing right, screen vector (1,0), gives -pi/2.
        return (float) Math.atan2(-screenUpX, screenUpY);
    }

    private static float projectedAxisLengthSquared(Vector3f axis, Matrix4f projection) {
        float x = axis.x * projection.m00();
        float y = axis.y * projection.m11();
        return x * x + y * y;
    }

    public static float adsBlend(float adsProgress, float reticleFadeInStart,
                                 float reticleFadeInComplete) {
        float start = Math.clamp(reticleFadeInStart, 0.0F, 1.0F);
        // The end is kept at least 0.001 above the start before clamping. Example: start 0.6, end
        // 0.9, progress 0.75 gives 0.5.
        float complete = Math.clamp(Math.max(reticleFadeInStart + 0.001F, reticleFadeInComplete), 0.0F, 1.0F);
        return smoothstep(start, complete, adsProgress);
    }

    public static float physicalLensAlpha(float adsProgress, float reticleFadeInStart,
                                          float reticleFadeInComplete) {
        // Complement of the reticle fade: the physical lens fades out as the reticle fades in.
        return 1.0F - adsBlend(adsProgress, reticleFadeInStart, reticleFadeInComplete);
    }

    public static float directFxVisibility(float adsProgress, float reticleFadeInStart,
                                           float reticleFadeInComplete) {
        // Same complement as physicalLensAlpha, so direct effects hide at full ADS.
        return 1.0F - adsBlend(adsProgress, reticleFadeInStart, reticleFadeInComplete);
    }

    public static float reticleAlpha(float adsProgress, float reticleFadeInStart,
                                     float reticleFadeInComplete, EyeBox eyeBox) {
        float blend = adsBlend(adsProgress, reticleFadeInStart, reticleFadeInComplete);
        if (eyeBox != null) {
            // Example: blend 1, alignment 0.886, blackout 0.2 give about 0.709.
            blend *= eyeBox.alignment * (1.0F - eyeBox.blackoutAlpha);
        }
        return Math.clamp(blend, 0.0F, 1.0F);
    }

    /**
     * Converts the configured reticle size to a half-width in pixels. Fixed-size mode scales with
     * the GUI scale; otherwise the size follows the projected pupil, or a fixed base size when no
     * aperture is available.
     */
    public static float reticleHalfPixels(Aperture magnifierProjection, float viewportWidth,
                                          float viewportHeight, float configuredScale,
                                          boolean viewportTargetedScopeTexture,
                                          float guiScale) {
        // Scale is clamped to 0.05..8 before either sizing mode.
        float scale = Math.clamp(configuredScale, 0.05F, 8.0F);
        if (viewportTargetedScopeTexture) {
            // Fixed mode ignores the aperture; a GUI scale below 1 counts as 1.
            return 4.0F * scale * Math.max(1.0F, guiScale);
        }
        if (magnifierProjection == null) {
            return 4.0F * scale;
        }
        float width = Math.max(1.0F, viewportWidth);
        float height = Math.max(1.0F, viewportHeight);
        // NDC spans 2 units, so radius times half the viewport gives pixels. Example: 0.2 of 1920
        // is 192 and 0.3 of 1080 is 162; the smaller is used.
        float pupilRadiusInPixels = Math.max(1.0F, Math.min(
                magnifierProjection.radiusX() * width * 0.5F,
                magnifierProjection.radiusY() * height * 0.5F));
        return pupilRadiusInPixels * scale;
    }

    /**
     * Maps a unit-normalized coordinate into the texture's normalized coordinate, optionally
     * restricted to the given crop range of the texture.
     */
    public static float reticleTextureCoordinate(float unitCoordinate, int textureDimension,
                                                 int cropOffset, int cropDimension,
                                                 boolean viewportTargeted) {
        // A non-finite coordinate falls back to the texture center, 0.5.
        float safeUnitCoordinate = Float.isFinite(unitCoordinate) ? unitCoordinate : 0.5F;
        if (!viewportTargeted) {
            return safeUnitCoordinate;
        }

        int dimension = Math.max(1, textureDimension);
        // Offset leaves at least one texel and the crop stays inside the texture. Example: size
        // 512, offset 128, crop 256, unit 0 gives 0.25 and unit 0.5 gives 0.5.
        int offset = Math.clamp(cropOffset, 0, dimension - 1);
        int cropped = Math.clamp(cropDimension, 1, dimension - offset);
        return (offset + safeUnitCoordinate * cropped) / dimension;
    }

    public static float reflectionAlpha(float baseAlpha, float adsBlend, EyeBox eyeBox,
                                        float grazingStrength) {
        // No eye box counts as fully aligned.
        float alignment = eyeBox == null ? 1.0F : eyeBox.alignment;
        // Reflection keeps a 0.25 floor and grows with misalignment. Example: alignment 0.5 with
        // strength 1 gives 0.75.
        float grazing = 0.25F + Math.max(0.0F, grazingStrength) * (1.0F - alignment);
        return Math.clamp(baseAlpha * adsBlend * grazing, 0.0F, 1.0F);
    }

    public static Aperture translate(Aperture source, float deltaX, float deltaY) {
        if (source == null) {
            return null;
        }
        // Radii are kept; only the center moves.
        return new Aperture(source.centerX + deltaX, source.centerY + deltaY,
                source.radiusX, source.radiusY);
    }

    /** Returns the aperture's radii, scaled, centered on the screen center. */
    public static Aperture screenCenteredPupil(Aperture exitPupil, float configuredScale) {
        if (exitPupil == null) {
            return null;
        }
        // Scale range 0.25..3, narrower than scale's 0.25..4.
        float scale = Math.clamp(configuredScale, 0.25F, 3.0F);
        return new Aperture(0.0F, 0.0F, exitPupil.radiusX * scale, exitPupil.radiusY * scale);
    }

    public static Aperture scale(Aperture source, float scale) {
        if (source == null) {
            return null;
        }
        float safeScale = Math.clamp(scale, 0.25F, 4.0F);
        return new Aperture(source.centerX, source.centerY,
                source.radiusX * safeScale, source.radiusY * safeScale);
    }

    public static boolean intersectsViewport(Aperture aperture, float margin) {
        if (aperture == null) {
            return false;
        }
        // A negative margin counts as zero, so the test never shrinks the viewport.
        float safeMargin = Math.max(0.0F, margin);
        // True when the box overlaps the expanded NDC viewport, including edges that only touch.
        return aperture.centerX + aperture.radiusX >= -1.0F - safeMargin
                && aperture.centerX - aperture.radiusX <= 1.0F + safeMargin
                && aperture.centerY + aperture.radiusY >= -1.0F - safeMargin
                && aperture.centerY - aperture.radiusY <= 1.0F + safeMargin;
    }

    private static float radialAtCamera(Aperture aperture) {
        // Distance of the screen center from the aperture center, in radii. Example: center
        // (0.2,0) with radiusX 0.4 gives 0.5; 1 puts the screen center on the edge.
        float x = aperture.centerX / Math.max(0.001F, aperture.radiusX);
        float y = aperture.centerY / Math.max(0.001F, aperture.radiusY);
        return (float) Math.sqrt(x * x + y * y);
    }

    private static float smoothstep(float edge0, float edge1, float value) {
        // The 0.001 floor keeps a zero-width range from dividing by zero. Example: edges 0 and 1
        // with value 0.5 give 0.5.
        float t = Math.clamp((value - edge0) / Math.max(0.001F, edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private static Vector4f project(Vector3f modelPosition, Matrix4f modelView,
                                    Matrix4f projection) {
        // JOML's Vector4f.mul(Matrix4f) applies the matrix to the vector in place, so view and
        // clip are the same object.
        Vector4f view = new Vector4f(modelPosition, 1.0F).mul(modelView);
        Vector4f clip = view.mul(projection);
        // A near-zero w cannot be divided safely, so that vertex is skipped.
        if (!Float.isFinite(clip.w) || Math.abs(clip.w) < 1.0E-6F) {
            return null;
        }
        clip.div(clip.w);
        if (!Float.isFinite(clip.x) || !Float.isFinite(clip.y)) {
            return null;
        }
        return clip;
    }
}
