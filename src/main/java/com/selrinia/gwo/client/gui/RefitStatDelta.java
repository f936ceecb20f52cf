/*
 * Computes per-stat differences for the refit preview between the properties recalculated for two
 * module layouts. The results are packed into a Values record that callers read by string id. The
 * mobility helper here is also used by RefitStatComparison, so both show the same
 * agility-to-weight ratio.
 */
package com.selrinia.gwo.client.gui;

import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.modular.GunProperties;
import com.selrinia.gwo.modular.ModuleTree;

import java.util.List;

import net.minecraft.nbt.CompoundTag;

/** Calculates the client-only preview delta between two module layouts. */
final class RefitStatDelta {
    private RefitStatDelta() { }

    static Values compare(GunDefinition definition,
            java.util.List<ModuleTree.Unit> before, java.util.List<ModuleTree.Unit> after) {
        // Without a definition nothing is recalculated and every delta is 0. Null layouts are
        // treated as empty lists.
        if (definition == null) {
            return Values.ZERO;
        }
        CompoundTag base = GunProperties.recalculate(
                definition, ModuleTree.write(before == null ? java.util.List.of() : before));
        CompoundTag preview = GunProperties.recalculate(
                definition, ModuleTree.write(after == null ? java.util.List.of() : after));
        // Each field is preview minus base, so a positive value means the preview is higher. Rpm
        // is always 0. The record names differ from the tag keys: power is damage, aimAccuracy is
        // inaccuracy_aim, hipAccuracy is inaccuracy_stand, recoil is recoil_control and handling
        // is aiming_speed.
        return new Values(
                preview.getFloat("damage") - base.getFloat("damage"),
                0F,
                preview.getFloat("range") - base.getFloat("range"),
                preview.getFloat("inaccuracy_aim") - base.getFloat("inaccuracy_aim"),
                preview.getFloat("inaccuracy_stand") - base.getFloat("inaccuracy_stand"),
                preview.getFloat("recoil_control") - base.getFloat("recoil_control"),
                mobility(preview) - mobility(base),
                preview.getFloat("aiming_speed") - base.getFloat("aiming_speed"));
    }

    static float mobility(CompoundTag properties) {
        if (properties == null) {
            return 0F;
        }
        float agility = properties.getFloat("agility");
        float weight = properties.getFloat("weight");
        // Weight is floored at 0.1 so a zero or missing weight cannot divide by zero. Agility 1.2
        // at weight 0.6 gives 2.0, and at weight 0 it gives 12.
        return agility / Math.max(0.1F, weight);
    }

    record Values(float power, float rpm, float range, float aimAccuracy,
            float hipAccuracy, float recoil, float mobility, float handling) {
        static final Values ZERO = new Values(0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F);

        float byId(String id) {
            return switch (id) {
                case "power" -> power;
                case "rpm" -> rpm;
                case "range" -> range;
                case "aim_accuracy" -> aimAccuracy;
                case "hip_accuracy" -> hipAccuracy;
                case "recoil" -> recoil;
                case "mobility" -> mobility;
                case "handling" -> handling;
                // Unknown ids read as 0 instead of failing.
                default -> 0F;
            };
        }
    }
}
