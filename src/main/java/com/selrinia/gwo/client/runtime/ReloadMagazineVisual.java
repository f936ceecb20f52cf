/*
 * Keeps the magazine root and round count that a first-person reload displays in the task
 * variables. assign writes the pair only while a reload identity is set and only for the roles
 * "old" and "new". resolve returns the pair only when the stack's identity equals reload_identity,
 * and clear removes both entries.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.item.GunData;

import net.minecraft.world.item.ItemStack;

public record ReloadMagazineVisual(String root, int rounds) {
    public static final String ROOT = "reload_magazine_visual_root", ROUNDS = "reload_magazine_visual_rounds";
    public static final ReloadMagazineVisual NONE = new ReloadMagazineVisual("", -1);

    public static void assign(RuntimeTaskVariables variables, String root, String role) {
        if (variables.getString("reload_identity", "").isBlank()) return;
        if (root == null || root.isBlank()) return;
        // A null role makes this string switch throw NullPointerException. Any other unknown role
        // maps to -1.
        int rounds = switch (role) {
            case "old" -> variables.getInt("reload_ammo_before", 0);
            case "new" -> variables.getInt("reload_expected_ammo", 0);
            default -> -1;
        };
        // Negative counts, whether from an unknown role or a stored value, leave both variables as
        // they were.
        if (rounds < 0) return;
        variables.setString(ROOT, root);
        variables.setInt(ROUNDS, rounds);
    }

    public static ReloadMagazineVisual resolve(ItemStack stack, boolean firstPerson) {
        if (!firstPerson || stack == null || stack.isEmpty()) return NONE;
        return resolve(RuntimeGunClient.INSTANCE.tasks().variables(), GunData.identityId(stack));
    }

    static ReloadMagazineVisual resolve(RuntimeTaskVariables variables, String identity) {
        // A blank identity, or one that differs from the active reload, returns NONE. A visual
        // recorded for another gun's reload is therefore never shown on this stack.
        if (identity == null || identity.isBlank() || !identity.equals(variables.getString("reload_identity", ""))) return NONE;
        String root = variables.getString(ROOT, "");
        if (root.isBlank()) return NONE;
        return new ReloadMagazineVisual(root, variables.getInt(ROUNDS, 0));
    }

    public static void clear(RuntimeTaskVariables variables) { variables.remove(ROOT); variables.remove(ROUNDS); }
}
