/*
 * Declares the "gwo" damage-type keys for normal and armor-piercing bullets, a bullet damage-type
 * tag, an entity-type tag for headshot immunity, and a factory that builds a bullet DamageSource
 * from the live registry.
 */
package com.selrinia.gwo.entity;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class ModDamageTypes {
    public static final ResourceKey<DamageType> BULLET = key("bullet");
    public static final ResourceKey<DamageType> ARMOR_PIERCING_BULLET = key("armor_piercing_bullet");
    public static final TagKey<DamageType> BULLETS = TagKey.create(Registries.DAMAGE_TYPE, id("bullets"));
    public static final TagKey<EntityType<?>> HEADSHOT_IMMUNE = TagKey.create(Registries.ENTITY_TYPE, id("headshot_immune"));

    private ModDamageTypes() {}

    /**
     * The holder is looked up at call time, so both keys must exist in the loaded damage-type
     * registry or the OrThrow lookups fail. The projectile is the direct source and the attacker
     * is the causing entity.
     */
    public static DamageSource bullet(RegistryAccess registries, Entity projectile, Entity attacker, boolean armorPiercing) {
        var key = armorPiercing ? ARMOR_PIERCING_BULLET : BULLET;
        Holder.Reference<DamageType> type = registries.registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(key);
        return new DamageSource(type, projectile, attacker);
    }

    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, id(path));
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("gwo", path);
    }
}
