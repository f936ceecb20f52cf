package com.selrinia.gwo.client.render.fx;

/**
 * GL program that merges depth textures into one: gwo:shaders/core/fullscreen.vsh and
 * fabulous_merge_depth.fsh. Fabulous graphics keeps translucent blocks and item entities in their
 * own targets with their own depth; the merge writes the nearest of the three depths as the red
 * channel of the bound target. Render thread only.
 */
public final class FabulousMergeDepthShader {
    private static final FullscreenProgram PROGRAM = new FullscreenProgram("fabulous_merge_depth",
            "shaders/core/fullscreen.vsh", "shaders/core/fabulous_merge_depth.fsh");

    private FabulousMergeDepthShader() {}

    /** Builds the program unless it exists; a failed build may be retried by a later call. */
    public static void init() {
        PROGRAM.init();
    }

    public static boolean isOK() {
        return PROGRAM.isOK();
    }

    /** Passing the same texture more than once merges fewer targets. Blending is off. */
    static void draw(int mainDepth, int translucentDepth, int itemEntityDepth) {
        // Textures go to units 0, 1 and 2, matching the three sampler uniforms; -1 as blend source
        // makes the merged depth overwrite the target.
        PROGRAM.draw(new int[] {mainDepth, translucentDepth, itemEntityDepth}, -1, -1, () -> {
            PROGRAM.uniform1i("MainDepth", 0);
            PROGRAM.uniform1i("TranslucentDepth", 1);
            PROGRAM.uniform1i("ItemEntityDepth", 2);
        });
    }
}
