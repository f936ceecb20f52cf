/*
 * Tracks which optic channel, holo or scope, an installed hybrid sight is using, and exposes that
 * sight's per-mode and switching settings. The channel is stored as a string id in the sight
 * node's entry of the gun stack's states tag. Callers first resolve the selected sight with
 * active(), then pass the resulting ActiveSight to the channel getters and setters. A missing
 * stored value falls back to the module's declared default mode and then to HOLO. Modules without
 * optic modes get built-in mode and switching values, so every lookup returns a usable result.
 */
package com.selrinia.gwo.modular;

import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.GunData;

import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/** Active channel state for installed hybrid sights. */
public final class HybridSightState {
    /**
     * Key of the channel id inside a node's state compound; readers accept it only when it is
     * stored as a string tag.
     */
    public static final String ACTIVE_CHANNEL_STATE = "hybrid_active_channel";

    private HybridSightState() {
    }

    /**
     * Returns null when the module tree is disabled, nothing is selected, or the selection is the
     * "__none__" sentinel in any letter case. Otherwise the first unit whose node id or module id
     * matches the selection decides the result, with any namespace prefix ignored.
     */
    public static ActiveSight active(ItemStack stack, GunDefinition definition) {
        if (stack == null || stack.isEmpty() || definition == null || definition.moduleTree() == null || !definition.moduleTree().enabled()) {
            return null;
        }
        String selected = GunData.rootNodeTag(stack).getString("using_sight");
        if (selected.isBlank() || "__none__".equalsIgnoreCase(selected)) {
            return null;
        }
        for (ModuleTree.Unit unit : ModuleTree.read(GunData.modulesTag(stack))) {
            if (!matches(selected, unit.nodeId()) && !matches(selected, unit.moduleId())) {
                continue;
            }
            GunDefinition.ModuleDefinition module = definition.moduleTree().modules().get(unit.moduleId());
            // A matching unit whose module is not hybrid ends the search with null; later units
            // are not tried.
            return isHybrid(module) ? new ActiveSight(unit, module) : null;
        }
        return null;
    }

    /**
     * A module counts as hybrid exactly when its definition declares optic modes.
     */
    public static boolean isHybrid(GunDefinition.ModuleDefinition module) {
        return module != null && module.opticModes() != null;
    }

    public static boolean magnifierEnabled(ItemStack stack, ActiveSight active) {
        return activeChannel(stack, active) == Channel.SCOPE;
    }

    /**
     * This overload has only the unit and no module definition, so when nothing is stored it falls
     * back to HOLO rather than to the module's default mode.
     */
    public static boolean magnifierEnabled(ItemStack stack, ModuleTree.Unit unit) {
        return activeChannel(stack, unit, Channel.HOLO) == Channel.SCOPE;
    }

    public static Channel activeChannel(ItemStack stack, ActiveSight active) {
        // With no active sight the answer is HOLO. Otherwise the stored value is used, or the
        // module's default mode when nothing is stored.
        return active == null ? Channel.HOLO : activeChannel(stack, active.unit(), defaultChannel(active.module()));
    }

    /**
     * Returns defaultValue for an empty stack, a null unit, a missing or non-string entry, or an
     * id that Channel.parse does not recognise.
     */
    private static Channel activeChannel(ItemStack stack, ModuleTree.Unit unit, Channel defaultValue) {
        if (stack == null || stack.isEmpty() || unit == null) {
            return defaultValue;
        }
        CompoundTag node = GunData.nodeStatesTag(stack, unit.nodeId());
        if (node.contains(ACTIVE_CHANNEL_STATE, Tag.TAG_STRING)) {
            return Channel.parse(node.getString(ACTIVE_CHANNEL_STATE), defaultValue);
        }
        return defaultValue;
    }

    public static boolean setMagnifierEnabled(ItemStack stack, ActiveSight active, boolean enabled) {
        return setActiveChannel(stack, active, enabled ? Channel.SCOPE : Channel.HOLO);
    }

    /**
     * Returns true only when the stored channel actually changes, and a null channel is treated as
     * HOLO. The comparison is against the effective current channel, so it can report no change
     * even when nothing is stored yet. For example, if the module's default mode is "scope" and
     * nothing is stored, setting SCOPE returns false and writes nothing.
     */
    public static boolean setActiveChannel(ItemStack stack, ActiveSight active, Channel channel) {
        if (stack == null || stack.isEmpty() || active == null) {
            return false;
        }
        Channel next = channel == null ? Channel.HOLO : channel;
        CompoundTag states = GunData.statesTag(stack);
        String nodeId = active.unit().nodeId();
        // Reusing the existing node compound keeps the node's other state entries when the channel
        // key is added.
        CompoundTag node = states.contains(nodeId, Tag.TAG_COMPOUND)
                ? states.getCompound(nodeId)
                : new CompoundTag();
        Channel previous = activeChannel(stack, active);
        if (previous == next) {
            return false;
        }
        node.putString(ACTIVE_CHANNEL_STATE, next.id());
        // The node is put back into the states compound, and the compound is written back to the
        // stack, so the change reaches the item.
        states.put(nodeId, node);
        GunData.setStatesTag(stack, states);
        return true;
    }

    /**
     * Zoom of the scope mode; this is 1.0 for a module without optic modes.
     */
    public static float scopeRate(GunDefinition.ModuleDefinition module) {
        return modeDefinition(module, Channel.SCOPE).zoom();
    }

    public static float zoom(GunDefinition.ModuleDefinition module, Channel channel) {
        return modeDefinition(module, channel).zoom();
    }

    public static GunDefinition.OpticModeType opticType(GunDefinition.ModuleDefinition module, Channel channel) {
        return modeDefinition(module, channel).type();
    }

    /**
     * The declared default mode is parsed case-insensitively, and a null or unrecognised value
     * gives HOLO.
     */
    public static Channel defaultChannel(GunDefinition.ModuleDefinition module) {
        return module == null || module.opticModes() == null
                ? Channel.HOLO
                : Channel.parse(module.opticModes().defaultMode(), Channel.HOLO);
    }

    /**
     * Only a switching layout of STACKED gives Mode.STACKED. Any other layout, and any module
     * without optic modes, gives FLIP.
     */
    public static Mode mode(GunDefinition.ModuleDefinition module) {
        return module == null || module.opticModes() == null
                ? Mode.FLIP
                : module.opticModes().switching().layout() == GunDefinition.OpticLayout.STACKED
                ? Mode.STACKED
                : Mode.FLIP;
    }

    public static boolean isStacked(GunDefinition.ModuleDefinition module) {
        return mode(module) == Mode.STACKED;
    }

    public static float flipDegrees(GunDefinition.ModuleDefinition module) {
        return switching(module).flipDegrees();
    }

    public static float transitionSeconds(GunDefinition.ModuleDefinition module) {
        return switching(module).transitionSeconds();
    }

    public static float fovTransitionSeconds(GunDefinition.ModuleDefinition module) {
        return switching(module).fovTransitionSeconds();
    }

    public static float viewTransitionSeconds(GunDefinition.ModuleDefinition module) {
        return switching(module).viewTransitionSeconds();
    }

    public static float opticalCommitWeight(GunDefinition.ModuleDefinition module) {
        return switching(module).opticalCommitWeight();
    }

    public static String transitionCurve(GunDefinition.ModuleDefinition module) {
        return switching(module).curve();
    }

    public static String flipBone(GunDefinition.ModuleDefinition module) {
        return switching(module).flipBone();
    }

    public static String flipAxis(GunDefinition.ModuleDefinition module) {
        // Lower-casing with the root locale makes, for example, "+X" become "+x" whatever the
        // system locale is.
        return switching(module).flipAxis().toLowerCase(Locale.ROOT);
    }

    /**
     * For a hybrid module the lookup order is the mode's own state for the key, then the module's
     * common state, then fallback. The common value is passed to the mode definition's state
     * lookup as the value it inherits. For a non-hybrid module, the common state is used, or
     * fallback when that state is missing or blank.
     */
    public static String opticalState(GunDefinition.ModuleDefinition module, String key, boolean magnified, String fallback) {
        if (key == null || key.isBlank()) {
            return fallback;
        }
        if (module == null) {
            return fallback;
        }
        if (module.opticModes() == null) {
            String value = module.states().get(key);
            return value == null || value.isBlank() ? fallback : value;
        }
        String common = module.states().get(key);
        String inherited = common == null || common.isBlank() ? fallback : common;
        return modeDefinition(module, magnified ? Channel.SCOPE : Channel.HOLO).state(key, inherited);
    }

    /**
     * Unlike opticalState, this method never consults the module's common states for a hybrid
     * module. The mode's state lookup receives fallback directly.
     */
    public static String opticalModeState(GunDefinition.ModuleDefinition module, String key, boolean magnified, String fallback) {
        if (key == null || key.isBlank() || module == null) {
            return fallback;
        }
        if (module.opticModes() == null) {
            String value = module.states().get(key);
            return value == null || value.isBlank() ? fallback : value;
        }
        return modeDefinition(module, magnified ? Channel.SCOPE : Channel.HOLO).state(key, fallback);
    }

    /**
     * For a non-hybrid module it builds a synthetic mode: SCOPE becomes MAGNIFIED and HOLO becomes
     * REFLEX, with zoom 1.0 and no states.
     */
    private static GunDefinition.OpticModeDefinition modeDefinition(GunDefinition.ModuleDefinition module, Channel channel) {
        if (module == null || module.opticModes() == null) {
            return new GunDefinition.OpticModeDefinition(channel.id(),
                    channel == Channel.SCOPE ? GunDefinition.OpticModeType.MAGNIFIED : GunDefinition.OpticModeType.REFLEX,
                    1.0F, Map.of());
        }
        return channel == Channel.SCOPE ? module.opticModes().scope() : module.opticModes().holo();
    }

    /**
     * Modules without optic modes get a fresh FLIP-layout switching definition built from fixed
     * default values.
     */
    private static GunDefinition.OpticSwitchDefinition switching(GunDefinition.ModuleDefinition module) {
        return module != null && module.opticModes() != null
                ? module.opticModes().switching()
                : new GunDefinition.OpticSwitchDefinition(GunDefinition.OpticLayout.FLIP,
                "j_hybrid_scope", "+x", 90.0F, 0.2F, 0.24F, 0.2F,
                0.95F, "ease_out_cubic");
    }

    /**
     * Strings first match when they are equal after trimming. Otherwise the parts after the first
     * colon are compared, so "gwo:red_dot" matches "red_dot" and "other:red_dot". An empty path
     * never matches this way, so "a:" and "b:" do not match.
     */
    private static boolean matches(String activeSight, String candidate) {
        if (activeSight == null || candidate == null) {
            return false;
        }
        String active = activeSight.trim();
        String value = candidate.trim();
        if (active.equals(value)) {
            return true;
        }
        int activeColon = active.indexOf(':');
        int valueColon = value.indexOf(':');
        String activePath = activeColon >= 0 ? active.substring(activeColon + 1) : active;
        String valuePath = valueColon >= 0 ? value.substring(valueColon + 1) : value;
        return !activePath.isBlank() && activePath.equals(valuePath);
    }

    /**
     * Pairs the selected sight's tree unit with its hybrid module definition.
     */
    public record ActiveSight(ModuleTree.Unit unit, GunDefinition.ModuleDefinition module) {}

    public enum Channel {
        HOLO("holo"),
        SCOPE("scope");

        private final String id;

        Channel(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        /**
         * Matching is case-insensitive after trimming, so " SCOPE " parses as SCOPE. A null or
         * unknown value returns fallback.
         */
        public static Channel parse(String value, Channel fallback) {
            if (value != null) {
                for (Channel channel : values()) {
                    if (channel.id.equalsIgnoreCase(value.trim())) {
                        return channel;
                    }
                }
            }
            return fallback;
        }
    }

    public enum Mode {
        FLIP("flip"),
        STACKED("stacked");

        private final String id;

        Mode(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        /**
         * Uses the same rules as Channel.parse: a trimmed, case-insensitive match on id, or
         * fallback for null or unknown input.
         */
        public static Mode parse(String value, Mode fallback) {
            if (value != null) {
                for (Mode mode : values()) {
                    if (mode.id.equalsIgnoreCase(value.trim())) {
                        return mode;
                    }
                }
            }
            return fallback;
        }
    }
}
