/*
 * Assembles the values animation rules read from a gun stack: ammo and capacity, an ammo count and
 * capacity for poses, fire mode, whether the player is aiming, the ADS pose limit, and string
 * states from the installed module tree and the reload magazine visual. Module states and debug
 * lines come from MODULE_CONTEXT, which is given the stack's custom data, the definition and a
 * supplier that builds them. The result is a View record that answers single keys or a full
 * immutable map.
 */
package com.selrinia.gwo.client.animation;

import com.selrinia.gwo.client.runtime.IdentityPairSnapshot;
import com.selrinia.gwo.client.runtime.ReloadMagazineVisual;
import com.selrinia.gwo.client.runtime.RuntimeGunClient;
import com.selrinia.gwo.client.runtime.RuntimeModuleAnimationContext;
import com.selrinia.gwo.client.runtime.VisualAmmoState;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.modular.GunViews;
import com.selrinia.gwo.modular.IGunView;
import com.selrinia.gwo.modular.ModuleTree;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Builds an immutable snapshot of gun state values for animation. */
public final class GunStateViewer {
    /**
     * Module-derived states and debug lines, built together from one read of the module tree.
     */
    private record ModuleContext(Map<String, String> states, List<String> debug) {
    }

    private static final IdentityPairSnapshot<ModuleContext> MODULE_CONTEXT =
            new IdentityPairSnapshot<>();

    private GunStateViewer() {
    }

    public static View view(ItemStack stack, GunDefinition definition) {
        Minecraft minecraft = Minecraft.getInstance();
        // Aiming means the use key is held and this stack matches the main-hand item.
        boolean aiming = minecraft.player != null
                && minecraft.options.keyUse.isDown()
                && ItemStack.matches(minecraft.player.getMainHandItem(), stack);
        ModuleContext moduleContext = MODULE_CONTEXT.get(
                stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY), definition, () -> {
                    // With no definition the tree is not read; states are empty and the debug
                    // output is one "module.graph: none" line.
                    List<ModuleTree.Unit> units = definition == null
                            ? List.of() : ModuleTree.read(GunData.modulesTag(stack));
                    return new ModuleContext(
                            definition == null ? Map.of()
                                    : RuntimeModuleAnimationContext.statesFromTree(units, definition.moduleTree().modules()),
                            definition == null ? List.of("module.graph: none")
                                    : RuntimeModuleAnimationContext.debugLinesFromTree(
                                    units, definition.moduleTree().modules()));
                });
        Map<String, String> moduleStates = moduleContext.states();
        // Publishes the module debug lines to the runtime client on every call.
        RuntimeGunClient.INSTANCE.setLastModuleDebugLines(moduleContext.debug());
        IGunView view = GunViews.view(stack);
        VisualAmmoState visualAmmo = VisualAmmoState.resolve(stack);
        boolean perRound = definition != null
                && definition.perRoundReload() != null
                && definition.perRoundReload().enabled();
        // For per-round reload, a chambered round is left out so the pose shows only rounds in the
        // tube; for example, ammo 6 with the chamber loaded gives 5. The value never goes below 0.
        int ammoPoseAmmo = perRound
                ? Math.max(0, visualAmmo.ammo() - (GunData.chamberLoaded(stack) ? 1 : 0))
                : visualAmmo.ammo();
        int ammoPoseCapacity = perRound
                ? definition.perRoundReload().tubeCapacity()
                : visualAmmo.capacity();
        // Copied because the module map may be shared through MODULE_CONTEXT and may be an
        // unmodifiable Map.of().
        moduleStates = new HashMap<>(moduleStates);
        ReloadMagazineVisual magazine = ReloadMagazineVisual.resolve(stack, true);
        // Put after the module states, so these keys override any module state of the same name.
        moduleStates.put("reload_magazine_pose_root", magazine.root());
        moduleStates.put("reload_magazine_pose_rounds", Integer.toString(magazine.rounds()));
        return new View(
                visualAmmo.ammo(),
                visualAmmo.capacity(),
                ammoPoseAmmo,
                ammoPoseCapacity,
                (view == null ? GunData.mode(stack) : view.getFireMode(stack)).name().toLowerCase(Locale.ROOT),
                aiming && !RuntimeGunState.forceExitAds(),
                RuntimeGunState.adsPoseLimit(),
                Map.copyOf(moduleStates));
    }

    public record View(int ammo, int capacity,
                       int ammoPoseAmmo, int ammoPoseCapacity,
                       String fireMode, boolean aiming,
                       float adsPoseLimit,
                       Map<String, String> moduleStates) {
        /**
         * The fixed keys win over module states of the same name; any other key is looked up in
         * the module states and gives null when absent.
         */
        public String value(String key) {
            return switch (key) {
                case "ammo" -> Integer.toString(ammo);
                case "capacity" -> Integer.toString(capacity);
                case "ammo_pose_ammo" -> Integer.toString(ammoPoseAmmo);
                case "ammo_pose_capacity" -> Integer.toString(ammoPoseCapacity);
                case "fire_mode" -> fireMode;
                case "aiming" -> Boolean.toString(aiming);
                case "ads_pose_limit" -> Float.toString(adsPoseLimit);
                default -> moduleStates.get(key);
            };
        }

        /**
         * Fixed values are put after the module states, so the map agrees with value() for every
         * key.
         */
        public Map<String, String> asMap() {
            Map<String, String> values = new HashMap<>(moduleStates);
            values.put("ammo", Integer.toString(ammo));
            values.put("capacity", Integer.toString(capacity));
            values.put("ammo_pose_ammo", Integer.toString(ammoPoseAmmo));
            values.put("ammo_pose_capacity", Integer.toString(ammoPoseCapacity));
            values.put("fire_mode", fireMode);
            values.put("aiming", Boolean.toString(aiming));
            values.put("ads_pose_limit", Float.toString(adsPoseLimit));
            return Map.copyOf(values);
        }
    }
}
