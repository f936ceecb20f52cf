/*
 * A ShaderInstance for the gwo:laser_layer program that binds itself with direct GL calls instead
 * of the superclass logic. apply() saves the current program, the active texture unit and the
 * unit-0 2D binding, binds RenderSystem's shader texture 0 to unit 0, and uploads the model-view
 * and projection uniforms when present. clear() puts the saved program and bindings back. The
 * applied flag pairs the two calls.
 */
package com.selrinia.gwo.client.render.fx;

import com.mojang.blaze3d.shaders.ProgramManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

public final class LaserLayerShader extends ShaderInstance {
    private int previousProgram;
    private int previousActiveTexture;
    private int previousTexture;
    private boolean applied;

    /**
     * Field initialisers run after the super constructor, so getId() already names the linked
     * program. The result is -1 if Sampler0 is absent.
     */
    private final int samplerLocation = GL20.glGetUniformLocation(getId(), "Sampler0");

    public LaserLayerShader(ResourceProvider resources) throws IOException {
        super(
                resources,
                ResourceLocation.fromNamespaceAndPath("gwo", "laser_layer"),
                DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP);
    }

    @Override
    public void apply() {
        // Clearing first stops a repeated apply() from saving this shader's own state as the
        // previous state.
        if (applied) clear();
        previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        previousActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        // Unit 0 is made active before reading the binding, so the saved texture is unit 0's.
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        RenderSystem.bindTexture(RenderSystem.getShaderTexture(0));
        ProgramManager.glUseProgram(getId());
        if (samplerLocation >= 0) GL20.glUniform1i(samplerLocation, 0);
        if (MODEL_VIEW_MATRIX != null) MODEL_VIEW_MATRIX.upload();
        if (PROJECTION_MATRIX != null) PROJECTION_MATRIX.upload();
        applied = true;
    }

    @Override
    public void clear() {
        // Does nothing unless apply() ran, so a stray clear() cannot rebind stale names.
        if (!applied) return;
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        RenderSystem.bindTexture(previousTexture);
        // The texture is restored on unit 0 before the previous unit is reactivated, matching the
        // order apply() saved them in.
        RenderSystem.activeTexture(previousActiveTexture);
        ProgramManager.glUseProgram(previousProgram);
        applied = false;
    }
}
