package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.config.GwoClientConfig;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Render preparation options read from the client config spec.
 *
 * <p>Each value is read once; the option's default is used when the spec is not loaded yet.</p>
 */
public final class RenderPreparationOptions {
    private RenderPreparationOptions() {
    }

    public static boolean moduleCache() {
        return Values.MODULE_CACHE;
    }

    public static boolean magazineRoot() {
        return Values.MAGAZINE_ROOT;
    }

    public static boolean animationCache() {
        return Values.ANIMATION_CACHE;
    }

    /**
     * Falls back to the default when the spec is not loaded, so reads before config load do not
     * fail.
     */
    private static boolean read(ModConfigSpec.BooleanValue option) {
        return GwoClientConfig.SPEC.isLoaded() ? option.get() : option.getDefault();
    }

    /**
     * Holder class so the values are read on first use of an accessor, not when the outer class
     * loads; after that they never change, even if the config is reloaded.
     */
    private static final class Values {
        private static final boolean MODULE_CACHE = read(GwoClientConfig.PREPARE_MODULE_CACHE);
        private static final boolean MAGAZINE_ROOT = read(GwoClientConfig.PREPARE_MAGAZINE_ROOT);
        private static final boolean ANIMATION_CACHE = read(GwoClientConfig.PREPARE_ANIMATION_CACHE);
    }
}
