// Stand-in for Minecraft's GlStateManager: the tracked GL state. There is no GL context here, so
// calls only update the tracked values.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    private static int activeTexture = GlConst.GL_TEXTURE0;

    public static int _getActiveTexture() { return activeTexture; }

    public static void _activeTexture(int texture) { activeTexture = texture; }

    /**
     * These do nothing here; Minecraft calls OpenGL.
     */
    public static void _bindTexture(int texture) {}

    public static void _enableScissorTest() {}

    public static void _disableScissorTest() {}

    public static void _drawElements(int mode, int count, int type, long indices) {}

    public enum SourceFactor {
        ONE(1), SRC_ALPHA(770), ONE_MINUS_SRC_ALPHA(771), ZERO(0);

        public final int value;

        SourceFactor(int value) { this.value = value; }
    }

    public enum DestFactor {
        ONE(1), ONE_MINUS_SRC_ALPHA(771), SRC_ALPHA(770), ZERO(0);

        public final int value;

        DestFactor(int value) { this.value = value; }
    }
}
