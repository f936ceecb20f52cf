package com.selrinia.gwo.client.runtime;

/**
 * Computes idle animation time and blend weight, fading in while idle and
 * fading out from the current weight while busy.
 */
final class IdleActivePlayback {
    static final float ENTER_SECONDS = 0.08F;

    private Object owner;
    private float last = Float.NaN;
    private float start;
    private boolean blocked;
    private float exitStart;
    private float exitTime;
    private float exitWeight;

    Sample sample(Object key, float now, boolean busy) {
        // Time running backwards, a new key, or a first sample resets the playback as if just
        // started.
        if (owner != key || !Float.isFinite(last) || now < last) {
            owner = key;
            start = now;
            blocked = busy;
            exitStart = now;
            exitTime = 0F;
            exitWeight = 0F;
        }
        last = now;
        if (busy) {
            if (!blocked) {
                // Freeze the weight currently being rendered so the fade-out
                // starts from it.
                float elapsed = Math.max(0F, now - start);
                exitStart = now;
                // Time beyond the fade-in window; e.g. busy at 0.2s after start gives exitTime
                // 0.12 and full exitWeight.
                exitTime = Math.max(0F, elapsed - ENTER_SECONDS);
                exitWeight = smooth(Math.clamp(elapsed / ENTER_SECONDS, 0F, 1F));
                blocked = true;
            }
            // Fades the frozen weight to zero over ENTER_SECONDS after becoming busy, with
            // smoothstep easing.
            float mask = 1F - smooth(Math.clamp((now - exitStart) / ENTER_SECONDS, 0F, 1F));
            return new Sample(exitTime, exitWeight * mask);
        }
        if (blocked) {
            // Restart the idle fade-in from zero.
            start = now;
            blocked = false;
        }
        float elapsed = Math.max(0F, now - start);
        float weight = Math.clamp(elapsed / ENTER_SECONDS, 0F, 1F);
        // Smoothstep, same as smooth(); 0.04s elapsed gives weight 0.5.
        weight = weight * weight * (3F - 2F * weight);
        return new Sample(Math.max(0F, elapsed - ENTER_SECONDS), weight);
    }

    private static float smooth(float value) {
        return value * value * (3F - 2F * value);
    }

    /**
     * Exit fields are not reset; the next sample re-initialises them because last is NaN.
     */
    void clear() {
        owner = null;
        last = Float.NaN;
        start = 0F;
        blocked = false;
    }

    /** @param time animation seconds; @param weight blend weight */
    record Sample(float time, float weight) {}
}
