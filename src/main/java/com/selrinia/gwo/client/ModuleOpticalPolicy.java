/*
 * Decides how visible each optical part of a sight module should be while rendering. A hybrid
 * sight, which switches between a holo channel and a scope channel, counts as active only when the
 * stack's "using_sight" tag first matches one of this module's units in the module snapshot. The
 * animator sample for that sight then decides whether the magnified channel is ready, and every
 * optical state lookup reads the scope or holo mode to match. lensVariantWeight combines these
 * lookups into an alpha from 0 to 1 for one transparent entry. It hides the inactive channel's
 * nodes, fades physical scope lenses with aim progress and cross-fades normal and ADS lens nodes.
 */
package com.selrinia.gwo.client;

import com.selrinia.gwo.client.camera.GunCameraSystem;
import com.selrinia.gwo.client.camera.GunWeaponStatus;
import com.selrinia.gwo.client.render.context.GunDisplayContext;
import com.selrinia.gwo.client.render.context.GunRenderContext;
import com.selrinia.gwo.client.render.context.ModuleVisualState;
import com.selrinia.gwo.client.runtime.ClientModuleTreeCache;
import com.selrinia.gwo.client.sight.HybridSightAnimator;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.modular.HybridSightState;
import com.selrinia.gwo.modular.ModuleTree;

import java.util.Map;

/** Resolves lens-stack and mutually-exclusive optical node visibility for module entries. */
final class ModuleOpticalPolicy {
    private ModuleOpticalPolicy() {
    }

    /**
     * Reads the raw module state, not the mode-aware optical state. A null module, a blank or
     * unparsable string, and NaN or infinite values all yield the fallback.
     */
    private static float floatState(GunDefinition.ModuleDefinition module, String key, float fallback) {
        if (module == null)
            return fallback;
        String raw = module.states().get(key);
        if (raw == null || raw.isBlank())
            return fallback;
        try {
            float value = Float.parseFloat(raw);
            return Float.isFinite(value) ? value : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * A missing key parses the fallback's own string, and any parsed value is floored at 1, so "0"
     * or a missing key with fallback 0 both give 1. Only a parse failure returns the fallback
     * unclamped.
     */
    static int intState(GunDefinition.ModuleDefinition module, String key, int fallback) {
        if (module == null)
            return fallback;
        try {
            return Math.max(1, Integer.parseInt(module.states().getOrDefault(key, Integer.toString(fallback))));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Returns null unless the module is hybrid and the first snapshot unit whose node id or module
     * id matches "using_sight" belongs to this module. If the first match is a different module,
     * another sight is in use and the result is null. The context's own snapshot is preferred over
     * the cache lookup.
     */
    static HybridSightAnimator.Sample hybridSample(
            GunDefinition.ModuleDefinition module,
            GunRenderContext renderContext
    ) {
        if (!HybridSightState.isHybrid(module) || renderContext == null)
            return null;
        String using = GunData.rootNodeTag(renderContext.stack()).getString("using_sight");
        ClientModuleTreeCache.Snapshot snapshot = renderContext.moduleSnapshot() == null
                ? ClientModuleTreeCache.get(renderContext.stack())
                : renderContext.moduleSnapshot();
        HybridSightState.ActiveSight active = null;
        for (ModuleTree.Unit candidate : snapshot.units()) {
            if (!sightIdMatches(using, candidate.nodeId()) && !sightIdMatches(using, candidate.moduleId()))
                continue;
            if (module.id().equals(candidate.moduleId()))
                active = new HybridSightState.ActiveSight(candidate, module);
            else
                return null;
            break;
        }
        return active == null ? null : HybridSightAnimator.sample(renderContext.stack(), active);
    }

    /**
     * Compares trimmed ids, then compares only the part after the first colon. So "ns:red_dot"
     * matches both "red_dot" and "other:red_dot", while an empty path after the colon never
     * matches this way.
     */
    private static boolean sightIdMatches(String using, String candidate) {
        if (using == null || candidate == null)
            return false;
        String left = using.trim();
        String right = candidate.trim();
        if (left.equals(right))
            return true;
        int leftPrefix = left.indexOf(':');
        int rightPrefix = right.indexOf(':');
        String leftPath = leftPrefix >= 0 ? left.substring(leftPrefix + 1) : left;
        String rightPath = rightPrefix >= 0 ? right.substring(rightPrefix + 1) : right;
        return !leftPath.isBlank() && leftPath.equals(rightPath);
    }

    /**
     * For an active hybrid, the answer follows the optic type of whichever channel is current.
     * Otherwise it reads the "projected_reticle" state, which defaults to false.
     */
    static boolean projectedReticle(
            GunDefinition.ModuleDefinition module,
            GunRenderContext renderContext
    ) {
        HybridSightAnimator.Sample sample = hybridSample(module, renderContext);
        if (sample != null) {
            HybridSightState.Channel channel = hybridMagnified(module, sample)
                    ? HybridSightState.Channel.SCOPE
                    : HybridSightState.Channel.HOLO;
            return HybridSightState.opticType(module, channel) == GunDefinition.OpticModeType.REFLEX;
        }
        return module != null
                && Boolean.parseBoolean(module.states().getOrDefault("projected_reticle", "false"));
    }

    static String opticalState(
            GunDefinition.ModuleDefinition module,
            String key,
            GunRenderContext renderContext,
            String fallback
    ) {
        HybridSightAnimator.Sample sample = hybridSample(module, renderContext);
        // Non-hybrid or inactive modules always read the scope side; an active hybrid reads it
        // only once magnification is ready.
        return sample == null
                ? HybridSightState.opticalState(module, key, true, fallback)
                : HybridSightState.opticalState(module, key, hybridMagnified(module, sample), fallback);
    }

    static float opticalFloatState(
            GunDefinition.ModuleDefinition module,
            String key,
            GunRenderContext renderContext,
            float fallback
    ) {
        // The fallback goes in as a string, so a missing key round-trips to the same float.
        String raw = opticalState(module, key, renderContext, Float.toString(fallback));
        if (raw == null || raw.isBlank())
            return fallback;
        try {
            float value = Float.parseFloat(raw);
            return Float.isFinite(value) ? value : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * True only when the animator reports the magnified optic as ready for this sample.
     */
    private static boolean hybridMagnified(GunDefinition.ModuleDefinition module, HybridSightAnimator.Sample sample) {
        if (sample == null)
            return false;
        return HybridSightAnimator.opticalReady(module, sample);
    }

    /**
     * Returns 1 when any argument is null, or when the entry matches none of the lens roles
     * handled below.
     */
    static float lensVariantWeight(
            GunDefinition.ModuleDefinition module,
            ModuleVisualState.TransparentEntry entry,
            GunRenderContext renderContext
    ) {
        if (module == null || entry == null || renderContext == null)
            return 1.0F;
        String normal = opticalVisibilityState(module, "lens_normal_node", renderContext, "");
        String ads = opticalVisibilityState(module, "lens_ads_node", renderContext, "");
        String far = opticalVisibilityState(module, "lens_far_node", renderContext, "");
        String stencil = opticalVisibilityState(module, "rear_lens_node", renderContext, "");
        HybridSightAnimator.Sample sample = hybridSample(module, renderContext);
        // Without a hybrid sample, the module counts as magnified if it names a scope stencil node
        // or its scope_rate exceeds 1. For example, "4" is magnified and the default 1.0 is not.
        boolean magnified = sample == null ? !module.states().getOrDefault("scope_stencil_node", "").isBlank()
                || floatState(module, "scope_rate", 1.0F) > 1.0F : hybridMagnified(module, sample);
        boolean hybrid = sample != null;
        // An active hybrid hides the other channel's nodes. When magnified, the holo far lens
        // stays at 1 while the holo normal, ADS and rear nodes drop to 0. When not magnified, the
        // scope stencil, relief, reflection and ADS nodes drop to 0.
        if (hybrid) {
            Map<String, String> holo = module.opticModes().holo().states();
            Map<String, String> scope = module.opticModes().scope().states();
            String holoNormal = holo.getOrDefault("lens_normal_node", "");
            String holoAds = holo.getOrDefault("lens_ads_node", "");
            String holoFar = holo.getOrDefault("lens_far_node", "");
            String holoStencil = holo.getOrDefault("rear_lens_node", "");
            if (magnified) {
                if (matchesTransparentEntry(entry, holoFar))
                    return 1.0F;
                if (matchesTransparentEntry(entry, holoNormal)
                        || matchesTransparentEntry(entry, holoAds)
                        || matchesTransparentEntry(entry, holoStencil)
                )
                    return 0.0F;
            } else {
                String scopeStencil = scope.getOrDefault("scope_stencil_node", "");
                String scopeRelief = scope.getOrDefault("scope_relief_node", "");
                String scopeReflection = scope.getOrDefault("scope_reflection_node", "");
                String scopeAds = scope.getOrDefault("lens_ads_node", "");
                if (matchesTransparentEntry(entry, scopeStencil)
                        || matchesTransparentEntry(entry, scopeRelief)
                        || matchesTransparentEntry(entry, scopeReflection)
                        || matchesTransparentEntry(entry, scopeAds)
                )
                    return 0.0F;
            }
        }
        String scopeFront = opticalVisibilityState(module, "scope_front_lens_node", renderContext, "");
        // The rear scope lens falls back to the rear_lens_node name when it has none of its own.
        String scopeRear = opticalVisibilityState(module, "scope_rear_lens_node", renderContext, stencil);
        // Physical scope lenses fade with the rendered aim progress between the blend start and
        // end, which default to 0.55 and 0.92.
        if (magnified && (matchesTransparentEntry(entry, scopeFront) || matchesTransparentEntry(entry, scopeRear))) {
            float visualProgress = GunCameraSystem.renderedAimProgress(renderContext.partialTick());
            return MagnifiedScopeOptics.physicalLensAlpha(
                    visualProgress,
                    opticalFloatState(module, "scope_ads_blend_start", renderContext, 0.55F),
                    opticalFloatState(module, "scope_ads_blend_end", renderContext, 0.92F)
            );
        }
        // Outside magnification, the rear lens stencil is hidden.
        if (matchesTransparentEntry(entry, stencil) && !magnified)
            return 0.0F;
        boolean normalEntry = matchesTransparentEntry(entry, normal);
        boolean adsEntry = matchesTransparentEntry(entry, ads);
        boolean farEntry = matchesTransparentEntry(entry, far);
        if (!normalEntry && !adsEntry && !farEntry)
            return 1.0F;
        // Outside first person there is no cross-fade, so only the far lens stays visible.
        if (!GunDisplayContext.isFirstPerson(renderContext.displayContext()))
            return farEntry ? 1.0F : 0.0F;
        float start = floatState(module, "lens_ads_blend_start", 0.70F);
        // Keeps end at least 0.001 above start so the division below never divides by zero.
        float end = Math.max(start + 0.001F, floatState(module, "lens_ads_blend_end", 0.95F));
        float visualProgress = GunWeaponStatus.INSTANCE.aimingProgress(renderContext.partialTick());
        // With the defaults 0.70 and 0.95, an aim progress of 0.825 maps to 0.5, which smoothstep
        // leaves at 0.5. A progress of 0.76 maps to 0.24, which becomes about 0.145.
        float progress = Math.clamp((visualProgress - start) / (end - start), 0.0F, 1.0F);
        progress = progress * progress * (3.0F - 2.0F * progress);
        // An entry that matches both ADS and normal counts as ADS, while a far-only entry gets 0
        // in first person.
        return adsEntry ? progress : normalEntry ? 1.0F - progress : 0.0F;
    }

    /**
     * Uses opticalModeState rather than opticalState. The scope side applies when there is no
     * hybrid sample or magnification is ready.
     */
    private static String opticalVisibilityState(
            GunDefinition.ModuleDefinition module, String key, GunRenderContext renderContext,
            String fallback
    ) {
        HybridSightAnimator.Sample sample = hybridSample(module, renderContext);
        boolean scope = sample == null || hybridMagnified(module, sample);
        return HybridSightState.opticalModeState(module, key, scope, fallback);
    }

    private static boolean matchesTransparentEntry(
            ModuleVisualState.TransparentEntry entry,
            String nodeName
    ) {
        // Blank names never match, and the name is passed as both arguments to matches.
        return nodeName != null && !nodeName.isBlank() && entry.matches(nodeName, nodeName);
    }
}
