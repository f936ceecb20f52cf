/*
 * A module may be shown to the player only if it exists and is neither embedded nor
 * creative-hidden.
 */
package com.selrinia.gwo.client.gui;

import com.selrinia.gwo.content.GunDefinition;

final class RefitModuleVisibility {
    private RefitModuleVisibility() {
    }

    static boolean userVisible(GunDefinition.ModuleDefinition module) {
        return module != null && !module.embedded() && !module.creativeHidden();
    }
}
