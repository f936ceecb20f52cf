/*
 * Builds a translation key from a fixed prefix and the creative category that CreativeContentIndex
 * maps the gun to. A null definition is resolved as if its category were assault_rifle.
 */
package com.selrinia.gwo.client.gui;

import com.selrinia.gwo.content.CreativeContentIndex;
import com.selrinia.gwo.content.GunDefinition;

/** Resolves player-facing weapon type labels through localization keys. */
final class RefitWeaponTypeLabels {
    private static final String PREFIX = "gui.gwo.refit.armory.weapon_type.";

    private RefitWeaponTypeLabels() {
    }

    static String translationKey(GunDefinition definition) {
        String category = CreativeContentIndex.gunCategory(definition == null
                ? "assault_rifle" : definition.creativeCategory());
        return PREFIX + category;
    }
}
