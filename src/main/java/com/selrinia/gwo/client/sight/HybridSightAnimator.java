/*
 * Animates the switch between the holographic and magnified view of hybrid sights, keeping one
 * transition per weapon identity, sight node and module in a shared static map. start records a
 * transition toward a requested state, beginning at the weight currently shown. sample reads the
 * eased weight, and when the weapon's stored magnifier flag no longer matches the recorded target,
 * it starts a new transition from the current blend. Methods that touch the map are synchronized
 * on the class, and the map is capped at 256 entries.
 */
package com.selrinia.gwo.client.sight;

import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.modular.HybridSightState;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

public final class HybridSightAnimator {
    private static final int MAX_ENTRIES = 256;
    // access-ordered so trim() evicts the least recently used entry
    private static final Map<String, Transition> TRANSITIONS =
            new LinkedHashMap<>(32, 0.75F, true);

    private HybridSightAnimator() {
    }

    public static synchronized void start(
            ItemStack weapon,
            HybridSightState.ActiveSight sight,
            boolean magnified) {
        GunDefinition.ModuleDefinition module = sight == null ? null : sight.module();
        if (weapon == null || weapon.isEmpty() || !HybridSightState.isHybrid(module)) {
            return;
        }
        String key = key(weapon, sight);
        long now = System.nanoTime();
        // When no transition is recorded yet, the sight is taken to rest at the weapon's stored
        // magnifier state, so the first start blends from there rather than from 0.
        float previousTarget = HybridSightState.magnifierEnabled(weapon, sight) ? 1.0E0F : 0.0F;
        float current = sample(
                key,
                previousTarget,
                HybridSightState.transitionSeconds(module),
                HybridSightState.transitionCurve(module),
                now).magnifiedWeight();
        // Starting from the current weight keeps reversals continuous: at weight 0.4 heading for
        // 1, start with magnified false runs from 0.4 down to 0, beginning now.
        TRANSITIONS.put(key, new Transition(current, magnified ? 1.0F : 0.0F, now));
        trim();
    }

    public static synchronized Sample sample(ItemStack weapon, HybridSightState.ActiveSight sight) {
        // A null sight, an empty or null weapon, or a non-hybrid module reads as fully holographic
        // and settled.
        if (sight == null) {
            return Sample.HOLO;
        }
        GunDefinition.ModuleDefinition module = sight.module();
        boolean magnified = HybridSightState.magnifierEnabled(weapon, sight);
        if (weapon == null || weapon.isEmpty() || !HybridSightState.isHybrid(module)) {
            return Sample.HOLO;
        }
        String key = key(weapon, sight);
        float target = magnified ? 1.0F : 0.0F;
        long now = System.nanoTime();
        Sample current = sample(
                key,
                target,
                HybridSightState.transitionSeconds(module),
                HybridSightState.transitionCurve(module),
                now);
        // The first sample for a key stores a transition whose from and target are equal, so later
        // reads stay at that target.
        Transition existing = TRANSITIONS.get(key);
        if (existing == null) {
            TRANSITIONS.put(key, new Transition(target, target, now));
        } else if (existing.target() != target) {
            // The magnifier flag changed without a call to start. current was computed from the
            // old transition, so the new transition begins at that weight, and the returned sample
            // is marked unsettled with the new target.
            TRANSITIONS.put(key, new Transition(current.magnifiedWeight(), target, now));
            current = new Sample(current.magnifiedWeight(), false, magnified);
        }
        trim();
        return current;
    }

    public static synchronized void clear() {
        TRANSITIONS.clear();
    }

    /**
     * True only when the target is magnified and the blend has either settled or passed the
     * module's commit weight.
     */
    public static boolean opticalReady(GunDefinition.ModuleDefinition module, Sample sample) {
        return sample != null
                && sample.committedMagnified(HybridSightState.opticalCommitWeight(module));
    }

    private static Sample sample(
            String key,
            float fallbackTarget,
            float durationSeconds,
            String curve,
            long now) {
        Transition transition = TRANSITIONS.get(key);
        if (transition == null) {
            // With nothing recorded, the sight snaps to the fallback target and counts as settled.
            return new Sample(fallbackTarget, true, fallbackTarget >= 0.5F);
        }
        // The duration is floored at one nanosecond, so a zero duration completes at once instead
        // of dividing by zero.
        float durationNanos = Math.max(1.0F, durationSeconds * 1.0E9F);
        // Example: a 0.2 s transition sampled 0.1 s after it began gives raw 0.5. The default
        // ease-out cubic turns this into 0.875, so a 0-to-1 transition reads 0.875.
        float raw = Math.clamp((now - transition.startedNanos()) / durationNanos, 0.0F, 1.0F);
        float eased = curve(raw, curve);
        float value = transition.from() + (transition.target() - transition.from()) * eased;
        return new Sample(value, raw >= 1.0F, transition.target() >= 0.5F);
    }

    private static float curve(float value, String curve) {
        float t = Math.clamp(value, 0.0F, 1.0F);
        // A null or unrecognized curve name falls back to ease-out cubic; ease_in_out_cubic at t
        // 0.25 gives 0.0625.
        return switch (curve == null ? "ease_out_cubic" : curve) {
            case "linear" -> t;
            case "smoothstep" -> t * t * (3.0F - 2.0F * t);
            case "ease_in_out_cubic" -> t < 0.5F
                    ? 4.0F * t * t * t
                    : 1.0F - (float) Math.pow(-2.0F * t + 2.0F, 3.0) * 0.5F;
            default -> 1.0F - (float) Math.pow(1.0F - t, 3.0);
        };
    }

    private static String key(ItemStack weapon, HybridSightState.ActiveSight sight) {
        // Because the key combines identity, sight node and module, two hybrid sights on one
        // weapon get separate transitions.
        return GunData.identityId(weapon) + "|"
                + sight.unit().nodeId() + "|"
                + sight.module().id();
    }

    private static void trim() {
        while (TRANSITIONS.size() > MAX_ENTRIES) {
            // Lookups through get also count as access, so keys that are still being sampled stay
            // at the back of the iteration order.
            Iterator<String> iterator = TRANSITIONS.keySet().iterator();
            if (!iterator.hasNext()) {
                return;
            }
            iterator.next();
            iterator.remove();
        }
    }

    private record Transition(float from, float target, long startedNanos) {
    }

    public record Sample(float magnifiedWeight, boolean settled, boolean targetMagnified) {
        private static final Sample HOLO = new Sample(0.0F, true, false);

        public float flippedWeight() {
            return 1.0F - Math.clamp(this.magnifiedWeight, 0.0F, 1.0F);
        }

        public boolean committedMagnified(float commitWeight) {
            // The commit weight is held between 0.5 and 1, so with a module weight of 0.2 an
            // unsettled sample still needs the blend to reach 0.5 before it counts.
            float threshold = Math.clamp(commitWeight, 0.5F, 1.0F);
            if (!this.targetMagnified) {
                return false;
            }
            return this.settled || this.magnifiedWeight >= threshold;
        }
    }
}
