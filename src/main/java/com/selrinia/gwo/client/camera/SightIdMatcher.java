/*
 * Decides whether two sight ids name the same sight: trimmed strings that are equal match, and
 * otherwise the parts after the first colon must be equal and non-blank, so "a:b" matches "b" or
 * "c:b"; a null on either side never matches.
 */
package com.selrinia.gwo.client.camera;

final class SightIdMatcher {
    private SightIdMatcher() {
    }

    static boolean matches(String activeSight, String candidate) {
        if (activeSight == null || candidate == null) return false;
        var active = activeSight.trim();
        var value = candidate.trim();
        if (active.equals(value)) return true;
        int activeColon = active.indexOf(':');
        int valueColon = value.indexOf(':');
        String activePath = activeColon >= 0 ? active.substring(activeColon + 1) : active;
        String valuePath = valueColon >= 0 ? value.substring(valueColon + 1) : value;
        return !activePath.isBlank() && activePath.equals(valuePath);
    }
}
