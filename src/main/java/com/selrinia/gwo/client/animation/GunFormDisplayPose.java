/*
 * Filtered clips are kept in a static map keyed by model, clip and display root, so repeat calls
 * reuse them, and the whole map is emptied once it holds 64 entries. create falls back to the bind
 * pose when the definition has no transformation or its base clip is missing. Otherwise it keeps
 * only the bone tracks whose node lies strictly under the display root, found by walking the
 * model's parent links, and wraps the filtered clip in an AnimationPose with 0f.
 */
package com.selrinia.gwo.client.animation;

import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.content.GunDefinition;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a static display pose for a transformation form from the base clip.
 *
 * <p>Only the bone animations below the form's display root are kept; all
 * other bones stay in their bind pose.</p>
 */
public final class GunFormDisplayPose {

    private static final Map<Key, GunAnimationCache.Clip> CACHE = new LinkedHashMap<>();

    private GunFormDisplayPose() {
    }

    public static AnimationPose create(GltfModelCache.BakedGltfModel model,
                                       GunDefinition definition,
                                       GunAnimationCache.AnimationSet animations) {
        GunDefinition.TransformationSettings form = definition.transformation();
        // No transformation means no display root, so the bind pose is returned.
        if (form == null) {
            return AnimationPose.bindPose(model);
        }

        GunAnimationCache.Clip clip = animations.clip(
                definition.animationClip(definition.poseGraph().baseClip()));
        if (clip == null) {
            return AnimationPose.bindPose(model);
        }

        Key key = new Key(model, clip, form.displayRoot());
        GunAnimationCache.Clip filtered = CACHE.get(key);
        if (filtered == null) {
            Map<String, GunAnimationCache.BoneAnimation> bones = new HashMap<>();
            for (Map.Entry<String, GunAnimationCache.BoneAnimation> entry : clip.bones().entrySet()) {
                if (descendantOf(model, entry.getKey(), form.displayRoot())) {
                    bones.put(entry.getKey(), entry.getValue());
                }
            }
            // The clip length is kept; Map.copyOf makes the filtered bone map unmodifiable.
            filtered = new GunAnimationCache.Clip(clip.length(), false, Map.copyOf(bones));
            // The cache is emptied whole rather than evicting one entry, so it never holds more
            // than 64 entries.
            if (CACHE.size() >= 64) CACHE.clear();
            CACHE.put(key, filtered);
        }
        return new AnimationPose(model, filtered, 0f);
    }

    private static boolean descendantOf(GltfModelCache.BakedGltfModel model,
                                        String name, String root) {
        // The root node itself is excluded; only strict descendants keep their animation.
        if (name.equals(root)) return false;
        GltfModelCache.NodeInfo node = model.nodeInfo(name);
        // The walk stops after 256 levels or at a node with no parent or no node info, so a name
        // that is not in the model, or a cycle in the parent links, gives false.
        for (int depth = 0; node != null && depth < 256; depth++) {
            if (root.equals(node.parent())) return true;
            node = node.parent() == null ? null : model.nodeInfo(node.parent());
        }
        return false;
    }

    private record Key(GltfModelCache.BakedGltfModel model,
                       GunAnimationCache.Clip clip,
                       String root) {
    }
}
