package com.selrinia.gwo.item;

import com.selrinia.gwo.modular.ContentGunModule;

/** Runtime item for melee-only content. It shares the generic weapon request path but is matched against melee content. */
public final class ContentMeleeItem extends ContentWeaponItem {
    /**
     * Melee items reuse the gun module for the shared request path.
     */
    private static final ContentGunModule RUNTIME_ADAPTER = new ContentGunModule();

    /**
     * Melee matching is decided elsewhere by item class, not by this adapter.
     */
    public ContentMeleeItem(Properties properties) {
        super(RUNTIME_ADAPTER, properties);
    }
}
