/*
 * Maps animation command type strings to handlers that change bone visibility, arm pose overrides,
 * magazine ammo display variables and ADS state. The static block fills the table when the class
 * loads. dispatch looks up the command's type and runs its handler with a Context, which reads the
 * command's bone and positional string arguments with fallbacks. Callers can add handlers through
 * register, and a later registration for the same type replaces the earlier one.
 */
package com.selrinia.gwo.client.animation;

import com.selrinia.gwo.client.runtime.ReloadMagazineVisual;
import com.selrinia.gwo.client.runtime.RuntimeGunClient;
import com.selrinia.gwo.content.GunDefinition.AnimationCommand;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Typed dispatch table for explicit animation side-effect commands.
 */
public final class AnimationCommandRegistry {
    /**
     * Keyed by the exact, case-sensitive type string, so a type that differs only in case finds no
     * entry.
     */
    private static final Map<String, BiConsumer<Context, AnimationCommand>> COMMANDS = new HashMap<>();

    static {
        register("hide_bone", AnimationCommandRegistry::hideBones);
        register("show_bone", AnimationCommandRegistry::showBones);
        register("hide_prefix", (context, command) -> context.forEachArg(command, RuntimeBoneVisibility::hidePrefix));
        register("show_prefix", (context, command) -> context.forEachArg(command, RuntimeBoneVisibility::showPrefix));
        register("arm_pose", AnimationCommandRegistry::armPose);
        // Sets only the left holder bone, from argument 0. Argument 1 overrides the blend ticks
        // and argument 2 the duration, and each falls back to the command's own value when absent
        // or unparsable.
        register("c_left_arm", (context, command) -> RuntimeArmPoseOverride.set(context.arg(command, 0), null,
                context.floatArg(command, 1, command.blendTicks()), context.floatArg(command, 2, command.duration())));
        register("c_right_arm", (context, command) -> RuntimeArmPoseOverride.set(null, context.arg(command, 0),
                context.floatArg(command, 1, command.blendTicks()), context.floatArg(command, 2, command.duration())));
        register("mask_mag_ammo", AnimationCommandRegistry::maskMagAmmo);
        // Gives the command's bone the role named by argument 0, which defaults to "new". When no
        // bone is set, argument 0 serves as both the bone and the role.
        register("magazine_role", (context, command) -> ReloadMagazineVisual.assign(
                RuntimeGunClient.INSTANCE.tasks().variables(), context.bone(command), context.arg(command, 0, "new")));
        register("show_mag_ammo_left", AnimationCommandRegistry::showMagAmmoLeft);
        register("ads_pose_limit", (context, command) -> RuntimeGunState.setAdsPoseLimit(context.floatArg(command, 0, 1.0F)));
        register("exit_ads", (context, command) -> RuntimeGunState.exitAds());
        // Accepted as a known command, but does nothing.
        register("show_msg", (context, command) -> {
        });
    }

    private AnimationCommandRegistry() {
    }

    /**
     * Null or blank types and null handlers are skipped without error, leaving the table
     * unchanged.
     */
    public static void register(String type, BiConsumer<Context, AnimationCommand> handler) {
        if (type != null && !type.isBlank() && handler != null) {
            COMMANDS.put(type, handler);
        }
    }

    /**
     * Returns false without running anything when no handler is registered, so the caller can
     * treat the command as unknown.
     */
    public static boolean dispatch(Context context, AnimationCommand command) {
        BiConsumer<Context, AnimationCommand> handler = COMMANDS.get(command.type());
        if (handler == null) {
            return false;
        }
        handler.accept(context, command);
        return true;
    }

    /**
     * Holder bones set on the command win over arguments 0 and 1. Blend ticks come from argument 2
     * only when at least three arguments exist, while the duration always comes from the command.
     */
    private static void armPose(Context context, AnimationCommand command) {
        RuntimeArmPoseOverride.set(
                command.leftHolderBone() != null ? command.leftHolderBone() : context.arg(command, 0),
                command.rightHolderBone() != null ? command.rightHolderBone() : context.arg(command, 1),
                command.args().size() >= 3 ? context.floatArg(command, 2, command.blendTicks()) : command.blendTicks(),
                command.duration());
    }

    /**
     * Hides the command's bone first, then every non-blank argument, so one command can hide
     * several bones.
     */
    private static void hideBones(Context context, AnimationCommand command) {
        if (command.bone() != null) {
            RuntimeBoneVisibility.hide(command.bone());
        }
        context.forEachArg(command, RuntimeBoneVisibility::hide);
    }

    private static void showBones(Context context, AnimationCommand command) {
        if (command.bone() != null) {
            RuntimeBoneVisibility.show(command.bone());
        }
        context.forEachArg(command, RuntimeBoneVisibility::show);
    }

    /**
     * Copies the integer under mask_mag_ammo into active_mask_mag_ammo; showMagAmmoLeft removes
     * that active key again.
     */
    private static void maskMagAmmo(Context context, AnimationCommand command) {
        RuntimeGunClient.INSTANCE.tasks().variables()
                .copyInt("mask_mag_ammo", "active_mask_mag_ammo");
    }

    private static void showMagAmmoLeft(Context context, AnimationCommand command) {
        RuntimeGunClient.INSTANCE.tasks().variables().remove("active_mask_mag_ammo");
    }

    public record Context() {
        public String bone(AnimationCommand command) {
            return command.bone() != null ? command.bone() : arg(command, 0);
        }

        public String arg(AnimationCommand command, int index) {
            return arg(command, index, null);
        }

        public String arg(AnimationCommand command, int index, String fallback) {
            return index >= 0 && index < command.args().size() ? command.args().get(index) : fallback;
        }

        /**
         * Blank, missing or unparsable arguments yield the fallback, for example "abc", or index 5
         * of a two-argument list.
         */
        public float floatArg(AnimationCommand command, int index, float fallback) {
            String value = arg(command, index);
            if (value == null || value.isBlank()) {
                return fallback;
            }
            try {
                return Float.parseFloat(value);
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }

        public void forEachArg(AnimationCommand command, Consumer<String> consumer) {
            for (String arg : command.args()) {
                if (arg != null && !arg.isBlank()) {
                    consumer.accept(arg);
                }
            }
        }
    }
}
