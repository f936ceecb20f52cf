/*
 * Works out a muzzle-flash light brightness that starts at a peak and falls to zero along an
 * inverted smoothstep curve within a short window after the last shot.
 */
package com.selrinia.gwo.client.camera;

final class MuzzleFlashLightPulse {
    static final float DURATION_SECONDS = 0.1f;
    private static final float PEAK_INTENSITY = 2.5f;

    private MuzzleFlashLightPulse() {
    }

    static float intensity(boolean active, float secondsFromLastShoot) {
        return intensity(active, secondsFromLastShoot, DURATION_SECONDS, PEAK_INTENSITY);
    }

    static float intensity(boolean active, float secondsFromLastShoot, float durationSeconds, float peakIntensity) {
        // The duration is floored at 1 ms so the division below always has a positive divisor.
        float duration = Math.max(0.001f, durationSeconds);
        if (!active || secondsFromLastShoot < 0.0f || secondsFromLastShoot >= duration) {
            return 0.0f;
        }
        float progress = secondsFromLastShoot / duration;
        // At 0.05 s into the 0.1 s window, progress is 0.5 and decay is 0.5, so the default peak
        // of 2.5 gives 1.25.
        float decay = 1.0f - (progress * progress * (3.0f - 2.0f * progress));
        return decay * Math.max(0.0f, peakIntensity);
    }
}
