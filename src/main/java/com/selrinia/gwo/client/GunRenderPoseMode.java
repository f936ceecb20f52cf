/*
 * Maps an item display context to pose strategies: first-person hands use the runtime pose graph
 * unless the screen-render flag is set. That flag, holstered guns, and fixed or ground contexts
 * use the static display pose. Either third-person hand uses the static third-person base.
 */
package com.selrinia.gwo.client;

import net.minecraft.world.item.ItemDisplayContext;

final class GunRenderPoseMode {
    private GunRenderPoseMode() {}

    static boolean usesRuntimePoseGraph(ItemDisplayContext displayContext, boolean modifyScreenRender) {
        return !modifyScreenRender && (displayContext == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND);
    }

    static boolean usesStaticDisplayPose(ItemDisplayContext displayContext, boolean modifyScreenRender, boolean holstered) {
        return modifyScreenRender || holstered
                || displayContext == ItemDisplayContext.FIXED
                || displayContext == ItemDisplayContext.GROUND;
    }

    static boolean usesStaticThirdPersonBase(ItemDisplayContext displayContext) {
        return displayContext == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
    }
}
