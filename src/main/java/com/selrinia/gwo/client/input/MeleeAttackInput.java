package com.selrinia.gwo.client.input;

import com.selrinia.gwo.runtime.ActionCatalog;

/** Turns the attack and use keys of a held melee weapon into melee action requests. */
public final class MeleeAttackInput {
    private MeleeAttackInput() {
    }

    /**
     * Only the press edge of a key requests an attack, so holding a key swings once. A new attack
     * press gives "melee" and wins over a use press in the same tick; a use press gives
     * "melee_heavy" only when the weapon authors a heavy combo. Otherwise null.
     */
    public static String action(boolean attackDown, boolean attackWasDown, boolean useDown,
                                boolean useWasDown, boolean hasHeavyCombo) {
        // A press edge on both keys in one tick yields only "melee"; the use press is dropped, not
        // queued.
        if (attackDown && !attackWasDown) {
            return ActionCatalog.MELEE.id();
        }
        // Without a heavy combo the use key never produces an action, even on its press edge.
        if (hasHeavyCombo && useDown && !useWasDown) {
            return ActionCatalog.MELEE_HEAVY.id();
        }
        return null;
    }
}
