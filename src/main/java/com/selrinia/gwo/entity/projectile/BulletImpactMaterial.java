/*
 * Maps a struck block to a coarse impact material by comparing its sound type against fixed
 * groups, and turns a network id back into a material.
 */
package com.selrinia.gwo.entity.projectile;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Network ids are the ordinals, so reordering or inserting constants changes what each id decodes
 * to.
 */
public enum BulletImpactMaterial {
    STONE,
    WOOD,
    METAL,
    GLASS,
    DIRT,
    GENERIC;

    public static BulletImpactMaterial classify(BlockState state) {
        // Null and air fall straight to GENERIC, so the sound type is read only from a real block.
        if (state == null || state.isAir()) return GENERIC;
        var sound = state.getSoundType();
        if (sound == SoundType.WOOD
                || sound == SoundType.NETHER_WOOD
                || sound == SoundType.BAMBOO_WOOD
                || sound == SoundType.CHERRY_WOOD
                || sound == SoundType.LADDER
                || sound == SoundType.BAMBOO) return WOOD;
        if (sound == SoundType.METAL
                || sound == SoundType.NETHERITE_BLOCK
                || sound == SoundType.ANVIL
                || sound == SoundType.COPPER
                || sound == SoundType.CHAIN
                || sound == SoundType.LANTERN) return METAL;
        if (sound == SoundType.GLASS
                || sound == SoundType.AMETHYST
                || sound == SoundType.AMETHYST_CLUSTER) return GLASS;
        if (sound == SoundType.GRAVEL
                || sound == SoundType.GRASS
                || sound == SoundType.SAND
                || sound == SoundType.SOUL_SAND
                || sound == SoundType.SOUL_SOIL
                || sound == SoundType.ROOTED_DIRT
                || sound == SoundType.MUD) return DIRT;
        if (sound == SoundType.STONE
                || sound == SoundType.DEEPSLATE
                || sound == SoundType.TUFF
                || sound == SoundType.CALCITE
                || sound == SoundType.BASALT
                || sound == SoundType.NETHERRACK
                || sound == SoundType.NETHER_BRICKS) return STONE;
        // Any sound type outside the listed groups, such as wool, also lands here.
        return GENERIC;
    }

    /**
     * An out-of-range id, e.g. -1 or 6, decodes to GENERIC rather than throwing.
     */
    public static BulletImpactMaterial byNetworkId(int id) {
        var values = values();
        return id >= 0 && id < values.length ? values[id] : GENERIC;
    }
}
