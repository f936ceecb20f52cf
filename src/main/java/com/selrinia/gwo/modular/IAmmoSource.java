/*
 * Abstracts access to a gun stack's loaded ammo count and its capacity, and provides default
 * reload handling built on those three accessors. A reload is a two-step sequence: reloadPlan
 * decides whether reloading is allowed and which animation state to use, and commitReload later
 * applies the planned ammo count. Implementations can override either step.
 */
package com.selrinia.gwo.modular;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * 弹药缓存读写的抽象接口。
 */
public interface IAmmoSource {

    /** 获取当前弹药量。 */
    int getAmmoLeft(ItemStack stack);

    /** 设置当前弹药量。 */
    void setAmmoLeft(ItemStack stack, int ammo);

    /** 获取弹药容量上限。 */
    int getAmmoCapacity(ItemStack stack);

    /**
     * A count at or above capacity gives a FULL plan that is not allowed. Any count of zero or
     * below is treated as empty. For example, with 0 of 30 rounds while aiming, the state is
     * "reload_empty_ads" and expectedAmmo is 30.
     */
    default ReloadPlan reloadPlan(ItemStack stack, boolean aiming) {
        int before = getAmmoLeft(stack);
        int capacity = getAmmoCapacity(stack);
        if (before >= capacity)
            return ReloadPlan.full(before, capacity);
        String state = aiming
                ? (before <= 0 ? "reload_empty_ads" : "reload_ads")
                : (before <= 0 ? "reload_empty" : "reload");
        return ReloadPlan.allowed(state, capacity, before, capacity);
    }

    default void commitReload(ItemStack stack, ReloadPlan plan, ServerPlayer player) {
        // Null or disallowed plans leave the stack untouched.
        if (plan == null || !plan.allowed())
            return;
        setAmmoLeft(stack, plan.expectedAmmo());
    }

    /**
     * expectedAmmo is the count that commitReload will set. The ammoLeft and capacity fields
     * record the values from when the plan was made.
     */
    record ReloadPlan(
            boolean allowed,
            String stateName,
            int expectedAmmo,
            int ammoLeft,
            int capacity,
            Reason reason) {
        public static ReloadPlan allowed(String stateName, int expectedAmmo, int ammoLeft, int capacity) {
            return new ReloadPlan(true, stateName, expectedAmmo, ammoLeft, capacity, Reason.ALLOWED);
        }

        public static ReloadPlan full(int ammoLeft, int capacity) {
            // A full plan carries capacity as expectedAmmo.
            return new ReloadPlan(false, "", capacity, ammoLeft, capacity, Reason.FULL);
        }

        /**
         * expectedAmmo equals ammoLeft, so even a forced commit would not change the count.
         */
        public static ReloadPlan missingAmmo(int ammoLeft, int capacity) {
            return new ReloadPlan(false, "", ammoLeft, ammoLeft, capacity, Reason.NO_AMMO);
        }

        public enum Reason
        {
            ALLOWED,
            FULL,
            NO_AMMO
        }
    }
}
