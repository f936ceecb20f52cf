package com.selrinia.gwo.client.gui;

import com.selrinia.gwo.content.GunDefinition;

import java.util.Map;

/**
 * Decides which currently installed modules may appear on the weapon overview.
 *
 * <p>Unknown modules are shown; hidden and default-installed modules are not.</p>
 */
final class RefitAttachmentOverviewModules {
	private RefitAttachmentOverviewModules() {
	}

	/**
	 * Null or blank ids are never shown; an id missing from the map (or a null map) counts as
	 * unknown and is shown.
	 */
	static boolean showInstalledCard(String moduleId, Map<String, GunDefinition.ModuleDefinition> modules) {
		if (moduleId == null || moduleId.isBlank()) {
			return false;
		}
		GunDefinition.ModuleDefinition module = modules == null ? null : modules.get(moduleId);
		return module == null
				|| RefitModuleVisibility.userVisible(module) && !module.defaultInstalled();
	}
}
