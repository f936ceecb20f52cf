/*
 * Classifies a bone and mesh pair of an avatar-enabled module as head, name or neither, using node
 * lists in module state separated by commas, semicolons or whitespace. The head list is checked
 * first, so a node listed in both counts as head. A list entry matches on case-insensitive
 * equality with either name or a TransparentNodeMatcher path-segment match; disabled modules
 * always yield NONE.
 */
package com.selrinia.gwo.client.render.charm;

import com.selrinia.gwo.client.render.TransparentNodeMatcher;
import com.selrinia.gwo.content.GunDefinition;

public final class PlayerAvatarSurfaceResolver {
    private PlayerAvatarSurfaceResolver() {
    }

    public static boolean enabled(GunDefinition.ModuleDefinition module) {
        return module != null
            && Boolean.parseBoolean(module.states().getOrDefault("player_avatar_enabled", "false"));
    }

    public static Surface surface(
        GunDefinition.ModuleDefinition module,
        String boneName,
        String meshName
    ) {
        if (!enabled(module)) {
            return Surface.NONE;
        }
        if (matches(module.states().get("player_avatar_head_nodes"), boneName, meshName)) {
            return Surface.HEAD;
        }
        if (matches(module.states().get("player_avatar_name_nodes"), boneName, meshName)) {
            return Surface.NAME;
        }
        return Surface.NONE;
    }

    private static boolean matches(String configured, String boneName, String meshName) {
        if (configured == null || configured.isBlank()) {
            return false;
        }
        for (String value : configured.split("[,;\\s]+")) {
            if (!value.isBlank()
                && (value.equalsIgnoreCase(boneName)
                || value.equalsIgnoreCase(meshName)
                || TransparentNodeMatcher.matchesPathSegment(boneName, value)
                || TransparentNodeMatcher.matchesPathSegment(meshName, value))) {
                return true;
            }
        }
        return false;
    }

    public enum Surface {
        NONE,
        HEAD,
        NAME
    }
}
