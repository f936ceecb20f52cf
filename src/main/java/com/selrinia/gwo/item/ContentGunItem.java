/*
 * Exposes a firearm item whose firing calls are forwarded unchanged to one shared
 * ContentGunModule, returning the module's boolean result. The triggerShot overloads take more and
 * more client input in steps: charge, then recoil, then the aiming flag, view direction, request
 * id and finally aiming progress. fireSingle differs because the caller passes the GunDefinition,
 * a float charge and a burst flag directly.
 */
package com.selrinia.gwo.item;

import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.modular.ContentGunModule;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Runtime item for firearm content. */
public final class ContentGunItem extends ContentWeaponItem {
    /**
     * Static, so every ContentGunItem built shares this one module, and it is the instance
     * getModule() returns.
     */
    private static final ContentGunModule MODULE = new ContentGunModule();

    /**
     * The module goes up through ContentWeaponItem and GunItem to ModuleItem, which holds it for
     * getModule().
     */
    public ContentGunItem(Properties properties) { super(MODULE, properties); }
    public boolean triggerShot(ServerPlayer player, ItemStack gun, int charge) {
        return getModule().serverShoot(player, gun, charge);
    }
    public boolean triggerShot(ServerPlayer player, ItemStack gun, int charge, float userRecoilPitch, float userRecoilYaw) {
        return getModule().serverShoot(player, gun, charge, userRecoilPitch, userRecoilYaw);
    }
    public boolean triggerShot(ServerPlayer player, ItemStack gun, int charge, boolean aiming, float userRecoilPitch, float userRecoilYaw) {
        return getModule().serverShoot(player, gun, charge, aiming, userRecoilPitch, userRecoilYaw);
    }

    public boolean triggerShot(ServerPlayer player, ItemStack gun, int charge, boolean aiming,
                                float userRecoilPitch, float userRecoilYaw, net.minecraft.world.phys.Vec3 viewDirection) {
        return getModule().serverShoot(player, gun, charge, aiming, userRecoilPitch, userRecoilYaw, viewDirection);
    }

    public boolean triggerShot(ServerPlayer player, ItemStack gun, int charge, boolean aiming,
                                float userRecoilPitch, float userRecoilYaw, net.minecraft.world.phys.Vec3 viewDirection,
                                long requestId) {
        return getModule().serverShoot(player, gun, charge, aiming, userRecoilPitch, userRecoilYaw, viewDirection, requestId);
    }

    /**
     * Only this overload passes aimingProgress; the shorter overloads call module methods that
     * lack it.
     */
    public boolean triggerShot(ServerPlayer player, ItemStack gun, int charge, boolean aiming, float aimingProgress,
                                float userRecoilPitch, float userRecoilYaw, net.minecraft.world.phys.Vec3 viewDirection,
                                long requestId) {
        return getModule().serverShoot(player, gun, charge, aiming, aimingProgress, userRecoilPitch, userRecoilYaw, viewDirection, requestId);
    }

    /**
     * Unlike triggerShot, the caller supplies the definition and a fractional charge, and the
     * burst flag is passed through untouched.
     */
    public boolean fireSingle(ServerPlayer player, ItemStack gun, GunDefinition definition, float charge, boolean burst) {
        return getModule().fireSingle(player, gun, definition, charge, burst);
    }
}
