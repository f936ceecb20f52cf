/*
 * Runs a reload phase's commands in list order against the global RuntimeBoneVisibility sets,
 * hiding or showing single bones or bone-name prefixes. Names starting with "$" are aliases
 * resolved through the definition's ReloadBones. Because each hide or show removes the opposite
 * entry, a later command overrides an earlier one for the same name.
 */
package com.selrinia.gwo.client.animation;

import com.selrinia.gwo.content.GunDefinition;

import java.util.List;

/**
 * Applies the bone visibility commands of reload phase rules.
 */
public final class ReloadPhaseRuleExecutor {
    private ReloadPhaseRuleExecutor() {
    }

    /**
     * A null or empty list does nothing, and commands of unknown type are skipped without error.
     */
    public static void execute(List<GunDefinition.AnimationCommand> commands,
                               GunDefinition.ReloadBones reloadBones) {
        if (commands == null || commands.isEmpty()) {
            return;
        }
        for (GunDefinition.AnimationCommand command : commands) {
            switch (command.type()) {
                case "hide_bone" -> hide(command, reloadBones);
                case "show_bone" -> show(command, reloadBones);
                case "hide_prefix" -> command.args().stream()
                        .map(arg -> resolve(arg, reloadBones))
                        .forEach(RuntimeBoneVisibility::hidePrefix);
                case "show_prefix" -> command.args().stream()
                        .map(arg -> resolve(arg, reloadBones))
                        .forEach(RuntimeBoneVisibility::showPrefix);
                default -> {
                }
            }
        }
    }

    /**
     * Acts on the bone field when it is set and on every argument, so one command can cover
     * several bones.
     */
    private static void hide(GunDefinition.AnimationCommand command,
                             GunDefinition.ReloadBones reloadBones) {
        if (command.bone() != null) {
            RuntimeBoneVisibility.hide(resolve(command.bone(), reloadBones));
        }
        command.args().stream()
                .map(arg -> resolve(arg, reloadBones))
                .forEach(RuntimeBoneVisibility::hide);
    }

    private static void show(GunDefinition.AnimationCommand command,
                             GunDefinition.ReloadBones reloadBones) {
        if (command.bone() != null) {
            RuntimeBoneVisibility.show(resolve(command.bone(), reloadBones));
        }
        command.args().stream()
                .map(arg -> resolve(arg, reloadBones))
                .forEach(RuntimeBoneVisibility::show);
    }

    /**
     * Only the three magazine aliases are translated. Other "$" names, plain names, and any name
     * when reloadBones is null pass through unchanged. An alias whose bone is unset resolves to
     * null, which the visibility calls ignore.
     */
    private static String resolve(String bone, GunDefinition.ReloadBones reloadBones) {
        if (bone == null || reloadBones == null || !bone.startsWith("$")) {
            return bone;
        }
        return switch (bone.substring(1)) {
            case "magazine_in_gun" -> reloadBones.magazineInGun();
            case "magazine_hand_old" -> reloadBones.magazineHandOld();
            case "magazine_hand_new" -> reloadBones.magazineHandNew();
            default -> bone;
        };
    }
}
