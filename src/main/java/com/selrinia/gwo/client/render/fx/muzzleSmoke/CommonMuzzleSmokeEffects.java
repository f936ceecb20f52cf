/*
 * Holds one shared muzzle smoke preset, built from fixed numeric parameters and a texture in the
 * gwo namespace, then passed through randomRotate(); the private constructor blocks instantiation.
 */
package com.selrinia.gwo.client.render.fx.muzzleSmoke;

import net.minecraft.resources.ResourceLocation;

import org.joml.Vector2f;

public final class CommonMuzzleSmokeEffects {

    public static final FastMuzzleSmoke COMMON = new FastMuzzleSmoke(
            150,
            3.5F,
            3.0F,
            new Vector2f(0.9F, 0.6F),
            ResourceLocation.fromNamespaceAndPath("gwo", "textures/fx/muzzle_smoke/common_0.png"),
            4
    ).randomRotate();

    private CommonMuzzleSmokeEffects() {
    }
}
