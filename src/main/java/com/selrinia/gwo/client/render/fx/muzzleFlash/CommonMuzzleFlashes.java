package com.selrinia.gwo.client.render.fx.muzzleFlash;

import net.minecraft.resources.ResourceLocation;

/** Shared muzzle flash presets. */
public final class CommonMuzzleFlashes
{
    /**
     * Four 20 ms flame frames from the common strip atlas, with a 150 ms four-frame smoke puff,
     * so the whole flash fits the 160 ms third-person flash window.
     */
    public static final MuzzleFlash COMMON = new MuzzleFlash(
            new MuzzleFlashTexture(ResourceLocation.fromNamespaceAndPath("gwo", "textures/fx/muzzle_flash/common.png"), 4),
            20L,
            ResourceLocation.fromNamespaceAndPath("gwo", "textures/fx/muzzle_smoke/common_0.png"),
            4,
            150L,
            0.9F,
            0.6F
    );

    private CommonMuzzleFlashes()
    {
    }
}
