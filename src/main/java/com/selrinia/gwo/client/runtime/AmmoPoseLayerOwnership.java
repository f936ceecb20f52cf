/*
 * Decides whether an action keeps the ammo pose, and which ammo_state bones count as the chamber
 * round. That check walks the baked model's parent chain from a bone: the bone must sit under
 * tag_mag_attach but under neither j_mag1 nor j_mag2.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.animation.CodAnimationNames;
import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.content.GunDefinition;

public final class AmmoPoseLayerOwnership {
    private AmmoPoseLayerOwnership() {
    }

    public static boolean preservesAmmoDuringAction(
            String stateName,
            GunDefinition.AnimationChannel channel
    ) {
        // An explicit preserveAmmoPose flag on the channel wins even for reload states.
        if (channel != null && channel.preserveAmmoPose()) {
            return true;
        }
        // Ammo is kept unless the state name is a reload or the channel's layer is "reload".
        boolean reload = CodAnimationNames.isReload(stateName)
                || channel != null && "reload".equals(channel.layer());
        return !reload;
    }

    public static boolean actionOwnsChamberRound(
            GltfModelCache.BakedGltfModel model,
            String graphLayer,
            String boneName
    ) {
        if (!"ammo_state".equals(graphLayer) || model == null
                || boneName == null || boneName.isBlank()) {
            return false;
        }
        return descendantOf(model, boneName, "tag_mag_attach")
                && !descendantOf(model, boneName, "j_mag1")
                && !descendantOf(model, boneName, "j_mag2");
    }

    /**
     * Follows parent links upward from the bone. It returns false as soon as a node is unknown or
     * has no parent, and true only when some strict ancestor has the given name.
     */
    private static boolean descendantOf(
            GltfModelCache.BakedGltfModel model,
            String boneName,
            String ancestor
    ) {
        String current = boneName;
        while (current != null && !current.isBlank()) {
            GltfModelCache.NodeInfo info = model.nodeInfo(current);
            if (info == null || info.parent() == null || info.parent().isBlank()) {
                return false;
            }
            if (ancestor.equals(info.parent())) {
                return true;
            }
            current = info.parent();
        }
        return false;
    }
}
