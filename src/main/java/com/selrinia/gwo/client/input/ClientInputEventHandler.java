package com.selrinia.gwo.client.input;

import com.mojang.blaze3d.platform.InputConstants;
import com.selrinia.gwo.client.GunInteractionInput;
import com.selrinia.gwo.item.ContentWeaponItem;
import com.selrinia.gwo.item.GunData;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

/**
 * The mod's key mappings and the client-side gate on vanilla attack and use. Fire, aim and melee
 * read the vanilla attack and use keys directly, so while a gun is held their vanilla
 * interactions are cancelled here. Registered on the mod bus by ClientRegistration (registerKeys)
 * and on the game bus by the annotation.
 */
@EventBusSubscriber(modid = "gwo", value = Dist.CLIENT)
public final class ClientInputEventHandler {
    private static final String CATEGORY = "key.categories.gwo";
    private static final KeyMapping RELOAD = key("reload", GLFW.GLFW_KEY_R);
    /** Switches the fire mode, or transforms a transforming weapon; its label is drawn on the HUD. */
    private static final KeyMapping FIRE_MODE = key("fire_mode", GLFW.GLFW_KEY_B);
    /**
     * Rangefinder lock, hybrid magnifier or tactical stance while aiming, quick melee otherwise;
     * its label is drawn on the HUD.
     */
    private static final KeyMapping TACTICAL_STANCE = key("tactical_stance", GLFW.GLFW_KEY_V);
    private static final KeyMapping INSPECT = key("inspect", GLFW.GLFW_KEY_H);
    private static final KeyMapping TOGGLE_LASER = key("toggle_laser", GLFW.GLFW_KEY_J);
    private static final KeyMapping REFIT = key("refit", GLFW.GLFW_KEY_Z);
    /** Held to insert plates; with sneak held it removes one. */
    private static final KeyMapping ARMOR_PLATE = key("armor_plate", GLFW.GLFW_KEY_G);

    private ClientInputEventHandler() {
    }

    public static void registerKeys(RegisterKeyMappingsEvent event) {
        // A mapping left out here is never bound, so its consume or isDown call would always
        // return false.
        event.register(RELOAD);
        event.register(FIRE_MODE);
        event.register(TACTICAL_STANCE);
        event.register(INSPECT);
        event.register(TOGGLE_LASER);
        event.register(REFIT);
        event.register(ARMOR_PLATE);
    }

    /*
     * Each consume call takes one queued press and returns false once none is left, so callers
     * drain them in while loops. Vanilla queues presses only while no screen is open.
     */

    public static boolean consumeReload() {
        return RELOAD.consumeClick();
    }

    public static boolean consumeCycleMode() {
        return FIRE_MODE.consumeClick();
    }

    public static boolean consumeTacticalStance() {
        return TACTICAL_STANCE.consumeClick();
    }

    public static boolean consumeInspect() {
        return INSPECT.consumeClick();
    }

    public static boolean consumeToggleLaser() {
        return TOGGLE_LASER.consumeClick();
    }

    public static boolean consumeRefit() {
        return REFIT.consumeClick();
    }

    /** A level, not an edge: true for as long as the plate key is held. */
    public static boolean armorPlateDown() {
        return ARMOR_PLATE.isDown();
    }

    /**
     * The mapping itself is returned so its current binding can be drawn as the HUD label.
     */
    public static KeyMapping cycleModeKey() {
        return FIRE_MODE;
    }

    public static KeyMapping tacticalStanceKey() {
        return TACTICAL_STANCE;
    }

    /**
     * With a gun (or content melee weapon) in the main hand, vanilla attack is always cancelled
     * and vanilla use is cancelled unless it is the main hand's use on a targeted block, so doors,
     * chests and the workbench still open. A cancelled interaction also does not swing the arm.
     */
    @SubscribeEvent
    public static void cancelGunInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no player (for example on the title screen) there is no held item to gate on, so
        // nothing is cancelled.
        if (minecraft.player == null) {
            return;
        }
        ItemStack mainHand = minecraft.player.getMainHandItem();
        // Only a ContentWeaponItem that also has a content id counts; an item of that class
        // without an id leaves vanilla input alone.
        boolean mainHandGun = mainHand.getItem() instanceof ContentWeaponItem
                && GunData.contentId(mainHand) != null;
        // Only the main hand's use can be let through; an off-hand use on a block is still judged
        // as gun input.
        boolean mainHandTargetingBlock = event.getHand() == InteractionHand.MAIN_HAND
                && minecraft.hitResult != null
                && minecraft.hitResult.getType() == HitResult.Type.BLOCK;
        if (GunInteractionInput.shouldCancelGunInteraction(mainHandGun, event.isAttack(),
                event.isUseItem(), mainHandTargetingBlock)) {
            // Both are set: cancelling stops the interaction, and turning off the swing keeps the
            // arm still.
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    private static KeyMapping key(String name, int glfwKey) {
        // The name becomes the translation key "key.gwo.<name>"; KEYSYM means the default is a
        // GLFW keyboard key code.
        return new KeyMapping("key.gwo." + name, InputConstants.Type.KEYSYM, glfwKey, CATEGORY);
    }
}
