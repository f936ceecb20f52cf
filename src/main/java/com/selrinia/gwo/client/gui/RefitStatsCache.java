/*
 * Holds the last comparison rows and recomputes them only when the definition differs by
 * reference, no rows exist yet, or either layout no longer equals the stored one.
 */
package com.selrinia.gwo.client.gui;

import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.modular.ModuleTree;

import java.util.List;

/** Reuses derived stats until content or an edit changes their canonical inputs. */
final class RefitStatsCache {
    private GunDefinition definition;
    private List<ModuleTree.Unit> before = List.of();
    private List<ModuleTree.Unit> after = List.of();
    private List<RefitStatComparison.Row> rows = List.of();

    List<RefitStatComparison.Row> get(GunDefinition current, List<ModuleTree.Unit> baseline,
            List<ModuleTree.Unit> preview) {
        if (definition != current || rows.isEmpty() || !before.equals(baseline) || !after.equals(preview)) {
            definition = current;
            // The stored layouts are the ones read back from their written form, and compare runs
            // on these same lists.
            before = ModuleTree.read(ModuleTree.write(baseline));
            after = ModuleTree.read(ModuleTree.write(preview));
            rows = RefitStatComparison.compare(current, before, after);
        }
        return rows;
    }
}
