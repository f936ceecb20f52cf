// Stand-in for FML's FMLEnvironment: the side this game runs as (set by the launcher).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /**
     * Starts as CLIENT and can be reassigned in this stub; in FML it is final and set once at
     * launch.
     */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}
}
