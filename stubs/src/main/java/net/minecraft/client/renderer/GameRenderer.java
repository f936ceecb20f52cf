// Stand-in for Minecraft's GameRenderer: the core shaders it owns (none are compiled here).
package net.minecraft.client.renderer;

public class GameRenderer {
    private static ShaderInstance rendertypeEntityCutoutShader;
    private static ShaderInstance positionTexShader;
    private static ShaderInstance positionTexColorShader;
    private final net.minecraft.client.Camera mainCamera = new net.minecraft.client.Camera();

    public static ShaderInstance getRendertypeEntityCutoutShader() { return rendertypeEntityCutoutShader; }

    public static ShaderInstance getPositionTexShader() { return positionTexShader; }

    public static ShaderInstance getPositionTexColorShader() { return positionTexColorShader; }

    public net.minecraft.client.Camera getMainCamera() { return mainCamera; }
}
