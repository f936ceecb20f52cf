package com.selrinia.gwo.client.render.fx.muzzleSmoke;

/**
 * Shared muzzle smoke renderer. The smoke itself is kept per gun by MuzzleSmokeState, so this
 * renderer holds no puffs of its own and clearing it leaves nothing behind.
 */
public final class MuzzleSmokeRenderer {
    /**
     * This is the only instance, because the constructor is private.
     */
    public static final MuzzleSmokeRenderer INSTANCE = new MuzzleSmokeRenderer();

    /**
     * The class holds no fields, so there is nothing to set up.
     */
    private MuzzleSmokeRenderer() {
    }

    /** Called with the other first-person effects when they are reset; there is no state to drop. */
    public void clear() {
    }
}
