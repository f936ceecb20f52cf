/*
 * Helpers for the refit preview's install list. They build a tentative install with one module
 * placed in a slot node, compare two install lists entry by entry, and find which module sits in a
 * named slot. installPreview hands the actual edit to ModuleTreeEditor.installReplacingSlot. When
 * an argument is missing, it instead returns an unmodifiable copy of the current list.
 */
package com.selrinia.gwo.client.gui;

import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.modular.ModuleTree;
import com.selrinia.gwo.modular.ModuleTreeEditor;

import java.util.List;
import java.util.Locale;

final class RefitPreviewModules {
    private RefitPreviewModules() {
    }

    static List<ModuleTree.Unit> installPreview(List<ModuleTree.Unit> current, GunDefinition definition,
                                                GunDefinition.ModuleDefinition module, String slotNodeId) {
        if (module == null || definition == null || slotNodeId == null || slotNodeId.isBlank()) {
            // With a missing argument the preview equals the current install, and a null current
            // list becomes an empty list.
            return current == null ? List.of() : List.copyOf(current);
        }
        return ModuleTreeEditor.installReplacingSlot(current, definition, module, slotNodeId);
    }

    static boolean same(List<ModuleTree.Unit> left, List<ModuleTree.Unit> right) {
        if (left == right) {
            return true;
        }
        if (left == null || right == null || left.size() != right.size()) {
            return false;
        }
        for (int i = 0; i < left.size(); i++) {
            ModuleTree.Unit a = left.get(i);
            ModuleTree.Unit b = right.get(i);
            // Units are compared field by field in list order, so the same units in a different
            // order count as different.
            if (!a.nodeId().equals(b.nodeId()) || !a.parentId().equals(b.parentId())
                    || !a.moduleId().equals(b.moduleId()) || !a.slotName().equals(b.slotName())) {
                return false;
            }
        }
        return true;
    }

    static GunDefinition.ModuleDefinition moduleForSlot(List<ModuleTree.Unit> install,
                                                        GunDefinition definition,
                                                        String slot) {
        if (install == null || definition == null || slot == null || slot.isBlank()) {
            return null;
        }
        // Names match case-insensitively here but are not passed through AttachmentSlot.canonical,
        // unlike the progress count.
        String wanted = slot.toLowerCase(Locale.ROOT);
        for (ModuleTree.Unit unit : install) {
            if (!wanted.equals(unit.slotName().toLowerCase(Locale.ROOT))) {
                continue;
            }
            GunDefinition.ModuleDefinition module = definition.moduleTree().modules().get(unit.moduleId());
            // Units whose module id is not in the definition are skipped, and the first match in
            // list order wins.
            if (module != null) {
                return module;
            }
        }
        return null;
    }
}
