// Stand-in for Minecraft's GameRenderer: the core shaders it owns (none are compiled here).
package net.minecraft.client.renderer;

public class GameRenderer {
    /**
     * These shader fields and positionShader are never set, so each getter returns null; the game
     * assigns them on shader load.
     */
    private static ShaderInstance rendertypeEntityCutoutShader;
    private static ShaderInstance positionTexShader;
    private static ShaderInstance positionTexColorShader;
    private final net.minecraft.client.Camera mainCamera = new net.minecraft.client.Camera();
    private final LightTexture lightTexture = new LightTexture();
    public final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();

    public LightTexture lightTexture() { return lightTexture; }

    public static ShaderInstance getRendertypeEntityCutoutShader() { return rendertypeEntityCutoutShader; }

    private static ShaderInstance positionShader;

    public static ShaderInstance getPositionShader() { return positionShader; }

    public static ShaderInstance getPositionTexShader() { return positionTexShader; }

    public static ShaderInstance getPositionTexColorShader() { return positionTexColorShader; }

    public net.minecraft.client.Camera getMainCamera() { return mainCamera; }
}
