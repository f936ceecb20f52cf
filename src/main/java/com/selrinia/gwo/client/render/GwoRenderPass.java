/*
 * Lists the contexts a gun model is drawn in, each with two flags for callers: whether a shader
 * pack's shader may be used and whether Iris extended targets may be used. Only FIRST_PERSON
 * allows both.
 */
package com.selrinia.gwo.client.render;

public enum GwoRenderPass {
    FIRST_PERSON(true, true),
    WORLD_ITEM(true, false),
    WORLD_BLOCK_ENTITY(true, false),
    GUI_ITEM(false, false),
    MODIFY_SCREEN(false, false);

    private final boolean shaderPackShaderAllowed;
    private final boolean irisExtendedTargetsAllowed;

    GwoRenderPass(boolean shaderPackShaderAllowed, boolean irisExtendedTargetsAllowed) {
        this.shaderPackShaderAllowed = shaderPackShaderAllowed;
        this.irisExtendedTargetsAllowed = irisExtendedTargetsAllowed;
    }

    public boolean shaderPackShaderAllowed() {
        return shaderPackShaderAllowed;
    }

    public boolean irisExtendedTargetsAllowed() {
        return irisExtendedTargetsAllowed;
    }
}
