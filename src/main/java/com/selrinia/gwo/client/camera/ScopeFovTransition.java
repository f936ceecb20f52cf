/*
 * Computes the field of view for a magnified sight each frame from aim progress and a nanosecond
 * timestamp. It keeps three eased values: an aim weight following progress, a zoom level moving
 * toward the magnification over zoomSeconds, and a reload weight that relieves up to 30% of the
 * extra zoom while reloading in aim. A change of key resets all of them, and the two updateAim
 * overloads differ only in whether a reload is reported. The final FOV comes from MagnifiedFovMath
 * with the eased zoom and weight.
 */
package com.selrinia.gwo.client.camera;

/** Smooths scoped FOV changes. */
public final class ScopeFovTransition {
        static final double ENTER_START = 0.5;
        private String key;
        private boolean entering;
        private double startProgress, startWeight, weight, zoom, zoomFrom, zoomTarget, zoomElapsed;
        private long lastNanos;
        private double reloadWeight, reloadFrom, reloadElapsed;
        private boolean reloading;

        public static boolean reloadReliefActive(boolean actionActive, float actionProgress) {
            // True only during the first 80% of the action's progress.
            return actionActive && actionProgress < 0.8f;
        }

	public double updateAim(String nextKey, double baseFov, float magnification,
			float progress, boolean aiming, boolean directHandoff,
			float zoomSeconds, long nanos) {
                return updateAim(nextKey, baseFov, magnification, progress, aiming,
                                directHandoff, zoomSeconds, nanos, false);
        }
	public double updateAim(String nextKey, double baseFov, float magnification,
			float progress, boolean aiming, boolean directHandoff,
                        float zoomSeconds, long nanos, boolean reloadActive) {
            // Magnification below 1 is treated as 1, so the zoom never goes below the base FOV.
            double dt = 0.0, p = Math.clamp(progress, 0f, 1f), target = Math.max(1f, magnification);
            String normalizedKey = nextKey == null ? "" : nextKey;
            if (this.key == null || !this.key.equals(normalizedKey)) {
                this.key = normalizedKey; this.entering = aiming;
                this.startProgress = aiming && !directHandoff ? ENTER_START : 0.0; this.startWeight = 0.0; this.weight = 0.0;
                this.zoomTarget = this.zoomFrom = this.zoom = target; this.zoomElapsed = 0.0; this.lastNanos = nanos;
                this.reloadFrom = reloadElapsed = reloadWeight = 0.0; this.reloading = false;
            } else {
                // The frame step is capped at 50 ms, so a stall advances the easing by at most
                // that much.
                dt = Math.clamp((nanos - lastNanos) / 1_000_000_000.0, 0.0, 0.05); lastNanos = nanos;
                if (Double.compare(target, zoomTarget) != 0) {
                    zoomFrom = zoom; zoomTarget = target; zoomElapsed = 0.0;
                } else zoomElapsed += dt;
                double modeProgress = Math.clamp(zoomElapsed / Math.clamp(zoomSeconds, 0.01f, 2f), 0.0, 1.0);
                zoom = zoomFrom + (zoomTarget - zoomFrom) * smooth(modeProgress);
                if (aiming != entering) {
                    entering = aiming; startWeight = weight; startProgress = p;
                    // A fresh entry with no weight left waits until progress passes ENTER_START,
                    // unless it is a direct handoff.
                    if (aiming && weight <= 1.0E-8 && !directHandoff) {
                        startProgress = Math.max(startProgress, ENTER_START);
                    }
                }
            }
            if (entering) {
                // For example, startProgress 0.5 and progress 0.75 give t 0.5, so the weight is
                // halfway from startWeight to 1.
                double t = startProgress >= 1.0 ? 1.0 : Math.clamp((p - startProgress) / (1.0 - startProgress), 0.0, 1.0);
                weight = startWeight + (1.0 - startWeight) * smooth(t);
            } else {
                double t = startProgress <= 0.0 ? 1.0 : Math.clamp((startProgress - p) / startProgress, 0.0, 1.0);
                // On exit the weight falls quadratically to zero as progress returns to 0.
                weight = startWeight * (1.0 - t) * (1.0 - t);
            }
            boolean nextReloading = reloadActive && aiming;
            if (nextReloading != reloading) { reloading = nextReloading; reloadFrom = reloadWeight; reloadElapsed = 0.0; }
            else reloadElapsed += dt;
            // Reload relief eases in over 0.2 s and out over 0.25 s.
            double reloadT = Math.clamp(reloadElapsed / (reloading ? 0.2 : 0.25), 0.0, 1.0);
            reloadWeight = reloadFrom + ((reloading ? 1 : 0) - reloadFrom) * smooth(reloadT);
            double effectiveZoom = 1.0 + (zoom - 1.0) * (1.0 - RELOAD_ZOOM_RELIEF * reloadWeight);
            return MagnifiedFovMath.fovFromWeight(baseFov, effectiveZoom, weight);
        }
        /**
         * Smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
         */
        private static double smooth(double t) { return t * t * (3.0 - 2.0 * t); }
	public void clear() { key=null; entering=false; weight=startWeight=startProgress=0.0; zoomTarget=zoomFrom=zoom=1.0; zoomElapsed=lastNanos=0L; reloadElapsed=reloadFrom=reloadWeight=0.0; reloading=false; }
        private static final double RELOAD_ZOOM_RELIEF = 0.3;
}
