/*
 * Builds the before/after stat table for the refit screen. compare recalculates the gun's property
 * tag once for each module layout, then reads a fixed list of keys from both tags into Row
 * objects. Each Row formats its two values once when it is built. Its changed flag, delta text and
 * color all follow from those formatted strings, so a row counts as changed only when the
 * difference shows at two decimals.
 */
package com.selrinia.gwo.client.gui;

import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.modular.GunProperties;
import com.selrinia.gwo.modular.ModuleTree;

import java.util.List;

import net.minecraft.nbt.CompoundTag;

/** Calculates a stable before/after stat table for the current design. */
final class RefitStatComparison {
    private RefitStatComparison() { }

    /**
     * The order of the returned list is set here. Rpm is read from the definition for both
     * columns, so that row never changes with the module layout. Mobility comes from
     * RefitStatDelta's agility-to-weight ratio, not from a stored key.
     */
    static List<Row> compare(GunDefinition definition, java.util.List<ModuleTree.Unit> before,
            java.util.List<ModuleTree.Unit> after) {
        CompoundTag baseline = GunProperties.recalculate(definition, ModuleTree.write(before));
        CompoundTag proposed = GunProperties.recalculate(definition, ModuleTree.write(after));
        return List.of(
                row("damage", baseline, proposed, false, ""),
                new Row("rpm", definition.rpm(), definition.rpm(), false, ""),
                row("range", baseline, proposed, false, " m"),
                row("muzzle_velocity", baseline, proposed, false, " m/s"),
                row("capacity", baseline, proposed, false, ""),
                row("inaccuracy_aim", baseline, proposed, true, ""),
                row("inaccuracy_stand", baseline, proposed, true, ""),
                row("weight", baseline, proposed, true, "x"),
                row("recoil_control", baseline, proposed, false, "x"),
                row("aiming_speed", baseline, proposed, false, "x"),
                row("stability", baseline, proposed, false, "x"),
                new Row("mobility", RefitStatDelta.mobility(baseline), RefitStatDelta.mobility(proposed), false,
                        "x"),
                row("inaccuracy_move", baseline, proposed, true, ""));
    }

    private static Row row(String key, CompoundTag before, CompoundTag after, boolean lowerBetter,
            String suffix) {
        // CompoundTag.getFloat reads a missing key as 0, so a key the recalculated tag lacks shows
        // as 0 on that side.
        return new Row(key, before.getFloat(key), after.getFloat(key), lowerBetter, suffix);
    }

    static final class Row {
        private final String key;
        private final String beforeText;
        private final String afterText;
        private final String deltaText;
        private final float before;
        private final float after;
        private final boolean lowerBetter;
        private final boolean changed;

        Row(String key, float before, float after, boolean lowerBetter, String suffix) {
            this.key = key;
            this.before = before;
            this.after = after;
            this.lowerBetter = lowerBetter;
            this.beforeText = format(before) + suffix;
            this.afterText = format(after) + suffix;
            this.changed = !beforeText.equals(afterText);
            // Add the sign only when the formatted value changes. Unchanged rows stay neutral even
            // if a floating-point addition produced an imperceptibly small difference.
            this.deltaText = changed ? String.format(java.util.Locale.ROOT, "%+.2f", after - before) : "";
        }

        String key() { return key; }
        float before() { return before; }
        float after() { return after; }
        boolean lowerBetter() { return lowerBetter; }
        String deltaText() { return deltaText; }

        /**
         * Gives a fixed upper bound for each key. Keys without a case fall to 2; in compare these
         * are weight, recoil_control, aiming_speed, stability and mobility.
         */
        float maximum() {
            return switch (key) {
                case "damage" -> 20.0F;
                case "rpm" -> 1_200.0F;
                case "range" -> 160.0F;
                case "muzzle_velocity" -> 1_200.0F;
                case "capacity" -> 100.0F;
                case "inaccuracy_aim", "inaccuracy_stand", "inaccuracy_move" -> 10.0F;
                default -> 2.0F;
            };
        }

        boolean changed() { return changed; }

        /**
         * Unchanged rows get the neutral color. Otherwise the direction flag decides: with
         * lowerBetter set, a drop from 1.2 to 0.9 is an improvement, while for damage the same
         * drop is a regression.
         */
        int color() {
            if (!changed()) {
                return 0xFFAAAAAA;
            }
            boolean improved = lowerBetter ? after < before : after > before;
            return improved ? 0xFF91BF96 : 0xFFD6948C;
        }

        String beforeText() { return beforeText; }
        String afterText() { return afterText; }

        private static String format(float value) {
            if (!Float.isFinite(value)) {
                return "?";
            }
            // Trims trailing zeros and a bare point after rounding to two places. 1.50 becomes
            // "1.5", 2.00 becomes "2", and 100.00 becomes "100", because the regex only matches at
            // the end of the string.
            return String.format(java.util.Locale.ROOT, "%.2f", value).replaceAll("\\.?0+$", "");
        }
    }
}
