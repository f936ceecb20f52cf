/*
 * Turns shooter state and weapon data into spread. `resolve` picks one of five inaccuracy states
 * from aim progress, pose and horizontal speed. It reads that state's value from the gun's
 * property tag, falls back to the definition when the key is absent, and scales the value by the
 * ammunition multiplier. `sample` then uses that number to perturb a normalized direction.
 */
package com.selrinia.gwo.modular;

import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.GunData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Resolves a projectile's inaccuracy and direction from the shooter's state and weapon properties. */
public final class GunSpreadSystem {
    /**
     * An aim progress at or above this value counts as fully aimed.
     */
    static final float FULLY_AIMED_THRESHOLD = 0.999F;
    /** Movement speed above which the shooter counts as moving. */
    static final double MOVE_SPEED_THRESHOLD = 0.05D;
    /** Scales configured inaccuracy into the spread of each direction component. */
    static final double VANILLA_INACCURACY_SCALE = 0.0172275D;

    private GunSpreadSystem() {}

    public static float resolve(ServerPlayer player, ItemStack gun, GunDefinition definition,
                                float ammunitionMultiplier, float aimingProgress) {
        if (player == null || gun == null || definition == null) return 0F;
        InaccuracyType type = select(aimingProgress, player.getPose(), player.isSwimming(),
                player.getDeltaMovement().horizontalDistance());
        CompoundTag properties = GunData.propertiesTag(gun);
        float fallback = value(definition.inaccuracy(), type);
        float configured = properties.contains(type.propertyKey())
                ? properties.getFloat(type.propertyKey()) : fallback;
        // Both factors are clamped at 0, so a negative value cannot invert the spread. For
        // example, a configured 2 with multiplier 1.5 gives 3.
        return Math.max(0F, configured) * Math.max(0F, ammunitionMultiplier);
    }

    /**
     * The checks run in priority order, and the first match wins. Full aim beats every pose. A
     * swimming pose while not swimming counts as prone. Crouching comes next, so crouching while
     * moving gives `SNEAK`. Only then does horizontal speed decide between moving and standing.
     */
    static InaccuracyType select(float aimingProgress, Pose pose, boolean swimming, double movementSpeed) {
        if (aimingProgress >= FULLY_AIMED_THRESHOLD) return InaccuracyType.AIM;
        if (!swimming && pose == Pose.SWIMMING) return InaccuracyType.LIE;
        if (pose == Pose.CROUCHING) return InaccuracyType.SNEAK;
        return movementSpeed > MOVE_SPEED_THRESHOLD ? InaccuracyType.MOVE : InaccuracyType.STAND;
    }

    static float value(GunDefinition.InaccuracySettings settings, InaccuracyType type) {
        if (settings == null || type == null) return 0F;
        return switch (type) {
            case STAND -> settings.stand();
            case MOVE -> settings.move();
            case SNEAK -> settings.sneak();
            case LIE -> settings.lie();
            case AIM -> settings.aim();
        };
    }

    /** Perturbs the forward direction by a triangular spread scaled by the inaccuracy. */
    public static Vec3 sample(Vec3 forward, float inaccuracy, RandomSource random) {
        // A zero-length forward vector gives `Vec3.ZERO` instead of normalizing a zero vector.
        if (forward == null || forward.lengthSqr() <= 1.0E-12D) return Vec3.ZERO;
        Vec3 direction = forward.normalize();
        if (inaccuracy <= 0F || random == null) return direction;
        // For example, inaccuracy 2 gives a deviation of 0.034455. Each component gets a
        // triangular offset within that range, and the result is renormalized.
        double deviation = VANILLA_INACCURACY_SCALE * inaccuracy;
        return new Vec3(
                direction.x + random.triangle(0D, deviation),
                direction.y + random.triangle(0D, deviation),
                direction.z + random.triangle(0D, deviation)).normalize();
    }

    /**
     * Each constant's key names the property tag entry that `resolve` reads for that state.
     */
    enum InaccuracyType {
        STAND("inaccuracy_stand"),
        MOVE("inaccuracy_move"),
        SNEAK("inaccuracy_sneak"),
        LIE("inaccuracy_lie"),
        AIM("inaccuracy_aim");

        private final String propertyKey;

        InaccuracyType(String propertyKey) {
            this.propertyKey = propertyKey;
        }

        String propertyKey() {
            return propertyKey;
        }
    }
}
