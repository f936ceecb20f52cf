/*
 * Decides whether parts of a gun model are drawn: bones, skinned triangles and root cartridge
 * slots, based on ammo count, runtime overrides, module slot occupancy, first-person-only subtrees
 * and how far the animation moved geometry. Callers pass a VisibilityContext. hiddenBone first
 * lets ammo-numbered bones be settled by the ammo rule. Otherwise hiddenBoneWithoutAmmo applies,
 * in order, the first-person-only subtree check, runtime shown and hidden overrides, slot
 * visibility, the explicit hide list and animation displacement. Most results are memoized in the
 * context's hiddenBoneCache under string keys, while ammo bone scopes are cached per model
 * instance in a static map emptied by clearModelCache.
 */
package com.selrinia.gwo.client;

import com.selrinia.gwo.client.animation.AnimationPose;
import com.selrinia.gwo.client.animation.GunAnimationHandler;
import com.selrinia.gwo.client.animation.RuntimeBoneVisibility;
import com.selrinia.gwo.client.jme.JmeBonePoseSampler;
import com.selrinia.gwo.client.render.BoneVisibilityRules;
import com.selrinia.gwo.client.render.context.AmmoSlotLayout;
import com.selrinia.gwo.client.render.context.GunDisplayContext;
import com.selrinia.gwo.client.render.context.GunRenderContext;
import com.selrinia.gwo.client.render.context.GunSlotVisibilityState;
import com.selrinia.gwo.client.render.context.MagazineInHandVisibility;
import com.selrinia.gwo.client.runtime.ClientModuleTreeCache;
import com.selrinia.gwo.client.runtime.ReloadMagazineVisual;
import com.selrinia.gwo.client.runtime.RuntimeGunClient;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.modular.GunViews;
import com.selrinia.gwo.modular.IGunView;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/** Rules deciding whether a gun mesh bone or triangle should be rendered. */
final class GunBoneVisibilityPolicy {
  /**
   * Ammo count used for rendering. An active magazine ammo mask from the runtime task variables
   * overrides the count stored on the stack.
   */
  static int renderAmmo(ItemStack stack) {
    // Integer.MIN_VALUE marks the variable as absent; any other value, including 0 or a negative
    // number, is returned unchanged as the render ammo.
    int activeMask = RuntimeGunClient.INSTANCE.tasks().variables()
        .getInt("active_mask_mag_ammo", Integer.MIN_VALUE);
    if (activeMask != Integer.MIN_VALUE) return activeMask;
    IGunView view = GunViews.view(stack);
    // Stacks without a gun view fall back to the count stored directly in GunData.
    return view == null ? GunData.ammo(stack) : view.getAmmoLeft(stack);
  }

  /** Ammo bone scope, derived from the model's parent hierarchy. */
  private enum AmmoBoneScope {
    MAGAZINE_PRIMARY,
    MAGAZINE_ANIMATION,
    CHAMBER,
    OTHER
  }

  /**
   * Keyed by model object identity rather than equals, with an inner map from bone name to scope;
   * entries stay, and keep their models reachable, until clearModelCache runs.
   */
  private static final Map<GltfModelCache.BakedGltfModel, Map<String, AmmoBoneScope>>
      AMMO_BONE_SCOPE_CACHE = new IdentityHashMap<>();

  private GunBoneVisibilityPolicy() {}

  static void clearModelCache() {
    AMMO_BONE_SCOPE_CACHE.clear();
  }

  /**
   * A triangle counts as mixed when the model cache gave it no single dominant joint (negative
   * index); it is skipped only when both rigid bone rendering and mixed-triangle skipping are
   * switched on.
   */
  static boolean mixedRigidTriangle(GunDefinition.AnimationVisibility config,
      GltfModelCache.Triangle triangle) {
    if (config == null || !config.rigidBoneRendering() || !config.skipMixedBoneTriangles()) return false;
    return triangle.dominantJoint() < 0;
  }

  /**
   * True only when rules exist, are enabled and ask for hidden bones to be collapsed to zero
   * scale, and the bone itself resolves as hidden through hiddenBone.
   */
  static boolean shouldScaleBoneToZero(String boneName, VisibilityContext context) {
    return context != null && context.rules() != null && context.rules().enabled()
        && context.rules().scaleHiddenBonesToZero() && hiddenBone(boneName, context);
  }

  /**
   * source holds the bind-pose vertices and a, b, c the animated ones; the triangle is hidden if
   * any animated vertex leaves the position box or any of its three edges is overstretched
   * compared with the same bind-pose edge.
   */
  static boolean hiddenByAnimation(GunDefinition.AnimationVisibility config,
      GltfModelCache.Triangle source, GltfModelCache.Vertex a, GltfModelCache.Vertex b,
      GltfModelCache.Vertex c) {
    if (config == null || !config.enabled()) return false;
    return hiddenByAnimation(config, a.position()) || hiddenByAnimation(config, b.position())
        || hiddenByAnimation(config, c.position())
        || stretchedByAnimation(config, source.a(), source.b(), a, b)
        || stretchedByAnimation(config, source.b(), source.c(), b, c)
        || stretchedByAnimation(config, source.c(), source.a(), c, a);
  }

  /**
   * Per-axis box test, not a distance: with limit 10 a vertex at (9, 9, 9) stays visible while (0,
   * 0, 10.5) is hidden. A limit of 0 or less turns the test off.
   */
  static boolean hiddenByAnimation(GunDefinition.AnimationVisibility config, Vector3f position) {
    float limit = config.hidePositionDistance();
    return limit > 0f
        && (Math.abs(position.x) > limit || Math.abs(position.y) > limit
            || Math.abs(position.z) > limit);
  }

  private static boolean stretchedByAnimation(GunDefinition.AnimationVisibility config,
      GltfModelCache.Vertex bindA, GltfModelCache.Vertex bindB,
      GltfModelCache.Vertex animatedA, GltfModelCache.Vertex animatedB) {
    float bindLength = new Vector3f(bindA.position()).sub(bindB.position()).length();
    float animatedLength = new Vector3f(animatedA.position()).sub(animatedB.position()).length();
    // The animated edge must beat both the absolute maxTriangleEdge and the larger of bindLength *
    // maxEdgeStretch and bindLength + 0.25. With edge limit 1 and stretch 3, a bind edge of 0.5
    // gives threshold 1.5, so an animated edge of 1.2 stays visible.
    return config.maxTriangleEdge() > 0f
        && animatedLength > config.maxTriangleEdge()
        && animatedLength > Math.max(bindLength * config.maxEdgeStretch(), bindLength + 0.25f);
  }

  /**
   * One vertex bound to a hidden bone is enough to hide the whole triangle.
   */
  static boolean hiddenByBoneRule(GltfModelCache.Triangle triangle, VisibilityContext context) {
    if (context.rules() == null || !context.rules().enabled()) return false;
    return hiddenByBoneRule(triangle.a(), context) || hiddenByBoneRule(triangle.b(), context)
        || hiddenByBoneRule(triangle.c(), context);
  }

  static boolean hiddenByBoneRule(GltfModelCache.Vertex vertex, VisibilityContext context) {
    for (int slot = 0; slot < 4; slot++) {
      // Only joint slots weighted above 0.001 count, so a negligible influence from a hidden bone
      // does not hide the vertex; joint indices outside the skin are skipped.
      if (vertex.weights()[slot] <= 0.001f) continue;
      int jointIndex = vertex.joints()[slot];
      if (jointIndex < 0 || jointIndex >= context.skin().joints().size()) continue;
      if (hiddenBone(context.skin().joints().get(jointIndex), context)) return true;
    }
    return false;
  }

  /**
   * Unlike hiddenBone, this returns false whenever rules are missing or disabled, so runtime
   * overrides and slot rules are not consulted then; a runtime hidden override here also beats a
   * runtime shown one.
   */
  static boolean hiddenSection(int jointIndex, GltfModelCache.Skin skin, VisibilityContext context) {
    if (jointIndex < 0 || jointIndex >= skin.joints().size()) return false;
    String bone = skin.joints().get(jointIndex);
    if (context.rules() == null || !context.rules().enabled()) return false;
    Integer ammoIndex = ammoBoneIndex(context.rules(), bone);
    if (ammoIndex != null) {
      Boolean ammoHidden = ammoBoneHidden(context, bone, ammoIndex);
      // A null answer means the ammo rule has no opinion for this bone, so the other rules decide.
      if (ammoHidden != null) return ammoHidden;
    }
    if (RuntimeBoneVisibility.hidden(bone)) return true;
    if (hiddenBone(bone, context)) return true;
    return false;
  }

  /**
   * A null context is accepted and skips straight to the rules that do not need ammo.
   */
  static boolean hiddenBone(String boneName, VisibilityContext context) {
    if (context != null && context.rules() != null && context.rules().enabled()) {
      Integer ammoIndex = ammoBoneIndex(context.rules(), boneName);
      if (ammoIndex != null) {
        Boolean ammoHidden = ammoBoneHidden(context, boneName, ammoIndex);
        if (ammoHidden != null) return ammoHidden;
      }
    }

    return hiddenBoneWithoutAmmo(boneName, context);
  }

  static boolean hiddenRootCartridgeSlot(AmmoSlotLayout.Slot slot, VisibilityContext context,
      GunRenderContext renderContext) {
    // A null slot is treated as hidden. The remaining order mirrors hiddenBoneWithoutAmmo, but
    // results are not memoized and the animation displacement test is not applied.
    if (slot == null) return true;
    String node = slot.nodeName();
    if (slot.scope() == AmmoSlotLayout.Scope.MAGAZINE_IN_HAND
        && hiddenRootMagazineInHandCartridge(renderContext)) return true;
    if (context == null) return false;
    // In third person, a slot node inside any first-person-only subtree is hidden; the parent
    // lookup returns null when the model or node info is missing, which ends the walk.
    if (!context.firstPerson() && context.rules() != null && context.rules().enabled()
        && !context.rules().firstPersonOnlyBones().isEmpty()
        && BoneVisibilityRules.inConfiguredSubtree(node,
            Set.copyOf(context.rules().firstPersonOnlyBones()), bone -> {
              GltfModelCache.NodeInfo info = context.model() == null
                  ? null : context.model().nodeInfo(bone);
              return info == null ? null : info.parent();
            })) return true;
    if (RuntimeBoneVisibility.shown(node)) return false;
    if (RuntimeBoneVisibility.hidden(node)) return true;
    Boolean slotVisibility = gunBoneSlotVisibility(node, context);
    if (slotVisibility != null) return slotVisibility;
    return context.rules() != null && context.rules().enabled()
        && context.rules().hideBones().contains(node);
  }

  private static boolean hiddenRootMagazineInHandCartridge(GunRenderContext renderContext) {
    if (renderContext == null || renderContext.definition() == null) return false;
    Map<String, String> states = renderContext.definition().ammoSlotStates();
    // Only guns defining magazine_in_hand_visible_actions are affected; in third person no
    // transient action is read, so empty logical state and clip names are passed.
    if (states == null || !states.containsKey("magazine_in_hand_visible_actions")) return false;
    boolean firstPerson = GunDisplayContext.isFirstPerson(renderContext.displayContext());
    var active = firstPerson
        ? GunAnimationHandler.INSTANCE.activeTransientFirstPersonAction() : null;
    String logical = active == null ? "" : active.logicalState();
    String clip = active == null ? "" : active.clipName();
    return !MagazineInHandVisibility.visibleForConfiguredAction(states, firstPerson, logical, clip);
  }

  static boolean hiddenBoneWithoutAmmo(String boneName, VisibilityContext context) {
    if (context != null && !context.firstPerson() && context.rules() != null
        && context.rules().enabled() && !context.rules().firstPersonOnlyBones().isEmpty()) {
      // The prefix keeps this cached answer separate from the other cached entries for the same
      // bone name.
      String key = "first_person_only|" + boneName;
      if (context.hiddenBoneCache().computeIfAbsent(key, ignored -> BoneVisibilityRules.inConfiguredSubtree(
          boneName, Set.copyOf(context.rules().firstPersonOnlyBones()), bone -> context.model() == null
              ? null : context.model().nodeInfo(bone) == null ? null : context.model().nodeInfo(bone).parent()))) {
        return true;
      }
    }
    // A runtime shown override beats the runtime hidden override and every later rule, but not the
    // first-person-only check above.
    if (RuntimeBoneVisibility.shown(boneName)) return false;
    if (RuntimeBoneVisibility.hidden(boneName)) return true;
    Boolean slotVisibility = gunBoneSlotVisibility(boneName, context);
    if (slotVisibility != null) return slotVisibility;
    // Without enabled rules only runtime overrides and slot visibility can hide a bone.
    if (context == null || context.rules() == null || !context.rules().enabled()) return false;
    return context.hiddenBoneCache().computeIfAbsent(VisibilityCacheKeys.animation(boneName),
        ignored -> {
      // The explicit hide list wins first; bones the rules do not match are never checked for
      // movement.
      if (context.rules().hideBones().contains(boneName)) return true;
      if (!context.rules().matchesBone(boneName)) return false;
      return boneMovedBeyondVisibilityLimit(context.model(), context.rules(), context.sampler(),
          boneName);
    });
  }

  private static Boolean gunBoneSlotVisibility(String bone, VisibilityContext context) {
    // Null means no slot information applies and the caller keeps evaluating. A non-empty slot
    // visibility state replaces the slot rules entirely.
    if (context == null) return null;
    if (context.slotVisibilityState() != null && !context.slotVisibilityState().empty()) {
      String key = VisibilityCacheKeys.slotState(bone);
      return context.hiddenBoneCache().computeIfAbsent(key, ignored ->
          context.slotVisibilityState().visibility(bone, context.model()));
    }
    if (context.gunBoneVisibility() == null || !context.gunBoneVisibility().enabled()
        || context.gunBoneVisibility().slotRules().isEmpty()) return null;
    // The key includes the occupied set's hash, so a cached answer is reused only while the same
    // hash is seen in this cache.
    String key = VisibilityCacheKeys.slot(context.occupiedSlots().hashCode(), bone);
    return context.hiddenBoneCache().computeIfAbsent(key, ignored -> {
      boolean hide = false;
      // The first matching show rule returns immediately, whereas hide only records a match and
      // keeps scanning, so a bone hidden by one slot's rule and shown by another's ends up visible
      // in either iteration order.
      for (var entry : context.gunBoneVisibility().slotRules().entrySet()) {
        boolean occupied = context.occupiedSlots().contains(entry.getKey());
        var rule = entry.getValue();
        // A matching show rule wins over any hide rule.
        if (matchesAnyBoneRule(bone, occupied ? rule.occupiedShow() : rule.emptyShow(), context.model())) {
          return false;
        }
        if (matchesAnyBoneRule(bone, occupied ? rule.occupiedHide() : rule.emptyHide(),
            context.model())) hide = true;
      }
      return hide;
    });
  }

  private static boolean matchesAnyBoneRule(String bone, List<String> rules,
      GltfModelCache.BakedGltfModel model) {
    for (String rule : rules) if (boneMatchesRule(bone, rule, model)) return true;
    return false;
  }

  private static boolean boneMatchesRule(String bone, String rule,
      GltfModelCache.BakedGltfModel model) {
    if (bone == null || rule == null || rule.isBlank()) return false;
    // A rule matches the bone itself, any name starting with the rule followed by "/", or any bone
    // whose parent chain reaches a node named exactly like the rule; for rule "mag" that covers
    // "mag", "mag/round1" and children of "mag".
    if (bone.equals(rule) || bone.startsWith(rule + "/")) return true;
    String node = bone;
    while (model != null) {
      GltfModelCache.NodeInfo info = model.nodeInfo(node);
      if (info == null || info.parent() == null || info.parent().isBlank()) return false;
      if (info.parent().equals(rule)) return true;
      node = info.parent();
    }
    return false;
  }

  static Set<String> occupiedSlots(ClientModuleTreeCache.Snapshot modules) {
    // A null snapshot yields an empty set, so every slot is treated as empty.
    return modules == null ? Set.of() : modules.occupiedSlots();
  }


  private static Integer ammoBoneIndex(GunDefinition.AnimationVisibility config, String bone) {
    // Returns null for any bone that is not a numbered ammo bone.
    return config == null ? null : ammoBoneIndex(bone, config.ammoBonePrefix(), config.ammoBoneStartIndex());
  }

  private static Boolean ammoBoneHidden(VisibilityContext context, String bone, int ammoIndex) {
    ReloadMagazineVisual reloadMagazine = context.reloadMagazine();
    // In first person, bones under the reload magazine's root follow that magazine's round count
    // rather than the gun's ammo; with 5 rounds, ammo index 6 is hidden.
    boolean firstPersonMagazineModel = context.firstPerson() && !reloadMagazine.root().isBlank()
        && isDescendantOfBone(bone, reloadMagazine.root(), context.model());
    if (firstPersonMagazineModel) return ammoIndex > reloadMagazine.rounds();
    // With ammo 10, index 10 under j_mag1 is hidden while index 10 elsewhere is shown; with ammo
    // 0, j_mag1 uses max(0, -1) = 0, so index 1 is already hidden.
    return switch (ammoBoneScope(context.model(), bone)) {
      // Rounds under j_mag1 show one fewer than the ammo count.
      case MAGAZINE_PRIMARY -> ammoIndex > Math.max(0, context.ammo() - 1);
      // Rounds under j_mag2 are left to the other visibility rules.
      case MAGAZINE_ANIMATION -> null;
      // Chamber rounds are hidden once no ammo remains.
      case CHAMBER -> context.ammo() <= 0;
      case OTHER -> ammoIndex > context.ammo();
    };
  }

  private static Integer ammoBoneIndex(String bone, String prefix, int startNumber) {
    if (prefix == null || prefix.isBlank() || bone == null || !bone.startsWith(prefix)) return null;
    String suffix = bone.substring(prefix.length());
    if (suffix.isBlank()) return null;
    try {
      // The index is 1-based from startNumber: prefix "round" with start 0 maps bone "round3" to 3
      // - 0 + 1 = 4. A bone equal to the prefix or with a non-numeric suffix yields null.
      return Integer.parseInt(suffix) - startNumber + 1;
    } catch (NumberFormatException ignored) {
      return null;
    }
  }


  /**
   * Checks strict ancestry by walking parents in the model; a bone equal to the ancestor returns
   * false.
   */
  private static boolean isDescendantOfBone(String bone, String ancestor,
      GltfModelCache.BakedGltfModel model) {
    if (bone == null || ancestor == null || ancestor.isBlank() || model == null) return false;
    String node = bone;
    while (node != null && !node.isBlank()) {
      GltfModelCache.NodeInfo info = model.nodeInfo(node);
      if (info == null || info.parent() == null || info.parent().isBlank()) return false;
      if (info.parent().equals(ancestor)) return true;
      node = info.parent();
    }
    return false;
  }

  private static AmmoBoneScope ammoBoneScope(GltfModelCache.BakedGltfModel model, String bone) {
    // Missing models and blank names resolve to OTHER without touching the cache.
    if (model == null || bone == null || bone.isBlank()) return AmmoBoneScope.OTHER;
    Map<String, AmmoBoneScope> scopes = AMMO_BONE_SCOPE_CACHE.computeIfAbsent(model,
        ignored -> new HashMap<>());
    return scopes.computeIfAbsent(bone, name -> {
      // Check order matters: a bone under both j_mag1 and tag_mag_attach is classed as
      // MAGAZINE_PRIMARY.
      if (isDescendantOfBone(name, "j_mag1", model)) return AmmoBoneScope.MAGAZINE_PRIMARY;
      if (isDescendantOfBone(name, "j_mag2", model)) return AmmoBoneScope.MAGAZINE_ANIMATION;
      if (isDescendantOfBone(name, "tag_mag_attach", model)) return AmmoBoneScope.CHAMBER;
      return AmmoBoneScope.OTHER;
    });
  }

  private static boolean boneMovedBeyondVisibilityLimit(GltfModelCache.BakedGltfModel model,
      GunDefinition.AnimationVisibility config, JmeBonePoseSampler sampler,
      String bone) {
    float maxDistance = config.hideBoneMoveDistance();
    if (maxDistance <= 0f) return false;
    GltfModelCache.NodeInfo node = model.nodeInfo(bone);
    if (node == null) return false;
    // Only translations are compared, so a bone that purely rotates is never hidden here; with a
    // limit of 0.5, moving from (0, 0, 0) to (0, 0.6, 0) hides it.
    Vector3f bindPosition = node.globalTransform().getTranslation(new Vector3f());
    Vector3f animationPosition = sampler.global(bone).getTranslation(new Vector3f());
    return animationPosition.distance(bindPosition) > maxDistance;
  }

  /**
   * Per-render state for the visibility checks. The shorter constructor uses
   * {@link ReloadMagazineVisual#NONE}.
   */
  record VisibilityContext(
      GunDefinition.AnimationVisibility rules,
      GunDefinition.GunBoneVisibility gunBoneVisibility,
      Set<String> occupiedSlots,
      GunSlotVisibilityState slotVisibilityState,
      GltfModelCache.BakedGltfModel model,
      GltfModelCache.Skin skin,
      int ammo,
      AnimationPose pose,
      JmeBonePoseSampler sampler,
      Map<String, Boolean> hiddenBoneCache,
      boolean firstPerson,
      ReloadMagazineVisual reloadMagazine) {
    /**
     * hiddenBoneCache is both read and written by the checks above, and its entries stay until the
     * map is dropped, so reusing one map after pose, ammo or slot changes would return the earlier
     * decisions.
     */
    VisibilityContext(GunDefinition.AnimationVisibility rules,
        GunDefinition.GunBoneVisibility gunBoneVisibility,
        Set<String> occupiedSlots,
        GunSlotVisibilityState slotVisibilityState,
        GltfModelCache.BakedGltfModel model, GltfModelCache.Skin skin, int ammo,
        AnimationPose pose, JmeBonePoseSampler sampler,
        Map<String, Boolean> hiddenBoneCache, boolean firstPerson) {
      this(rules, gunBoneVisibility, occupiedSlots, slotVisibilityState, model, skin, ammo,
          pose, sampler, hiddenBoneCache, firstPerson, ReloadMagazineVisual.NONE);
    }
  }
}
