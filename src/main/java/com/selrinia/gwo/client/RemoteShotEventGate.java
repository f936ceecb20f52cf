package com.selrinia.gwo.client;

import java.util.HashMap;
import java.util.Map;

/// Keeps the newest fire event id seen for each `(entity, identity)` pair.
///
/// A duplicate or older event id for the same pair is rejected.
final class RemoteShotEventGate {
	/**
	 * The key includes the identity string, so two identities on the same entity keep separate
	 * counters.
	 */
	private final Map<Scope, Long> latestByScope = new HashMap<>();

	boolean accept(int entityId, String identityId, long fireEventId) {
		// Blank identities and negative ids are always rejected and never recorded.
		if (identityId == null || identityId.isBlank() || fireEventId < 0L) {
			return false;
		}
		Scope scope = new Scope(entityId, identityId);
		Long previous = latestByScope.get(scope);
		if (previous != null && fireEventId <= previous) {
			return false;
		}
		latestByScope.put(scope, fireEventId);
		return true;
	}

	/**
	 * Removes every identity recorded for that entity.
	 */
	void remove(int entityId) {
		latestByScope.keySet().removeIf(scope -> scope.entityId() == entityId);
	}

	void clear() {
		latestByScope.clear();
	}

	private record Scope(int entityId, String identityId) {
	}
}
