/*
 * Contract for a fire mode, plus helpers that turn rate-of-fire settings into delays counted in 5
 * ms steps.
 */
package com.selrinia.gwo.modular.fire;

import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.FireMode;
import com.selrinia.gwo.modular.ContentGunModule;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public interface IGwoFireMode {
    /**
     * Converts 60000/rpm ms to 5 ms steps, rounding up: 600 rpm is 100 ms, or 20 steps; 700 rpm is
     * ceil(60000/3500), or 18 steps. An rpm below 1 counts as 1.
     */
    static int rpmToDelaySteps(int rpm) {
        long safeRpm = Math.max(1, rpm);
        return Math.max(1, (int) ((60_000L + (safeRpm * 5L) - 1L) / (safeRpm * 5L)));
    }

    /**
     * Rounds up to whole 5 ms steps with a minimum of one: 12 ms gives 3, and 0 or a negative
     * value gives 1.
     */
    static int millisToDelaySteps(long milliseconds) {
        long safeMilliseconds = Math.max(1L, milliseconds);
        return Math.max(1, (int) ((safeMilliseconds + 4L) / 5L));
    }

    /**
     * The largest of the three delays wins, so the slowest limit sets the fire rate.
     */
    static int configuredDelaySteps(int rpm, int shotCooldownMs, int automaticIntervalMs) {
        return Math.max(
                rpmToDelaySteps(rpm),
                Math.max(
                        millisToDelaySteps(shotCooldownMs),
                        millisToDelaySteps(automaticIntervalMs)));
    }

    FireMode mode();

    /**
     * Hook for a mode to change the rpm before it is converted to steps.
     */
    default int modifyRpm(int baseRpm) {
        return baseRpm;
    }

    default int fireDelaySteps(GunDefinition definition) {
        return configuredDelaySteps(
                modifyRpm(definition.rpm()),
                definition.shotCooldownMs(),
                definition.automaticIntervalMs());
    }

    /**
     * The default stops the client after every shot; the semi and charge modes rely on it.
     */
    default boolean shouldStopAfterClientShot(GunDefinition definition, int fireCount) {
        return true;
    }

    boolean triggerServerShoot(
            ContentGunModule gun,
            ServerPlayer player,
            ItemStack stack,
            GunDefinition definition,
            ServerGunFireContext context);
}
