/*
 * Registers three shaders with NeoForge's shader event and keeps them in static fields set only by
 * the callbacks passed to the event. Until those run, the accessors return null. The bone UBO
 * shader uses the entity vertex format and the silhouette shader only position and texture.
 */
package com.selrinia.gwo.client.render.gpu;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.selrinia.gwo.client.render.fx.LaserLayerShader;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/** Registers GWO's custom shaders through NeoForge and holds the loaded instances. */
public final class GwoShaders {
    private static ShaderInstance entityCutoutBoneUbo;
    private static ShaderInstance hudWeaponSilhouette;
    private static ShaderInstance laserLayer;

    private GwoShaders() {}

    public static void register(RegisterShadersEvent event) throws IOException {
        // Building a ShaderInstance can throw IOException, which propagates to the event's caller.
        event.registerShader(new LaserLayerShader(event.getResourceProvider()), shader -> laserLayer = shader);

        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("gwo", "entity_cutout_bone_ubo"),
                DefaultVertexFormat.NEW_ENTITY), shader -> entityCutoutBoneUbo = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("gwo", "hud_weapon_silhouette"),
                DefaultVertexFormat.POSITION_TEX), shader -> hudWeaponSilhouette = shader);
    }

    public static ShaderInstance entityCutoutBoneUbo() { return entityCutoutBoneUbo; }
    public static ShaderInstance hudWeaponSilhouette() { return hudWeaponSilhouette; }
    public static ShaderInstance laserLayer() { return laserLayer; }
    /**
     * Only the bone UBO shader is checked, not the silhouette or laser shaders.
     */
    public static boolean ready() { return entityCutoutBoneUbo != null; }
}
