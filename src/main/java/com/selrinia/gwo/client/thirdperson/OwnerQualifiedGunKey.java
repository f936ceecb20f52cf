package com.selrinia.gwo.client.thirdperson;

import java.util.UUID;

/** Weapon identity is scoped by the entity using that stack; a null owner is a separate scope. */
public record OwnerQualifiedGunKey(UUID ownerId, String gunIdentity) {
    public OwnerQualifiedGunKey {
        // Null becomes empty and whitespace is trimmed, so " ak " and "ak" are equal keys and a
        // null identity yields a key that valid() rejects.
        gunIdentity = gunIdentity == null ? "" : gunIdentity.trim();
    }

    public static OwnerQualifiedGunKey of(UUID ownerId, String gunIdentity) { return new OwnerQualifiedGunKey(ownerId, gunIdentity); }
    public static OwnerQualifiedGunKey ownerless(String gunIdentity) { return new OwnerQualifiedGunKey(null, gunIdentity); }
    public boolean ownerless() { return ownerId == null; }
    /**
     * Blank identities are invalid after trimming, so an all-space identity counts as missing.
     */
    public boolean valid() { return !gunIdentity.isBlank(); }
}
