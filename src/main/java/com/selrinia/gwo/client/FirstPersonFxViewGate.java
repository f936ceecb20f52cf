/*
 * Detects switches of the first-person camera flag: the first update after construction or reset
 * only records the flag, and later updates return true only when it flips.
 */
package com.selrinia.gwo.client;

final class FirstPersonFxViewGate {
	private boolean initialized;
	private boolean firstPerson;

	boolean update(boolean currentFirstPerson) {
		if (!initialized) {
			initialized = true;
			firstPerson = currentFirstPerson;
			return false;
		}
		if (firstPerson == currentFirstPerson) {
			return false;
		}
		firstPerson = currentFirstPerson;
		return true;
	}

	void reset() {
		initialized = false;
		firstPerson = false;
	}
}
