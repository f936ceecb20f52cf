/*
 * Chooses the animation state for a gun action by matching the action's variant rules against
 * condition values built from a Context. Player movement values and module or extension values are
 * fetched only when some rule asks for a key those values lack. Rules are tried in precedence
 * order, and the first whose state exists in the definition and whose conditions all match wins.
 * The chosen state, or the fallback, goes through ModuleAnimationOverrides and is paired with a
 * transition time clamped to 0..1.
 */
package com.selrinia.gwo.client.animation;

import com.selrinia.gwo.client.runtime.ClientFireModePrediction;
import com.selrinia.gwo.client.runtime.ModuleAnimationOverrides;
import com.selrinia.gwo.client.runtime.WeaponContextExtensions;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.GunData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

/** Selects animation-authored gameplay variants with deterministic precedence. */
public final class AnimationStateSelector {
  private AnimationStateSelector() {}

  public static Selection resolve(
      String action,
      String fallbackState,
      ItemStack stack,
      GunDefinition definition,
      Context context) {
    // With no explicit fallback, the action name itself becomes the fallback state.
    String fallback =
        fallbackState == null || fallbackState.isBlank() ? action : fallbackState;
    // Without a definition or action there are no rules to consult, so the fallback is returned as
    // is, skipping module overrides, with a zero transition.
    if (definition == null || action == null || action.isBlank()) {
      return new Selection(fallback, 0.0F);
    }
    GunDefinition.AnimationMachineAction machineAction =
        definition.animationMachine().action(action);
    // The machine's default state replaces the fallback only when the caller passed none, so an
    // explicit fallbackState always wins.
    if ((fallbackState == null || fallbackState.isBlank())
        && machineAction != null
        && !machineAction.defaultState().isBlank()) {
      fallback = machineAction.defaultState();
    }
    // A null context is captured from the stack with aiming set to false.
    Context safeContext = context == null ? Context.capture(stack, definition, false) : context;
    List<IndexedRule> candidates = indexed(definition.animationMachine().variants(action));
    // Even with no variants, the fallback still goes through module overrides.
    if (candidates.isEmpty()) {
      return new Selection(ModuleAnimationOverrides.resolve(stack, fallback), 0.0F);
    }
    // The resolved fallback is exposed to conditions as "requested_state".
    Map<String, String> values = safeContext.values(fallback);
    // Runtime values are gathered only when a rule references a missing runtime key. Once
    // gathered, putAll overwrites any same-named entries the context supplied.
    if (needsRuntimeState(candidates, values)) {
      HashMap<String, String> expanded = new HashMap<>(values);
      expanded.putAll(runtimeStateValues());
      values = Map.copyOf(expanded);
    }
    // Module values need a non-empty stack. Extension values are added last and overwrite module
    // states that share a key.
    if (needsModuleState(candidates, values) && stack != null && !stack.isEmpty()) {
      HashMap<String, String> expanded = new HashMap<>(values);
      expanded.putAll(GunStateViewer.view(stack, definition).moduleStates());
      expanded.putAll(WeaponContextExtensions.values(stack, definition));
      values = Map.copyOf(expanded);
    }
    // A rule whose state names neither a controller channel nor a clip is skipped, so selection
    // falls through to the next candidate rather than failing.
    for (IndexedRule candidate : candidates) {
      GunDefinition.AnimationStateRule rule = candidate.rule();
      if (!supported(rule.state(), definition) || !matches(rule.conditions(), values)) continue;
      return new Selection(
          ModuleAnimationOverrides.resolve(stack, rule.state()), rule.transition());
    }
    return new Selection(ModuleAnimationOverrides.resolve(stack, fallback), 0.0F);
  }

  /**
   * True only when some rule names a "module."-prefixed key that the current values do not already
   * contain.
   */
  private static boolean needsModuleState(List<IndexedRule> rules, Map<String, String> values) {
    for (IndexedRule candidate : rules) {
      for (String key : candidate.rule().conditions().keySet()) {
        if (!values.containsKey(key) && key.startsWith("module.")) return true;
      }
    }
    return false;
  }

  /**
   * Only these six keys trigger the live player lookup; other missing keys are left to match
   * against null.
   */
  private static boolean needsRuntimeState(List<IndexedRule> rules, Map<String, String> values) {
    for (IndexedRule candidate : rules) {
      for (String key : candidate.rule().conditions().keySet()) {
        if (values.containsKey(key)) continue;
        switch (key) {
          case "moving", "crouching", "airborne", "sprinting", "super_sprinting", "pose" -> {
            return true;
          }
          default -> {}
        }
      }
    }
    return false;
  }

  /**
   * With no local player every flag is false and pose is "stand". Pose precedence is air, then
   * crouch, then move, so a player who is crouching and airborne gets "air".
   */
  private static Map<String, String> runtimeStateValues() {
    HashMap<String, String> values = new HashMap<>();
    LocalPlayer player = Minecraft.getInstance().player;
    // The squared horizontal velocity threshold of 1.0E-4 means a horizontal speed above 0.01
    // counts as moving.
    boolean moving = player != null && player.getDeltaMovement().horizontalDistanceSqr() > 1.0E-4;
    boolean crouching = player != null && player.isCrouching();
    boolean airborne = player != null && !player.onGround();
    values.put("moving", Boolean.toString(moving));
    values.put("crouching", Boolean.toString(crouching));
    values.put("airborne", Boolean.toString(airborne));
    values.put("sprinting", Boolean.toString(GunSprintingHandler.INSTANCE.isSprinting()));
    values.put(
        "super_sprinting", Boolean.toString(GunSprintingHandler.INSTANCE.isSuperSprinting()));
    values.put("pose", airborne ? "air" : crouching ? "crouch" : moving ? "move" : "stand");
    return values;
  }

  /**
   * Orders rules by priority (highest first), then by condition count (most first), then by
   * declaration order. Example: A(priority 0, 2 conditions), B(priority 1, 0 conditions),
   * C(priority 0, 2 conditions) sort to B, A, C.
   */
  private static List<IndexedRule> indexed(List<GunDefinition.AnimationStateRule> rules) {
    if (rules == null || rules.isEmpty()) return List.of();
    ArrayList<IndexedRule> indexed = new ArrayList<>(rules.size());
    for (int index = 0; index < rules.size(); index++) indexed.add(new IndexedRule(index, rules.get(index)));
    indexed.sort(
        Comparator.comparingInt((IndexedRule value) -> value.rule().priority())
            .reversed()
            .thenComparing(
                Comparator.comparingInt((IndexedRule value) -> value.rule().conditions().size())
                    .reversed())
            .thenComparingInt(IndexedRule::index));
    return List.copyOf(indexed);
  }

  /**
   * A state is playable when it names a controller channel or an animation clip.
   */
  private static boolean supported(String state, GunDefinition definition) {
    return state != null
        && !state.isBlank()
        && (definition.animationController().channel(state) != null
            || definition.animationClips().containsKey(state));
  }

  /**
   * Empty or null conditions match everything. A condition key absent from values is tested with a
   * null actual value.
   */
  static boolean matches(Map<String, String> conditions, Map<String, String> values) {
    if (conditions == null || conditions.isEmpty()) return true;
    for (Map.Entry<String, String> condition : conditions.entrySet()) {
      if (!matchesValue(values.get(condition.getKey()), condition.getValue())) return false;
    }
    return true;
  }

  /**
   * Negation is checked before alternation, so "!a|b" means "not equal to the literal a|b". A
   * leading "!=" is not treated as negation. "!x" compares case-sensitively, while plain values
   * compare case-insensitively.
   */
  private static boolean matchesValue(String actual, String expected) {
    if (expected == null) return actual == null;
    if ("*".equals(expected)) return actual != null && !actual.isBlank();
    if ("!".equals(expected)) return actual == null || actual.isBlank();
    if (expected.startsWith("!") && expected.length() > 1 && !expected.startsWith("!=")) {
      return actual == null || !actual.equals(expected.substring(1));
    }
    // Alternatives are trimmed and evaluated recursively, so "idle | >3" matches "IDLE" or any
    // number above 3.
    if (expected.indexOf('|') >= 0) {
      for (String choice : expected.split("\\|")) {
        if (matchesValue(actual, choice.trim())) return true;
      }
      return false;
    }
    // If the numeric comparison fails, matching falls back to text equality. A null actual is
    // compared as "", so an expected "" matches a missing key.
    if (actual != null && numericComparison(actual, expected)) return true;
    return expected.equalsIgnoreCase(actual == null ? "" : actual);
  }

  /**
   * Two-character operators are tested first so that ">=3" is not read as ">" against "=3". Any
   * side that fails to parse as a number makes the comparison false.
   */
  private static boolean numericComparison(String actual, String expected) {
    String operator;
    if (expected.startsWith(">=") || expected.startsWith("<=")) operator = expected.substring(0, 2);
    else if (expected.startsWith(">") || expected.startsWith("<")) operator = expected.substring(0, 1);
    else return false;
    try {
      double left = Double.parseDouble(actual);
      double right = Double.parseDouble(expected.substring(operator.length()).trim());
      return switch (operator) {
        case ">=" -> left >= right;
        case "<=" -> left <= right;
        case ">" -> left > right;
        case "<" -> left < right;
        default -> false;
      };
    } catch (NumberFormatException ignored) {
      return false;
    }
  }

  /**
   * A null state becomes "", and the transition is clamped to 0..1 seconds, so 2.5 becomes 1.0.
   */
  public record Selection(String state, float transitionSeconds) {
    public Selection {
      state = state == null ? "" : state;
      transitionSeconds = Math.clamp(transitionSeconds, 0.0F, 1.0F);
    }
  }

  /** Immutable gameplay state that selection conditions are matched against. */
  public record Context(
      int ammo,
      int capacity,
      boolean aiming,
      boolean lastRound,
      boolean charged,
      boolean chamberLoaded,
      boolean cycleRequired,
      boolean perRound,
      String fireMode,
      Map<String, String> states) {
    /**
     * Negative ammo and capacity become 0, and fire mode is lowercased with Locale.ROOT. States
     * are copied into an immutable map, which rejects null keys or values.
     */
    public Context {
      ammo = Math.max(0, ammo);
      capacity = Math.max(0, capacity);
      fireMode = fireMode == null ? "" : fireMode.toLowerCase(Locale.ROOT);
      states = states == null ? Map.of() : Map.copyOf(states);
    }

    /**
     * An empty stack still reports per-round reload from the definition. charged always starts
     * false and is set only through withShot. lastRound holds only when exactly one round is
     * loaded.
     */
    public static Context capture(ItemStack stack, GunDefinition definition, boolean aiming) {
      if (stack == null || stack.isEmpty()) {
        return new Context(
            0,
            0,
            aiming,
            false,
            false,
            false,
            false,
            definition != null
                && definition.perRoundReload() != null
                && definition.perRoundReload().enabled(),
            "",
            Map.of());
      }
      int ammo = GunData.ammo(stack);
      int capacity = GunData.capacity(stack);
      return new Context(
          ammo,
          capacity,
          aiming,
          ammo == 1,
          false,
          GunData.chamberLoaded(stack),
          GunData.cycleRequired(stack),
          definition != null
              && definition.perRoundReload() != null
              && definition.perRoundReload().enabled(),
          ClientFireModePrediction.mode(stack)
              .name()
              .toLowerCase(Locale.ROOT),
          Map.of());
    }

    /**
     * Describes the moment just before a shot, so ammoBeforeShot of 1 marks that shot as the last
     * round.
     */
    public Context withShot(int ammoBeforeShot, boolean aimed, boolean chargedShot) {
      return new Context(
          ammoBeforeShot,
          capacity,
          aimed,
          ammoBeforeShot == 1,
          chargedShot,
          chamberLoaded,
          cycleRequired,
          perRound,
          fireMode,
          states);
    }

    public Context withAiming(boolean aimed) {
      return new Context(
          ammo,
          capacity,
          aimed,
          lastRound,
          charged,
          chamberLoaded,
          cycleRequired,
          perRound,
          fireMode,
          states);
    }

    /**
     * Ammo is clamped before lastRound is derived, so -3 gives ammo 0 and lastRound false.
     */
    public Context withAmmo(int currentAmmo) {
      int safeAmmo = Math.max(0, currentAmmo);
      return new Context(
          safeAmmo,
          capacity,
          aiming,
          safeAmmo == 1,
          charged,
          chamberLoaded,
          cycleRequired,
          perRound,
          fireMode,
          states);
    }

    /**
     * A blank key returns this same instance unchanged. A null value is stored as "" because the
     * constructor's copy would reject it.
     */
    public Context withValue(String key, String value) {
      if (key == null || key.isBlank()) return this;
      HashMap<String, String> updated = new HashMap<>(states);
      updated.put(key, value == null ? "" : value);
      return new Context(
          ammo,
          capacity,
          aiming,
          lastRound,
          charged,
          chamberLoaded,
          cycleRequired,
          perRound,
          fireMode,
          updated);
    }

    public boolean empty() {
      return ammo <= 0;
    }

    /**
     * Built-in keys are written after the custom states, so a custom "ammo" entry is replaced by
     * the real count.
     */
    Map<String, String> values(String requestedState) {
      HashMap<String, String> values = new HashMap<>(states);
      values.put("ammo", Integer.toString(ammo));
      values.put("capacity", Integer.toString(capacity));
      values.put("empty", Boolean.toString(ammo <= 0));
      values.put("last_round", Boolean.toString(lastRound));
      values.put("aiming", Boolean.toString(aiming));
      values.put("charged", Boolean.toString(charged));
      values.put("chamber_loaded", Boolean.toString(chamberLoaded));
      values.put("cycle_required", Boolean.toString(cycleRequired));
      values.put("per_round", Boolean.toString(perRound));
      values.put("fire_mode", fireMode);
      values.put("requested_state", requestedState == null ? "" : requestedState);
      return Map.copyOf(values);
    }
  }

  /**
   * Carries the declaration index so that equal-priority, equal-size rules keep their authored
   * order.
   */
  private record IndexedRule(int index, GunDefinition.AnimationStateRule rule) {}
}
