package com.selrinia.gwo.client.gui;

import com.selrinia.gwo.content.GunDefinition;

import java.util.List;

final class RefitAttachmentDetailModules {
	private RefitAttachmentDetailModules() {
	}

	/**
	 * Returns a new list; a null or empty input gives an empty list.
	 */
	static List<GunDefinition.ModuleDefinition> cards(List<GunDefinition.ModuleDefinition> modules) {
		if (modules == null || modules.isEmpty()) {
			return List.of();
		}
		// Only user-visible modules that are not installed by default get a card.
		return modules.stream()
				.filter(RefitModuleVisibility::userVisible)
				.filter(module -> !module.defaultInstalled())
				.toList();
	}
}
