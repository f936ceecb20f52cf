/*
 * Routes the animation commands attached to a gun definition's animation states. start hands a
 * state's command list to the runtime animations under a channel name, tick fires each event that
 * pollCommands returns, and execute fires a single command at once. Firing first offers the
 * command to AnimationCommandRegistry and only falls back to the built-in sound, muzzle_flash and
 * eject_shell types when dispatch returns false. clear resets the client-side bone visibility, arm
 * pose, gun state, shell renderer and sound state.
 */
package com.selrinia.gwo.client.animation;

import com.selrinia.gwo.animation.CodAnimationNames;
import com.selrinia.gwo.animation.FireAnimationStates;
import com.selrinia.gwo.client.FirstPersonShellRenderer;
import com.selrinia.gwo.client.runtime.RuntimeGunClient;
import com.selrinia.gwo.client.sound.GwoClientSoundManager;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.network.ModPayloads;
import com.selrinia.gwo.sound.GwoSounds;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class GunAnimationCommandDispatcher {
    private static final String KEEP_SOUND_TAIL = "keep_tail";

    private GunAnimationCommandDispatcher() {
    }

    public static void start(String stateName, ItemStack stack, GunDefinition definition) {
        // A state with no commands returns before sounds are stopped, so already-playing animation
        // sounds keep running.
        if (definition == null || definition.animationCommands().isEmpty()) return;
        List<GunDefinition.AnimationCommand> commands = definition.animationCommands().get(stateName);
        if (commands == null || commands.isEmpty()) return;
        GwoClientSoundManager.stopAnimationSounds();
        String channel = channelFor(stateName);
        RuntimeGunClient.INSTANCE.animations().replaceCommands(channel, stack, commands);
    }

    public static void tick() {
        for (var event : RuntimeGunClient.INSTANCE.animations().pollCommands()) {
            fire(event.stack(), event.command());
        }
    }

    public static void execute(ItemStack stack, GunDefinition.AnimationCommand command) {
        fire(stack, command);
    }

    /**
     * The reload and fire-action checks run before the fixed names below, and several states share
     * one channel. For example, "fire_last_ads" maps to "recoil", "raise" maps to "hand_action",
     * and any unlisted name, such as "sprint", is used as its own channel.
     */
    private static String channelFor(String stateName) {
        if (CodAnimationNames.isReload(stateName)) return "reload";
        if (FireAnimationStates.isFireAction(stateName)) return "recoil";
        return switch (stateName) {
            case "fire_pre", "fire", "fire_post", "fire_settle", "fire_ads",
                 "fire_settle_ads", "fire_last", "fire_last_ads", "fire_last_settle",
                 "fire_last_settle_ads",
                 "charge_fire", "charge_fire_last", "dry_fire", "aim_dry_fire" -> "recoil";
            case "inspect", "inspect_empty" -> "inspect";
            case "reload", "reload_empty", "reload_ads", "reload_empty_ads" -> "reload";
            case "raise", "drop" -> "hand_action";
            default -> stateName;
        };
    }

    public static void clear() {
        RuntimeBoneVisibility.clear();
        RuntimeArmPoseOverride.clear();
        RuntimeGunState.clear();
        FirstPersonShellRenderer.clear();
        GwoClientSoundManager.clear();
    }

    private static void fire(ItemStack stack, GunDefinition.AnimationCommand command) {
        if (AnimationCommandRegistry.dispatch(new AnimationCommandRegistry.Context(), command)) {
            return;
        }
        switch (command.type()) {
            case "sound" -> sound(stack, command);
            case "muzzle_flash" -> muzzleFlash();
            case "eject_shell" -> ejectShell();
            default -> {
            }
        }
    }

    private static void muzzleFlash() {
        FirstPersonShellRenderer.requestMuzzleFlash();
    }

    private static void ejectShell() {
        FirstPersonShellRenderer.requestEject();
    }

    /**
     * Nothing plays without a player, a level, a sound id and a non-empty stack. The "keep_tail"
     * argument selects a separate channel key, "animation_tail:" plus the sound id instead of
     * "animation:" plus the sound id. The sound is played locally, and the server is also sent the
     * stack's identity id and the sound id.
     */
    private static void sound(ItemStack stack, GunDefinition.AnimationCommand command) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || command.sound() == null || stack == null || stack.isEmpty()) {
            return;
        }
        String channel = command.args().contains(KEEP_SOUND_TAIL)
                ? "animation_tail:" + command.sound()
                : "animation:" + command.sound();
        GwoSounds.playThrottled(1.0F, 1.0F, minecraft.player, command.sound(), channel, 75L);
        PacketDistributor.sendToServer(new ModPayloads.PlaySoundPayload(GunData.identityId(stack), command.sound().toString()));
    }
}
