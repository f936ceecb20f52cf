package com.selrinia.gwo.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * GWO's own render types. Texture-keyed types are cached, so one texture always maps to the same
 * instance and batches together. Each vertex format holds exactly the elements its callers write;
 * extra elements they set, such as the overlay on muzzle flashes, are skipped by the buffer.
 */
public final class GwoRenderTypes {
    /**
     * ConcurrentHashMap.computeIfAbsent creates each texture's type once, even when it is called
     * from several threads.
     */
    private static final Map<ResourceLocation, RenderType> BULLET_DECALS = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, RenderType> WORKBENCH_EMISSIVE_MASKS = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, RenderType> MUZZLE_FLASHES = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, RenderType> ADDITIVE_MUZZLE_FLASHES = new ConcurrentHashMap<>();

    /** Colour-only ellipses blended additively, for energy pulse layers of a muzzle flash. */
    public static final RenderType ENERGY_PULSE = RenderType.create("gwo_energy_pulse",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                    .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false));

    /**
     * Heat haze smoke from an 8x8 sprite atlas. Not sorted on upload, because the heat renderer
     * already submits particles back to front.
     */
    public static final RenderType WEAPON_HEAT_SMOKE = RenderType.create("gwo_weapon_heat_smoke",
            DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, VertexFormat.Mode.QUADS, 32768, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.POSITION_COLOR_TEX_LIGHTMAP_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(
                            ResourceLocation.fromNamespaceAndPath("gwo", "textures/fx/weapon_heat_smoke.png"), false, false))
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setLightmapState(RenderStateShard.LIGHTMAP)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false));

    private GwoRenderTypes() {
    }

    /**
     * Translucent, lit decal on block faces in the entity vertex layout. It writes no depth and is
     * pulled toward the camera by polygon offset, on top of the small offset the decal already has.
     */
    public static RenderType getBulletDecal(ResourceLocation texture) {
        // Every texture shares the name "gwo_bullet_decal" but gets its own cached instance. The
        // last create flag is sort-on-upload, on here because the decals blend.
        return BULLET_DECALS.computeIfAbsent(texture, location -> RenderType.create("gwo_bullet_decal",
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(location, false, false))
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setLightmapState(RenderStateShard.LIGHTMAP)
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .setLayeringState(RenderStateShard.POLYGON_OFFSET_LAYERING)
                        .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .createCompositeState(false)));
    }

    /**
     * Emissive layer for a texture whose alpha is only 0 or 255: the emissive shader ignores the
     * lightmap, and with blending off the mask is drawn as an opaque cut-out that writes depth,
     * so it needs no sorting. Uses the entity vertex layout, like the translucent emissive type it
     * replaces.
     */
    public static RenderType getWorkbenchEmissiveMask(ResourceLocation texture) {
        // No write mask is set, so colour and depth are both written; that depth is what lets the
        // cut-out hide what lies behind it. No lightmap state is set.
        return WORKBENCH_EMISSIVE_MASKS.computeIfAbsent(texture, location -> RenderType.create("gwo_workbench_emissive_mask",
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(location, false, false))
                        .setTransparencyState(RenderStateShard.NO_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                        .createCompositeState(false)));
    }

    /**
     * Alpha-blended flash or smoke sprite with position, colour, uv and light. It writes no depth,
     * and is not sorted so quads draw in the order they were buffered.
     */
    public static RenderType getMuzzleFlash(ResourceLocation texture) {
        // Standard alpha blending; the additive variant below differs only in its transparency
        // state.
        return MUZZLE_FLASHES.computeIfAbsent(texture, location -> muzzleFlash("gwo_muzzle_flash", location,
                RenderStateShard.TRANSLUCENT_TRANSPARENCY));
    }

    /** Same layout as {@link #getMuzzleFlash}, added onto the scene scaled by its alpha. */
    public static RenderType getMuzzleFlashAdditive(ResourceLocation texture) {
        // The cache is separate from MUZZLE_FLASHES, since one texture can be drawn both ways.
        return ADDITIVE_MUZZLE_FLASHES.computeIfAbsent(texture, location -> muzzleFlash("gwo_muzzle_flash_additive",
                location, RenderStateShard.LIGHTNING_TRANSPARENCY));
    }

    private static RenderType muzzleFlash(String name, ResourceLocation texture,
            RenderStateShard.TransparencyStateShard transparency) {
        // COLOR_WRITE keeps sprites out of the depth buffer, so overlapping flashes never cut each
        // other, while LEQUAL still hides them behind nearer geometry.
        return RenderType.create(name,
                DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, VertexFormat.Mode.QUADS, 1536, false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.POSITION_COLOR_TEX_LIGHTMAP_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                        .setTransparencyState(transparency)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setLightmapState(RenderStateShard.LIGHTMAP)
                        .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .createCompositeState(false));
    }
}
