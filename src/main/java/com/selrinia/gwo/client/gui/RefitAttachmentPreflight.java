/*
 * Checks whether a requested module can be installed and builds the resulting module list without
 * changing the caller's units. evaluate installs the module into its slot, checks its dependencies
 * and removes every module that conflicts with it in either direction. It then repeatedly drops
 * modules whose dependencies were removed, until a pass adds no new id. Finally it re-checks that
 * the requested module and its dependencies are still present, and the Result holds either a
 * refusal reason or the proposed units with the removed ids.
 */
package com.selrinia.gwo.client.gui;

import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.modular.ModuleTree;
import com.selrinia.gwo.modular.ModuleTreeEditor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class RefitAttachmentPreflight {
	private RefitAttachmentPreflight() {
	}

	static Result evaluate(
			List<ModuleTree.Unit> current,
			GunDefinition definition,
			GunDefinition.ModuleDefinition requested,
			String rootNodeId
	) {
		if (definition == null || requested == null || rootNodeId == null || rootNodeId.isBlank()) {
			return Result.blocked("invalid attachment request");
		}
		Map<String, GunDefinition.ModuleDefinition> definitions = definition.moduleTree().modules();
		List<ModuleTree.Unit> installed = ModuleTreeEditor.installReplacingSlot(current, definition, requested, rootNodeId);
		// No unit carries the requested id when the install found no mount for it.
		if (installed.stream().noneMatch(unit -> requested.id().equals(unit.moduleId()))) {
			return Result.blocked("no compatible parent mount");
		}
		Set<String> installedIds = moduleIds(installed);
		List<String> missing = missingDependencies(requested, installedIds);
		if (!missing.isEmpty()) {
			return Result.blocked("missing dependency: " + String.join(", ", missing));
		}
		Set<String> removed = new LinkedHashSet<>();
		// A conflict declared on either side removes the other module; the requested module itself
		// is skipped.
		for (String installedId : installedIds) {
			if (installedId.equals(requested.id())) {
				continue;
			}
			GunDefinition.ModuleDefinition other = definitions.get(installedId);
			if (requested.conflictsWith().contains(installedId)
					|| other != null && other.conflictsWith().contains(requested.id())) {
				removed.add(installedId);
			}
		}
		List<ModuleTree.Unit> proposed = ModuleTreeEditor.removeModules(installed, removed);
		boolean changed;
		// Removing modules can leave others without a dependency, whose removal can strand more,
		// so passes repeat until no new id joins removed.
		do {
			changed = false;
			Set<String> remainingIds = moduleIds(proposed);
			List<String> invalidDependents = new ArrayList<>();
			for (ModuleTree.Unit unit : proposed) {
				// The requested module and units with a blank parent id are never dropped here.
				if (unit.moduleId().equals(requested.id()) || unit.parentId().isBlank()) {
					continue;
				}
				GunDefinition.ModuleDefinition module = definitions.get(unit.moduleId());
				if (module != null && module.dependsOn().stream().anyMatch(dependency -> !remainingIds.contains(dependency))) {
					invalidDependents.add(unit.moduleId());
				}
			}
			if (!invalidDependents.isEmpty()) {
				changed = removed.addAll(invalidDependents);
				proposed = ModuleTreeEditor.removeModules(proposed, Set.copyOf(invalidDependents));
			}
		} while (changed);
		// Guards the case where the removals leave the requested module out of the proposed list.
		if (proposed.stream().noneMatch(unit -> requested.id().equals(unit.moduleId()))) {
			return Result.blocked("attachment was removed by its own compatibility rules");
		}
		// A dependency present after install can still have been removed as a conflict or a
		// stranded dependant.
		List<String> lostDependencies = missingDependencies(requested, moduleIds(proposed));
		if (!lostDependencies.isEmpty()) {
			return Result.blocked("missing dependency: " + String.join(", ", lostDependencies));
		}
		return new Result(true, "", List.copyOf(proposed), List.copyOf(removed));
	}

	/**
	 * Declared dependencies absent from ids, in declaration order.
	 */
	private static List<String> missingDependencies(GunDefinition.ModuleDefinition requested, Set<String> ids) {
		return requested.dependsOn().stream()
				.filter(dependency -> !ids.contains(dependency))
				.toList();
	}

	private static Set<String> moduleIds(List<ModuleTree.Unit> units) {
		Set<String> ids = new LinkedHashSet<>();
		if (units != null) {
			units.forEach(unit -> ids.add(unit.moduleId()));
		}
		return ids;
	}

	record Result(boolean installable, String reason, List<ModuleTree.Unit> proposedUnits, List<String> removedModuleIds) {
		/**
		 * A refused result carries empty lists and a default reason when given null.
		 */
		static Result blocked(String reason) {
			return new Result(false, reason == null ? "incompatible attachment" : reason, List.of(), List.of());
		}

		/**
		 * Any removed module means the install changes more than the requested slot.
		 */
		boolean requiresConfirmation() {
			return !removedModuleIds.isEmpty();
		}
	}
}
