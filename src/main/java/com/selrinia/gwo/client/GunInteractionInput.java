package com.selrinia.gwo.client;

public final class GunInteractionInput {
    private GunInteractionInput() {
    }

    /**
     * While a gun is held, attack input is always cancelled; item use input is
     * cancelled unless targeted use is allowed.
     */
    public static boolean shouldCancelGunInteraction(boolean mainHandGun, boolean attackInput,
            boolean itemUseInput, boolean mainHandTargetingBlock) {
        // && binds tighter than ||, so targeting a block only lifts the cancel for item use, never
        // for attack.
        return mainHandGun
                && (attackInput
                || itemUseInput && !mainHandTargetingBlock);
    }
}
