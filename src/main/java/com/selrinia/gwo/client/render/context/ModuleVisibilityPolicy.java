/*
 * Decides, bone by bone, whether parts of a module model are hidden: bones listed under a module
 * state key, modify-screen hiding, magazine-in-hand hiding during transient first-person actions,
 * and sight lenses while aiming through the active sight. Rule matching goes through a shared
 * BoneRuleMatchCache with boneMatchesRule as the predicate, which also walks the model's parent
 * chain, so a rule naming a bone covers its descendants. Sight checks read the global
 * GunWeaponStatus, and the magazine check reads the global GunAnimationHandler.
 */
package com.selrinia.gwo.client.render.context;

import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.animation.GunAnimationHandler;
import com.selrinia.gwo.client.camera.GunWeaponStatus;
import com.selrinia.gwo.client.runtime.RuntimeAnimationChannelHandler;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.modular.ModuleTree;

public final class ModuleVisibilityPolicy {
    /**
     * One static cache used by every matchesConfiguredBone call.
     */
    private static final BoneRuleMatchCache RULE_MATCHES = new BoneRuleMatchCache();

    private ModuleVisibilityPolicy() {
    }

    public static boolean matchesConfiguredBone(
            GunDefinition.ModuleDefinition module,
            String stateKey,
            String boneName,
            GltfModelCache.BakedGltfModel model
    ) {
        if (module == null || boneName == null || boneName.isBlank()) {
            return false;
        }

        // A missing state key and a blank value both mean no bones are configured, so the result
        // is false without consulting the cache.
        String configured = module.states().getOrDefault(stateKey, "");
        if (configured.isBlank()) {
            return false;
        }
        return RULE_MATCHES.matches(
                model,
                configured,
                boneName,
                (bone, rule) -> boneMatchesRule(bone, rule, model));
    }

    public static boolean hideInModifyScreen(
            boolean modifyScreenRender,
            GunDefinition.ModuleDefinition module,
            String boneName,
            GltfModelCache.BakedGltfModel model
    ) {
        // The bone list is consulted only when rendering for the modify screen.
        return modifyScreenRender && matchesConfiguredBone(module, "modify_screen_hide_bones", boneName, model);
    }

    public static boolean hideMagazineInHand(
            GunDefinition.ModuleDefinition module,
            GunRenderContext renderContext,
            String boneName,
            GltfModelCache.BakedGltfModel model
    ) {
        // The presence of the magazine_in_hand_visible_actions key opts a module in; without it
        // this check never hides a magazine.
        if (module == null || renderContext == null || model == null
                || !module.states().containsKey("magazine_in_hand_visible_actions")) {
            return false;
        }

        boolean firstPerson = renderContext.firstPerson();
        // Only first-person rendering looks up an active transient action; in third person the
        // logical state and clip name are always empty.
        RuntimeAnimationChannelHandler.Sequence active = firstPerson
                ? GunAnimationHandler.INSTANCE.activeTransientFirstPersonAction()
                : null;
        String logicalState = active == null ? "" : active.logicalState();
        String clipName = active == null ? "" : active.clipName();

        // A render object's own magazine visibility handler takes priority; otherwise the static
        // MagazineInHandVisibility rule gets the same inputs except the context and model.
        if (renderContext.renderObject() != null) {
            return renderContext.renderObject().magazineVisibility().shouldHide(
                    renderContext,
                    module.states(),
                    model,
                    boneName,
                    firstPerson,
                    logicalState,
                    clipName,
                    name -> {
                        // Parent lookup used for ancestor checks; returns null when the model has
                        // no info for the name.
                        GltfModelCache.NodeInfo info = model.nodeInfo(name);
                        return info == null ? null : info.parent();
                    });
        }

        return MagazineInHandVisibility.shouldHide(
                module.states(),
                boneName,
                firstPerson,
                logicalState,
                clipName,
                name -> {
                    GltfModelCache.NodeInfo info = model.nodeInfo(name);
                    return info == null ? null : info.parent();
                });
    }

    public static boolean hideSightLens(
            ModuleTree.Unit unit,
            GunDefinition.ModuleDefinition module,
            ModuleVisualState visualState,
            String boneName
    ) {
        // Only bones that the visual state marks as lens-hide bones go on to the sight and aiming
        // checks.
        if (module == null || boneName == null || boneName.isBlank() || visualState == null
                || !visualState.sightLensHideBone(boneName)) {
            return false;
        }

        String activeSight = GunWeaponStatus.INSTANCE.activeSightId();
        if (!matchesActiveSight(activeSight, unit, module)) {
            return false;
        }

        // Aiming progress at or below 0.01 counts as not aiming, so the lens stays visible at
        // rest.
        if (GunWeaponStatus.INSTANCE.aimingProgress() <= 0.01F) {
            return false;
        }
        return true;
    }

    public static boolean activeSightModule(ModuleTree.Unit unit, GunDefinition.ModuleDefinition module) {
        return module != null && matchesActiveSight(GunWeaponStatus.INSTANCE.activeSightId(), unit, module);
    }

    static boolean matchesActiveSight(
            String activeSight,
            ModuleTree.Unit unit,
            GunDefinition.ModuleDefinition module
    ) {
        // A null, blank or "none" (any case) active sight id matches nothing.
        if (activeSight == null || activeSight.isBlank() || "none".equalsIgnoreCase(activeSight) || module == null) {
            return false;
        }

        // Tries the module id first, then the unit's node id and module id when a unit is present.
        if (matchesSightId(activeSight, module.id())) {
            return true;
        }
        return unit != null && (matchesSightId(activeSight, unit.nodeId())
                || matchesSightId(activeSight, unit.moduleId()));
    }

    /**
     * Matches on equal ids, or when one id is the other preceded by a slash-ended prefix:
     * "gwo:sights/red_dot" and "red_dot" match in either order, while "xred_dot" does not match
     * "red_dot".
     */
    static boolean matchesSightId(String activeSight, String candidate) {
        if (activeSight == null || activeSight.isBlank() || candidate == null || candidate.isBlank()) {
            return false;
        }

        return activeSight.equals(candidate)
                || qualifiedSuffix(activeSight, candidate)
                || qualifiedSuffix(candidate, activeSight);
    }

    private static boolean qualifiedSuffix(String value, String suffix) {
        // offset > 0 requires value to be strictly longer, and the character just before the
        // suffix must be '/'.
        int offset = value.length() - suffix.length();
        return offset > 0
                && value.charAt(offset - 1) == '/'
                && value.regionMatches(offset, suffix, 0, suffix.length());
    }

    private static boolean boneMatchesRule(String boneName, String rule, GltfModelCache.BakedGltfModel model) {
        if (boneName == null || rule == null || rule.isBlank()) {
            return false;
        }

        // Direct match: the bone equals the rule, or it extends the rule with a slash, so rule
        // "mag" matches "mag/round" but not "magwell".
        if (boneName.equals(rule) || (boneName.length() > rule.length()
                && boneName.charAt(rule.length()) == '/'
                && boneName.startsWith(rule))) {
            return true;
        }

        // Otherwise walks up the model's parent chain and succeeds when any ancestor's name equals
        // the rule exactly; a missing node or blank parent ends the walk with false, and a null
        // model skips it.
        String current = boneName;
        while (model != null) {
            GltfModelCache.NodeInfo info = model.nodeInfo(current);
            if (info == null || info.parent() == null || info.parent().isBlank()) {
                return false;
            }
            if (info.parent().equals(rule)) {
                return true;
            }
            current = info.parent();
        }
        return false;
    }

}
