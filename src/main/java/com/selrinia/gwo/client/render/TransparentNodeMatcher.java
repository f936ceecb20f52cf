/*
 * Reports whether a node name occurs in a slash-separated mesh path as one whole segment; for
 * example, "body/glass" matches "glass" but "body/glassy" does not.
 */
package com.selrinia.gwo.client.render;

public final class TransparentNodeMatcher {
    private TransparentNodeMatcher() {
    }

    public static boolean matchesPathSegment(String meshName, String nodeName) {
        if (meshName == null || meshName.isBlank() || nodeName == null || nodeName.isBlank()) {
            return false;
        }

        int nodeLength = nodeName.length();
        for (int from = 0; from <= meshName.length() - nodeLength; ) {
            int found = meshName.indexOf(nodeName, from);
            if (found < 0) return false;

            int end = found + nodeLength;
            boolean startsSegment = found == 0 || meshName.charAt(found - 1) == '/';
            boolean endsSegment = end == meshName.length() || meshName.charAt(end) == '/';
            if (startsSegment && endsSegment) return true;
            // Retrying one past each hit reaches later occurrences, so "xglass/glass" skips the
            // partial first hit and matches the second.
            from = found + 1;
        }
        return false;
    }
}
