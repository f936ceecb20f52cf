package com.selrinia.gwo.client.render.fx;

import org.lwjgl.opengl.GL11;

/**
 * GL program that adds the first-person gun's extra shader-pack target (emission and muzzle
 * light) onto the finished image: gwo:shaders/core/fullscreen.vsh and iris_gun_post.fsh. Render
 * thread only.
 */
public final class IrisGunPostShader {
    private static final FullscreenProgram PROGRAM = new FullscreenProgram("iris_gun_post",
            "shaders/core/fullscreen.vsh", "shaders/core/iris_gun_post.fsh");

    private IrisGunPostShader() {}

    /** Builds the program unless it exists; a failed build may be retried by a later call. */
    public static void init() {
        PROGRAM.init();
    }

    public static boolean isOK() {
        return PROGRAM.isOK();
    }

    /** Adds the texture's colour to the bound target; its alpha is kept. */
    static void draw(int gunLight) {
        PROGRAM.draw(new int[] {gunLight}, GL11.GL_ONE, GL11.GL_ONE, () -> PROGRAM.uniform1i("GunLight", 0));
    }
}
