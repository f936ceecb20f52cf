// Stand-in for Minecraft's DamageSources: damage sources built on the world's damage type registry.
package net.minecraft.world.damagesource;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final RegistryAccess registries;

    public DamageSources(RegistryAccess registries) { this.registries = registries; }

    public DamageSource playerAttack(Player player) {
        return new DamageSource(registries.<DamageType>registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DamageTypes.PLAYER_ATTACK), player, player);
    }

    public DamageSource generic() {
        return new DamageSource(registries.<DamageType>registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DamageTypes.GENERIC), null, null);
    }
}
